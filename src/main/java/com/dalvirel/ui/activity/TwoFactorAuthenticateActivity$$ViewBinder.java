/*
 * Butter Knife binder for TwoFactorAuthenticateActivity. bind looks up R.id.etOtpCode as a
 * required view (the finder fails if it is missing), casts it to EditText, and stores it in
 * etOtpCode; unbind sets the field back to null.
 */
package com.dalvirel.ui.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.dalvirel.R;

public class TwoFactorAuthenticateActivity$$ViewBinder<T extends TwoFactorAuthenticateActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.etOtpCode, "field 'etOtpCode'");
    target.etOtpCode = (EditText) finder.castView(view, R.id.etOtpCode, "field 'etOtpCode'");
  }

  @Override
  public void unbind(T target) {
    target.etOtpCode = null;
  }
}
