/*
 * ButterKnife binder that finds the message field and the version label in the bound source and
 * casts them into the activity's fields; unbind clears both references.
 */
package com.dalvirel.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.dalvirel.R;

public class AboutActivity$$ViewBinder<T extends com.dalvirel.ui.activity.AboutActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description when the layout lacks the id, so the
    // activity's layout must define both views.
    view = finder.findRequiredView(source, R.id.field_message, "field 'fieldMessage'");
    target.fieldMessage = finder.castView(view, R.id.field_message, "field 'fieldMessage'");
    view = finder.findRequiredView(source, R.id.label_version, "field 'labelVersion'");
    target.labelVersion = finder.castView(view, R.id.label_version, "field 'labelVersion'");
  }

  @Override public void unbind(T target) {
    target.fieldMessage = null;
    target.labelVersion = null;
  }
}
