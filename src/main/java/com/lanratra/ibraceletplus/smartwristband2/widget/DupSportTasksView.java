/*
 * Draws a circular progress dial made of a faint full ring, a thin inner guide circle, and a white
 * arc that grows clockwise from the top by progress × 3.6 degrees. A large number sits in the
 * centre, with a "subtitle | target" line below it. Styling comes from XML attributes read in the
 * constructor, and the paints are built from those values, so initAttrs must run before
 * initVariable. Callers drive the view through setProgress, which stores the values and schedules
 * a redraw. onDraw recomputes the centre from the current size on every pass.
 */
package com.lanratra.ibraceletplus.smartwristband2.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband2.R;

/**
 * 进度圆环，中间显示数字，下方显示副标题和目标值
 */
public class DupSportTasksView extends View {

    /**
     * 默认显示尺寸
     */
    private float mRadius;
    private float mOuterStrokeWidth;
    private Context mcontext;

    /**
     * 控件中心 X
     */
    private int mXCenter;

    /**
     * 控件中心 Y
     */
    private int mYCenter;

    /**
     * 圆环半径 （不算宽度的  理论半径）
     */
    private float mRingRadius;
    private float mOuterRingRadius;
    /**
     * 进度
     */
    private int mProgress;

    private Paint mClockGreyPaint;
    private Paint mClockLightPaint;
    /**
     * 圆环 画笔
     */
    private Paint mRingPaint;
    private Paint mOuterRingPaint;
    /**
     * 圆环渐变色
     */
    private SweepGradient mRingShader = null;
    /**
     * 圆环颜色
     */
    private int mRingColor;
    /**
     * 圆环背景颜色
     */
    private int mRingBgColor;
    /**
     * 外部圆环颜色
     */
    private int mOuterRingColor;
    /**
     * 圆环宽度
     */
    private float mStrokeWidth;
    /**
     * title字体
     */
    private Paint mDescTextPaint;

    private int mDescTextColor;
    /**
     * data 字体
     */
    private Paint mDataTextPaint;
    private int mDataTextColor;

    /**
     * 圆圈背景画笔
     */
    private Paint mRingBgPaint;
    private String mSubTitle;
    private String mPurposeCount;
    private Paint paintLine;

    private String mCount;
    /**
     * 总进度
     */
    private int mTotalProgress = 100;
    /**
     * text height
     */
    private float mTxtHeight;
    /**
     * text width
     */
    private float mTxtWidth;
    private String mTitle;

