/*
 * Holds one record's sport totals (step, distance, calorie) plus a date string and a time string,
 * and derives display forms of that date. The constructor sets only five fields, so the six rate
 * fields stay 0 until their setters are called. Each of the three date helpers catches any
 * exception and returns an empty string or -1 instead of throwing.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

import com.lanratra.ibraceletplus.smartwristband2.util.SysUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DeviceSportHistoryItem{

    private int step;
    private int distance;
    private int calorie;
    private int stepRate;
    private int distanceRate;
    private int calorieRate;
    private int stepGoalRate;
    private int distanceGoalRate;
    private int calorieGoalRate;
    private String addDate;
    private String totalTime;
    public DeviceSportHistoryItem(int step,int distance,int calorie,String addDate,String totalTime){
        setStep(step);
        setDistance(distance);
        setCalorie(calorie);
        setAddDate(addDate);
        setTotalTime(totalTime);
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getCalorie() {
        return calorie;
    }

    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    public int getStepRate() {
        return stepRate;
    }

    public void setStepRate(int stepRate) {
        this.stepRate = stepRate;
    }

    public int getDistanceRate() {
        return distanceRate;
    }

    public void setDistanceRate(int distanceRate) {
        this.distanceRate = distanceRate;
    }

    public int getCalorieRate() {
        return calorieRate;
    }

    public void setCalorieRate(int calorieRate) {
        this.calorieRate = calorieRate;
    }

    public int getStepGoalRate() {
        return stepGoalRate;
    }

    public void setStepGoalRate(int stepGoalRate) {
        this.stepGoalRate = stepGoalRate;
    }

    public int getDistanceGoalRate() {
        return distanceGoalRate;
    }

    public void setDistanceGoalRate(int distanceGoalRate) {
        this.distanceGoalRate = distanceGoalRate;
    }

    public int getCalorieGoalRate() {
        return calorieGoalRate;
    }

    public void setCalorieGoalRate(int calorieGoalRate) {
        this.calorieGoalRate = calorieGoalRate;
    }

    public String getAddDate() {
        return addDate;
    }

    public void setAddDate(String addDate) {
        this.addDate = addDate;
    }

    /**
     * Returns the text before the first space; for "yyyy-MM-dd HH:mm" input, only the date part
     * comes back. An empty addDate gives "", and a null one throws NullPointerException inside the
     * try, which is caught and also gives "".
     */
    public String getAddDateFormatYYMMDD(){
        try {
            if (addDate.length() > 0)
                return addDate.split(" ")[0];
            else
                return "";
        }catch(Exception e){
           return "";
        }
    }

    /**
     * The ParsePosition form of parse reads only the leading yyyy-MM-dd, so any trailing time is
     * ignored. On bad input it returns null instead of throwing. Formatting that null Date then
     * throws, so an unparseable addDate ends up as "".
     */
    public String getAddDateFormatMMDD(){
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            ParsePosition pos = new ParsePosition(0);
            Date ds = sdf.parse(addDate,pos);
            SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd");
            return sdf2.format(ds);
        }catch(Exception e){
            return "";
        }
    }
    /**
     * Parses the date the same way, then subtracts 1 from Calendar.DAY_OF_WEEK, mapping
     * Sunday..Saturday (1..7) to 0..6 before SysUtils.getWeekDes converts it. A failed parse
     * leaves ds null, setTime throws, and -1 is returned.
     */
    public int getAddDateFormatDayOfWeek(){
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            ParsePosition pos = new ParsePosition(0);
            Date ds = sdf.parse(addDate,pos);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(ds);
            int i =calendar.get(Calendar.DAY_OF_WEEK) - 1;
            return SysUtils.getWeekDes(i);
        }catch(Exception e){
            return -1;
        }
    }

}
