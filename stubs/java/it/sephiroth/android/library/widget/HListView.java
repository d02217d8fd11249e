// Stands in for the HListView library's HListView: the horizontal list the app uses. setSelection puts an item
// at the left edge (kept within the ends of the list) without reporting a scroll state.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

public class HListView extends AbsHListView {

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        stopScroll();
        firstPosition = 0;
        firstLeft = 0;
        requestLayout();
    }

    public void setSelection(int position) {
        stopScroll();
        firstPosition = Math.max(0, position);
        firstLeft = 0;
        requestLayout();
        invalidate();
    }

    // Items are drawn side by side without dividers.
    public void setHeaderDividersEnabled(boolean enabled) {
    }

    /**
     * The flag is ignored here; the library's HListView stores it.
     */
    public void setFooterDividersEnabled(boolean enabled) {
    }
}
