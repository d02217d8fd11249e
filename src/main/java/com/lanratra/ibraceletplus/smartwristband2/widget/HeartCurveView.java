/*
 * Draws a heart-rate line chart with horizontal grid lines labelled 0, 60, 120 and 180, a smooth
 * or straight line through the samples, optional hour labels along the bottom and a value tooltip
 * at a touched x position. Callers pass data through setData, which derives the grid line count
 * and requests a redraw, while onSizeChanged fixes the chart geometry on first layout. onDraw runs
 * in a fixed order: grid lines, then sample x positions and labels (which fill xList), then
 * getPoints, which reads xList, then the line, hour labels and tooltip. A zero value lands on the
 * baseline, the curve style leaves out segments that start or end there, and the tooltip shows it
 * as "--".
 */
package com.lanratra.ibraceletplus.smartwristband2.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.lanratra.ibraceletplus.smartwristband2.R;

import java.util.ArrayList;

public class HeartCurveView extends View {
    private static final int CIRCLE_SIZE                        = 10;
    private        Paint     mPaint, paintText, paint_X, paint_touch, paint_text_touch, paint_touchBg;
    private        Point[]   mPoints;
    /**
     * Curve selects drawScrollLine with bezier segments; Line selects drawLine with straight
     * segments.
     */
    private        Linestyle mStyle                              = Linestyle.Curve;
    private        int       canvasHeight;
    private        int       canvasWidth;
    /**
     * Pixel y of the chart baseline; 0 means unset, so onSizeChanged fills it from the view height
     * minus marginBottom.
     */
    private        int       bheight                             = 0;
    /**
     * Left and right padding in pixels; the plot spans blwidh to canvasWidth - blwidh.
     */
    private        int       blwidh;
    /**
     * Value mapped to the top of the view (y = 0) by getPoints.
     */
    private        int       maxValue;
    private        int       averageValue;
    /**
     * Lets onSizeChanged capture the size only once; later size changes keep the first geometry.
     */
    private        boolean   isMeasure                           = true;
    /**
     * Replaced in onSizeChanged by the label text height plus 5, so a value from setMarginb lasts
     * only until the next size change.
     */
    private        int       marginBottom                        = 4;
    private        float     textHeight, textHeight_touch;
    private        boolean   showX                               = false;
    private        ArrayList<String>       xRawDatas;
    private        ArrayList<Double>       yRawData;
    /**
     * Number of grid lines, maxValue / averageValue in integer math; for example 240 / 60 gives 4
     * lines at 0, 60, 120 and 180.
     */
    private        int                    spacingHeight;
    /**
     * Pixel x of each sample, rebuilt by drawAllYLine on every draw and read by getPoints.
     */
    private        ArrayList<Float>       xList                  = new ArrayList<>();
    /**
     * -1 means no tooltip is drawn.
     */
    private        float                  touchPos               = -1;
    private        Context                mContext;
    private        Resources              res;
    private        DisplayMetrics         dm;

    public HeartCurveView(Context context) {
        this(context, null);
    }

