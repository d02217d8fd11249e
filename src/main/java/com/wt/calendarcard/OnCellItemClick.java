/*
 * Told which calendar cell was tapped: its view and the day it shows.
 */
package com.wt.calendarcard;

import android.view.View;

public interface OnCellItemClick {
    void onCellClick(View v, CardGridItem item);
}
