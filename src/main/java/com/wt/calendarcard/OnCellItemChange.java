package com.wt.calendarcard;

import java.util.Calendar;

/**
 * Told the month now shown, after paging or going back to today.
 */
public interface OnCellItemChange {
    /**
     * Called with the month now displayed, not a clicked day.
     */
    void OnCellItemChange(Calendar dateDisplay);
}
