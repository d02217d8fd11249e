/*
 * Renders a bar chart of per-slot activity values, with grid lines, hour labels and scale labels
 * derived from a goal; type selects steps, distance or calories. start stores the data, normalizes
 * the goal, flags the all-zero case and launches HistogramAnimation. Over one second the animation
 * grows aniProgress from zero to progress and redraws on each frame. onDraw sizes each bar from
 * aniProgress relative to goal. Once setTouchPos has given an x position, it also repaints the bar
 * under it in the touch color and reports that bar's values to the OnSlidingListener.
 */
package me.imid.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.lanratra.ibraceletplus.smartwristband2.R;

import java.text.DecimalFormat;

 /**
 * 今日计步图表
 */
@SuppressLint("DrawAllocation")
public class StepHistogramView extends View {
	/**
	 * Raw values handed to start; null until start is first called, which makes touch handling in
	 * onDraw return early.
	 */
	private float[] progress;
	private float goal = 100;
	/**
	 * The values actually drawn: an animated fraction of progress, or 24 zeros before start is
	 * called.
	 */
	private float[] aniProgress;
	private Paint paint_step;
	private Paint paint_step_touch;
	private Paint paint_line;
	private Paint paint_text;
	private Paint paint_scale;
	private float spacing;// 间距
	private float padding_x;// 左右内间距
	private float padding_y_top;// 上下内间距
	private float padding_y_bottom;// 上下内间距
	private float P_width;// view宽
	private float P_height;// view高
	private HistogramAnimation ani;
	private DecimalFormat aFormat;
	private int type = 1;// 1步数2距离3卡路里
	private int histogramColor;
	private int[] progress_time;
	private int[] progress_step;
	private boolean noData;
	private float touchPos = -1;//手指触摸点

	public StepHistogramView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		ani = new HistogramAnimation();
		ani.setDuration(1000);
		aniProgress = new float[24];
		for (int i = 0; i < 24; i++) {
			aniProgress[i] = 0;
		}
		paint_line = new Paint();
		paint_line.setStrokeWidth(dp2px(1));
		paint_line.setAntiAlias(true);
		paint_line.setStrokeCap(Paint.Cap.ROUND);
		paint_line.setStyle(Paint.Style.FILL);
		paint_step = new Paint();
		paint_step.setStrokeWidth(dp2px(5));
		paint_step.setAntiAlias(true);
		paint_step.setStyle(Paint.Style.FILL);
		// Holds a color resource id, not a color value; onDraw resolves it with getColor, so the
		// color argument of start is used as a resource id too.
		histogramColor = R.color.StepHistogramView;
		paint_step.setColor(getResources().getColor(R.color.StepHistogramView));
		paint_step_touch = new Paint();
		paint_step_touch.setStrokeWidth(dp2px(5));
		paint_step_touch.setAntiAlias(true);
		paint_step_touch.setStyle(Paint.Style.FILL);
		paint_step_touch.setColor(getResources().getColor(R.color.StepHistogramView_touch));
		paint_text = new Paint();
		paint_text.setStrokeWidth(dp2px(2));
		paint_text.setAntiAlias(true);
		paint_text.setStyle(Paint.Style.FILL);
		paint_text.setColor(getResources().getColor(R.color.main_text_color));
		paint_text.setTextSize(sp2px(10));
		paint_scale = new Paint();
		paint_scale.setStrokeWidth(dp2px(2));
		paint_scale.setAntiAlias(true);
		paint_scale.setStyle(Paint.Style.FILL);
		paint_scale.setColor(getResources().getColor(R.color.notice_date));
		paint_scale.setTextSize(sp2px(10));
		padding_x = dp2px(20);
		padding_y_top = dp2px(10);
		padding_y_bottom = dp2px(20);
		// The second pattern replaces the first, so scale labels show two decimals with grouping
		// separators.
		aFormat = new DecimalFormat(",##0");
		aFormat.applyPattern(",##0.00");
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		P_width = getWidth();
		P_height = getHeight();
		// 画背景线
		//最高线
		paint_line.setColor(getResources().getColor(R.color.StepHistogramViewLineColor1));
		canvas.drawLine(padding_x, padding_y_top, P_width - padding_x,
				padding_y_top, paint_line);
		//中间线
		canvas.drawLine(padding_x, (P_height - padding_y_top - padding_y_bottom)
				/ 2 + padding_y_top, P_width - padding_x,
				(P_height - padding_y_top - padding_y_bottom) / 2
						+ padding_y_top, paint_line);
		
		//底部线
		paint_line.setColor(getResources().getColor(R.color.StepHistogramViewLineColor2));
		canvas.drawLine(padding_x, P_height - padding_y_bottom, P_width
				- padding_x, P_height - padding_y_bottom, paint_line);
		
