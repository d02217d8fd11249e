/*
 * Renders a battery-level indicator into an offscreen bitmap of the width and height given at
 * construction, and onDraw only copies that bitmap onto the view. drawRect clears the bitmap and
 * then draws three things: a battery image scaled to 58×40, a filled bar whose width follows the
 * level, and a centred percentage. drawLine and drawTriangle paint fixed shapes onto the same
 * bitmap without clearing it. Every draw method returns that one shared bitmap instance.
 */
package com.lanratra.ibraceletplus.smartwristband2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import com.lanratra.ibraceletplus.smartwristband2.R;

public class DrawCG extends View {
    private Canvas canv;
    private Paint paint = new Paint();

    private Bitmap mBitmap;
    private int mXCenter;
    private int mYCenter;
    private int mWidth;
    private Paint mTextPaint;
    private Bitmap bmp, dstbmp;
    private Matrix matrix;

    public DrawCG(Context context, int w, int h) {
        super(context);
        paint.setColor(getResources().getColor(R.color.battery_full_color));
        // 开启抗锯齿
        paint.setAntiAlias(true);
        // 设置填充的方式
        paint.setStyle(Paint.Style.FILL);

        // All draw methods paint into this bitmap through canv, so it must exist before any of
        // them runs. Its size also fixes the centre used to place the percentage text.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canv = new Canvas(mBitmap);
        mXCenter = w / 2;
        mYCenter = h/2;

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setARGB(0xFF, 0, 0, 0); //Black Color
        // Text size is half the bitmap height, so the percentage scales with the height passed in.
        mTextPaint.setTextSize(mYCenter);

        // 加载图片
        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.battery);
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // 设置想要的大小
        int newWidth = 58;
        int newHeight = 40;
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        matrix = new Matrix();
        // The scale is computed separately per axis, so the icon is stretched to exactly 58×40
        // whatever the drawable's own aspect ratio.
        matrix.postScale(scaleWidth, scaleHeight);
        dstbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                matrix, true);


    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    // 画直线
    public Bitmap drawLine() {
        // 绘制线段，坐标为x 1,y 1, x 2,y 2, 画笔 p
        // 这里的坐标是针对当前画布而言的
        canv.drawLine(200, 50, 600, 50, paint);

        return mBitmap;
    }

    // 绘制三角形
    public Bitmap drawTriangle() {
        // 绘制一个闭合的三角形，也就是绘制三条线段
        Path path = new Path();
        path.moveTo(300, 600);
        path.lineTo(600, 200);
        path.lineTo(900, 600);
        path.lineTo(300, 600);

        canv.drawPath(path, paint);
        return mBitmap;
    }

    // 绘制矩形
    public Bitmap drawRect(double bettrightness) {
        // 改变电池柱子的大小，此处只改变宽度，即可修改容量
        int live_right = (int) (bettrightness * 39) + 6;

        // The backing bitmap is cleared first, so each call replaces the previous icon, bar
        // and text instead of painting over them.
        mBitmap.eraseColor(Color.TRANSPARENT);
        canv.drawBitmap(dstbmp, 0, 0, paint);
        // The bar spans x from 6 to live_right, where live_right = (int)(level*39)+6. For level
        // 0.5 that is 19+6 = 25, for 1.0 it is 45, and for level 0 the rect has zero width. Levels
        // outside 0..1 push the right edge past the icon or before its left edge.
        canv.drawRect(new Rect(6, 8, live_right, 30), paint);
        // The percentage is truncated, not rounded: 0.999 gives "99%".
        String text = (int) (bettrightness * 100) + "%";
        float textWidth = mTextPaint.measureText(text, 0, text.length());

        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        int texfontHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
        // The text is centred horizontally on mXCenter, and its baseline sits a quarter of the
        // font height below mYCenter so the digits land near the vertical middle.
        canv.drawText(text, mXCenter - textWidth / 2,  mYCenter + texfontHeight/4, mTextPaint);

        return mBitmap;
    }
}
