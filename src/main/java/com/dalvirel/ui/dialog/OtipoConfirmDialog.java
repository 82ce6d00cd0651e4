/*
 * Builds a titled message dialog on OtipoDialog's numbered buttons. The positive button reports 1,
 * and the negative button reports 2 only when the dialog was created with withCancel.
 */
package com.dalvirel.ui.dialog;

import android.content.Context;

import com.dalvirel.R;

/**
 * A titled message with an OK button (1) and, when withCancel, a second button (2).
 */
public class OtipoConfirmDialog extends OtipoDialog {

    private final boolean withCancel;

    public OtipoConfirmDialog(Context context, String title, String message, boolean withCancel) {
        super(context);
        this.withCancel = withCancel;
        setTitle(title);
        setMessage(message);
        setButtonNames(context.getString(R.string.ok), context.getString(R.string.cancel));
    }

    /**
     * The field withCancel is assigned before the constructor calls this method. That means a
     * dialog made without cancel never gains a negative button, even if this is called again later
     * with new labels.
     */
    public void setButtonNames(String first, String second) {
        addButton(BUTTON_POSITIVE, first, 1);
        if (withCancel) {
            addButton(BUTTON_NEGATIVE, second, 2);
        }
    }
}