		// The width between the paddings is split into 3n+1 equal units: each bar takes two units
		// after a one-unit gap, plus one trailing unit. With 24 bars and 730 px, spacing is 10,
		// and bar 0 runs from padding_x+10 to padding_x+30.
		spacing = (P_width - padding_x * 2) / (aniProgress.length + 1 + aniProgress.length * 2);
		Paint.FontMetricsInt fontMetrics = paint_text.getFontMetricsInt();
		float font_height = fontMetrics.descent - fontMetrics.ascent;
		//底部时间刻度
		if (type == 1 || type == 2) {
			// Labels go under every fourth bar, plus one under hour 23 so the end of the axis is
			// marked.
			for (int i = 0; i < 24; i++) {
				if (i % 4 == 0) {
					canvas.drawText(
							i + "",
							padding_x + spacing + i * 3 * spacing,
							P_height - padding_y_bottom + font_height, paint_text);
				}
				if (i == 23) {
					canvas.drawText(i + "", padding_x + spacing + i * 3 * spacing, P_height
							- padding_y_bottom + font_height, paint_text);
				}
			}
		} else if (type == 3) {
			// Here hour i is placed at bar slot 4i (12 spacing units per hour), so each labelled
			// hour spans four bar slots.
			for (int i = 0; i < 24; i++) {
				if (i % 4 == 0) {
					canvas.drawText(i + "", padding_x + spacing + i * 12 * spacing,
							P_height - padding_y_bottom + font_height,
							paint_text);
				}
				if (i == 23) {
					canvas.drawText(i + "", padding_x + spacing + i * 12 * spacing,
							P_height - padding_y_bottom + font_height,
							paint_text);
				}
			}
		}
		// 无数据时显示
		if (noData) {
			// The no-data text is centered horizontally and drawn on the middle grid line.
			int width_noData = getTextWidth(paint_text, getResources()
					.getString(R.string.noDataCal));
			canvas.drawText(getResources().getString(R.string.noDataCal),
					(P_width - width_noData) / 2, (P_height - padding_y_top - padding_y_bottom)
					/ 2 + padding_y_top, paint_text);
		}
		// 绘制统计图形
		paint_step.setColor(getResources().getColor(histogramColor));
		if (aniProgress.length > 0 && aniProgress != null) {
			for (int i = 0; i < aniProgress.length; i++) {
				// Bar height is capped at the goal; for example, goal 100, value 50 and a 200 px
				// chart area put the bar top 100 px below padding_y_top.
				float tmp = aniProgress[i] / goal;
				if (tmp >= 1) {
					tmp = 1;
				}
				RectF achievementRectF = new RectF();
				achievementRectF.left = padding_x + spacing + i * 3 * spacing;
				achievementRectF.top = padding_y_top
						+ (P_height - padding_y_top - padding_y_bottom)
						* (1 - tmp);
				achievementRectF.right = padding_x + spacing * 3 * (i + 1);
				achievementRectF.bottom = P_height - padding_y_bottom;
				canvas.drawRoundRect(achievementRectF, spacing, spacing,
						paint_step);
			}
		}
		
		//左侧刻度
		if (type == 1) {
			// The cast binds before the division, so a goal of 7 labels the midline 3.
			canvas.drawText("" + (int) goal, padding_x, padding_y_top
					+ font_height, paint_scale);
			canvas.drawText("" + (int) goal / 2, padding_x,
					padding_y_top
							+ (P_height - padding_y_top - padding_y_bottom) / 2
							+ font_height, paint_scale);
		} else if (type == 2) {
			// Distance labels show the goal divided by 1000.
			canvas.drawText("" + aFormat.format(goal/1000), padding_x, padding_y_top
					+ font_height, paint_scale);
			canvas.drawText("" + aFormat.format(goal / 2/1000), padding_x,
					padding_y_top
							+ (P_height - padding_y_top - padding_y_bottom) / 2
							+ font_height, paint_scale);
		} else if (type == 3) {
			canvas.drawText("" + aFormat.format(goal), padding_x, padding_y_top
					+ font_height, paint_scale);
			canvas.drawText("" + aFormat.format(goal / 2), padding_x,
					padding_y_top
							+ (P_height - padding_y_top - padding_y_bottom) / 2
							+ font_height, paint_scale);
		}
		
		// -1 means no touch: the listener gets pos -1 with zeroed values, and no highlight is
		// drawn.
		if(touchPos == -1){
			if(onSlidingListener != null) 
				onSlidingListener.SlidingDisOver(-1,-1,0,0);
			return;
		}
		
