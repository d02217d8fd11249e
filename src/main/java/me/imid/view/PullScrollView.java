package me.imid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A ScrollView that asks for a refresh when pulled down from its top by more than 60 dp. While
 * pulling, the arrow turns up once the pull is far enough; stopRefresh turns it back. The tips
 * keep the text their layout gives.
 */
public class PullScrollView extends ScrollView {

	public interface onRefreshListener {
		void refresh();
	}

	private ImageView arrow;
	private TextView tips;
	private onRefreshListener listener;

	/**
	 * -1 means no pull is in progress; a pull counts only once the view is at its top.
	 */
	private float startY = -1;
	private boolean refreshing = false;

	public PullScrollView(Context context) {
		super(context);
	}

	public PullScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setParameter(ImageView arrow, TextView tips) {
		this.arrow = arrow;
		this.tips = tips;
	}

	public void setOnRefreshListener(onRefreshListener listener) {
		this.listener = listener;
	}

	public void stopRefresh() {
		refreshing = false;
		startY = -1;
		if (arrow != null) {
			arrow.setRotation(0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 60 dp in pixels: at density 2 the pull must pass 120 px.
		float threshold = 60 * getResources().getDisplayMetrics().density;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = getScrollY() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that reaches the top mid-gesture starts its pull from there.
			if (startY < 0 && getScrollY() == 0) {
				startY = ev.getY();
			}
			if (startY >= 0 && !refreshing && arrow != null) {
				// Pulling back under the threshold turns the arrow down again.
				arrow.setRotation(ev.getY() - startY > threshold ? 180 : 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (startY >= 0 && !refreshing && ev.getY() - startY > threshold) {
				// Blocks further refreshes until the caller calls stopRefresh.
				refreshing = true;
				if (listener != null) {
					listener.refresh();
				}
			}
			if (!refreshing) {
				stopRefresh();
			}
			break;
		}
		// Every event still reaches ScrollView, so normal scrolling keeps working.
		return super.onTouchEvent(ev);
	}
}
