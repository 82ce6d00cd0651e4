/*
 * ButterKnife binder that finds the comment field and the shifts value and title labels in the
 * source and casts them into the activity's fields; unbind nulls all three.
 */
package com.dalvirel.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.dalvirel.R;

public class AvailabilityCommentActivity$$ViewBinder<T extends com.dalvirel.ui.activity.AvailabilityCommentActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is required, so a layout missing any of these ids fails at bind time rather than
    // later when the field is used.
    view = finder.findRequiredView(source, R.id.field_comment, "field 'fieldComment'");
    target.fieldComment = finder.castView(view, R.id.field_comment, "field 'fieldComment'");
    view = finder.findRequiredView(source, R.id.label_shifts, "field 'labelShifts'");
    target.labelShifts = finder.castView(view, R.id.label_shifts, "field 'labelShifts'");
    view = finder.findRequiredView(source, R.id.title_shifts, "field 'titleShifts'");
    target.titleShifts = finder.castView(view, R.id.title_shifts, "field 'titleShifts'");
  }

  @Override public void unbind(T target) {
    target.fieldComment = null;
    target.labelShifts = null;
    target.titleShifts = null;
  }
}
