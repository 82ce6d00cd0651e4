/*
 * Looks up each required view of an AvailabilityDayActivity by id and stores it in the matching
 * field, then clears those fields on unbind. bind must run after the activity's layout is set,
 * because findRequiredView fails when an id is absent; the description strings name the field in
 * that failure.
 */
package com.dalvirel.ui.activity;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalvirel.R;

public class AvailabilityDayActivity$$ViewBinder<T extends AvailabilityDayActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * castView converts each found View to the field's declared type, so an id bound to an
   * incompatible widget fails here rather than at first use.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lock_cover, "field 'lockCover'");
    target.lockCover = view;
    view = finder.findRequiredView(source, R.id.title, "field 'labelTitle'");
    target.labelTitle = finder.castView(view, R.id.title, "field 'labelTitle'");
    view = finder.findRequiredView(source, R.id.subtitle, "field 'labelSubtitle'");
    target.labelSubtitle = finder.castView(view, R.id.subtitle, "field 'labelSubtitle'");
    view = finder.findRequiredView(source, R.id.tvAvailabilityValidation, "field 'tvAvailabilityValidation'");
    target.tvAvailabilityValidation = finder.castView(view, R.id.tvAvailabilityValidation, "field 'tvAvailabilityValidation'");
    view = finder.findRequiredView(source, R.id.lock_message, "field 'lockMessageLabel'");
    target.lockMessageLabel = finder.castView(view, R.id.lock_message, "field 'lockMessageLabel'");
    view = finder.findRequiredView(source, android.R.id.list, "field 'listView'");
    target.listView = finder.castView(view, android.R.id.list, "field 'listView'");
  }

  /**
   * Nulling every field releases the view references, so the activity no longer holds them after
   * unbinding.
   */
  @Override public void unbind(T target) {
    target.lockCover = null;
    target.labelTitle = null;
    target.labelSubtitle = null;
    target.tvAvailabilityValidation = null;
    target.lockMessageLabel = null;
    target.listView = null;
  }
}
