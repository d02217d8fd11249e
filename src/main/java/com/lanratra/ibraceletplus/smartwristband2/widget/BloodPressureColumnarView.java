/*
 * Draws blood-pressure readings as vertical notched bars, one per "systolic,diastolic" string in
 * yRawData, over horizontal grid lines on a 0–240 scale. setData stores the readings and the
 * grid-line count and posts a redraw. onSizeChanged fixes the plot geometry (side margin, plot
 * bottom) once, on first layout. onDraw then draws the grid, optional hour labels, the bars and,
 * when a touch position has been set, a highlighted bar. After each draw with data, the registered
 * OnSlidingListener is told which bar is selected, or gets (-1, -1, 0) when none is.
 */
package com.lanratra.ibraceletplus.smartwristband2.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.lanratra.ibraceletplus.smartwristband2.R;

import java.util.ArrayList;

public class BloodPressureColumnarView extends View
{
    /** 横线条数与左右边距 **/
    private int spacingHeight, blwidh;

    /** 原始数据集合 *** **/
    private ArrayList<String> yRawData;
    private ArrayList<String> xRawDatas;
    private int maxValue;
    private int averageValue;

    private Resources res;
    private Paint mPaint, paintText, paint_X, paint_blood;
    private Paint mPointPaint;
    private Paint mpathPaint;
    private Paint mLinePaint;
    private Paint mLinePaint_touch;

    private Linestyle mStyle = Linestyle.Curve;

    /** 底部高度 **/
    private int bheight = 0;

    /** 是否是测量阶段 ****/
    private boolean isMeasure = true;
    /**
     * Filled from the default display in initView; dip2px reads its density.
     */
    private DisplayMetrics dm;
    private boolean showX = false;
    private int marginBottom = 50;
    private ArrayList<Float> xList = new ArrayList<>();
    /** popupwindow里面点击的position */
    private float touchPos = -1;
    /** x轴刻度 */
    private float textHeight;
    private Context mContext;
    /**
     * Both sizes are captured on the first onSizeChanged only; later size changes leave them,
     * bheight and blwidh as they were.
     */
    private int canvasHeight;
    private int canvasWidth;

    private enum Linestyle
    {
        Line, Curve
    }

    /**
     * Delegates with null attributes, so both constructors go through initView.
     */
    public BloodPressureColumnarView(Context context)
    {
        this(context, null);
    }

