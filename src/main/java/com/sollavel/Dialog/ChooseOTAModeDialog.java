/*
 * A non-cancelable dialog that makes the user choose between two update paths and reports the
 * choice through the listener handed to newInstance. Each button calls one listener method, and
 * AlertDialog closes the dialog after the click.
 */
package com.sollavel.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shown when the device offers both the OTA service and the 3-byte update service: the user picks
 * which one updates it.
 */
public class ChooseOTAModeDialog extends DialogFragment {
    public static final String TAG = "ChooseOTAModeDialog";

    private onClickListener listener;

    public interface onClickListener {
        void OTAMode();

        void ThreeByteMode();
    }

    /**
     * Cancelable is turned off, so back and touches outside do nothing; the dialog closes only
     * through one of the two buttons, and so only with a call to OTAMode or ThreeByteMode.
     */
    public static ChooseOTAModeDialog newInstance(onClickListener listener) {
        ChooseOTAModeDialog dialog = new ChooseOTAModeDialog();
        dialog.listener = listener;
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("Choose the update mode")
                .setPositiveButton("OTA", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.OTAMode();
                    }
                })
                .setNegativeButton("3-byte", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.ThreeByteMode();
                    }
                })
                .create();
    }
}
