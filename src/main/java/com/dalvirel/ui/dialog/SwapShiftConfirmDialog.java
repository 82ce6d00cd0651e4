package com.dalvirel.ui.dialog;

import android.content.Context;

import com.dalvirel.R;

/**
 * Asks what to do with a shift: give it away (button 1) or exchange it for another shift (2).
 */
public class SwapShiftConfirmDialog extends OtipoDialog {

    public SwapShiftConfirmDialog(Context context) {
        super(context);
        setTitle(context.getString(R.string.swap_shift));
        setMessage(context.getString(R.string.swap_shift_choice));
        addButton(BUTTON_POSITIVE, context.getString(R.string.replace), 1);
        addButton(BUTTON_NEGATIVE, context.getString(R.string.exchange), 2);
    }
}
