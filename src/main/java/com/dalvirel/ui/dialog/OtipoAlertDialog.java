/*
 * Shows an untitled message with a single OK button. It is an OtipoConfirmDialog with withCancel
 * false, so button 1 is the only one.
 */
package com.dalvirel.ui.dialog;

import android.content.Context;

/**
 * An untitled message with one OK button (1).
 */
public class OtipoAlertDialog extends OtipoConfirmDialog {

    public OtipoAlertDialog(Context context, String message) {
        super(context, null, message, false);
    }

    public static OtipoAlertDialog showOtipoAlertDialog(Context context, String message) {
        return showOtipoAlertDialog(context, message, null);
    }

    /**
     * The dialog is shown at once. With a null listener, OK only closes it, because OtipoDialog
     * skips the callback when no listener is set.
     */
    public static OtipoAlertDialog showOtipoAlertDialog(Context context, String message, OnDialogButtonClickedListener listener) {
        OtipoAlertDialog dialog = new OtipoAlertDialog(context, message);
        dialog.setOnDialogButtonClickedListener(listener);
        dialog.show();
        return dialog;
    }
}
