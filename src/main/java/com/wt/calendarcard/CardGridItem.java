package com.wt.calendarcard;

import java.util.Calendar;

/**
 * The day a calendar cell shows. Setters return the item so they can be chained.
 */
public class CardGridItem {

    /**
     * Integer, not int, so a cell may carry null.
     */
    private Integer dayOfMonth;
    private Calendar date;
    /**
     * Cells are enabled unless setEnabled(false) is called; this class has no getter for it.
     */
    private boolean enabled = true;

    public CardGridItem(Integer dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public CardGridItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public CardGridItem setDate(Calendar date) {
        this.date = date;
        return this;
    }

    public Integer getDayOfMonth() {
        return dayOfMonth;
    }

    public Calendar getDate() {
        return date;
    }
}
