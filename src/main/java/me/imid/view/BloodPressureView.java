/*
 * Draws a blood-pressure gauge as an upper half ring centred near the bottom edge, with a max/min
 * mmHg readout. startTest runs a background thread that repeatedly sweeps a gradient arc while
 * measuring. showResult stops that sweep, maps both pressures to angles on a 0 to 220 scale, and
 * runs a 1500 ms animation that grows the two arcs and the numbers from zero. The thread and the
 * animation only update shared fields and request redraws; onDraw reads those fields each frame to
 * size and paint everything.
 */
package me.imid.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.lanratra.ibraceletplus.smartwristband2.R;

public class BloodPressureView extends View {
	private int Pwidth = 0; // view width
	private int Phight = 0; // view height
	private int radius = 0;
	/**
	 * Pixels kept free on the sides and below the ring; it limits the radius.
	 */
	private int padding = 60;
	private int circleCenter_x = 0;
	private int circleCenter_y = 0;
	/**
	 * Sweep of the measuring arc in degrees, advanced by TestThread.
	 */
	private int startTestAngle = 0;
	private boolean running_Test = false;
	private Paint paint_bg;// 外圈
	private Paint paint_test; //// 测试圈
	private Paint paintBall; // // 平滑的小球
	private HistogramAnimation animation; // 动画
	private float max; // 最大血压（角度）
	private float min; // 最小血压（角度）
	private float max_ani = 0; // 最大血压（角度）动画
	private float min_ani = 0; // 最小血压（角度）动画
	private int maxValue = 0; // 最大血压值
	private int minValue = 0; // 最小血压值
	private int maxValue_ani = 0; // 最大血压动画值
	private int minValue_ani = 0; // 最小血压动画值
	private TestThread testThread; // 测试线程
	/**
	 * With null positions these eight stops spread evenly round the full circle clockwise from
	 * three o'clock, so the white stops fill roughly the lower half and the visible upper arc
	 * shades from cyan on the left through green and yellow to red on the right.
	 */
	private int[] colors = { // 血压color分布
	Color.parseColor("#ffffff"), Color.parseColor("#ffffff"), Color.parseColor("#ffffff"),
			Color.parseColor("#ffffff"), Color.parseColor("#00ffff"), Color.parseColor("#00ff00"),
			Color.parseColor("#ffff00"), Color.parseColor("#ff0000") };
	/**
	 * Pressure mapped to the full 180 degree half ring; higher values are clamped to it.
	 */
	private int MaxBloodPressure = 220; // 最大血压值
	private Paint paintTextMin;
	private RectF rectF;

	public BloodPressureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		animation = new HistogramAnimation();
		animation.setDuration(1500);

		paint_bg = new Paint();
		paint_bg.setStrokeWidth(25); // 设置画笔的宽度
		paint_bg.setAntiAlias(true); // 抗锯齿
		paint_bg.setStrokeCap(Paint.Cap.ROUND); // 设置圆弧为圆头
		paint_bg.setStyle(Paint.Style.STROKE);// 设置画笔的样式为描边

		paint_test = new Paint();
		paint_test.setStrokeWidth(25); // 设置画笔的宽度
		paint_test.setAntiAlias(true); // 抗锯齿
		paint_test.setStrokeCap(Paint.Cap.ROUND); // 设置圆弧为圆头
		paint_test.setStyle(Paint.Style.STROKE);// 设置画笔的样式为描边

		paintBall = new Paint();
		paintBall.setStrokeWidth(15); // 设置画笔的宽度
		paintBall.setAntiAlias(true); // 抗锯齿
		paintBall.setStrokeCap(Paint.Cap.ROUND); // 设置圆弧为圆头
		paintBall.setColor(getResources().getColor(R.color.white));
		paintBall.setStyle(Paint.Style.STROKE);// 设置画笔的样式为描边

