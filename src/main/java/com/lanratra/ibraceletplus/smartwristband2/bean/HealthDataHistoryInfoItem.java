/*
 * Holds one health reading: an id, float value and shrinkvalue, a date string, an int type and two
 * identifier strings. All are public fields set by the constructor, and toString prints every
 * field.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

public class HealthDataHistoryInfoItem {

    public int id;
    public float shrinkvalue;
    public float value;
    public String addDate;
    public int type;
    public String macid;
    public String uid;

    /**
     * The arguments take value before shrinkvalue, the reverse of the field declaration order;
     * both are floats, so swapping them still compiles.
     */
    public HealthDataHistoryInfoItem(int id, float value, float shrinkvalue, String addDate, int type, String macid, String uid) {
        this.id = id;
        this.value = value;
        this.shrinkvalue = shrinkvalue;
        this.addDate = addDate;
        this.type = type;
        this.macid = macid;
        this.uid = uid;
    }


    @Override
    public String toString() {
        return "HealthDataHistoryInfoItem{" +
                "id=" + id +
                ", value=" + value +
                ", shrinkvalue=" + shrinkvalue +
                ", addDate='" + addDate + '\'' +
                ", type=" + type +
                ", macid='" + macid + '\'' +
                ", uid='" + uid + '\'' +
                '}';
    }
}
