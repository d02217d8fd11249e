/*
 * Builds a one-button message dialog from a string resource id kept in the fragment's arguments,
 * so the text is still there when the fragment is re-created. The OK button and a cancel both go
 * through closedByUser, which calls the optional listener.
 */
package com.sollavel.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A message with an OK button. The listener hears when the user closes it (OK, or back when
 * cancelable), not when the code dismisses it.
 */
public class ErrorDialog extends DialogFragment {
    public static final String TAG = "ErrorDialog";
    private static final String ARG_MESSAGE = "message";

    private onClickListener listener;

    public interface onClickListener {
        void onDismiss();
    }

    /**
     * Builds through the two-argument form, then adds the listener; passing null is allowed, since
     * closedByUser checks for it.
     */
    public static ErrorDialog newInstance(onClickListener listener, int messageId, boolean cancelable) {
        ErrorDialog dialog = newInstance(messageId, cancelable);
        dialog.listener = listener;
        return dialog;
    }

    public static ErrorDialog newInstance(int messageId, boolean cancelable) {
        ErrorDialog dialog = new ErrorDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, messageId);
        dialog.setArguments(args);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        closedByUser();
                    }
                })
                .create();
    }

    /**
     * Only a cancel by the user (back or a touch outside) reaches here, and only when the dialog
     * was built cancelable; dismiss() from code does not.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        closedByUser();
    }

    private void closedByUser() {
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
