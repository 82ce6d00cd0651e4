/*
 * Binds the three view fields of EnvironmentsActivity. bind finds each id in source with
 * findRequiredView, which requires the view to be present, and casts it into the matching field.
 * unbind sets the same three fields back to null.
 */
package com.dalvirel.ui.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalvirel.R;

public class EnvironmentsActivity$$ViewBinder<T extends EnvironmentsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvUserName, "field 'tvUserName'");
    target.tvUserName = finder.castView(view, R.id.tvUserName, "field 'tvUserName'");
    view = finder.findRequiredView(source, R.id.ivAvatar, "field 'ivAvatar'");
    target.ivAvatar = finder.castView(view, R.id.ivAvatar, "field 'ivAvatar'");
    // The list uses the framework id android.R.id.list rather than an app id.
    view = finder.findRequiredView(source, android.R.id.list, "field 'listView'");
    target.listView = finder.castView(view, android.R.id.list, "field 'listView'");
  }

  @Override public void unbind(T target) {
    target.tvUserName = null;
    target.ivAvatar = null;
    target.listView = null;
  }
}
