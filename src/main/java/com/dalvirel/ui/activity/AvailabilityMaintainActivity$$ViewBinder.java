/*
 * Butter Knife binder that looks up the required label_shifts view and stores it in the activity's
 * labelShifts field on bind, then clears that field again on unbind.
 */
package com.dalvirel.ui.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalvirel.R;

public class AvailabilityMaintainActivity$$ViewBinder<T extends AvailabilityMaintainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.label_shifts, "field 'labelShifts'");
    target.labelShifts = finder.castView(view, R.id.label_shifts, "field 'labelShifts'");
  }

  @Override public void unbind(T target) {
    target.labelShifts = null;
  }
}
