package me.imid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The weight history as a white line over the view, oldest record at the left. Heights run from 0 at
 * the bottom to the scale (or the highest record, if that is above it) at the top; each point is
 * labelled with its date ("MM-dd").
 */
public class WeightChartView2 extends View {

	private List<WeightItem> items = new ArrayList<WeightItem>();
	private float scale = 100;

	private Paint linePaint;
	private Paint textPaint;
	private float density;

	public WeightChartView2(Context context) {
		super(context);
		init();
	}

	public WeightChartView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		density = getResources().getDisplayMetrics().density;
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(Color.WHITE);
		linePaint.setStrokeWidth(2 * density);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(10 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setData(List<WeightItem> list, float scale) {
		// The list is kept, not copied, so later changes to it show on the next draw.
		this.items = list;
		this.scale = scale;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int n = items.size();
		if (n == 0) {
			return;
		}
		// The scale is a floor: a record above it raises the top, so no point leaves the chart.
		float top = scale;
		for (WeightItem item : items) {
			top = Math.max(top, item.getValue());
		}
		float pad = 12 * density;
		float left = pad;
		float width = getWidth() - 2 * pad;
		float chartTop = pad;
		// Leaves room under the chart for the date labels.
		float chartBottom = getHeight() - pad - textPaint.getTextSize();
		// A single record gets no step and is centred.
		float step = n > 1 ? width / (n - 1) : 0;

		float lastX = 0, lastY = 0;
		for (int i = 0; i < n; i++) {
			WeightItem item = items.get(i);
			float x = n > 1 ? left + i * step : left + width / 2;
			// With top 100, a 75 kg record sits three quarters of the way up; top 0 puts every
			// point on the bottom instead of dividing by zero.
			float y = top > 0 ? chartBottom - (chartBottom - chartTop) * item.getValue() / top : chartBottom;
			if (i > 0) {
				canvas.drawLine(lastX, lastY, x, y, linePaint);
			}
			canvas.drawCircle(x, y, 3 * density, linePaint);
			String time = item.getStartTime();
			// Characters 5 to 9 of "yyyy-MM-dd HH:mm:ss" are MM-dd; shorter or null times get no
			// label.
			if (time != null && time.length() >= 10) {
				canvas.drawText(time.substring(5, 10), x, getHeight() - pad / 2, textPaint);
			}
			lastX = x;
			lastY = y;
		}
	}
}
