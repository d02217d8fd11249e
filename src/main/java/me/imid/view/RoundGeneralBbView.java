/*
 * Draws a circular progress ring centred in the view: a faint full track, a thin line circle just
 * inside it and a white arc that starts at twelve o'clock and grows with the value set by
 * setProcgress. Sizes and colours are read from the GZSportTasksView styleable when the view is
 * created, and onDraw recomputes the centre from the current size.
 */
package me.imid.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband2.R;

public class RoundGeneralBbView extends View {
	// 内环宽度
	private float mStrokeWidth;
	// 外环宽度
	private float mOuterStrokeWidth;
	// 内环颜色
	private int mRingColor;
	// 外环颜色
	private int mOuterRingColor;
	// 背景环颜色
	private int mRingBgColor;
	// 圆半径
	private float mRadius;
	// 内环半径
	private float mRingRadius;
	// 外环半径
	private float mOuterRingRadius;
	private Paint mRingPaint;
	private Paint mOuterRingPaint;
	private Paint mRingBgPaint;
	private int mProgress;
	private int mDataTextColor;
	private int mDescTextColor;
	private Paint mClockGreyPaint;
	private Paint paintLine;

	// 总进度
	private int mTotalProgress = 100;
	// 圆心x坐标
	private int mXCenter;
	// 圆心y坐标
	private int mYCenter;
	// 标题
	private String mTitle;
	// 副标题
	private String mSubTitle;
	// 当前进度
	private String mCount;
	// 目标进度
	private String mPurposeCount;
	// 进度的颜色
	private SweepGradient mRingShader = null;

	private Paint mDescTextPaint;

	private float mTxtHeight;
	private float mTxtWidth;

	public RoundGeneralBbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
		initVariable();
	}

	private void initAttrs(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.GZSportTasksView, 0, 0);
		// Attributes are read by their position in the styleable array; each ring radius is the
		// base radius plus half that ring's stroke width, e.g. radius 80 and outer stroke 20 give
		// an outer radius of 90.
		mRadius = typedArray.getDimension(4, 80);
		mRingColor = typedArray.getColor(6, 0xFFFFFFFF);
		mRingBgColor = typedArray.getColor(5, 0xFFFFFFFF);
		mStrokeWidth = typedArray.getDimension(7, 5);
		mOuterRingColor = typedArray.getColor(2, 0xFFFFFFFF);
		mOuterStrokeWidth = typedArray.getDimension(3, 20);
		mDataTextColor = typedArray.getColor(0, 0xFFFFFFFF);
		mDescTextColor = typedArray.getColor(1, 0xFFFFFFFF);
		mRingRadius = mRadius + mStrokeWidth / 2;
		mOuterRingRadius = mRadius + mOuterStrokeWidth / 2;
	}

	private void initVariable() {

		mClockGreyPaint = new Paint();
		mClockGreyPaint.setAntiAlias(true);
		mClockGreyPaint.setStyle(Paint.Style.STROKE);
		mClockGreyPaint.setStrokeCap(Paint.Cap.ROUND);
		// The outer track and the progress arc are stroked at half the configured outer width,
		// centred on mOuterRingRadius.
		mClockGreyPaint.setStrokeWidth(mOuterStrokeWidth/2); // 线宽

		paintLine = new Paint();
		paintLine.setStrokeWidth(2);
		paintLine.setAntiAlias(true);
		paintLine.setStrokeCap(Paint.Cap.ROUND);// 设置圆角
		paintLine
				.setColor(getResources().getColor(R.color.white_60));
		paintLine.setStyle(Paint.Style.STROKE);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		mXCenter = getWidth() / 2;
		mYCenter = getHeight() / 2;
		RectF oval0 = new RectF();
		oval0.left = (mXCenter - mOuterRingRadius);
		oval0.top = (mYCenter - mOuterRingRadius);
		oval0.right = mXCenter + mOuterRingRadius;
		oval0.bottom = mYCenter + mOuterRingRadius;
		// 绘制外层环背景
		mClockGreyPaint.setColor(getResources().getColor(R.color.white_15));
		// Full 360° track in white_15; the same paint is recoloured white for the progress arc, so
		// its colour is set before each use.
		canvas.drawArc(oval0, -90, 360, false, mClockGreyPaint);
		RectF oval2 = new RectF();
		// Inset by half the outer stroke width, so the thin circle lies at the base radius, e.g.
		// 90 - 10 = 80.
		oval2.left = (mXCenter - mOuterRingRadius + mOuterStrokeWidth / 2);
		oval2.top = (mYCenter - mOuterRingRadius + mOuterStrokeWidth / 2);
		oval2.right = mXCenter + mOuterRingRadius - mOuterStrokeWidth / 2;
		oval2.bottom = mYCenter + mOuterRingRadius - mOuterStrokeWidth / 2;

		canvas.drawArc(oval2, -90, 360, false, paintLine);
		// Progress is treated as a percentage at 3.6° per unit, so 25 sweeps 90° clockwise from
		// the top; 0 or less draws no arc.
		if(mProgress>0){
			mClockGreyPaint.setColor(getResources().getColor(R.color.white));
			canvas.drawArc(oval0, -90, mProgress * 3.6F, false, mClockGreyPaint);
		}
	}
	/**
	 * Stores the value and schedules a redraw with postInvalidate, which may be called from a
	 * non-UI thread.
	 */
	public void setProcgress(int procgress){
		this.mProgress = procgress;
		postInvalidate();
	}

}
