package com.dalvirel.control;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dalvirel.etc.OtipoProgressDialog;

/**
 * The wait dialog that BaseActivity shows during server calls: the spinner of an OtipoProgressDialog.
 */
public class WaitDialog extends OtipoProgressDialog {

    public WaitDialog(Context context) {
        super(context);
        setCancelable(false);
        addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