    public BloodPressureColumnarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        initView();
    }

    /**
     * Builds every paint once, so onDraw mostly just uses them. Text sizes go through sp2px and so
     * follow the user's font scale; some stroke widths go through dp2px.
     */
    private void initView()
    {
        this.res = mContext.getResources();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dm = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

        paintText = new Paint();//底部文字
        paintText.setStrokeWidth(2);// 画笔粗细
        paintText.setAntiAlias(true);
        paintText.setStrokeCap(Paint.Cap.ROUND);//圆弧形状，扁平优于方形
        paintText.setColor(getResources().getColor(R.color.main_text_color));
        paintText.setStyle(Paint.Style.FILL);// 充满
        paintText.setTextSize(sp2px(10));

        paint_blood = new Paint();//血压晒放部分
        paint_blood.setStrokeWidth(dp2px(5));
        paint_blood.setAntiAlias(true);
        paint_blood.setColor(getResources().getColor(R.color.bloodPressure_view));
        paint_blood.setStyle(Paint.Style.FILL);

        paint_X = new Paint();//x轴
        paint_X.setStrokeWidth(dp2px(2));// 画笔粗细
        paint_X.setAntiAlias(true);
        paint_X.setStyle(Paint.Style.FILL);
        paint_X.setColor(getResources().getColor(R.color.main_text_color));
        paint_X.setTextSize(sp2px(10));

        mPointPaint = new Paint();//圆点
        mPointPaint.setAntiAlias(true);
        mPointPaint.setColor(getResources().getColor(R.color.StepHistogramView));
        mPointPaint.setStrokeWidth(1);
        mPointPaint.setStyle(Paint.Style.FILL);

        mpathPaint = new Paint();//曲线下面的区域
        mpathPaint.setAntiAlias(true);
        mpathPaint.setColor(getResources().getColor(R.color.bloodPressure_view));
        mpathPaint.setStrokeWidth(1);
        mpathPaint.setStyle(Paint.Style.FILL);

        mLinePaint = new Paint();//常态下的直线
        mLinePaint.setAntiAlias(true);
        mLinePaint.setColor(getResources().getColor(R.color.StepHistogramView));
        mLinePaint.setStrokeWidth(4);
        mLinePaint.setStyle(Paint.Style.STROKE);

        mLinePaint_touch = new Paint();//触摸冒泡框选中直线
        mLinePaint_touch.setAntiAlias(true);
        mLinePaint_touch.setColor(getResources().getColor(R.color.StepHistogramView_touch));
        mLinePaint_touch.setStrokeWidth(4);
        mLinePaint_touch.setStyle(Paint.Style.STROKE);
    }

    private static final int CIRCLE_SIZE = 10;

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 5dp at density 2.75 gives
     * 13.75 + 0.5 = 14.25, then 14.
     */
    private int dp2px(int dp)
    {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // The label line height is ascent-to-descent of paint_X, and the bottom margin leaves that
        // plus 5px under the plot for the hour labels.
        Paint.FontMetricsInt fontMetricsInt = paint_X.getFontMetricsInt();
        textHeight = fontMetricsInt.descent - fontMetricsInt.ascent;

        marginBottom = (int) (textHeight + 5);
        // Geometry is taken only once. A nonzero bheight already set through setBheight is kept;
        // otherwise the plot bottom is the view height minus the label margin, e.g. a 400px view
        // with a 35px margin gives 365.
        if (isMeasure) {
            canvasHeight = getHeight();
            canvasWidth = getWidth();
            if (bheight == 0) {
                bheight = canvasHeight - marginBottom;
            }

            this.blwidh = dip2px(30);
            this.isMeasure = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The grid and the no-data hint are drawn before the null check, so the axes show even
        // before data arrives.
        mPaint.setColor(res.getColor(R.color.StepHistogramViewLineColor1));
        drawAllXLine(canvas);
        drawAllYLine(canvas);

        if (yRawData == null) {
            return;
        }

        // The usable width is split into 49 equal slots: slot 0 is a gap, bar i fills slot 2i+1
        // and the gap after it fills slot 2i+2, so 24 bars end at slot 48. E.g. 1080px wide with
        // 90px margins gives bsw ≈ 18.37.
        float bsw = (canvasWidth - blwidh * 2) / 49.0f;// 动态化宽度时用此句

        // Every label is offset by half the width of "00", so one-digit labels sit left of the
        // bar's center.
        int xTextWidth = getTextWidth(paint_X, "00");//计算x轴刻度旁边"00"的宽度

        // Labels go under bars 0, 4, 8, 12, 16, 20 and 23, each at baseline bheight + textHeight,
        // inside the bottom margin.
        if (showX) {
            for (int i = 0; i < 24; i++) {
                if (i % 4 == 0) {
                    canvas.drawText(i + "", bsw + blwidh + 2 * bsw * i - xTextWidth / 2 + bsw / 2, bheight
                                                                                                           + textHeight, paint_X);
                }
                if (i == 23) {
                    canvas.drawText(i + "", bsw + blwidh + 2 * bsw * i - xTextWidth / 2 + bsw / 2, bheight
                                                                                                           + textHeight, paint_X);
                }
            }
        }

        for (int i = 0; i < yRawData.size(); i++) {
            // Each entry must be two integers joined by a comma. A non-number throws
            // NumberFormatException, and a missing comma makes index 1 throw
            // ArrayIndexOutOfBoundsException.
            int hpValue = Integer.valueOf(yRawData.get(i).split(",")[0]);
            int lpValue = Integer.valueOf(yRawData.get(i).split(",")[1]);
            // A zero in either part means no reading, so that slot stays empty.
            if (hpValue == 0 || lpValue == 0) {
                continue;
            }
            // 高压超过240时按240绘制
            if (hpValue > 240) {
                hpValue = 240;
            }
            float hpScale = hpValue / 240.0f;//高压占最大值得比例
            float lpScale = lpValue / 240.0f;//底压占最大值得比例
            // temp is half a slot. x1 is the bar's center, and since bsw − 2·temp is 0, x2 equals
            // x1, so the bar is bsw wide around that center.
            float temp = bsw / 2;//条形宽度的一半
            float x1 = blwidh + bsw + 2 * bsw * i + temp;//高压起点x坐标
            // y1 and y2 are the notch tips. The top corners sit at y1 − temp, exactly at the
            // systolic level, and the bottom corners at y2 + temp, exactly at the diastolic level.
            // E.g. with bheight 600 and 120/80, the corners are at 300 and 400 and the tips lie
            // temp pixels inside them.
            float y1 = bheight * (1 - hpScale) + temp;//高压起点y坐标
            float x2 = x1 + (bsw - 2 * temp);
            float y2 = bheight * (1 - lpScale) - temp;
            // The outline is a hexagon whose top and bottom ends are V notches pointing into the
            // bar.
            Path shrinkPath = new Path();//高压条形部分
            shrinkPath.moveTo(x1, y1);
            shrinkPath.lineTo(x1 + temp, y1 - temp);
            shrinkPath.lineTo(x2 + temp, y2 + temp);
            shrinkPath.lineTo(x2, y2);
            shrinkPath.lineTo(x2 - temp, y2 + temp);
            shrinkPath.lineTo(x1 - temp, y1 - temp);
            shrinkPath.close();//这时闭合，完成条形的绘制
            Paint paint1 = new Paint();
            int colorstart1 = getResources().getColor(R.color.bloodPressure_view);
            int colorend1 = getResources().getColor(R.color.bloodPressure_view);
            // Both gradient ends use the same color, so the fill is uniform.
            Shader shader1 = new LinearGradient(x1, y1, x2, y2, colorstart1, colorend1, Shader.TileMode.MIRROR);
            paint1.setShader(shader1);
            canvas.drawPath(shrinkPath, paint1);

            // The four notch edges are stroked over the fill to outline both ends.
            canvas.drawLine(x1, y1, x1 + temp, y1 - temp, mLinePaint);//绘制高压端的右侧倒角
            canvas.drawLine(x1, y1, x1 - temp, y1 - temp, mLinePaint);//绘制高压端的左侧倒角

            canvas.drawLine(x2, y2, x2 + temp, y2 + temp, mLinePaint);//绘制低压端的右侧倒角
            canvas.drawLine(x2, y2, x2 - temp, y2 + temp, mLinePaint);//绘制低压端的左侧倒角
        }
        // With no selection the listener is still called on every draw, with (-1, -1, 0).
        if (touchPos == -1) {
            if (onSlidingListener != null) {
                onSlidingListener.SlidingDisOver(-1, -1, 0);
            }
            return;
        }
        //popwindow点击的是哪个点，画Path
        if (touchPos > canvasWidth - blwidh) {
            touchPos = canvasWidth - blwidh;
        }
        float temp = bsw / 2;//条形宽度的一半
        // Each bar and the gap before it form a 2·bsw-wide pair, so the index is the offset from
        // the left margin divided by 2·bsw, truncated. E.g. touchPos = blwidh + 5·bsw gives 2.5,
        // so bar 2.
        int position = (int) ((touchPos - blwidh) / (bsw + 2 * temp));//向下取整
        // The index is then clamped into the range of the data list.
        if (position > yRawData.size() - 1) {
            position = yRawData.size() - 1;
        }
        if (position < 0) {
            position = 0;
        }

        int hpValue = Integer.valueOf(yRawData.get(position).split(",")[0]);
        int lpValue = Integer.valueOf(yRawData.get(position).split(",")[1]);
        // The selected bar is redrawn on top with the same geometry in the touch color. A zero
        // entry draws nothing here but is still reported below.
        if (hpValue != 0 && lpValue != 0) {
            // 高压超过240时按240绘制
            if (hpValue > 240) {
                hpValue = 240;
            }
            float hpScale = hpValue / 240.0f;//高压占最大值得比例
            float lpScale = lpValue / 240.0f;//底压占最大值得比例
            float x1 = blwidh + bsw + 2 * bsw * position + temp;//高压起点x坐标
            float y1 = bheight * (1 - hpScale) + temp;//高压起点y坐标
            float x2 = x1 + (bsw - 2 * temp);
            float y2 = bheight * (1 - lpScale) - temp;
            Path shrinkPath = new Path();//高压条形部分
            shrinkPath.moveTo(x1, y1);
            shrinkPath.lineTo(x1 + temp, y1 - temp);
            shrinkPath.lineTo(x2 + temp, y2 + temp);
            shrinkPath.lineTo(x2, y2);
            shrinkPath.lineTo(x2 - temp, y2 + temp);
            shrinkPath.lineTo(x1 - temp, y1 - temp);
            shrinkPath.close();//这时闭合，完成条形的绘制
            Paint paint1 = new Paint();
            int colorstart1 = getResources().getColor(R.color.StepHistogramView_touch);
            int colorend1 = getResources().getColor(R.color.StepHistogramView_touch);
            Shader shader1 = new LinearGradient(x1, y1, x2, y2, colorstart1, colorend1, Shader.TileMode.MIRROR);
            paint1.setShader(shader1);
            canvas.drawPath(shrinkPath, paint1);

            canvas.drawLine(x1, y1, x1 + temp, y1 - temp, mLinePaint_touch);//绘制高压端的右侧倒角
            canvas.drawLine(x1, y1, x1 - temp, y1 - temp, mLinePaint_touch);//绘制高压端的左侧倒角

            canvas.drawLine(x2, y2, x2 + temp, y2 + temp, mLinePaint_touch);//绘制低压端的右侧倒角
            canvas.drawLine(x2, y2, x2 - temp, y2 + temp, mLinePaint_touch);//绘制低压端的左侧倒角
        }

        // The systolic value reported is the one clamped to 240 when the reading was above it.
        if (onSlidingListener != null) {
            onSlidingListener.SlidingDisOver(hpValue, lpValue, position);
        }
    }

    /**
     * Only stores the position; the highlight appears on the next onDraw, which this setter does
     * not request. -1 means no selection.
     */
    public void setTouchPos(float touchPos)
    {
        this.touchPos = touchPos;
    }

    public void setOnSlidingListener(OnSlidingListener onSlidingListener)
    {
        this.onSlidingListener = onSlidingListener;
    }

    private OnSlidingListener onSlidingListener;

    public interface OnSlidingListener
    {

        /**
         * @param hpValue        :高压
         * @param lpValue        ：低压
         * @param positionindex: 第几个条形
         */
        void SlidingDisOver(int hpValue, int lpValue, int positionindex);
    }

    /**
     * Like setTouchPos, this requests no redraw.
     */
    public void ShowX(boolean b)
    {
        showX = b;
    }

    /**
     * The lists are kept by reference. spacingHeight uses integer division: totalvalue 240 with
     * pjvalue 60 gives 4 grid lines, and a pjvalue of 0 throws ArithmeticException. postInvalidate
     * lets this be called off the UI thread.
     */
    public void setData(ArrayList<String> yRawData, ArrayList<String> xRawDatas, int totalvalue, int pjvalue)
    {
        this.maxValue = totalvalue;
        this.averageValue = pjvalue;
        this.xRawDatas = xRawDatas;
        this.yRawData = yRawData;
        this.spacingHeight = totalvalue / pjvalue;
        // 重绘
        postInvalidate();
    }

    /**
     * Before setData, spacingHeight is 0 and no lines are drawn. Line i sits at bheight − (bheight
     * / spacingHeight)·i with integer division; bheight 600 with 4 lines gives y = 600, 450, 300,
     * 150, matching the bar scale of 60 per step.
     */
    private void drawAllXLine(Canvas canvas)
    {
        // 画X轴
        for (int i = 0; i < spacingHeight; i++) {
            canvas.drawLine(blwidh, bheight - (bheight / spacingHeight) * i, canvasWidth - blwidh, bheight - (bheight / spacingHeight) * i, mPaint);
            // Labels are fixed at 60 per step, and every line past the fourth repeats "180".
            String str = i == 0 ? "0" : i == 1 ? "60" : i == 2 ? "120" : "180";
            // Each label starts a quarter of the side margin from the left edge, with its baseline
            // on its line.
            int textw = blwidh / 4;
            int orgx = textw;
            int orgY = bheight - (bheight / spacingHeight) * i;
            drawText(str, orgx, orgY, canvas);
        }
    }

    /**
     * Shows the no-data hint when every entry's systolic part is 0, and also when the list is
     * empty, since b starts true.
     */
    private void drawAllYLine(Canvas canvas)
    {
        if (yRawData == null) {
            return;
        }
        boolean b = true;
        // 所有高压都为0时显示无数据提示
        for (int i = 0; i < yRawData.size(); i++) {
            xList.add(blwidh + i * ((canvasWidth - blwidh * 2) / (yRawData.size() * 1f - 1)));
            int hpValue = Integer.valueOf(yRawData.get(i).split(",")[0]);
            if (hpValue == 0) {
            } else {
                b = false;
            }
        }
        // The summed glyph width centers the hint horizontally, with its baseline at half the view
        // height.
        int textlength1 = getTextWidth(paintText, res.getString(R.string.noDatablood));
        if (b) {
            canvas.drawText(res.getString(R.string.noDatablood), (canvasWidth - textlength1) / 2, canvasHeight / 2, paintText);
        }
    }

    /**
     * Builds a new 8dp gray paint on each call; left alignment makes x the label's left edge.
     */
    private void drawText(String str, int x, int y, Canvas canvas)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(dip2px(8));
        paint.setColor(res.getColor(R.color.color_999999));
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(str, x, y, paint);
    }

    public void setTotalvalue(int totalvalue)
    {
        this.maxValue = totalvalue;
    }

    public void setPjvalue(int pjvalue)
    {
        this.averageValue = pjvalue;
    }

    public void setMarginb(int marginb)
    {
        this.marginBottom = marginb;
    }

    // 设置风格
    public void setMstyle(Linestyle mStyle)
    {
        this.mStyle = mStyle;
    }

    /**
     * A nonzero value set before the first layout stops onSizeChanged from deriving bheight. Set
     * later, it replaces the derived value from the next draw on, and this setter requests no
     * redraw.
     */
    public void setBheight(int bheight)
    {
        this.bheight = bheight;
    }

    // dp转像素
    private int dip2px(float dpValue)
    {
        float scale = dm.density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Sums each glyph width rounded up, so two glyphs of 5.2px give 12. A null or empty string
     * gives 0.
     */
    private int getTextWidth(Paint paint, String str)
    {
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

    /**
     * sp转像素
     */
    private int sp2px(int sp)
    {
        return (int) (getContext().getResources().getDisplayMetrics().scaledDensity * sp + 0.5f);
    }
}
