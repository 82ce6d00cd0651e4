/*
 * Binds the three login-screen views onto a LoginActivity by resource id. Each lookup is required,
 * so a missing view fails with the quoted field name. unbind clears the same fields so the
 * activity stops holding the views.
 */
package com.dalvirel.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.dalvirel.R;

public class LoginActivity$$ViewBinder<T extends com.dalvirel.ui.activity.LoginActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.etUserName, "field 'etUserName'");
    target.etUserName = finder.castView(view, R.id.etUserName, "field 'etUserName'");
    view = finder.findRequiredView(source, R.id.etPassword, "field 'etPassword'");
    target.etPassword = finder.castView(view, R.id.etPassword, "field 'etPassword'");
    // The message names the field 'coverImage', not the ivCoverImage id it is looked up by.
    view = finder.findRequiredView(source, R.id.ivCoverImage, "field 'coverImage'");
    target.coverImage = finder.castView(view, R.id.ivCoverImage, "field 'coverImage'");
  }

  @Override
  public void unbind(T target) {
    target.etUserName = null;
    target.etPassword = null;
    target.coverImage = null;
  }
}
