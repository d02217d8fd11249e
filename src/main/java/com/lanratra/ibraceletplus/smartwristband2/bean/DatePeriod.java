/*
 * Holds a begin date and an end date as Strings; both start as null, and nothing checks their
 * format or that begin precedes end.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

public class DatePeriod {
    private String mBeginDate;
    private String mEndDate;

    public String getmBeginDate() {
        return mBeginDate;
    }

    public void setmBeginDate(String mBeginDate) {
        this.mBeginDate = mBeginDate;
    }

    public String getmEndDate() {
        return mEndDate;
    }

    public void setmEndDate(String mEndDate) {
        this.mEndDate = mEndDate;
    }
}
