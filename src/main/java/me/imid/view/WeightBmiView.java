/*
 * Draws the colour bands across the view at half its height, with a white dot just above the bar
 * at the BMI given to setData. Both map BMI linearly from MIN..MAX onto the width inside an 8 dp
 * margin on each side.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A BMI scale from 10 to 40 in four bands (under 18.5, to 24, to 28, 28 and above) with a marker at
 * the given BMI.
 */
public class WeightBmiView extends View {

	private static final float MIN = 10;
	private static final float MAX = 40;
	/**
	 * BOUNDS has one more entry than COLORS: band i spans BOUNDS[i] to BOUNDS[i+1].
	 */
	private static final float[] BOUNDS = { MIN, 18.5F, 24, 28, MAX };
	private static final int[] COLORS = { 0xFF4FC3F7, 0xFF66BB6A, 0xFFFFCA28, 0xFFEF5350 };

	private float bmi = 0;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WeightBmiView(Context context) {
		super(context);
	}

	public WeightBmiView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(float bmi) {
		this.bmi = bmi;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float density = getResources().getDisplayMetrics().density;
		float pad = 8 * density;
		float width = getWidth() - 2 * pad;
		float barTop = getHeight() / 2F;
		float barBottom = barTop + 6 * density;
		for (int i = 0; i < COLORS.length; i++) {
			paint.setColor(COLORS[i]);
			canvas.drawRect(pad + width * (BOUNDS[i] - MIN) / (MAX - MIN), barTop,
					pad + width * (BOUNDS[i + 1] - MIN) / (MAX - MIN), barBottom, paint);
		}
		// Clamped to 10..40 so the dot stays over the bar. For example, on a 316 px view at
		// density 1 the width is 300, and BMI 22 lands at 8 + 300*12/30 = 128.
		float x = pad + width * (Math.max(MIN, Math.min(MAX, bmi)) - MIN) / (MAX - MIN);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(x, barTop - 6 * density, 4 * density, paint);
	}
}
