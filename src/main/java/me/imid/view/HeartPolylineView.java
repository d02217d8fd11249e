/*
 * Draws a scrolling heart-rate line chart: a queue of up to 12 readings, each clamped to MaxHeart,
 * is plotted left to right above a baseline with four axis labels, joined by lines and filled with
 * a vertical gradient. setHeartValue feeds readings in. While the queue has room, the value is
 * queued and HistogramAnimation grows the newest segment out of the previous point. Once the queue
 * holds 12, AnimationTranslate slides the chart one step left, and its end listener drops the
 * oldest reading, queues the latest and runs the growth animation. Both animations only update
 * shared fields and call invalidate, and onDraw reads those fields to choose which layout to draw.
 */
package me.imid.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.lanratra.ibraceletplus.smartwristband2.R;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 心率的折线图 有动画
 */
@SuppressLint("DrawAllocation")
public class HeartPolylineView extends View {

    /**
     * Margin in pixels around the plot; readings are plotted between y = padding (MaxHeart) and y
     * = Phight - padding (0).
     */
    private int padding = 30;
    /**
     * Horizontal step between points; onDraw recomputes it as four fifths of the width split into
     * 12 steps, e.g. a width of 600 gives 600 * 4 / 5 / 12 = 40.
     */
    private int pointPadding = 30;
    /**
     * Refreshed at the start of every onDraw; the slide's end listener uses the height from the
     * last draw.
     */
    private int Phight;
    private int pWidth;
    private Paint paint;
    private Paint paintText;
    private Paint paintLine;
    /**
     * Width of "000" in the label paint; the left axis sits at padding * 3 / 2 + this width,
     * leaving room for three-digit labels.
     */
    private int mTextWidth;
    private Resources res;
    /**
     * Queued readings, oldest first, already clamped to MaxHeart; setHeartValue never lets it grow
     * past 12.
     */
    private Queue<Integer> heart = new LinkedList<Integer>();
    /**
     * Holds at most one value: the interpolated reading at the end of the growing segment. onDraw
     * draws neither that segment nor the fill while it is empty.
     */
    private Queue<Float> aniheart = new LinkedList<Float>();

    private float ani_coordinate_X = 0;
    private float translateDistance = 0;
    private int MaxHeart = 150;
    /**
     * Latest raw reading passed to setHeartValue; if several arrive during one slide, only the
     * last is queued when the slide ends.
     */
    private int addHeart = 0;

    private HistogramAnimation animation;
    private AnimationTranslate animationTranslate;
    /**
     * Set on every slide frame and cleared only by the slide's end listener; selects the sliding
     * layout in onDraw.
     */
    private boolean doTranslate = false;
    /**
     * Y where the line meets the left axis once the oldest point has slid off; 0 means no slide
     * has finished yet, so the line starts on the baseline.
     */
    private float heartTranslatePoll = 0;

