/*
 * Wires the dashboard screen's sixteen views into fields of a DashboardActivity and clears them
 * again. bind looks up each view by resource id in the given source, casts it to the field's
 * declared type and assigns it. unbind sets the same sixteen fields back to null. Both methods
 * cover the same field set, so a field added to one must also be added to the other.
 */
package com.dalvirel.ui.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalvirel.R;

/**
 * The type bound lets one binder serve DashboardActivity and any subclass of it, since only fields
 * declared there are written.
 */
public class DashboardActivity$$ViewBinder<T extends DashboardActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Every view is required: findRequiredView fails binding if an id is absent from source, and the
   * quoted description names the field in that failure. One local is reused for all sixteen
   * lookups, and castView converts each view to the type of the field it is assigned to.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvEnvironmentName, "field 'tvEnvironmentName'");
    target.tvEnvironmentName = finder.castView(view, R.id.tvEnvironmentName, "field 'tvEnvironmentName'");
    view = finder.findRequiredView(source, R.id.ivAvatar, "field 'ivAvatar'");
    target.ivAvatar = finder.castView(view, R.id.ivAvatar, "field 'ivAvatar'");
    view = finder.findRequiredView(source, R.id.layoutManagerMessages, "field 'layoutManagerMessages'");
    target.layoutManagerMessages = finder.castView(view, R.id.layoutManagerMessages, "field 'layoutManagerMessages'");
    view = finder.findRequiredView(source, R.id.tvNoManagerMessage, "field 'tvNoManagerMessage'");
    target.tvNoManagerMessage = finder.castView(view, R.id.tvNoManagerMessage, "field 'tvNoManagerMessage'");
    view = finder.findRequiredView(source, R.id.layoutNextShifts, "field 'layoutNextShifts'");
    target.layoutNextShifts = finder.castView(view, R.id.layoutNextShifts, "field 'layoutNextShifts'");
    view = finder.findRequiredView(source, R.id.tvNoNextShifts, "field 'tvNoNextShifts'");
    target.tvNoNextShifts = finder.castView(view, R.id.tvNoNextShifts, "field 'tvNoNextShifts'");
    view = finder.findRequiredView(source, R.id.layoutLastShifts, "field 'layoutLastShifts'");
    target.layoutLastShifts = finder.castView(view, R.id.layoutLastShifts, "field 'layoutLastShifts'");
    view = finder.findRequiredView(source, R.id.tvNoLastShifts, "field 'tvNoLastShifts'");
    target.tvNoLastShifts = finder.castView(view, R.id.tvNoLastShifts, "field 'tvNoLastShifts'");
    view = finder.findRequiredView(source, R.id.tvShiftsThisWeek, "field 'tvShiftsThisWeek'");
    target.tvShiftsThisWeek = finder.castView(view, R.id.tvShiftsThisWeek, "field 'tvShiftsThisWeek'");
    view = finder.findRequiredView(source, R.id.tvHoursThisWeek, "field 'tvHoursThisWeek'");
    target.tvHoursThisWeek = finder.castView(view, R.id.tvHoursThisWeek, "field 'tvHoursThisWeek'");
    view = finder.findRequiredView(source, R.id.tvHoursThisMonth, "field 'tvHoursThisMonth'");
    target.tvHoursThisMonth = finder.castView(view, R.id.tvHoursThisMonth, "field 'tvHoursThisMonth'");
    view = finder.findRequiredView(source, R.id.layoutTeamMessages, "field 'layoutTeamMessages'");
    target.layoutTeamMessages = finder.castView(view, R.id.layoutTeamMessages, "field 'layoutTeamMessages'");
    view = finder.findRequiredView(source, R.id.tvNoTeamMessages, "field 'tvNoTeamMessages'");
    target.tvNoTeamMessages = finder.castView(view, R.id.tvNoTeamMessages, "field 'tvNoTeamMessages'");
    // This field is cast to HorizontalScrollView rather than a plain View because the activity
    // reads its scroll offset and scroll limits.
    view = finder.findRequiredView(source, R.id.horizontalScrollView, "field 'horizontalScrollView'");
    target.horizontalScrollView = finder.castView(view, R.id.horizontalScrollView, "field 'horizontalScrollView'");
    view = finder.findRequiredView(source, R.id.ivLeftArrow, "field 'ivLeftArrow'");
    target.ivLeftArrow = finder.castView(view, R.id.ivLeftArrow, "field 'ivLeftArrow'");
    view = finder.findRequiredView(source, R.id.ivRightArrow, "field 'ivRightArrow'");
    target.ivRightArrow = finder.castView(view, R.id.ivRightArrow, "field 'ivRightArrow'");
  }

  /**
   * Only the activity's references are dropped. The views themselves and their listeners are not
   * touched, so any later code that reads these fields sees null.
   */
  @Override public void unbind(T target) {
    target.tvEnvironmentName = null;
    target.ivAvatar = null;
    target.layoutManagerMessages = null;
    target.tvNoManagerMessage = null;
    target.layoutNextShifts = null;
    target.tvNoNextShifts = null;
    target.layoutLastShifts = null;
    target.tvNoLastShifts = null;
    target.tvShiftsThisWeek = null;
    target.tvHoursThisWeek = null;
    target.tvHoursThisMonth = null;
    target.layoutTeamMessages = null;
    target.tvNoTeamMessages = null;
    target.horizontalScrollView = null;
    target.ivLeftArrow = null;
    target.ivRightArrow = null;
  }
}
