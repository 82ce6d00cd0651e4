/*
 * Generated ButterKnife binder for MyWorkHoursActivity. bind looks up lvItems and tvEdit in the
 * source view tree and casts them onto the target's fields, and unbind clears both. The quoted
 * field names are the descriptions passed to the finder for its error messages.
 */
package com.dalvirel.ui.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalvirel.R;
import com.dalvirel.etc.LoadMoreListView;

public class MyWorkHoursActivity$$ViewBinder<T extends MyWorkHoursActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.lvItems, "field 'lvItems'");
        target.lvItems = (LoadMoreListView) finder.castView(view, R.id.lvItems, "field 'lvItems'");
        view = finder.findRequiredView(source, R.id.tvEdit, "field 'tvEdit'");
        target.tvEdit = (TextView) finder.castView(view, R.id.tvEdit, "field 'tvEdit'");
    }

    /**
     * Nulls the same two fields that bind set, so the activity holds no view references after
     * unbinding.
     */
    @Override public void unbind(T target) {
        target.lvItems = null;
        target.tvEdit = null;
    }
}
