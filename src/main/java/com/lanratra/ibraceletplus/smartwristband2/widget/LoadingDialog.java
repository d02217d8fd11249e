package com.lanratra.ibraceletplus.smartwristband2.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a line of text, shown while a request runs. Its views are built in code.
 */
public class LoadingDialog extends Dialog {

	private TextView tvTips;
	private Handler handler = new Handler(Looper.getMainLooper());

	public LoadingDialog(Context context) {
		super(context);
		// Must come before setContentView, or the window feature can no longer be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 16 dp in pixels, e.g. 48 at density 3.0.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		layout.setBackgroundColor(Color.WHITE);

		layout.addView(new ProgressBar(context));
		tvTips = new TextView(context);
		tvTips.setTextColor(Color.DKGRAY);
		tvTips.setPadding(pad, 0, 0, 0);
		layout.addView(tvTips);

		setContentView(layout);
	}

	/**
	 * May be called from any thread; the text is set on the main thread.
	 */
	public void setTips(final String tips) {
		// On the main thread the text is set at once; other threads post it, because views may
		// only be touched on the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			tvTips.setText(tips);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					tvTips.setText(tips);
				}
			});
		}
	}
}