		paintTextMin = new Paint();
		paintTextMin.setStrokeWidth(1); // 设置画笔的宽度
		paintTextMin.setTextSize(DipToPixels(getContext(), 25));
		paintTextMin.setAntiAlias(true); // 抗锯齿
		paintTextMin.setStrokeCap(Paint.Cap.ROUND);
		paintTextMin.setColor(getResources().getColor(R.color.white)); // 文字的颜色
		paintTextMin.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	@SuppressLint("DrawAllocation") @Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Pwidth = getWidth();
		Phight = getHeight();

		// A half ring needs width 2r and height r, so r is the smaller of half the usable width
		// and the usable height, e.g. 600x400 with padding 60 gives min(240, 280) = 240.
		radius = ((Pwidth - padding * 2) / 2) < ((Phight - padding * 2)) ? ((Pwidth - padding * 2) / 2)
				: ((Phight - padding * 2));
		circleCenter_x = Pwidth / 2;
		// The flat side of the half ring rests on the bottom padding line.
		circleCenter_y = Phight - padding;

		/**
		 * 外圈
		 */
		paint_bg.setColor(getResources().getColor(R.color.bloodPressure_bg)); // 环形的颜色
		rectF = new RectF(circleCenter_x - radius, circleCenter_y - radius, circleCenter_x + radius, circleCenter_y
				+ radius);
		canvas.drawArc(rectF, 180, 180, false, paint_bg); // 绘制背景，在中间的进度基础上绘制话会看不见，被盖住了

		/**
		 * 测试圈
		 */
		SweepGradient gradient = new SweepGradient(circleCenter_x, circleCenter_y, colors, null);
		paint_test.setShader(gradient);
		if (running_Test) {
			rectF = new RectF(circleCenter_x - radius, circleCenter_y - radius, circleCenter_x + radius, circleCenter_y
					+ radius);
			// Starts at 180 degrees (left) and sweeps clockwise over the top.
			canvas.drawArc(rectF, 180, startTestAngle, false, paint_test); // 绘制测试进度
		}

		/**
		 * 最大血压
		 */
		if (max_ani != 0) {
			rectF = new RectF(circleCenter_x - radius, circleCenter_y - radius, circleCenter_x + radius, circleCenter_y
					+ radius);
			canvas.drawArc(rectF, 180, max_ani, false, paint_test); // 绘制最大血压圆弧
			// Ball at the arc's end: a sweep of 90 gives 270 degrees, the point (cx, cy - radius)
			// at the top.
			canvas.drawCircle((float) (circleCenter_x + radius * Math.cos((180 + max_ani) * Math.PI / 180.0)), // 绘制圆圈里面的小球
					(float) (circleCenter_y + radius * Math.sin((180 + max_ani) * Math.PI / 180.0)), 8, paintBall);
		}

		/**
		 * 最小血压
		 */
		if (min_ani != 0) {
			rectF = new RectF(circleCenter_x - radius, circleCenter_y - radius, circleCenter_x + radius, circleCenter_y
					+ radius);
			// Drawn over the max arc with the same gradient, so the two balls are what mark both
			// values.
			canvas.drawArc(rectF, 180, min_ani, false, paint_test); // 绘制最小血压圆弧
			canvas.drawCircle((float) (circleCenter_x + radius * Math.cos((180 + min_ani) * Math.PI / 180.0)), // 绘制圆圈里面的小球
					(float) (circleCenter_y + radius * Math.sin((180 + min_ani) * Math.PI / 180.0)), 8, paintBall);
		}

