package com.lanratra.ibraceletplus.smartwristband2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Declared by the old sport screens and never given data, so it draws nothing.
 */
public class LineChartView extends View {

	/**
	 * Both constructors are needed: the one-argument one for code, the AttributeSet one for layout
	 * inflation.
	 */
	public LineChartView(Context context) {
		super(context);
	}

	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
