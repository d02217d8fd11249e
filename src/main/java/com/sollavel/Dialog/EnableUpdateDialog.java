package com.sollavel.Dialog;

/**
 * Only its listener is used: the update screen implements it, nothing in the app shows this
 * dialog.
 */
public class EnableUpdateDialog {
    /**
     * Both methods must be implemented; this class calls neither.
     */
    public interface onClickListener {
        void onEnableUpdate();

        void onCancel();
    }
}
