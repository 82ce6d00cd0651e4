/*
 * Keeps a stack of child activities inside one ActivityGroup, shows each child's window view in a
 * ViewAnimator and slides between them. goForward starts a child through the LocalActivityManager,
 * adds its decor view and records the child under its view index in activityMap and idMap. goBack
 * pops the top index, shows the child below, tells that child it is visible again and destroys the
 * popped child, with destroy also removing its record by reflection. Both maps are keyed by
 * ViewAnimator child index, so the maps and the animator's children must change together.
 */
package com.dalvirel.nav;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.dalvirel.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NavigationControllerActivity extends ActivityGroup {
    public ViewAnimator viewAnimator;
    /**
     * Child activity per ViewAnimator index; index 0 holds the first child added by goForward,
     * which goBack never pops.
     */
    Map<Integer, Activity> activityMap = new HashMap<Integer, Activity>();
    /** The LocalActivityManager id of each child position, kept in step like activityMap. */
    Map<Integer, String> idMap = new HashMap<Integer, String>();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        viewAnimator = new ViewAnimator(this);
        setContentView(viewAnimator);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    public void onBackPressed() {
        // Back always goes to goBack and never calls super, so with only one child it does nothing
        // and never finishes this activity.
        goBack();
    }

    public Activity getCurrentNavActivity() {
        // Gives the top child only when at least two children exist; with one child the index is 0
        // and the result is null.
        int index = viewAnimator.getChildCount() - 1;
        if (index > 0) {
            return activityMap.get(index);
        }
        return null;
    }

    public void goForward(String stringId, Intent intent) {
        // The two-argument form always slides in from the right.
        goForward(stringId, intent, true);
    }

    public void goForward(String stringId, Intent intent, boolean animated) {
        Window window = getLocalActivityManager().startActivity(stringId, intent);
        View view =  window.getDecorView();

        // Logs the manager's current id and the child count before the new view is added.
        Log.i("goForward", String.format(Locale.US, "%s, %d", getLocalActivityManager().getCurrentId(), viewAnimator.getChildCount()));
        if (view != null) {
            if (animated) {
                viewAnimator.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
                viewAnimator.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
            }
            else {
                viewAnimator.setInAnimation(null);
                viewAnimator.setOutAnimation(null);
            }

            // An already attached view leaves the animator and both maps unchanged, but the
            // animations chosen above stay set.
            if(view.getParent() != null) {
                // The view is already attached, nothing to add
            } else {
                viewAnimator.addView(view);
                viewAnimator.showNext();

                // After addView the new child is last, e.g. a third push gives childCount 3 and
                // index 2, the key used in both maps.
                int index = viewAnimator.getChildCount() - 1;
                // The cast needs the window's context to be the child Activity.
                Activity activity = (Activity)(window.getContext());
                activityMap.put(index, activity);
                idMap.put(index, stringId);
            }
        }
    }

    public void goBackToRoot() {
        // Each goBack removes exactly one child, so the loop ends with the root child alone at
        // index 0.
        while (viewAnimator.getChildCount() > 1)
            goBack();
    }

    public void goBack() {
        int index = viewAnimator.getChildCount() - 1;
        if (index > 0) {
            // destroyActivity does not move the manager's current id off the destroyed record, so the
            // id of the top child is taken from idMap.
            String removedId = idMap.remove(index);
            Log.i("Nav", "Removed " + removedId);

            viewAnimator.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
            viewAnimator.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
            // showPrevious runs before removeViewAt, so the child at index - 1 is already
            // displayed when the top view is taken out.
            viewAnimator.showPrevious();
            viewAnimator.removeViewAt(index);

            // The child now showing gets a focus gain and, if it is a BaseActivity, onNavResume;
            // this needs index - 1 to have an activityMap entry.
            Activity activity = activityMap.get(index - 1);
            activity.onWindowFocusChanged(true);
            if(activity instanceof BaseActivity)
                ((BaseActivity)activity).onNavResume();


            // The manager destroys the child first; destroy then drops its record from the
            // manager's collections so the id has no leftover record.
            getLocalActivityManager().destroyActivity(removedId, true);
            destroy(getLocalActivityManager(), removedId);


            // The popped entry is dropped last, after the entry below it has been read.
            activityMap.remove(index);
        }
    }

    // Removes the activity record from LocalActivityManager's private collections via reflection
    public static boolean destroy(LocalActivityManager localActivityManager, String activityId){
        // A reflection failure, such as a missing private field, is caught and printed, and then
        // the method reaches the final return.
        try {
            if(localActivityManager != null){
                Field mActivitiesField = LocalActivityManager.class.getDeclaredField("mActivities");

                if(mActivitiesField != null){
                    mActivitiesField.setAccessible(true);

                    @SuppressWarnings("unchecked")
                    Map<String, Object> mActivities = (Map<String, Object>) mActivitiesField.get(localActivityManager);

                    if(mActivities != null){
                        mActivities.remove(activityId);
                    }

                    Field mActivityArrayField = LocalActivityManager.class.getDeclaredField("mActivityArray");

                    if(mActivityArrayField != null){
                        mActivityArrayField.setAccessible(true);

                        @SuppressWarnings("unchecked")
                        ArrayList<Object> mActivityArray = (ArrayList<Object>) mActivityArrayField.get(localActivityManager);

                        if(mActivityArray != null){
                            // The loop returns right after removing a record, so the iterator
                            // never advances over the changed list.
                            for(Object record: mActivityArray){
                                // A record class with no declared field named id throws
                                // NoSuchFieldException, which ends the search in the catch.
                                Field idField = record.getClass().getDeclaredField("id");

                                if(idField != null){
                                    idField.setAccessible(true);
                                    String id = (String) idField.get(record);

                                    if(activityId.equals(id)){
                                        mActivityArray.remove(record);
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when no record matched or an exception occurred: a non-null manager still gives
        // true, so true doesn't prove a removal, and only a null manager gives false.
        return localActivityManager != null;
    }
}
