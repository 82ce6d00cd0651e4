package com.dalvirel.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Base of the app's dialogs: buttons numbered from 1 (the first button) report to one listener.
 */
public class OtipoDialog extends AlertDialog {

    public interface OnDialogButtonClickedListener {
        void onButtonClicked(int button);
    }

    private OnDialogButtonClickedListener listener;

    public OtipoDialog(Context context) {
        super(context);
    }

    public void setOnDialogButtonClickedListener(OnDialogButtonClickedListener listener) {
        this.listener = listener;
    }

    /**
     * whichButton is AlertDialog's BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL; index is what the
     * listener gets.
     */
    protected void addButton(int whichButton, CharSequence name, final int index) {
        setButton(whichButton, name, (dialog, which) -> {
            if (listener != null) {
                listener.onButtonClicked(index);
            }
        });
    }
}