		String bloodValue = maxValue_ani + "/" + minValue_ani + " mmHg";
		// Either animated value being zero shows placeholders, which also covers the animation's
		// first frame.
		if (minValue_ani == 0 || maxValue_ani == 0) {
			bloodValue = "--/--" + " mmHg";
		}
		int bloodValueWidth = getTextWidth(paintTextMin, bloodValue);
		// Centred horizontally, with the baseline 5 px above the ring's centre.
		canvas.drawText(bloodValue, circleCenter_x - bloodValueWidth / 2, circleCenter_y - 5, paintTextMin); // 绘制圆圈中间里面的血压

	}

	/**
	 * 开启管它最高最低压值的在那跑的动画
	 */
	public void startTest() {
		max_ani = 0;
		min_ani = 0;
		running_Test = true;
		// An interrupt only cuts the current sleep short; threads end only when running_Test turns
		// false.
		if (testThread != null) {
			testThread.interrupt();
		}
		testThread = new TestThread();
		testThread.start();
	}

	/**
	 * 停止最高最低压值在那跑的动画
	 */
	public void stopTest() {
		// Also used by showResult to clear the sweep and old arcs before the result animation.
		running_Test = false;
		startTestAngle = 0;
		max_ani = 0;
		min_ani = 0;
		postInvalidate();

		if (testThread != null) {
			testThread.interrupt();
		}
	}

	public boolean isStartTest() {
		return running_Test;
	}

	/**
	 * 测试结束，开始动画
	 */
	public void showResult(int maxValue, int minValue) {
		this.stopTest();

		// The fields keep the unclamped values for the readout while the locals are clamped for
		// the angles: 250 shows "250" but stops the arc at 180 degrees, and 120 gives about 98.2
		// degrees.
		this.maxValue = maxValue;
		this.minValue = minValue;
		maxValue = maxValue >= MaxBloodPressure ? MaxBloodPressure : maxValue;
		minValue = minValue >= MaxBloodPressure ? MaxBloodPressure : minValue;

		max = (float) (maxValue * (180.0 / MaxBloodPressure)); // 最大血压（角度）
		min = (float) (minValue * (180.0 / MaxBloodPressure)); // 最小血压（角度）
		this.startAnimation(animation);
	}

	/**
	 * 停止动画
	 */
	public void stopshowResult() {
		// Only the arcs are cleared; the numbers from the last animation stay in the readout.
		max_ani = 0;
		min_ani = 0;
		postInvalidate();
	}

	private int DipToPixels(Context context, int dip) {
		final float SCALE = context.getResources().getDisplayMetrics().density;
		float valueDips = dip;
		// Adding 0.5 rounds to nearest, e.g. 25 dp at density 1.5 is 37.5, giving 38 px.
		int valuePixels = (int) (valueDips * SCALE + 0.5f);
		return valuePixels;
	}

	/**
	 * Get text Width
	 */
	private int getTextWidth(Paint paint, String str) {
		int iRet = 0;
		if (str != null && str.length() > 0) {
			int len = str.length();
			float[] widths = new float[len];
			paint.getTextWidths(str, widths);
			for (int j = 0; j < len; j++) {
				// Each glyph width is rounded up so the summed width never falls short when
				// centring.
				iRet += (int) Math.ceil(widths[j]);
			}
		}
		return iRet;
	}

	/**
	 * 动画
	 */
	private class HistogramAnimation extends Animation {
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// The last frame uses the exact targets, because truncating e.g. 120 * 0.999 would
			// leave 119.
			if (interpolatedTime < 1.0f) {
				max_ani = max * interpolatedTime;
				min_ani = min * interpolatedTime;
				maxValue_ani = (int) (maxValue * interpolatedTime);
				minValue_ani = (int) (minValue * interpolatedTime);
			} else {
				max_ani = max * 1f;
				min_ani = min * 1f;
				maxValue_ani = maxValue;
				minValue_ani = minValue;
			}
			invalidate();
		}
	}

	/**
	 * 测试血压动画
	 */
	private class TestThread extends Thread {

		@Override public void run() {
			while (running_Test) {
				// One degree per 50 ms wraps back to zero at 180, so a full pass takes about 9
				// seconds.
				startTestAngle++;
				if (startTestAngle >= 180)
					startTestAngle = 0;
				postInvalidate();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// The interrupt is swallowed and the loop keeps running while running_Test is
					// true.
					e.printStackTrace();
				}
			}
		}

	}

	@Override protected void onDetachedFromWindow() {
		// Lets the sweep thread's loop end after its current sleep once the view leaves the
		// window.
		running_Test = false;
		super.onDetachedFromWindow();
	}

}
