/*
 * Draws an animated bar chart with one bar per value, a baseline, a label under each bar and, for
 * a touched position, the step count of the nearest bar drawn above it. start stores the input
 * arrays and runs HistogramAnimation, which scales aniProgress from 0 up to the given fractions
 * over one second and redraws each frame. onDraw turns aniProgress into bar heights. setTouchPos
 * stores an x that onDraw maps to a bar index on its next pass.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.lanratra.ibraceletplus.smartwristband2.R;

public class HistogramView extends View {

    private float padding_x;
    private float padding_y_bottom;
    private float padding_y_top;
    private float P_width;
    private float P_height;
    private float spacing; // 间隔
    private Paint paint_line;
    private Paint paint_progress;
    private Paint paint_text;
    private Paint paint_value;

    private float progress_w; // 每个柱子宽度

    private float textWidth;
    private float textHeight;

    // 输入参数
    private String[] indexProgress;
    /**
     * progress_step holds the count shown for a touched bar, and progress the bar heights as
     * fractions of the chart height (1 = full); both are indexed like the bars.
     */
    private int[] progress_step;
    private float progress[];
    private float goal = 100;

    // 触摸区域
    private float touchPos = -1;

    // 动画
    private HistogramAnimation ani;
    /**
     * Bar heights drawn this frame; it starts as seven zeros and start resizes it to the length of
     * progress.
     */
    private float aniProgress[];

    public HistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ani = new HistogramAnimation();
        ani.setDuration(1000);
        aniProgress = new float[7];
        for (int i = 0; i < 7; i++) {
            aniProgress[i] = 0;
        }
        paint_line = new Paint();
        paint_line.setStrokeWidth(dp2px(1));
        paint_line.setAntiAlias(true);
        paint_line.setStrokeCap(Paint.Cap.ROUND);// 设置圆角
        paint_line.setStyle(Paint.Style.FILL);
        paint_line.setColor(getResources().getColor(R.color.main_gray));

        paint_progress = new Paint();
        paint_progress.setStrokeWidth(dp2px(5));
        paint_progress.setAntiAlias(true);
        paint_progress.setStyle(Paint.Style.FILL);
        paint_progress.setColor(getResources().getColor(R.color.StepHistogramView));

        paint_text = new Paint();
        paint_text.setStrokeWidth(dp2px(2));
        paint_text.setAntiAlias(true);
        paint_text.setStyle(Paint.Style.FILL);
        paint_text.setColor(getResources().getColor(R.color.black));
        paint_text.setTextSize(sp2px(10));

        paint_value = new Paint();
        paint_value.setStrokeWidth(dp2px(2));
        paint_value.setAntiAlias(true);
        paint_value.setStyle(Paint.Style.FILL);
        paint_value.setColor(getResources().getColor(R.color.StepHistogramView));
        paint_value.setTextSize(sp2px(15));
        padding_x = dp2px(20);
        padding_y_top = dp2px(30);
        padding_y_bottom = dp2px(20);
        progress_w = dp2px(10);
        Paint.FontMetricsInt fm = paint_text.getFontMetricsInt();
        // Label height from ascent to descent; labels are centred using the width of "00", so each
        // is placed as if it were two characters wide.
        textHeight = (float) (fm.descent - fm.ascent);
        textWidth = getTextWidth(paint_text, "00");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        P_width = getWidth();
        P_height = getHeight();
        canvas.drawLine(padding_x, P_height - padding_y_bottom, P_width - padding_x, P_height - padding_y_bottom, paint_line);

        // Only the baseline is drawn until start has supplied the labels.
        if (aniProgress != null && aniProgress.length > 0 && indexProgress != null) {
            // Spreads the bars so the first left edge is at 2 * padding_x and the last right edge
            // at P_width - 2 * padding_x; e.g. width 400, padding_x 20, bar width 10 and seven
            // bars give (400 - 80 - 10) / 6 ≈ 51.7, so the last bar spans 350 to 360.
            spacing = (P_width - padding_x * 4 - progress_w) / (aniProgress.length - 1);
            for (int i = 0; i < indexProgress.length; i++) {
                canvas.drawText(indexProgress[i] + "", padding_x * 2 + spacing * i + progress_w / 2 - textWidth / 2, P_height - padding_y_bottom / 2 + textHeight / 3, paint_text);
            }
            for (int i = 0; i < aniProgress.length; i++) {
                float progressValue = aniProgress[i];
                // Heights above 1 are capped at full height, and a zero is drawn as a full-height
                // bar in the faint 1F colour so empty slots stay visible.
                if (progressValue >= 1) {
                    progressValue = 1;
                }
                // The colour is reset for every bar because an earlier zero bar changed it.
                paint_progress.setColor(getResources().getColor(R.color.StepHistogramView));
                if (progressValue == 0) {
                    paint_progress.setColor(getResources().getColor(R.color.StepHistogramView_1F));
                    progressValue = 1;
                }
                RectF rect = new RectF();
                rect.left = padding_x * 2 + spacing * i;
                // A fraction of 1 reaches padding_y_top; a fraction of 0 sits on the baseline.
                rect.top = (1 - progressValue) * (P_height - padding_y_top - padding_y_bottom) + padding_y_top;
                rect.right = padding_x * 2 + spacing * i + progress_w;
                rect.bottom = P_height - padding_y_bottom;
                canvas.drawRect(rect, paint_progress);

            }
        }

        // -1 means no touch, so no value text is drawn.
        if (touchPos == -1) {
            return;
        }
        // Keeps the touch inside the side margins before a bar is chosen.
        if (touchPos < padding_x) {
            touchPos = padding_x;
        }
        if (touchPos > P_width - padding_x) {
            touchPos = P_width - padding_x;
        }
        // Maps x to the nearest bar by the spacing between bars, measured from the first bar, and
        // caps the index at the first and last bar.
        int index = Math.round((touchPos - padding_x * 2 - progress_w / 2) / spacing);
        // E.g. with the layout above, x = 140 gives (140 - 40 - 5) / 51.7 ≈ 1.84, which rounds to
        // bar 2.
        if (index < 0) {
            index = 0;
        }
        if (index > progress_step.length - 1) {
            index = progress_step.length - 1;
        }
        int step = progress_step[index];
        float value = progress[index];
        // The text follows the capped bar top, so values over 1 keep it inside the chart.
        if (value > 1) {
            value = 1;
        }
        int textWidth = getTextWidth(paint_value, step + "");
        // A zero bar is drawn at full height, so its text goes at the top, the same place as for a
        // value of 1.
        if (step == 0) {
            canvas.drawText(step + "", padding_x * 2 + spacing * index + progress_w / 2 - textWidth / 2.0F, padding_y_top / 2 + textHeight / 3, paint_value);
        } else {
            canvas.drawText(step + "", padding_x * 2 + spacing * index + progress_w / 2 - textWidth / 2.0F, padding_y_top / 2 + textHeight / 3 + (1 - value) * (P_height - padding_y_top - padding_y_bottom), paint_value);
        }
    }

    /**
     * Replaces all inputs and restarts the animation from zero heights; aniProgress, progress,
     * progress_step and indexProgress are then all read with the same bar index.
     */
    public void start(float progress[], float goal, int[] progress_step, String[] indexProgress) {
        this.indexProgress = indexProgress;
        this.progress_step = progress_step;
        this.progress = progress;
        this.goal = goal;
        aniProgress = new float[progress.length];
        for (int i = 0; i < progress.length; i++) {
            aniProgress[i] = 0;
        }
        startAnimation(ani);
    }

    /**
     * Only stores the position; the text appears on the next redraw, such as the next animation
     * frame.
     */
    public void setTouchPos(float x) {
        this.touchPos = x;
    }

    /**
     * Rounds to the nearest pixel, e.g. 15 dp at density 1.5 gives (int) (22.5 + 0.5) = 23.
     */
    private int dp2px(int dp_value) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp_value * scale + 0.5F);
    }

    /**
     * Same rounding, but it uses scaledDensity so that text sizes follow the user's font scale.
     */
    private int sp2px(int sp_value) {
        float scale = getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp_value * scale + 0.5f);
    }

    /**
     * Scales every bar linearly with interpolatedTime, and the final frame copies the exact
     * values; postInvalidate schedules a redraw on each frame.
     */
    private class HistogramAnimation extends Animation {

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            if (interpolatedTime < 1.0f) {
                for (int i = 0; i < aniProgress.length; i++) {
                    aniProgress[i] = progress[i] * interpolatedTime;
                }
            } else {
                for (int i = 0; i < aniProgress.length; i++) {
                    aniProgress[i] = progress[i];
                }
            }
            postInvalidate();
        }

    }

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
