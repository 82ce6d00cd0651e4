/*
 * Wires the views of AvailabilityActivity's layout into its fields, and clears them again, through
 * ButterKnife's ViewBinder contract. bind looks up each id in the source with the finder and then
 * casts the view to the field's type. The description string names the field, so a missing view
 * can be reported. unbind sets the same eight fields back to null, so the activity stops holding
 * those views.
 */
package com.dalvirel.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalvirel.R;

public class AvailabilityActivity$$ViewBinder<T extends AvailabilityActivity> implements ButterKnife.ViewBinder<T>
{
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source)
    {
        View view;
        // lockCover is declared as a plain View, so it is assigned without a cast.
        view = finder.findRequiredView(source, R.id.lock_cover, "field 'lockCover'");
        target.lockCover = view;
        view = finder.findRequiredView(source, R.id.tvComment, "field 'tvComment'");
        target.tvComment = (TextView) finder.castView(view, R.id.tvComment, "field 'tvComment'");
        view = finder.findRequiredView(source, R.id.ivCommentInfo, "field 'ivCommentInfo'");
        target.ivCommentInfo = (ImageView) finder.castView(view, R.id.ivCommentInfo, "field 'ivCommentInfo'");
        view = finder.findRequiredView(source, R.id.button_maintain, "field 'buttonMaintain'");
        target.buttonMaintain = (Button) finder.castView(view, R.id.button_maintain, "field 'buttonMaintain'");
        view = finder.findRequiredView(source, R.id.button_im_done, "field 'buttonImDone'");
        target.buttonImDone = (Button) finder.castView(view, R.id.button_im_done, "field 'buttonImDone'");
        view = finder.findRequiredView(source, R.id.lock_message, "field 'lockMessageLabel'");
        target.lockMessageLabel = (TextView) finder.castView(view, R.id.lock_message, "field 'lockMessageLabel'");
        view = finder.findRequiredView(source, R.id.tvAvailabilityValidation, "field 'tvAvailabilityValidation'");
        target.tvAvailabilityValidation = (TextView) finder.castView(view, R.id.tvAvailabilityValidation, "field 'tvAvailabilityValidation'");
        // The list is found by the platform id android.R.id.list rather than an app id, so the
        // layout must give its ListView that id.
        view = finder.findRequiredView(source, android.R.id.list, "field 'listView'");
        target.listView = (ListView) finder.castView(view, android.R.id.list, "field 'listView'");
    }

    @Override
    public void unbind(T target)
    {
        target.lockCover = null;
        target.tvComment = null;
        target.ivCommentInfo = null;
        target.buttonMaintain = null;
        target.buttonImDone = null;
        target.lockMessageLabel = null;
        target.tvAvailabilityValidation = null;
        target.listView = null;
    }
}
