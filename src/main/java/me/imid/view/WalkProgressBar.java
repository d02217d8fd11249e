/*
 * Draws an arc gauge. A fixed 210-degree background arc is drawn first, then a progress arc on the
 * same circle starting at the same angle. setProgress maps a 0 to 100 percentage onto that sweep
 * and redraws.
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
import com.wangjie.wheelview.ABTextUtil;

public class WalkProgressBar extends View {
    private int mBarBgColor;
    private int mBarColor;
    private Paint mBgPaint;
    private Paint mProgressPaint;
    private float mBgRadius;
    private float mBgWidth;
    private float mPgWidth;
    private float mProgress = 0;

    public WalkProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        initVariable();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.WalkProgressBar, 0, 0);
        this.mBarBgColor = typedArray.getColor(0, 0xFFFFB97D);
        this.mBarColor = typedArray.getColor(3, 0xFFFFFFFF);
        this.mBgWidth = typedArray.getDimension(2, 10);
        this.mPgWidth = typedArray.getDimension(4, 10);
        this.mBgRadius = typedArray.getDimension(1, 96);
        // The attribute values read above, including the defaults 96 and 10, are passed again
        // through ABTextUtil.dip2px, treating them as dp counts.
        this.mBgRadius = ABTextUtil.dip2px(context, mBgRadius);
        this.mBgWidth = ABTextUtil.dip2px(context, mBgWidth);
        this.mPgWidth = ABTextUtil.dip2px(context, mPgWidth);
    }

    private void initVariable() {
        mBgPaint = new Paint();
        mBgPaint.setAntiAlias(true);
        mBgPaint.setColor(mBarBgColor);
        mBgPaint.setStyle(Paint.Style.STROKE);
        mBgPaint.setStrokeWidth(mBgWidth);

        mProgressPaint = new Paint();
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setColor(mBarColor);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mPgWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF bgRectF = new RectF();
        // The bounds form a square with a side of twice the radius, centered horizontally. The top
        // is moved down by half the background stroke so that stroke is not cut at the top edge.
        bgRectF.left = getWidth() / 2 - mBgRadius;
        bgRectF.top = mBgWidth / 2;
        bgRectF.right = getWidth() / 2 + mBgRadius;
        bgRectF.bottom = mBgWidth / 2 + mBgRadius * 2;

        // Starting at 165 degrees (measured clockwise from three o'clock) and sweeping 210 degrees
        // ends at 15 degrees, so the arc runs over the top of the circle.
        canvas.drawArc(bgRectF, 165, 210, false, mBgPaint);
        canvas.drawArc(bgRectF, 165, mProgress, false, mProgressPaint);
    }

    public void setProgress(float progress) {
        // Input is clamped to the range 0 to 100 first.
        if (progress > 100f)
            progress = 100f;
        else if (progress < 0)
            progress = 0f;
        // At 2.1 degrees per percent, 100 fills the whole 210-degree background and 50 gives 105
        // degrees.
        this.mProgress = progress * 2.1f;
        invalidate();
    }
}