    public HeartCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    private void initView() {
        res = mContext.getResources();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dm = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dm);
        paintText = new Paint();
        paintText.setStrokeWidth(2);
        paintText.setAntiAlias(true);
        paintText.setStrokeCap(Paint.Cap.ROUND);
        paintText.setColor(getResources().getColor(R.color.main_text_color));
        paintText.setStyle(Paint.Style.FILL);
        paintText.setTextSize(sp2px(10));
        paint_X = new Paint();
        paint_X.setStrokeWidth(dp2px(2));
        paint_X.setAntiAlias(true);
        paint_X.setStyle(Paint.Style.FILL);
        paint_X.setColor(getResources().getColor(R.color.main_text_color));
        paint_X.setTextSize(sp2px(10));
        paint_text_touch = new Paint();
        paint_text_touch.setStrokeWidth(dp2px(2));
        paint_text_touch.setAntiAlias(true);
        paint_text_touch.setStyle(Paint.Style.FILL);
        paint_text_touch.setTextSize(sp2px(10));
        paint_text_touch.setColor(getResources().getColor(R.color.StepHistogramView_touch));
        paint_touch = new Paint();
        paint_touch.setStrokeWidth(dp2px(1));
        paint_touch.setAntiAlias(true);
        paint_touch.setStyle(Paint.Style.FILL);
        paint_touch.setColor(getResources().getColor(R.color.StepHistogramView_touch));
        paint_touchBg = new Paint();
        paint_touchBg.setStrokeWidth(dp2px(2));
        paint_touchBg.setAntiAlias(true);
        paint_touchBg.setStyle(Paint.Style.FILL);
        paint_touchBg.setColor(getResources().getColor(R.color.white));
    }

    /**
     * Rounds to the nearest pixel: density 2.75 and 2 dp give 5.5 + 0.5, so 6.
     */
    private int dp2px(int dp) {
        return (int) (getContext().getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    private int sp2px(int sp) {
        return (int) (getContext().getResources().getDisplayMetrics().scaledDensity * sp + 0.5f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Paint.FontMetricsInt fm;
        fm = paint_X.getFontMetricsInt();
        // Label height from ascent to descent, used to reserve space under the baseline for the
        // hour labels.
        textHeight = fm.descent - fm.ascent;

        fm = paint_text_touch.getFontMetricsInt();
        textHeight_touch = fm.descent - fm.ascent;
        marginBottom = (int) (textHeight + 5);
        if (isMeasure) {
            canvasHeight = getHeight();
            canvasWidth = getWidth();
            // Skipped when setBheight already supplied a baseline.
            if (bheight == 0) {
                bheight = canvasHeight - marginBottom;
            }
            blwidh = dip2px(30);
            isMeasure = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(res.getColor(R.color.StepHistogramViewLineColor1));
        drawAllXLine(canvas);
        drawAllYLine(canvas);
        // Must follow drawAllYLine, because getPoints reads the xList it has just rebuilt.
        mPoints = getPoints();
        mPaint.setColor(res.getColor(R.color.main_heart_color));
        mPaint.setStyle(Paint.Style.STROKE);
        if (mStyle == Linestyle.Curve) {
            mPaint.setStrokeWidth(dip2px(1.5f));
            drawScrollLine(canvas);
        } else {
            drawLine(canvas);
        }
        mPaint.setStrokeWidth(dip2px(1f));
        mPaint.setStyle(Paint.Style.FILL);

        if (mPoints == null) return;
        // Splits the plot width into 49 equal slots, two per hour; hour i is centred at blwidh +
        // (2i + 1.5) slots, so with 840 px of plot one slot is about 17.1 px and hour 4 centres
        // 9.5 slots in.
        float startWidth = (canvasWidth - blwidh * 2) / 49.0f;

        int textWidth = getTextWidth(paint_X, "00");

        if (showX == true) {
            // Labels hours 0, 4, 8, 12, 16 and 20, plus 23 as the last label.
            for (int i = 0; i < 24; i++) {

                if (i % 4 == 0) {
                    canvas.drawText(i + "", blwidh + startWidth  + i * 2 * startWidth - textWidth / 2 + startWidth / 2, bheight + textHeight, paint_X);
                }

                if (i == 23)
                    canvas.drawText(i + "", blwidh + startWidth  + i * 2 * startWidth - textWidth / 2 + startWidth / 2, bheight + textHeight, paint_X);
            }

        }


        if (touchPos == -1) return;
        if (yRawData.isEmpty()) return;

        // Clamps the touch to the plotted span before mapping it to a sample.
        if (touchPos > canvasWidth - blwidh) {
            touchPos = canvasWidth - blwidh;
        }
        if (touchPos < blwidh) {
            touchPos = blwidh;
        }
        // Pixel step between samples, floored to a sample index: 25 samples over 840 px give 35
        // px, so a touch 100 px into the plot picks index 2. With one sample the divisor is zero,
        // the step is infinite and the index is 0.
        float withNum = (canvasWidth - blwidh * 2) / (yRawData.size() * 1.0f - 1);
        int index = (int) ((touchPos - blwidh) / withNum);
        Double data = yRawData.get(index);
        int number = new Double(data).intValue();

        // Marker rises from the baseline to four grid steps up plus 5 px, using the integer step
        // bheight / spacingHeight.
        canvas.drawLine(touchPos, bheight, touchPos, bheight - (bheight/spacingHeight*4) + 5, paint_touch);
        int width_touch = getTextWidth(paint_text_touch, "00");
        int width_touch_text = getTextWidth(paint_text_touch, String.valueOf(number));
        RectF rectF = new RectF();
        // Box is twice the width of "00", centred on the touch, one text line tall, with a white
        // fill and an outline drawn as four lines.
        rectF.left = touchPos - width_touch;
        rectF.top = bheight - (bheight/spacingHeight*4) + 5;
        rectF.right = touchPos + width_touch;
        rectF.bottom = bheight - (bheight/spacingHeight*4) + textHeight_touch + 5;

        canvas.drawRoundRect(rectF, 3f, 3f, paint_touchBg);

        canvas.drawLine(rectF.left, rectF.top, rectF.right, rectF.top, paint_touch);
        canvas.drawLine(rectF.left, rectF.top, rectF.left, rectF.bottom, paint_touch);
        canvas.drawLine(rectF.right, rectF.bottom, rectF.left, rectF.bottom, paint_touch);
        canvas.drawLine(rectF.right, rectF.bottom, rectF.right, rectF.top, paint_touch);

        // intValue truncates toward zero, and a zero reading is shown as "--".
        if (number == 0){
            canvas.drawText(String.valueOf("--"), touchPos - width_touch_text / 2.0f, rectF.top + textHeight_touch - 5, paint_text_touch);
        } else
            canvas.drawText(String.valueOf(number), touchPos - width_touch_text / 2.0f, rectF.top + textHeight_touch - 5, paint_text_touch);
    }

    /**
     * Only stores the position; it appears once the view is next redrawn.
     */
    public void setTouchPos(float touchPos) {
        this.touchPos = touchPos;
    }

    /**
     * Draws spacingHeight lines at integer steps of bheight / spacingHeight upward from the
     * baseline; every line from index 3 on is labelled "180".
     */
    private void drawAllXLine(Canvas canvas) {
        for (int i = 0; i < spacingHeight; i++) {
            canvas.drawLine(blwidh, bheight - (bheight/spacingHeight) * i, canvasWidth - blwidh, bheight - (bheight/spacingHeight) *i, mPaint);
            drawText( i == 0 ? "0" : i == 1 ? "60" : i == 2 ? "120" : "180", blwidh / 4, bheight - (bheight/spacingHeight)  * i, canvas);
        }
    }

    /**
     * Spaces the samples evenly from blwidh to canvasWidth - blwidh, labels them below the
     * baseline except where the label is "0", and shows the no-data message only when every value
     * is 0.0. xRawDatas needs at least as many entries as yRawData.
     */
    private void drawAllYLine(Canvas canvas) {
        if (yRawData == null) return;
        xList.clear();
        boolean has = true;
        for (int i = 0; i < yRawData.size(); i++) {
            xList.add(blwidh + ((canvasWidth - blwidh * 2) / (yRawData.size() * 1.0f - 1)) * i);
            if(!xRawDatas.get(i).equals("0")){
                // Label x uses integer division, and Math.max keeps a single sample from dividing
                // by zero.
                drawText(xRawDatas.get(i), blwidh + ((canvasWidth - blwidh * 2) / Math.max(yRawData.size() - 1, 1)) * i, bheight + dip2px(10), canvas);
            }
            if (yRawData.get(i) != 0.0){
                has = false;
            }
        }
        int height_textwidth = getTextWidth(paintText, res.getString(R.string.noDataheart));
        if (has) {
            canvas.drawText(res.getString(R.string.noDataheart), (canvasWidth - height_textwidth) / 2, canvasHeight / 2, paintText);
        }
    }

    /**
     * Joins each neighbouring pair with a cubic bezier whose control points sit at the horizontal
     * midpoint at the start and end heights, so the curve is flat at each point: (100,50) to
     * (140,80) uses (120,50) and (120,80).
     */
    private void drawScrollLine(Canvas canvas) {
        Point startp = new Point();
        Point endp = new Point();
        if (mPoints == null) return;
        Path path = new Path();
        int state = -1;
        for (int i = 0; i < mPoints.length - 1; i++) {
            startp = mPoints[i];
            endp = mPoints[i + 1];
            // Segments starting on the baseline (zero values) are skipped.
            if (startp.y == bheight) continue;
            if (endp.y == bheight) {
                // A point with no drawn segment before it and a baseline after it is drawn alone;
                // otherwise the pending path is stroked and state returns to -1.
                if (state == -1) {
                    canvas.drawPoint(startp.x, startp.y, mPaint);
                } else if (state == 1) {
                    canvas.drawPath(path, mPaint);
                    state = -1;
                }
            } else {
                int wid = (startp.x + endp.x) / 2;
                Point p3 = new Point();
                Point p4 = new Point();
                p3.y = startp.y;
                p3.x = wid;
                p4.y = endp.y;
                p4.x = wid;
                path.moveTo(startp.x, startp.y);
                path.cubicTo(p3.x, p3.y, p4.x, p4.y, endp.x, endp.y);
                state = 1;
            }
        }
        canvas.drawPath(path, mPaint);
    }

    /**
     * Straight segments between all neighbouring points, including those on the baseline.
     */
    private void drawLine(Canvas canvas) {
        Point startp = new Point();
        Point endp = new Point();
        if (mPoints == null) return;
        for (int i = 0; i < mPoints.length - 1; i++) {
            startp = mPoints[i];
            endp = mPoints[i + 1];
            canvas.drawLine(startp.x, startp.y, endp.x, endp.y, mPaint);
        }
    }

    /**
     * Builds a new grey 8 dp left-aligned paint per call; y is the text baseline.
     */
    private void drawText(String msg, int x, int y, Canvas canvas) {

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(dip2px(8));
        p.setColor(res.getColor(R.color.color_999999));
        p.setTextAlign(Paint.Align.LEFT);


        canvas.drawText(msg, x, y, p);
    }

    private Point[] getPoints() {
        if (yRawData == null) return null;
        Point[] points = new Point[yRawData.size()];
        for (int i = 0; i < yRawData.size(); i++) {
            // Scales each value against maxValue: baseline 300, max 240 and value 60 give 300 - 75
            // = 225; values above maxValue fall above the top edge.
            int y = bheight-(int) (bheight * ((double) yRawData.get(i) / maxValue));
            int x = (int) (xList.get(i).floatValue());
            points[i] = new Point(x, y);
        }
        return points;
    }

    public void ShowX(boolean show) {
        this.showX = show;
    }

    public enum Linestyle {
        Line, Curve
    }

    /**
     * Stores the caller's lists themselves, so later changes to them appear on the next draw;
     * postInvalidate lets this be called off the UI thread.
     */
    public void setData(ArrayList<Double> yRawData, ArrayList<String> xRawDatas, int maxValue, int averageValue) {
        this.maxValue = maxValue;
        this.averageValue = averageValue;
        mPoints = new Point[yRawData.size()];

        this.xRawDatas = xRawDatas;
        this.yRawData = yRawData;
        spacingHeight = maxValue/averageValue;
        postInvalidate();
    }

    /**
     * Unlike setData, this and setPjvalue neither recompute spacingHeight nor redraw.
     */
    public void setTotalvalue(int totalvalue) {
        this.maxValue = totalvalue;
    }

    public void setPjvalue(int pjvalue) {
        this.averageValue = pjvalue;
    }

    public void setMarginb(int marginb) {
        this.marginBottom = marginb;
    }

    public void setMstyle(Linestyle mstyle) {
        this.mStyle = mstyle;
    }

    public void setBheight(int bdlheight) {
        this.bheight = bdlheight;
    }


    private int dip2px(float dip) {
        return (int) (dip * dm.density + 0.5f);
    }

    /**
     * Sums the per-character widths, each rounded up; null or empty text gives 0.
     */
    private int getTextWidth(Paint p, String str) {
        int iRet = 0;
        if (str != null && str.length() > 0) {
            int len = str.length();
            float[] widths = new float[len];
            p.getTextWidths(str, widths);
            for (int j = 0; j < len; j++) {
                iRet += (int) Math.ceil(widths[j]);
            }
        }
        return iRet;
    }
}
