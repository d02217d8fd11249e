/*
 * Draws a heart_index-coloured marker: a dot of radius 10 px at the top centre and a vertical line
 * from the top down to a caller-set height. setLineHeight must supply that length before the view
 * draws.
 */
package com.lanratra.ibraceletplus.smartwristband2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband2.R;

public class HeartItemMaxView extends View {
	private Paint mPointPaint ;
	private Paint mpathPaint;
	private Float mHeight;
	public HeartItemMaxView(Context context, AttributeSet attrs) {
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
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        // Centre at y = 10 with radius 10 puts the dot's top on the view's top edge.
        canvas.drawCircle(canvasWidth / 2, 10, 10, mPointPaint);
        canvas.drawLine(canvasWidth / 2, 0, canvasWidth / 2, mHeight, mpathPaint);
    }
	/**
	 * Length in pixels from the top; setting it does not trigger a redraw.
	 */
	public void setLineHeight(Float mHeight){
		this.mHeight = mHeight;
	}
}
