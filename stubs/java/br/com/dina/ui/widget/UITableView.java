// Stands in for UITableView (br.com.dina.ui.widget): a vertical list of rows, divided by thin lines, whose
// click listener gets the row's index (0-based, in the order the rows were added).
package br.com.dina.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import br.com.dina.ui.model.ViewItem;

public class UITableView extends LinearLayout {
    private final List<ViewItem> items = new ArrayList<>();
    private ClickListener clickListener;

    public UITableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void clear() {
        items.clear();
        removeAllViews();
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    public void addViewItem(ViewItem item) {
        items.add(item);
    }

    public void commit() {
        removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                View line = new View(getContext());
                line.setBackgroundColor(Color.LTGRAY);
                addView(line, LayoutParams.MATCH_PARENT, 1);
            }
            View row = items.get(i).getView();
            if (row.getParent() != null) ((ViewGroup) row.getParent()).removeView(row);
            final int index = i;
            row.setOnClickListener(v -> {
                if (clickListener != null) clickListener.onClick(index);
            });
            addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }

    public interface ClickListener {
        void onClick(int index);
    }
}
