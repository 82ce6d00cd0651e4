/*
 * Connects MessageSendActivity's list, message field and recipient label to their layout views
 * when ButterKnife.bind runs, and clears those fields on unbind.
 */
package com.dalvirel.ui.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalvirel.R;

public class MessageSendActivity$$ViewBinder<T extends MessageSendActivity> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // findRequiredView fails when an id is absent from the current layout, so binding must
        // happen after the layout is set.
        target.listView = (ListView) finder.castView((View) finder.findRequiredView(source, android.R.id.list, "field 'listView'"),android.R.id.list,"field 'listView'");
        target.etMessage = (EditText) finder.castView((View) finder.findRequiredView(source, R.id.etMessage, "field 'etMessage'"), R.id.etMessage, "field 'etMessage'");
        target.toLabel = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.to_title, "field 'toLabel'"), R.id.to_title, "field 'toLabel'");
    }

    @Override
    public void unbind(T target) {
        // Nulls each bound field so the activity no longer holds references to its views.
        target.listView = null;
        target.etMessage = null;
        target.toLabel = null;
    }
}
