/*
 * Draws a horizontally scrollable trend chart. `setBars` supplies the values and their range, and
 * `onDraw` places one point per value, from the right edge leftwards. It joins the points with
 * smooth curves, fills the area below with a fading gradient and enlarges the point nearest the
 * centre. The drawn horizontal shift is `dis + x - ani_offset * animationProgress`. `onTouchEvent`
 * changes `x` while dragging, and on release it snaps to a whole number of bar widths.
 * `HeartAnimation` moves `animationProgress` from 0 to 1 to ease out the remainder, and the
 * listener is told which bar ends up centred.
 */
package me.imid.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.lanratra.ibraceletplus.smartwristband2.bean.Bar;
import com.lanratra.ibraceletplus.smartwristband2.bean.OnTrendItemClickListener;

import java.util.ArrayList;

@SuppressLint("DrawAllocation")
public class WeightTrendBarGraph extends View {
	/**
	 * Index 0 is drawn rightmost, and each higher index sits one bar width further left.
	 */
	private ArrayList<Bar> mBars = new ArrayList<Bar>();
	private Paint mPaint = new Paint();
	private Rect mRectangle = null;
	private boolean mShowAxis = true;
	@SuppressWarnings("unused")
	private int mIndexSelected = -1;
	private Context mContext = null;
	/**
	 * Number of bars that fit across the view; `onDraw` divides the width by it.
	 */
	private int mItemCnt;
	/**
	 * Value drawn at the top of the plot area; values above it are capped there.
	 */
	private float maxValue = 180F;
	private float minValue = 100F;
	private float goalValue = 100F;
	private float x = 0;// 偏移值
	private float x1 = 0;
	private float x2 = 0;
	/**
	 * Committed scroll offset in pixels; positive values move the bars right, bringing higher
	 * indices into view.
	 */
	private float dis = 0;
	private boolean isAddPoint = true;
	private float minleft = 0;
	private OnBarClickedListener mListener;
	@SuppressWarnings("unused")
	private OnTrendItemClickListener onTrendItemClickListener;
	@SuppressWarnings("unused")
	private Rect gloabRect = new Rect();
	@SuppressWarnings("unused")
	private int[] position = new int[2];
	@SuppressWarnings("unused")
	private ArrayList<Bar> displayBars;
	private boolean isfirst = true;
	private ArrayList<Point> dataBars;
	private Paint linePaint;
	private Paint circlePaint;
	private Paint whilepaint;
	private Path path = new Path();
	@SuppressWarnings("unused")
	private boolean isStepsTouch = false;
	/**
	 * Set on release so the redraws during the snap animation report the bar that lands at the
	 * centre.
	 */
	private boolean bShowMash = false;
	/**
	 * Distance still to be eased out after a release; it is already included in `dis` and is
	 * subtracted in proportion to `animationProgress`.
	 */
	private float ani_offset = 0f;
	private float animationProgress = 0f;
	/**
	 * Recomputed in every `onDraw` as view width divided by `mItemCnt`.
	 */
	private float barWidth = 100F;

	public WeightTrendBarGraph(Context context) {
		super(context);
		mContext = context;
	}

