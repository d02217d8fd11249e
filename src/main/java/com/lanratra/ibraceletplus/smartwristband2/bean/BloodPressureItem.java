/*
 * Carries four int readings, a max and a min for value and for shrinkvalue. The constructor sets
 * all four together, and the setters change them one at a time.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

public class BloodPressureItem {

    /**
     * The only constructor always overwrites these zero initialisers, so an instance holds 0 only
     * when the caller passes 0.
     */
    public int    valueMax     = 0;
    public int    valueMin     = 0;
    public int    shrinkvalueMax = 0;
    public int    shrinkvalueMin = 0;

    /**
     * The arguments are value max, value min, then shrinkvalue max and min; nothing checks that a
     * max is at least its min.
     */
    public BloodPressureItem(int valueMax,int valueMin,int shrinkvalueMax,int shrinkvalueMin){
        this.valueMax       = valueMax;
        this.valueMin       = valueMin;
        this.shrinkvalueMax = shrinkvalueMax;
        this.shrinkvalueMin = shrinkvalueMin;
    }

    public int getValueMax() {
        return valueMax;
    }

    public void setValueMax(int valueMax) {
        this.valueMax = valueMax;
    }

    public int getValueMin() {
        return valueMin;
    }

    public void setValueMin(int valueMin) {
        this.valueMin = valueMin;
    }

    public int getShrinkvalueMax() {
        return shrinkvalueMax;
    }

    public void setShrinkvalueMax(int shrinkvalueMax) {
        this.shrinkvalueMax = shrinkvalueMax;
    }

    public int getShrinkvalueMin() {
        return shrinkvalueMin;
    }

    public void setShrinkvalueMin(int shrinkvalueMin) {
        this.shrinkvalueMin = shrinkvalueMin;
    }
}