    public DupSportTasksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        initVariable();
    }

    /**
     * 初始化属性值，包括自定义属性值
     *
     * @param attrs
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        mcontext = context;
        // Attributes come from the GZSportTasksView styleable. Each default applies when the
        // layout omits that attribute, and dimension defaults are in pixels.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GZSportTasksView, 0, 0);
        mRadius = ta.getDimension(R.styleable.GZSportTasksView_wview_radius, 80);
        mRingColor = ta.getColor(R.styleable.GZSportTasksView_wview_ringColor, 0xFFFFFFFF);
        mRingBgColor = ta.getColor(R.styleable.GZSportTasksView_wview_ringbgColor, 0xFFFFFFFF);
        mStrokeWidth = ta.getDimension(R.styleable.GZSportTasksView_wview_strokeWidth, 5);
        mOuterRingColor = ta.getColor(R.styleable.GZSportTasksView_wview_outerringColor, 0xFFFFFFFF);
        mOuterStrokeWidth = ta.getDimension(R.styleable.GZSportTasksView_wview_outerstrokeWidth, 20);
        mDataTextColor = ta.getColor(R.styleable.GZSportTasksView_wview_dataTextColor, 0xFFFFFFFF);
        mDescTextColor = ta.getColor(R.styleable.GZSportTasksView_wview_descTextColor, 0xFFFFFFFF);
        // Each ring radius is the base radius plus half its stroke, so the stroke's inner edge
        // lies on mRadius. For example, radius 80 with outer stroke 20 gives an outer ring radius
        // of 90.
        mRingRadius = mRadius + mStrokeWidth / 2;
        mOuterRingRadius = mRadius + mOuterStrokeWidth / 2;
    }


    private void initVariable() {
        mRingBgPaint = new Paint();
        mRingBgPaint.setAntiAlias(true);
        mRingBgPaint.setColor(mRingBgColor);
        mRingBgPaint.setStyle(Paint.Style.STROKE);
        mRingBgPaint.setStrokeWidth(mOuterStrokeWidth);
        // setAlpha must follow setColor, because setting the colour replaces its alpha; swapping
        // them would lose the 30/255 transparency.
        mRingBgPaint.setAlpha(30);//设置透明度


        mRingPaint = new Paint();
        mRingPaint.setAntiAlias(true);
        mRingPaint.setColor(mRingColor);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth);


        mOuterRingPaint = new Paint();
        mOuterRingPaint.setAntiAlias(true);
        mOuterRingPaint.setColor(mOuterRingColor);
        mOuterRingPaint.setStyle(Paint.Style.STROKE);
        mOuterRingPaint.setStrokeWidth(mOuterStrokeWidth);

        mDataTextPaint = new Paint();
        mDataTextPaint.setAntiAlias(true);
        mDataTextPaint.setStyle(Paint.Style.FILL);
        mDataTextPaint.setColor(getResources().getColor(R.color.white));
        // Number text is half the radius tall and description text one sixth, so both scale with
        // the configured ring size.
        mDataTextPaint.setTextSize(mRadius / 2);
        // The typeface is loaded from the app's assets during construction; if the file is absent,
        // createFromAsset throws and the view cannot be built.
        mDataTextPaint.setTypeface(Typeface.createFromAsset(mcontext.getAssets(), "fonts/din_cond_bold.otf"));

        mDescTextPaint = new Paint();
        mDescTextPaint.setAntiAlias(true);
        mDescTextPaint.setStyle(Paint.Style.FILL);
        mDescTextPaint.setColor(getResources().getColor(R.color.white));
        mDescTextPaint.setTextSize(mRadius / 6);

        mClockGreyPaint = new Paint();
        mClockGreyPaint.setAntiAlias(true);
        mClockGreyPaint.setStyle(Paint.Style.STROKE);
        mClockGreyPaint.setStrokeCap(Paint.Cap.ROUND);
        // No colour is set here because onDraw sets it before each use: the same paint draws both
        // the faint track and the white progress arc.
        mClockGreyPaint.setStrokeWidth(mOuterStrokeWidth / 2);

        mClockLightPaint = new Paint();
        mClockLightPaint.setAntiAlias(true);
        mClockLightPaint.setColor(getResources().getColor(R.color.white));
        mClockLightPaint.setStyle(Paint.Style.STROKE);
        mClockLightPaint.setStrokeWidth(3 * mOuterStrokeWidth / 4);

        paintLine = new Paint();
        paintLine.setStrokeWidth(2);
        paintLine.setAntiAlias(true);
        paintLine.setStrokeCap(Paint.Cap.ROUND);
        paintLine.setColor(getResources().getColor(R.color.white_60));
        paintLine.setStyle(Paint.Style.STROKE);


        //获得文字的高度
        Paint.FontMetrics fontMetrics = mDataTextPaint.getFontMetrics();
        // Measured once from the number paint. onDraw drops the number's baseline by a quarter of
        // this height so the digits sit near the vertical centre.
        mTxtHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);

    }

    /**
     * 绘制View
     *
     * @param canvas
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {

        mXCenter = getWidth() / 2;
        mYCenter = getHeight() / 2;

        // The gradient is built only on the first draw, when the centre is first known, and then
        // attached to mRingPaint. Later size changes keep the first centre.
        if (mRingShader == null) {
            mRingShader = new SweepGradient(mXCenter, mYCenter, new int[] {0xFFFFFF00, 0xFF0000FF,
                /*颜色设置*/
                    0xFF00FF00, 0xFFFF0000, 0xFFFFFF00},
                    null);
            mRingPaint.setShader(mRingShader);
        }

        RectF rectf = new RectF();
        rectf.left = (mXCenter - mOuterRingRadius);
        rectf.top = (mYCenter - mOuterRingRadius);
        rectf.right = mXCenter + mOuterRingRadius;
        rectf.bottom = mYCenter + mOuterRingRadius;

        // Reset to the faint colour on every draw, because the progress arc below switches this
        // paint to white.
        mClockGreyPaint.setColor(getResources().getColor(R.color.white_15));

        // A full 360° track starting at -90°, which is 12 o'clock.
        canvas.drawArc(rectf, -90, (float) (360), false, mClockGreyPaint);

        RectF rectf1 = new RectF();
        // Inset by half the outer stroke on every side, so the guide circle's radius is
        // mOuterRingRadius - mOuterStrokeWidth/2, which equals mRadius.
        rectf1.left = (mXCenter - mOuterRingRadius) + mOuterStrokeWidth / 2;
        rectf1.top = (mYCenter - mOuterRingRadius) + mOuterStrokeWidth / 2;
        rectf1.right = mXCenter + mOuterRingRadius - mOuterStrokeWidth / 2;
        rectf1.bottom = mYCenter + mOuterRingRadius - mOuterStrokeWidth / 2;

        canvas.drawArc(rectf1, -90, (float) 360, false, paintLine);

        // A negative progress skips the arc and all of the text; only the track and guide circle
        // remain.
        if (mProgress >= 0) {
            RectF rectf2 = new RectF();
            rectf2.left = (mXCenter - mOuterRingRadius);
            rectf2.top = (mYCenter - mOuterRingRadius);
            rectf2.right = mOuterRingRadius * 2 + (mXCenter - mOuterRingRadius);
            rectf2.bottom = mOuterRingRadius * 2 + (mYCenter - mOuterRingRadius);

            if (mProgress > 0) {
                mClockGreyPaint.setColor(getResources().getColor(R.color.white));
                // The sweep is progress × 3.6° clockwise from the top: 25 gives 90°, 100 gives a
                // full circle, and zero draws nothing. The arc reuses rectf, so it lies exactly
                // over the grey track.
                canvas.drawArc(rectf, -90, mProgress * 3.6f, false, mClockGreyPaint);
            }

            if (mCount != null) {
                mTxtWidth = mDataTextPaint.measureText(mCount, 0, mCount.length());
                // mTxtWidth is shared scratch space for each string's width. The count is centred
                // horizontally on mXCenter.
                canvas.drawText(mCount, mXCenter - mTxtWidth / 2, mYCenter + mTxtHeight / 4, mDataTextPaint);
            }

            if (mTitle != null) {
                mTxtWidth = mDescTextPaint.measureText(mTitle, 0, mTitle.length());
                Paint.FontMetrics fontMetrics = mDescTextPaint.getFontMetrics();
                int texfontHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
            }

            if (mSubTitle != null && mPurposeCount != null) {
                String lineText = " | ";
                float lineWidth = mDescTextPaint.measureText(lineText, 0, lineText.length());
                Paint.FontMetrics fontMetrics1 = mDescTextPaint.getFontMetrics();
                int texfontHeight1 = (int) Math.ceil(fontMetrics1.descent - fontMetrics1.ascent);
                // desc line
                canvas.drawText(lineText, mXCenter - lineWidth / 2, mYCenter + (3 * texfontHeight1), mDescTextPaint);

                // desc sub title paint
                mTxtWidth = mDescTextPaint.measureText(mSubTitle, 0, mSubTitle.length());
                // The subtitle is right-aligned to end at mXCenter - lineWidth, half a separator
                // width left of the separator. For example, a 12 px separator spans centre ± 6,
                // and the subtitle then ends at centre - 12.
                canvas.drawText(mSubTitle, mXCenter - mTxtWidth - lineWidth, mYCenter + (3 * texfontHeight1), mDescTextPaint);

                // desc purpose paint
                mTxtWidth = mDescTextPaint.measureText(mPurposeCount, 0, mPurposeCount.length());
                // This mirrors the subtitle: the target starts at mXCenter + lineWidth, leaving
                // the same gap to the right of the separator.
                canvas.drawText(mPurposeCount, mXCenter + lineWidth, mYCenter + (3 * texfontHeight1), mDescTextPaint);

            }
        }

    }


    /*
     * 设置进度  最大100
     *
     * @param progress
     */

    public void setProgress(int progress, String count, String title, String subtitle, String purposecount) {
        // Any of the strings may be null, and onDraw then skips that text. The subtitle/target
        // line is drawn only when both are non-null.
        this.mProgress = progress;
        this.mCount = count;
        this.mTitle = title;
        this.mSubTitle = subtitle;
        this.mPurposeCount = purposecount;
        // postInvalidate lets this be called from a non-UI thread; the redraw then happens later
        // on the UI thread.
        this.postInvalidate();
    }
}
