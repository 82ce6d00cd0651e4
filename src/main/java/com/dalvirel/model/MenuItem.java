/*
 * Pairs an icon resource id and a label resource id with an Activity class. All three fields are
 * public and can be reassigned.
 */
package com.dalvirel.model;

import android.app.Activity;

public class MenuItem {
    public int iconResId;
    public int labelResId;
    public Class<? extends Activity> activityClass;

    public MenuItem(int iconResId, int labelResId, Class<? extends Activity> activityClass) {
        this.iconResId = iconResId;
        this.labelResId = labelResId;
        this.activityClass = activityClass;
    }
}
