/*
 * Draws a horizontal progress bar with a right-aligned text label on top. Colors, label and text
 * size are read from the RunningTargetView styleable at construction. initVariable turns them into
 * paints and fixed paddings. onDraw then lays out a background rectangle, a filled part
 * proportional to mProgress, and the label. setProgress replaces both the value and the label and
 * requests a redraw.
 */
package me.imid.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband2.R;

/***
 *
 * 进度条
 *
 */
public class RunningTargetProgressBar extends View{
    
    private String mValueText = "00:00";
    private int mProgress;
    private int mBarBgColor;
    private int mBarColor;
    private int mTextColor;
    private float textsize;
    private Paint mBgPaint;
    private Paint mStateWeakPaint;
    private Paint mValueTextPaint;
    private RectF bgRect;
    private int   mLeftPadding;
    private int   mTopPadding;
    private int   mTextRightPadding;
    private int   mBorder;

    public RunningTargetProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        initVariable();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // Attributes are read by index: 0 is the background color, 1 the bar color, 2 the text
        // color, 3 the label and 4 the text size. A missing label keeps "00:00", and a missing
        // size falls back to 30 px.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RunningTargetView, 0, 0);
        this.mBarBgColor=typedArray.getColor(0, 0xFFFFFFFF);
        this.mBarColor=typedArray.getColor(1, 0xFF000000);
        this.mTextColor=typedArray.getColor(2, 0xFFC1C1C1);
        String tmpStr=typedArray.getString(3);
        if(tmpStr!=null)
            mValueText=tmpStr;
        this.textsize=typedArray.getDimension(4, 30);
    }

    /**
     * Rebuilds every paint from the current color fields, which is why the color setters call it
     * again; each call also resets the paddings to their fixed values.
     */
    private void initVariable(){
        mBgPaint = new Paint();
        mBgPaint.setAntiAlias(true);
        mBgPaint.setColor(mBarBgColor);
        mBgPaint.setStyle(Paint.Style.FILL);
        mStateWeakPaint = new Paint();
        mStateWeakPaint.setAntiAlias(true);
        mStateWeakPaint.setColor(mBarColor);
        mStateWeakPaint.setStyle(Paint.Style.FILL);
        mValueTextPaint = new Paint();
        mValueTextPaint.setAntiAlias(true);
        mValueTextPaint.setColor(mTextColor);
        mValueTextPaint.setStyle(Paint.Style.FILL);
        mValueTextPaint.setTextSize(textsize);
        bgRect=new RectF();
        mLeftPadding=0;
        mTopPadding=15;
        mTextRightPadding=20;
        mBorder=5;
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	// The background reaches mBorder beyond the bar vertically: with a height of 60 it spans
    	// 10 to 50, while the bar spans 15 to 45.
    	bgRect.left=mLeftPadding;
    	bgRect.top=mTopPadding-mBorder;
    	bgRect.right=getWidth()-mLeftPadding;
    	bgRect.bottom=getHeight()-mTopPadding+mBorder;
        canvas.drawRect(bgRect, mBgPaint);
        bgRect.left=mLeftPadding+mBorder;
    	bgRect.top=mTopPadding;
    	bgRect.right=getWidth()-mLeftPadding-mBorder;
    	bgRect.bottom=getHeight()-mTopPadding;
        int progress = this.mProgress;
        // Only values above 100 are clipped here.
        if (progress > 100)
            progress = 100;
        // The filled width is a share of the whole view width: a width of 200 and a progress of 50
        // give a right edge of 100.
        bgRect.right=getWidth() * progress / 100;
        canvas.drawRect(bgRect, mStateWeakPaint);
        bgRect.right=getWidth()-mLeftPadding-mBorder;
        // The label's end sits mTextRightPadding before the inner right edge, whatever the
        // progress.
        float mPosX=bgRect.right-mValueTextPaint.measureText(mValueText)-mTextRightPadding;
        Paint.FontMetricsInt fontMetrics = mValueTextPaint.getFontMetricsInt();
        // Centers the text box between bar top and bottom; subtracting the negative
        // fontMetrics.top turns that box top into a baseline.
        int mPosY = (int)( bgRect.top+(bgRect.bottom-bgRect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top);
        canvas.drawText(mValueText, mPosX, mPosY, mValueTextPaint);
    }

    public void setProgress(int progress,String text) {
        this.mProgress = progress;
        this.mValueText = text;
        invalidate();
    }

    public void setBarBgColor(int barBgColor) {
        this.mBarBgColor = barBgColor;
        initVariable();
    }

    public void setBarColor(int barColor) {
        this.mBarColor = barColor;
        initVariable();
    }

}