	public WeightTrendBarGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// The snap animation is created only in this constructor, so views inflated from layout
		// can animate a release.
		ani = new HeartAnimation();
		ani.setDuration(400);
		ani.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// Completes the snap: at progress 1 the drawn shift was `dis - ani_offset`, so
				// storing that in `dis` and zeroing progress keeps the chart still.
				dis = dis - ani_offset;
				ani_offset = 0;
				animationProgress = 0f;
			}
		});

	}

	public void setOnItemClickListener(
			OnTrendItemClickListener onTrendItemClickListener) {
		this.onTrendItemClickListener = onTrendItemClickListener;
	}

	/**
	 * Clears the drag and scroll state, moving the chart back to its unscrolled position on the
	 * next draw.
	 */
	public void reset() {
		x = 0;
		x1 = 0;
		x2 = 0;
		dis = 0;
		invalidate();
	}

	public void setBars(ArrayList<Bar> yData, int count, float f, float minF,
			float goalF, boolean isfirst) {
		maxValue = f;
		mBars = yData;
		mItemCnt = count;
		minValue = minF;
		goalValue = goalF;
		// A goal at or below the given minimum lowers the bottom of the range to the goal, so the
		// goal stays inside the plotted range.
		if (goalValue <= minF) {
			minValue = goalValue;
		}
		// When true, the next draw first scrolls so that bar 0 is centred and reports it to the
		// listener.
		this.isfirst = isfirst;
		whilepaint = new Paint();
		whilepaint.setStyle(Paint.Style.STROKE); // 设置空心
		whilepaint.setAntiAlias(true);
		whilepaint.setColor(Color.parseColor("#FFFFFF"));
		whilepaint.setTextSize(14);
		whilepaint.setStrokeWidth(5);
		circlePaint = new Paint();
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(Color.parseColor("#FFFFFF"));
		circlePaint.setTextSize(14);
		circlePaint.setStrokeWidth(5);
		linePaint = new Paint();
		invalidate();
	}

	@SuppressWarnings("unused")
	private int dp2px(int dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel, e.g. density 1.5 and 3 dp
		// gives 4.5 + 0.5 = 5.
		return (int) (getContext().getResources().getDisplayMetrics().density
				* dp + 0.5f);
	}

	@SuppressWarnings("unused")
	private int sp2px(int sp) {
		return (int) (getContext().getResources().getDisplayMetrics().scaledDensity
				* sp + 0.5f);
	}

	@Override
	public void onDraw(Canvas canvas) {

		try {
			// Vertical space scales with screen density; `width` is the gap between the baseline
			// and the bottom edge.
			float paddingTop = mContext.getResources().getDisplayMetrics().density
					* 5F;
			float width = mContext.getResources().getDisplayMetrics().density
					* 5F;
			float marginBottom = mContext.getResources().getDisplayMetrics().density
					* 0F;
			if (mShowAxis)// 默认为true，绘制坐标轴
			{
				mPaint.setColor(Color.parseColor("#ffffff"));
				mPaint.setStrokeWidth(mContext.getResources()
						.getDisplayMetrics().density * 1F);
				mPaint.setAlpha(150);
				mPaint.setAntiAlias(true);
				canvas.drawLine(0, getHeight() - width, getWidth(),
						getHeight() - width, mPaint);
			}

			int count = mItemCnt;
			// 个数
			barWidth = (float) getWidth() / count;
			// 条形图的间隔
			mPaint.setColor(Color.parseColor("#0f3565"));
			mRectangle = new Rect();
			displayBars = new ArrayList<Bar>();
			dataBars = new ArrayList<Point>();
			// Example with width 700 and 7 items: `barWidth` is 100, `dis` is -300 and bar 0 spans
			// 300..400, so its centre 350 is the view centre.
			if (isfirst) {
				dis = -3 * barWidth;
			}
			for (int i = 0; i < mBars.size(); i++) {
				float per;
				// A zero-width range would divide by zero, so every bar is then drawn at 80%
				// height.
				if (maxValue == minValue) {
					per = (float) 0.8;
				} else {
					per = (mBars.get(i).getValue() - minValue)
							/ (maxValue - minValue);
				}
				if (per > 1) {
					per = 1;
				}
				// Left and right edges of bar i, both shifted by the committed scroll, the live
				// drag and the part of the snap not yet eased out.
				int w1 = (int) (getWidth() - barWidth * (i + 1) + dis + x - ani_offset
						* animationProgress);
				int w2 = (int) (getWidth() - barWidth * i + dis + x - ani_offset
						* animationProgress);
				int h1 = (int) (getHeight() - width);
				// Height is scaled to the plot area. With density 2 and height 300, `h1` is 290
				// and the area is 280 px, so `per` 0.5 gives `h2` = 150.
				int h2 = (int) (h1 - (getHeight() - width
						- paddingTop - marginBottom)
						* per);
				// Values below `minValue` give a negative `per` and are left out of the curve.
				if (per >= 0) {

					dataBars.add(new Point((w1 + w2) / 2, h2));

				}
				minleft = w1;
				// Baseline dots are drawn only for bars that overlap the visible width.
				if (w2 < 0 || (w1 > getWidth())) {

				} else {
					displayBars.add(mBars.get(i));
					mRectangle.set(w1, h2, w2, h1);
					mPaint.setColor(mBars.get(i).getColor());
					mPaint.setAlpha(255);
					mPaint.setTextSize(mContext.getResources()
							.getDisplayMetrics().scaledDensity * 14F);
					// 一个点
					canvas.drawCircle((mRectangle.left + mRectangle.right) / 2,
							h1, 3, mPaint);

				}
			}
			Path path = new Path();
			// Each segment is drawn as its own stroke and also appended to the local fill path.
			// The fill path starts at the baseline below the first point.
			for (int i = 0; i < dataBars.size() - 1; i++) {
				if (i == 0) {
					path.moveTo(dataBars.get(i).x, getHeight() - width);
					path.lineTo(dataBars.get(i).x, dataBars.get(i).y);
				}
				this.path.reset();
				this.path.moveTo(dataBars.get(i).x, dataBars.get(i).y);
				// Both control points sit at the horizontal midpoint, one at each end's height, so
				// the curve leaves and enters every point flat.
				int mx = (dataBars.get(i).x + dataBars.get(i + 1).x) / 2;
				Point p1 = new Point();
				Point p2 = new Point();
				p1.y = dataBars.get(i).y;
				p1.x = mx;
				p2.y = dataBars.get(i + 1).y;
				p2.x = mx;
				this.path.cubicTo(p1.x, p1.y, p2.x, p2.y,
						dataBars.get(i + 1).x, dataBars.get(i + 1).y);
				canvas.drawPath(this.path, whilepaint);
				path.cubicTo(p1.x, p1.y, p2.x, p2.y, dataBars.get(i + 1).x,
						dataBars.get(i + 1).y);

			}

			// Closes the fill shape down to the baseline under the last point.
			path.lineTo(dataBars.get(dataBars.size() - 1).x, getHeight()
					- width);
			// 处理渐变阴影
			Paint pp = new Paint();
			pp.setColor(Color.BLUE);
			Paint pPaint = new Paint();
			// The gradient runs from the top padding to the baseline and fades to fully
			// transparent at the baseline.
			Shader mShader = new LinearGradient(0, paddingTop, 0, getHeight()
					- width, Color.parseColor("#3097BD"),
					Color.parseColor("#00ffffff"), Shader.TileMode.CLAMP);
			linePaint.setShader(mShader);
			linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

			linePaint.setStyle(Paint.Style.FILL);
			linePaint.setColor(Color.parseColor("#000000"));
			canvas.drawPath(path, linePaint);
			for (int j = 0; j < dataBars.size(); j++) {
				Point p = dataBars.get(j);

				float humanwidth = Math.abs(p.x - getWidth() / 2);
				if (humanwidth <= barWidth / 2) {
					// Inside half a bar of the centre, the radius falls from 12 to 5 with distance
					// and then grows toward 12 as the snap animation runs. For example, at 25 px
					// from the centre with `barWidth` 100, d is 8.5, and at progress 0.5 the
					// radius is 10.25.
					float d = 12 - (humanwidth / (barWidth / 2)) * 7;
					canvas.drawCircle(dataBars.get(j).x, dataBars.get(j).y, d
							+ (12 - d) * animationProgress, circlePaint);
				} else {
					canvas.drawCircle(dataBars.get(j).x, dataBars.get(j).y, 5,
							circlePaint);
				}

			}
			if (bShowMash || isfirst) {
				for (int j = 0; j < dataBars.size(); j++) {
					Point p = dataBars.get(j);
					// A point counts as centred within one pixel. The listener gets that bar and
					// the next higher index, or null when it is the last bar.
					if (p.x >= getWidth() / 2 - 1
							&& p.x <= getWidth() / 2 + 1) {
						if (mBars.size() == j + 1) {
							mListener.onSelectTwo(mBars.get(j), null);
						} else {
							mListener.onSelectTwo(mBars.get(j),
									mBars.get(j + 1));
						}

					}
				}
			}
			isfirst = false;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ok = false;
		Point p = new Point();
		p.x = (int) event.getX();
		p.y = (int) event.getY();

		// Check touch motion events.
		switch (event.getAction()) {
		// When pressing down
		case MotionEvent.ACTION_DOWN:
			bShowMash = false;
			x1 = event.getX();
			// A new touch during a snap commits the unfinished remainder into `dis` at once, so
			// dragging starts from the snap target.
			if (ani_offset != 0) {
				dis = dis - ani_offset;
				ani_offset = 0;
			}
			animationProgress = 0f;
			postInvalidate();
			isStepsTouch = false;
			break;
		// When releasing
		case MotionEvent.ACTION_UP:
			// Converts the drag into whole bars. For example, with `barWidth` 100, x = 40 gives 0
			// bars, x = 60 or 130 gives 1 bar, and x = 260 gives 3 bars. Negative drags round the
			// same way in the other direction.
			float interval1 = (int) (x / (barWidth / 2));
			int interval;
			float offset = 0;
			if (interval1 == 0) {
				interval = (int) (interval1 / 2.1);
			} else if (interval1 > 0) {

				interval = (int) (interval1 / 2.1 + 1);
			} else {
				interval = (int) (interval1 / 2.1 - 1);
			}
			offset = barWidth * interval;
			Log.i("mytest", "barWidth/2: " + barWidth / 2 + "x : " + x
					+ ", interval :" + interval1 + " , offset :" + offset);
			ani_offset = 0;
			// `dis` now holds `dis + x`, so the first animated frame matches the last dragged
			// frame. At progress 1 the shift drops back to `dis + offset`.
			dis += offset;
			ani_offset = x - offset;
			dis += ani_offset;
			x = 0;
			bShowMash = true;
			startAnimation(ani);
			isStepsTouch = false;
			break;
		// When dragging
		case MotionEvent.ACTION_MOVE:
			x2 = event.getX();
			x = x2 - x1;

			if (minleft > 20
					* mContext.getResources().getDisplayMetrics().scaledDensity
					&& isAddPoint) {
				isAddPoint = false;
			}
			// Clamps scrolling so bar 0 can go no further left than the initial scroll. With 7
			// items this is the position that centres bar 0.
			if (dis + x < -3 * barWidth) {
				dis = -3 * barWidth;
				x = 0;
			}
			// Upper clamp is `(size - 4)` widths; with 7 items this centres the bar with the
			// highest index.
			if (dis + x > (mBars.size() - 4) * barWidth) {
				dis = (mBars.size() - 4) * barWidth;
				x = 0;
			}
			postInvalidate();
			isStepsTouch = false;
			break;

		default:
			isStepsTouch = false;
			break;
		}
		// Every event is consumed, which keeps the move and up events coming to this view after a
		// down.
		ok = true;
		return ok;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@SuppressWarnings("unused")
	private boolean isContains(Rect r1, Rect r2, float x, float y) {
		boolean b = false;
		// True only when y lies strictly between `r2`'s bottom (0 when `r2` is null) and `r1`'s
		// bottom, and x lies strictly within `r1`'s left and right.
		if (y > (r2 != null ? r2.bottom : 0) && y < r1.bottom) {
			return x > (r1.left) && x < (r1.right) ? true : false;
		} else {

			return b;
		}
	}

	/**
	 * Receives the centred bar and its neighbour at the next higher index, or null when there is
	 * none.
	 */
	public interface OnBarClickedListener {
		public void onSelectTwo(Bar top, Bar bottom);
	}

	public void setListener(OnBarClickedListener listener) {
		this.mListener = listener;
	}

	public void getWindowRect() {
	}

	private HeartAnimation ani;

	private class HeartAnimation extends Animation {
		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			super.applyTransformation(interpolatedTime, t);

			// Copies the eased time into the shared progress and redraws each frame. The final
			// frame is pinned at exactly 1.
			if (interpolatedTime < 1.0f) {
				animationProgress = interpolatedTime;
			} else {

				animationProgress = 1f;
			}
			postInvalidate();
		}
	}

}
