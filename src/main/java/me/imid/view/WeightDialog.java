/*
 * A dialog with no title whose layout is built in the constructor: a decimal number field above
 * Cancel and OK buttons of equal width. Each button dismisses the dialog and then passes the
 * field's raw text to the listener. Nothing is parsed or checked here, so the text may be empty.
 */
package me.imid.view;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Asks for a weight: a number field with OK and Cancel. Both report the field's text to the
 * listener. Its views are built in code.
 */
public class WeightDialog extends Dialog {

	public interface OnSelectedListener {
		void onSelected(String value);

		void onCanceled(String value);
	}

	private OnSelectedListener listener;
	private EditText etWeight;

	public WeightDialog(Context context) {
		super(context);
		// requestWindowFeature has to be called before content is set, so it comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		etWeight = new EditText(context);
		etWeight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		layout.addView(etWeight);

		LinearLayout buttons = new LinearLayout(context);
		Button btnCancel = new Button(context);
		btnCancel.setText(android.R.string.cancel);
		Button btnOk = new Button(context);
		btnOk.setText(android.R.string.ok);
		// A width of 0 with weight 1 splits the row evenly between the two buttons.
		buttons.addView(btnCancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(btnOk, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(buttons);
		setContentView(layout);

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is called after the dialog is closed. Closing by back or a touch
				// outside calls neither listener method.
				dismiss();
				if (listener != null) {
					listener.onSelected(etWeight.getText().toString());
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onCanceled(etWeight.getText().toString());
				}
			}
		});
	}

	public void setOnSelectedListener(OnSelectedListener listener) {
		this.listener = listener;
	}
}