		// Maps x to a bar index by three-unit slots: with padding_x 20 and spacing 10, x = 95
		// gives 75 / 30 = 2. Indexes outside the data are clamped to the first or last bar.
		int pos = (int) ((touchPos - padding_x) / (spacing * 3));
		if(progress == null) return;
		if(pos>progress.length-1) pos = progress.length-1;
		if(pos<0) pos = 0;
		// The highlight uses the final progress rather than the animated value, so it shows full
		// height even mid-animation.
		float temp = progress[pos] / goal;
		if(temp >= 1) temp = 1;
		int time = 0;
		// Time and step default to 0 when their arrays are absent; when present they are indexed
		// with pos, so each must be at least as long as progress.
		if (progress_time != null) {
			time = progress_time[pos];
		}
		int step = 0;
		if (progress_step != null) {
			step = progress_step[pos];
		}
		// 绘制统计图形
		RectF achievementRectF = new RectF();
		achievementRectF.left = padding_x + spacing + pos * 3 * spacing;
		achievementRectF.top = padding_y_top
				+ (P_height - padding_y_top - padding_y_bottom) * (1 - temp);
		achievementRectF.right = padding_x + spacing * 3 * (pos + 1);
		achievementRectF.bottom = P_height - padding_y_bottom;
		canvas.drawRoundRect(achievementRectF, spacing, spacing,
				paint_step_touch);
		// The listener receives the raw value, its index, and the matching time and step.
		if(onSlidingListener != null)
			onSlidingListener.SlidingDisOver(progress[pos], pos, time,step);
		return;	
	}

	/**
	 * Updates aniProgress on each animation frame; it reads progress, which start assigns before
	 * calling startAnimation.
	 */
	private class HistogramAnimation extends Animation{
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			int i=0;
			// Intermediate frames scale each value by the interpolated fraction; the final frame
			// copies the exact values.
			if(interpolatedTime < 1f){
				while(i<aniProgress.length){
					aniProgress[i] = progress[i] * (interpolatedTime);
					i++;
				}
			}else{
				while(i<aniProgress.length){
					aniProgress[i] = progress[i];
					i++;
				}
			}
			// postInvalidate queues onDraw, so every frame repaints the bars.
			postInvalidate();
		}
		
	}
	
	/**
	 * 填充统计图数据
	 * 
	 * @param progress
	 *            统计数据
	 * @param goal
	 *            统计目标值
	 * @param type
	 *            1步数2距离3卡路里
	 */
	public void start(float[] progress,float goal, int type,int color,int[] time,int[] step) {
		this.type = type;
		this.progress = progress;
		this.histogramColor = color;
		this.progress_time = time;
		this.progress_step = step;
		// Resized to match the data, so the bar count and the spacing follow the length of
		// progress.
		aniProgress = new float[progress.length];
		for (int i = 0; i < progress.length; i++) {
			aniProgress[i] = 0;
		}
		// A zero goal falls back to a per-type default; for any other type the previous goal is
		// kept.
		if (goal == 0) {
			switch (type) {
			case 1:
				this.goal = 100;
				break;
			case 2:
				this.goal = 100000;
				break;
			case 3:
				this.goal = 100;
				break;
			}
		}else{
			// Nonzero goals get floors: distance at least 1000 and calories at least 1; step goals
			// are used as given.
			this.goal = goal;
			switch (type) {
			case 1:
				break;
			case 2:
				if (this.goal < 1000) {
					this.goal = 1000;
				}
				break;
			case 3:
				if (this.goal < 1) {
					this.goal = 1;
				}
				break;
			}
		}
		
		// noData ends up true only when every value is zero, which includes an empty array; it
		// shows the centered no-data message.
		noData = true;
		for (int i=0;i<this.progress.length;i++) {
			if (progress[i] != 0) {
				noData = false;
			}
		}
		// Each call restarts the animation from zero.
		startAnimation(ani);
	}
	
	public void setTouchPos(float x){
		// The new position takes effect on the next draw; -1 clears the highlight.
		touchPos = x;
	}
	
	private OnSlidingListener onSlidingListener;
	
	public void setOnSlidingListener(OnSlidingListener l){
		this.onSlidingListener = l;
	}

	/**
	 * 取字符串长度
	 */
	private int getTextWidth(Paint paint, String str) {
		// Sums each character's width rounded up; null or empty text gives 0.
		int iRet = 0;
		if (str != null && str.length() > 0) {
			int len = str.length();
			float[] widths = new float[len];
			paint.getTextWidths(str, widths);
			for (int j = 0; j < len; j++) {
				iRet += (int) Math.ceil(widths[j]);
			}
		}
		return iRet;
	}

	private int dp2px(int x) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 2.75 gives 14.
		return (int) (x * getContext().getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * sp转像素
	 */
	private int sp2px(int x) {
		return (int) (x * getContext().getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	public interface OnSlidingListener {
		public void SlidingDisOver(float progress, int pos, int time,int step);
	}
}
