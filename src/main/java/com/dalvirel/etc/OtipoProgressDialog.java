/*
 * Shows a dialog styled by R.style.otipo_progress_dialog that contains a bare, wrap-content
 * ProgressBar. The shorter show overloads fill in defaults and end in the six-argument one: not
 * indeterminate, not cancelable, no cancel listener. That overload sets the title, cancelability
 * and cancel listener, adds the bar, shows the dialog and returns it so the caller can dismiss it.
 */
package com.dalvirel.etc;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dalvirel.R;

public class OtipoProgressDialog extends Dialog {
    public OtipoProgressDialog(Context context) {
        super(context, R.style.otipo_progress_dialog);
    }

    public static OtipoProgressDialog show(Context context, CharSequence title,
                                           CharSequence message) {
        return show(context, title, message, false);
    }

    public static OtipoProgressDialog show(Context context, CharSequence title,
                                           CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }

    public static OtipoProgressDialog show(Context context, CharSequence title,
                                           CharSequence message, boolean indeterminate,
                                           boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    public static OtipoProgressDialog show(Context context, CharSequence title,
                                           CharSequence message, boolean indeterminate,
                                           boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        OtipoProgressDialog dialog = new OtipoProgressDialog(context);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);

        ProgressBar progressBar = new ProgressBar(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(progressBar, lp);
        dialog.show();

        return dialog;
    }
}
