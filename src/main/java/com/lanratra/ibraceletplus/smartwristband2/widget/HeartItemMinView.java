/*
 * Draws a heart_index-coloured dot of radius 10 px at the top centre, like the marker in
 * HeartItemMaxView but with no vertical line.
 */
package com.lanratra.ibraceletplus.smartwristband2.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband2.R;

public class HeartItemMinView extends View {
	private Paint mPointPaint ;
	private Paint mpathPaint;
	public HeartItemMinView(Context context, AttributeSet attrs) {
		super(context, attrs);
				mPointPaint = new Paint();
				mPointPaint.setAntiAlias(true);
				mPointPaint.setColor(context.getResources().getColor(R.color.heart_index));
				mPointPaint.setStrokeWidth(1f);
				mPointPaint.setStyle(Paint.Style.FILL);
				mpathPaint = new Paint();
				mpathPaint.setAntiAlias(true);
				mpathPaint.setColor(context.getResources().getColor(R.color.heart_index));
				mpathPaint.setStrokeWidth(3f);
				mpathPaint.setStyle(Paint.Style.FILL);
	}
	@SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        // Centre at y = 10 with radius 10 puts the dot's top on the view's top edge, matching the
        // dot in HeartItemMaxView.
        canvas.drawCircle(canvasWidth / 2, 10, 10, mPointPaint);
    }
}
