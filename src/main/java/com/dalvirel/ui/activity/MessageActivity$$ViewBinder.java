/*
 * Fills MessageActivity's six view fields from the layout. bind looks up each id with
 * findRequiredView, which fails on a missing view, then casts it to the field's type. questionWrap
 * is stored as a plain View with no cast. unbind sets every field back to null.
 */
package com.dalvirel.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.dalvirel.R;

public class MessageActivity$$ViewBinder<T extends MessageActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.environment, "field 'labelEnvName'");
    target.labelEnvName = finder.castView(view, R.id.environment, "field 'labelEnvName'");
    view = finder.findRequiredView(source, android.R.id.list, "field 'listView'");
    target.listView = finder.castView(view, android.R.id.list, "field 'listView'");
    view = finder.findRequiredView(source, R.id.web_view, "field 'webView'");
    target.webView = finder.castView(view, R.id.web_view, "field 'webView'");
    view = finder.findRequiredView(source, R.id.question_wrap, "field 'questionWrap'");
    target.questionWrap = view;
    view = finder.findRequiredView(source, R.id.question, "field 'labelQuestion'");
    target.labelQuestion = finder.castView(view, R.id.question, "field 'labelQuestion'");
    view = finder.findRequiredView(source, R.id.button_save, "field 'buttonSave'");
    target.buttonSave = finder.castView(view, R.id.button_save, "field 'buttonSave'");
  }

  /**
   * Clears the same six fields that bind sets, so the views are no longer referenced.
   */
  @Override public void unbind(T target) {
    target.labelEnvName = null;
    target.listView = null;
    target.webView = null;
    target.questionWrap = null;
    target.labelQuestion = null;
    target.buttonSave = null;
  }
}
