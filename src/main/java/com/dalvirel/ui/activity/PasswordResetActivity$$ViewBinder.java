/*
 * Generated ButterKnife binder that finds the etEmail view in the source, casts it to EditText
 * onto PasswordResetActivity, and clears that field again on unbind.
 */
package com.dalvirel.ui.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.dalvirel.R;

public class PasswordResetActivity$$ViewBinder<T extends PasswordResetActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.etEmail, "field 'etEmail'");
        target.etEmail = (EditText) finder.castView(view, R.id.etEmail, "field 'etEmail'");
    }

    @Override public void unbind(T target) {
        target.etEmail = null;
    }
}
