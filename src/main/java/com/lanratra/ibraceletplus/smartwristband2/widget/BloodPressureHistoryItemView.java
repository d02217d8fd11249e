/*
 * Draws one history column as two notched bands at the view's horizontal center, one spanning
 * valueMin..valueMax and one spanning shrinkvalueMin..shrinkvalueMax, both scaled against Max.
 * setLineHeight stores the four readings and the scale, then posts a redraw. onDraw maps each
 * reading to y = height × (1 − value / Max), so larger readings sit higher, and it draws nothing
 * while any reading is zero.
 */
package com.lanratra.ibraceletplus.smartwristband2.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband2.R;

public class BloodPressureHistoryItemView extends View
{
    //画笔粗细
    private float StrokeWidth = 6f;
    //倒角大小
    private float radius = 10f;
    private Paint mPointPaint;
    private Paint mpathPaint;

    private Paint valuePaint;
    private Paint shrinkvaluePaint;

    private float valueMax;
    private float valueMin;
    private float shrinkvalueMax;

    private float shrinkvalueMin;
    /**
     * The top of the scale: a reading equal to Max maps to y 0, the top edge.
     */
    private float Max;

    public BloodPressureHistoryItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mPointPaint = new Paint();
        mPointPaint.setAntiAlias(true);
        mPointPaint.setColor(context.getResources().getColor(R.color.white));
        mPointPaint.setStrokeWidth(StrokeWidth);
        mPointPaint.setStyle(Paint.Style.FILL);

        shrinkvaluePaint = new Paint();
        shrinkvaluePaint.setAntiAlias(true);
        shrinkvaluePaint.setColor(context.getResources().getColor(R.color.white));
        shrinkvaluePaint.setStrokeWidth(StrokeWidth / 2);
        shrinkvaluePaint.setStyle(Paint.Style.STROKE);

        valuePaint = new Paint();
        valuePaint.setAntiAlias(true);
        valuePaint.setColor(context.getResources().getColor(R.color.white));
        valuePaint.setStrokeWidth(StrokeWidth * 2 / 3);
        valuePaint.setStyle(Paint.Style.STROKE);

        mpathPaint = new Paint();
        mpathPaint.setAntiAlias(true);
        mpathPaint.setColor(context.getResources().getColor(R.color.white50));
        mpathPaint.setStrokeWidth(1);
        mpathPaint.setStyle(Paint.Style.FILL);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The width is only used to find the center. Each band is 2·radius = 20px wide whatever
        // the view width.
        float bw = canvas.getWidth();//柱形view的宽度，也就是条形的粗细
        float bheight = canvas.getHeight();//柱形view的高度
        // The zero guard also covers the time before setLineHeight is first called.
        if (this.valueMax == 0 || this.valueMin == 0 || this.shrinkvalueMax == 0 || this.shrinkvalueMin == 0) {
            return;
        }
        // E.g. height 480, Max 240 and valueMax 90 give vMax = 480 × (1 − 0.375) = 300.
        float vMax = bheight * (1 - this.valueMax / Max);//舒张压最大值相对bheigh的y坐标
        float vMin = bheight * (1 - this.valueMin / Max);//舒张压最小值相对bheigh的y坐标

        float scvMax = bheight * (1 - this.shrinkvalueMax / Max);//高压最大值相对bheigh的y坐标
        float scvMin = bheight * (1 - this.shrinkvalueMin / Max);//高压最小值相对bheigh的y坐标
        float x = bw / 2;//作为画笔的x坐标

        // The center points sit radius below the corners at both ends, so this band bends downward
        // like a chevron, with its corners radius above vMax and vMin.
        Path path = new Path();
        // 第一步（左上角）
        path.moveTo(x, vMax);
        // 第二步（右上角）
        path.lineTo(x + radius, vMax - radius);
        // 第三步（右下角）
        path.lineTo(x + radius, vMin - radius);
        // 第四步（左下角）
        path.lineTo(x, vMin);
        // 第五步（左下角在（0,0）的左边）
        path.lineTo(x - radius, vMin - radius);
        //第六步（左上角）
        path.lineTo(x - radius, vMax - radius);
        path.close();

        // 画填充背景
        Paint paint1 = new Paint();
        int colorstart1 = getResources().getColor(R.color.white50);
        int colorend1 = getResources().getColor(R.color.white50);
        Shader shader1 = new LinearGradient(x, vMax, x, vMin, colorstart1, colorend1, Shader.TileMode.MIRROR);
        paint1.setShader(shader1);
        canvas.drawPath(path, paint1);

        // Mirrors the first band: the corners sit radius below scvMax and scvMin, so this band
        // bends upward.
        Path scpath = new Path();
        //第一步（左上角）
        scpath.moveTo(x, scvMax);
        // 第二步（右上角）
        scpath.lineTo(x + radius, radius + scvMax);
        // 第三步（右下角）
        scpath.lineTo(x + radius, radius + scvMin);
        // 第四步（左下角）
        scpath.lineTo(x, scvMin);
        // 第五步（左下角在（0,0）的左边）
        scpath.lineTo(x - radius, radius + scvMin);
        //第六步（左上角）
        scpath.lineTo(x - radius, radius + scvMax);
        scpath.close();

        // 画填充背景
        canvas.drawPath(scpath, paint1);
        // The ends of the first band are outlined with valuePaint, whose stroke is 6 × 2/3 = 4px.
        canvas.drawLine(x, vMax, x + radius, vMax - radius, valuePaint);
        canvas.drawLine(x, vMax, x - radius, vMax - radius, valuePaint);

        canvas.drawLine(x, vMin, x + radius, vMin - radius, valuePaint);
        canvas.drawLine(x, vMin, x - radius, vMin - radius, valuePaint);

        // The ends of the second band are outlined with the thinner 3px shrinkvaluePaint.
        canvas.drawLine(x, scvMax, x + radius, scvMax + radius, shrinkvaluePaint);
        canvas.drawLine(x, scvMax, x - radius, scvMax + radius, shrinkvaluePaint);

        canvas.drawLine(x, scvMin, x + radius, scvMin + radius, shrinkvaluePaint);
        canvas.drawLine(x, scvMin, x - radius, scvMin + radius, shrinkvaluePaint);
    }

    /**
     * max becomes a float here, so the divisions in onDraw are floating point. postInvalidate lets
     * this be called off the UI thread.
     */
    public void setLineHeight(int max, float vm, float vminimum, float scvm, float scvminimum)
    {
        this.valueMax = vm;
        this.valueMin = vminimum;
        this.shrinkvalueMax = scvm;//收缩的最大值
        this.shrinkvalueMin = scvminimum;
        this.Max = max;
        this.postInvalidate();
    }
}
