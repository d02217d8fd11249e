// Stands in for the HListView library's AbsHListView: a horizontal list of adapter views laid out left to
// right. It scrolls by touch drag and fling, never past its first or last item, reports the scroll state
// (touch scroll, fling, then idle when the motion ends) and, after every layout and scroll that leaves
// items on screen, the first visible position and the number of visible items.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.OverScroller;

public abstract class AbsHListView extends AdapterView<ListAdapter> {
    ListAdapter adapter;
    int firstPosition;  // adapter position of getChildAt(0)
    int firstLeft;      // its left edge, from the left padding
    private OnScrollListener scrollListener;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFling;
    private final int maxFling;
    private VelocityTracker velocity;
    private float downX;
    private float lastX;
    private boolean dragging;
    private int lastFlingX;

    final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFling = config.getScaledMinimumFlingVelocity();
        maxFling = config.getScaledMaximumFlingVelocity();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    public int getLastVisiblePosition() {
        return getChildCount() == 0 ? -1 : firstPosition + getChildCount() - 1;
    }

    // Stops a fling without reporting the idle state (a new position is being set).
    void stopScroll() {
        scroller.forceFinished(true);
        scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
            View child = adapter.getView(0, null, this);
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(unspecified, unspecified);
            height = resolveSize(child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each layout pass drops every child and rebuilds the visible items from firstPosition and
        // firstLeft through obtain, so none of the views from before the layout are kept or
        // reused.
        removeAllViewsInLayout();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            firstPosition = 0;
            return;
        }
        firstPosition = Math.min(firstPosition, count - 1);
        place(obtain(firstPosition, true), getPaddingLeft() + firstLeft);
        trackMotion(0);
        reportScroll();
    }

    // Moves the items by dx, drops the ones that left the screen, adds the ones that came in and keeps the
    // items within the ends. Returns false when an end stopped the move.
    private boolean trackMotion(int dx) {
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        offsetChildren(dx);
        int stopped = 0;
        for (int i = 0; i < 4; i++) {
            while (getChildCount() > 1 && getChildAt(0).getRight() <= left) {
                removeViewInLayout(getChildAt(0));
                firstPosition++;
            }
            while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= right) {
                removeViewInLayout(getChildAt(getChildCount() - 1));
            }
            View last = getChildAt(getChildCount() - 1);
            while (last.getRight() < right && firstPosition + getChildCount() < adapter.getCount()) {
                View child = obtain(firstPosition + getChildCount(), true);
                place(child, last.getRight());
                last = child;
            }
            View first = getChildAt(0);
            while (first.getLeft() > left && firstPosition > 0) {
                firstPosition--;
                View child = obtain(firstPosition, false);
                place(child, first.getLeft() - child.getMeasuredWidth());
                first = child;
            }
            int correction = 0;
            if (firstPosition + getChildCount() == adapter.getCount() && last.getRight() < right) {
                correction = right - last.getRight();
            }
            if (firstPosition == 0 && first.getLeft() + correction > left) correction = left - first.getLeft();
            if (correction == 0) break;
            offsetChildren(correction);
            stopped += correction;
        }
        firstLeft = getChildAt(0).getLeft() - left;
        invalidate();
        return stopped == 0;
    }

    private void offsetChildren(int dx) {
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).offsetLeftAndRight(dx);
    }

    private View obtain(int position, boolean atEnd) {
        // The stub never recycles item views: it always passes null as the convert view, so the
        // adapter builds a new view for each item it places, unlike the library's list, which
        // hands views scrolled off screen back to getView for reuse.
        View child = adapter.getView(position, null, this);
        LayoutParams lp = child.getLayoutParams();
        if (lp == null) lp = generateDefaultLayoutParams();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(height, lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        child.measure(widthSpec, heightSpec);
        addViewInLayout(child, atEnd ? -1 : 0, lp, true);
        return child;
    }

    private void place(View child, int left) {
        int top = getPaddingTop();
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    private void reportScroll() {
        if (scrollListener != null && getChildCount() > 0) {
            scrollListener.onScroll(this, firstPosition, getChildCount(), adapter.getCount());
        }
    }

    private void setScrollState(int state) {
        if (state == scrollState) return;
        scrollState = state;
        if (scrollListener != null) scrollListener.onScrollStateChanged(this, state);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                dragging = false;
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                    startDrag(event.getX());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) startDrag(event.getX());
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getChildCount() == 0) return false;
        if (velocity == null) velocity = VelocityTracker.obtain();
        velocity.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) startDrag(event.getX());
                if (dragging) {
                    int dx = (int) (event.getX() - lastX);
                    lastX += dx;
                    trackMotion(dx);
                    reportScroll();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocity.computeCurrentVelocity(1000, maxFling);
                int v = (int) velocity.getXVelocity();
                velocity.recycle();
                velocity = null;
                if (dragging && event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(v) > minFling) {
                    lastFlingX = 0;
                    scroller.fling(0, 0, v, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
                    setScrollState(OnScrollListener.SCROLL_STATE_FLING);
                    postInvalidateOnAnimation();
                } else if (dragging) {
                    setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                }
                dragging = false;
                break;
        }
        return true;
    }

    private void startDrag(float x) {
        dragging = true;
        lastX = x;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
    }

    @Override
    public void computeScroll() {
        if (scrollState != OnScrollListener.SCROLL_STATE_FLING || getChildCount() == 0) return;
        boolean more = scroller.computeScrollOffset();
        int x = scroller.getCurrX();
        int width = Math.max(1, getWidth() - 1);
        boolean moved = trackMotion(Math.max(-width, Math.min(width, x - lastFlingX)));
        lastFlingX = x;
        reportScroll();
        if (more && moved) {
            postInvalidateOnAnimation();
        } else {
            scroller.forceFinished(true);
            post(() -> setScrollState(OnScrollListener.SCROLL_STATE_IDLE));
        }
    }

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }
}
