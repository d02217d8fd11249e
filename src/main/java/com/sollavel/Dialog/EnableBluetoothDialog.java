/*
 * A DialogFragment that only forwards the user's answer; turning Bluetooth on is left to the
 * listener given to newInstance. Unlike ChooseOTAModeDialog it stays cancelable, which is why
 * onCancel is overridden as well as the negative button.
 */
package com.sollavel.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks to turn Bluetooth on: "yes" calls onEnableBluetooth, "no" or back calls onCancel.
 */
public class EnableBluetoothDialog extends DialogFragment {
    public static final String TAG = "EnableBluetoothDialog";

    private onClickListener listener;

    public interface onClickListener {
        void onEnableBluetooth();

        void onCancel();
    }

    /**
     * Cancelable is left at its default, so back and touches outside reach the onCancel override
     * below.
     */
    public static EnableBluetoothDialog newInstance(onClickListener listener) {
        EnableBluetoothDialog dialog = new EnableBluetoothDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("Bluetooth is off. Turn it on?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.onEnableBluetooth();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.onCancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onCancel();
    }
}