    public HeartPolylineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        animation = new HistogramAnimation();
        animation.setDuration(800);
        animationTranslate = new AnimationTranslate();
        animationTranslate.setDuration(500);
        animationTranslate.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Converts the reading about to be dropped to a y with the same mapping onDraw
                // uses, so later frames start the line from where that point stood.
                float scale = (float) Integer.valueOf(heart.toArray()[0].toString()) / (float) MaxHeart;
                heartTranslatePoll = (int) ((1 - scale) * (Phight - padding * 2) + padding);
                // Cleared before the queue changes, so later frames draw the growing layout over
                // the new queue instead of the sliding one.
                doTranslate = false;
                heart.poll();
                // 超出上限的值按上限显示
                heart.offer(Math.min(addHeart, MaxHeart));
                // Grows the newly queued last segment; the queue stays at 12, so the next
                // setHeartValue slides again.
                startAnimation(HeartPolylineView.this.animation);
            }
        });
        res = getResources();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(3);
        paint.setColor(res.getColor(R.color.heart_bg));

        paintText = new Paint();
        paintText.setAntiAlias(true);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setTextSize(35);
        paintText.setColor(res.getColor(R.color.main_text_color));
        paintText.setStrokeWidth(2);

        paintLine = new Paint();
        paintLine.setAntiAlias(true);
        paintLine.setColor(res.getColor(R.color.heart_bg));
        paintLine.setStrokeWidth(5);
        paintLine.setStyle(Paint.Style.FILL);
        mTextWidth = getTextWidth(paintText, "000");
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Phight = getHeight();
        pWidth = getWidth();
        // Baseline from the left axis to the right margin, at the height where a reading of 0 is
        // plotted.
        canvas.drawLine(padding * 3 / 2 + mTextWidth, Phight - padding, pWidth - padding, Phight - padding, paint);// 划线
        // Labels for MaxHeart, 3/4, 1/2, 1/4 and 0 at matching heights; integer division
        // truncates, e.g. MaxHeart 150 gives 150, 112, 75, 37 and 0.
        canvas.drawText(MaxHeart + "", padding, padding, paintText);// 划字
        canvas.drawText(MaxHeart * 3 / 4 + "", padding, padding + (Phight - padding * 2) / 4, paintText);// 划字
        canvas.drawText(MaxHeart / 2 + "", padding, Phight / 2, paintText);// 划字
        canvas.drawText(MaxHeart / 4 + "", padding, padding + (Phight - padding * 2) * 3 / 4, paintText);// 划字
        canvas.drawText(0 + "", padding, Phight - padding, paintText);// 划字
        if (heart.size() > 0) {
            pointPadding = pWidth * 4 / 5 / 12;
            int x = padding * 3 / 2 + mTextWidth;
            int a_x = padding * 3 / 2 + mTextWidth;
            int a_y = Phight - padding;
            Path path = new Path();
            // The fill path starts on the baseline at the left axis and is closed back down to the
            // baseline after the last point.
            path.moveTo(padding * 3 / 2 + mTextWidth, Phight - padding);
            Object[] objs = heart.toArray();
            // Sliding layout: every queued point is drawn shifted left by translateDistance, and
            // the first one is joined to the left axis at heartTranslatePoll.
            if (doTranslate) {
                for (int i = 0; i < heart.size(); i++) {
                    int y;
                    if (i == 0) {
                        x = (int) (x + pointPadding - translateDistance);
                    } else {
                        x = x + pointPadding;
                    }
                    // Maps a reading to y. With MaxHeart 150, height 330 and padding 30, a reading
                    // of 75 gives (1 - 0.5) * 270 + 30 = 165.
                    y = (int) ((1 - (float) Integer.valueOf(objs[i].toString()).intValue() / MaxHeart) * (Phight - padding * 2) + padding);
                    canvas.drawCircle(x, y, 9, paintLine);
                    if (i == 0) {
                        if (heartTranslatePoll == 0) {
                            heartTranslatePoll = a_y;
                        }
                        // heartTranslatePoll is recomputed from its own previous value on each
                        // frame, moving toward the first point's y as translateDistance grows, so
                        // the segment that crosses the axis follows the point sliding left.
                        if (heartTranslatePoll > y) {
                            float d_y = (heartTranslatePoll - y) / pointPadding;
                            heartTranslatePoll = heartTranslatePoll - translateDistance * d_y;
                        } else {
                            float d_y = (y - heartTranslatePoll) / pointPadding;
                            heartTranslatePoll = heartTranslatePoll + (y - heartTranslatePoll) - (pointPadding - translateDistance) * d_y;
                        }
                        path.lineTo(padding * 3 / 2 + mTextWidth, heartTranslatePoll);
                        canvas.drawLine(padding * 3 / 2 + mTextWidth, heartTranslatePoll, x, y, paintLine);
                    } else {
                        canvas.drawLine(a_x, a_y, x, y, paintLine);// 左边到中间的线
                    }
                    path.lineTo(x, y);
                    a_y = y;
                    a_x = x;
                }
                path.lineTo(x, Phight - padding);
                path.close();
                // 画四边形背景
                Paint bgPaint = new Paint();
                bgPaint.setShader(new LinearGradient(0, padding, 0, Phight - padding, res.getColor(R.color.heart_bg), res.getColor(R.color.heart_bg_5), Shader.TileMode.MIRROR));
                canvas.drawPath(path, bgPaint);
            } else {

                // Growing layout: every point except the newest is drawn as a dot and joined to
                // the one before it; the newest appears only as the end of the animated segment.
                for (int i = 0; i < heart.size() - 1; i++) {
                    int y;
                    x = x + pointPadding;
                    y = (int) ((1 - (float) Integer.valueOf(objs[i].toString()).intValue() / MaxHeart) * (Phight - padding * 2) + padding);
                    canvas.drawCircle(x, y, 9, paintLine);
                    // After a slide, the first point is joined to the axis at the height saved by
                    // the end listener; otherwise it is joined from the baseline, a_y's starting
                    // value.
                    if (i == 0 && heartTranslatePoll != 0) {
                        path.lineTo(padding * 3 / 2 + mTextWidth, heartTranslatePoll);
                        canvas.drawLine(padding * 3 / 2 + mTextWidth, heartTranslatePoll, x, y, paintLine);
                    } else {
                        canvas.drawLine((padding * 3 / 2 + mTextWidth) + i * pointPadding, a_y, x, y, paintLine);// 左边到中间的线
                    }
                    path.lineTo(x, y);
                    a_y = y;
                }
                if (aniheart.size() == 0) {
                    return;
                }
                float a_y2 = (float) (1 - Float.valueOf(aniheart.toArray()[0].toString()) / MaxHeart) * (Phight - padding * 2) + padding;

                // The growing segment starts at the last drawn point, or on the baseline when only
                // one reading is queued, and reaches ani_coordinate_X to its right.
                canvas.drawLine((padding * 3 / 2 + mTextWidth) + (heart.size() - 1) * pointPadding, a_y, (padding * 3 / 2 + mTextWidth) + (heart.size() - 1) * pointPadding + ani_coordinate_X, a_y2,
                        paintLine);// 左边到中间的线
                path.lineTo(x + ani_coordinate_X, a_y2);
                path.lineTo(x + ani_coordinate_X, Phight - padding);
                path.close();
                // 画四边形背景
                Paint bgPaint = new Paint();
                bgPaint.setShader(new LinearGradient(0, padding, 0, Phight - padding, res.getColor(R.color.heart_bg), res.getColor(R.color.heart_bg_5), Shader.TileMode.MIRROR));
                canvas.drawPath(path, bgPaint);
            }
        }
    }

    /**
     * Changes the top of the scale; readings already queued keep the values they were clamped to.
     */
    public void setHeartParameter(int maxHeat) {
        this.MaxHeart = maxHeat;
    }

    /**
     * Below 12 readings, the clamped value is queued and its segment grown; at 12, nothing is
     * queued here, and the slide's end listener adds the clamped addHeart instead.
     */
    public void setHeartValue(int heartValue) {
        addHeart = heartValue;
        int value = heartValue > MaxHeart ? MaxHeart : heartValue;
        if (heart.size() == 12) { // 如果数量够多
            startAnimation(animationTranslate);
        } else {
            heart.offer(value);
            startAnimation(animation);
        }
    }

    /**
     * Moves the newest segment's end value linearly from the previous reading h1 (0 when only one
     * is queued) to the newest h2, and its length from 0 to pointPadding; e.g. h1 80 and h2 120 at
     * half time give 100. The final frame sets the exact values.
     */
    private class HistogramAnimation extends Animation {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            if (heart.size() < 1) {
                return;
            }
            Object[] objs = heart.toArray();
            int h1;
            if (heart.size() == 1) {
                h1 = 0;
            } else {
                h1 = Integer.valueOf(objs[heart.size() - 2].toString());
            }
            int h2 = Integer.valueOf(objs[heart.size() - 1].toString());

            if (interpolatedTime < 1.0f) {
                // 画动画 差值就好
                aniheart.clear();
                if (h2 > h1) {
                    aniheart.offer((h2 - h1) * interpolatedTime + h1);
                } else {
                    aniheart.offer(h1 - (h1 - h2) * interpolatedTime);
                }

                ani_coordinate_X = pointPadding * interpolatedTime;
            } else {
                aniheart.clear();
                aniheart.offer(h2 * 1.0f);
                ani_coordinate_X = pointPadding * 1.0f;
            }

            invalidate();
        }

    }

    /**
     * Advances translateDistance linearly toward pointPadding and sets doTranslate; the frame at
     * interpolatedTime 1 changes nothing, leaving the reset to the end listener.
     */
    private class AnimationTranslate extends Animation {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            if (interpolatedTime < 1.0f) {
                doTranslate = true;
                translateDistance = pointPadding * interpolatedTime;
                invalidate();
            }
        }

    }

    /**
     * Adds up the rounded-up width of each character; null or empty text gives 0.
     */
    private int getTextWidth(Paint paint, String str) {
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
}
