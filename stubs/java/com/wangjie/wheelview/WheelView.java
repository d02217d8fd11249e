// Stands in for WheelView (com.wangjie.wheelview): a vertical picker of one item of a list. It shows five
// rows with the chosen one in the middle between two lines; dragging or flinging moves the list, which then
// settles on the nearest row and tells the listener (0-based index).
package com.wangjie.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {
    private static final int ROWS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private final int rowHeight;
    private final int minFling;
    private List<String> items = new ArrayList<>();
    private OnWheelViewListener listener;
    private VelocityTracker velocity;
    private float lastY;
    private int offset; // scroll position in pixels: row i is in the middle at offset i * rowHeight

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        rowHeight = ABTextUtil.dip2px(context, 40);
        minFling = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(ABTextUtil.dip2px(context, 18));
    }

    public void setItems(List<String> items) {
        this.items = new ArrayList<>(items);
        offset = clamp(offset / rowHeight) * rowHeight;
        invalidate();
    }

    public void setSeletion(int index) {
        scroller.forceFinished(true);
        offset = clamp(index) * rowHeight;
        invalidate();
    }

    public int getSeletedIndex() {
        return clamp(Math.round(offset / (float) rowHeight));
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.listener = listener;
    }

    private int clamp(int index) {
        return Math.max(0, Math.min(items.size() - 1, index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(rowHeight * ROWS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        int first = Math.max(0, (offset - (int) middle) / rowHeight - 1);
        for (int i = first; i < items.size(); i++) {
            float y = middle + i * rowHeight - offset;
            if (y - rowHeight > getHeight()) break;
            paint.setColor(i == getSeletedIndex() ? Color.BLACK : Color.GRAY);
            canvas.drawText(items.get(i), getWidth() / 2f, y - (paint.ascent() + paint.descent()) / 2, paint);
        }
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(0, middle - rowHeight / 2f, getWidth(), middle - rowHeight / 2f, paint);
        canvas.drawLine(0, middle + rowHeight / 2f, getWidth(), middle + rowHeight / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocity == null) velocity = VelocityTracker.obtain();
        velocity.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                int max = Math.max(0, items.size() - 1) * rowHeight;
                offset = Math.max(0, Math.min(max, offset + Math.round(lastY - event.getY())));
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocity.computeCurrentVelocity(1000);
                int v = (int) velocity.getYVelocity();
                velocity.recycle();
                velocity = null;
                if (Math.abs(v) > minFling) {
                    scroller.fling(0, offset, 0, -v, 0, 0, 0, Math.max(0, items.size() - 1) * rowHeight);
                    scroller.setFinalY(clamp(Math.round(scroller.getFinalY() / (float) rowHeight)) * rowHeight);
                } else {
                    scroller.startScroll(0, offset, 0, getSeletedIndex() * rowHeight - offset);
                }
                postInvalidateOnAnimation();
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (!scroller.computeScrollOffset()) return;
        offset = scroller.getCurrY();
        if (scroller.isFinished()) {
            if (listener != null && !items.isEmpty()) listener.onSelected(getSeletedIndex(), items.get(getSeletedIndex()));
        } else {
            postInvalidateOnAnimation();
        }
        invalidate();
    }

    public static class OnWheelViewListener {
        public void onSelected(int selectedIndex, String item) {
        }
    }
}
