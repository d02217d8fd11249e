package com.wt.calendarcard;

/**
 * Draws a cell for its day.
 */
public interface OnItemRender {
    /**
     * Called for a cell with its view and the day it shows.
     */
    void onRender(CheckableLayout v, CardGridItem item);
}
