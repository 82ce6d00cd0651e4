package com.dalvirel;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dalvirel.ui.activity.EnvironmentsActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: gives the helpers a context before any activity runs, keeps the push intent that
 * opened the app and the analytics tracker.
 */
public class App extends Application {

    /** No analytics property is configured for this app. */
    private static final String ANALYTICS_TRACKING_ID = "";

    private static App instance;

    /** The intent of the push notification that opened the app, read by MainActivity. */
    public static Intent notification;

    public EnvironmentsActivity envActivity;

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(ANALYTICS_TRACKING_ID);
        }
        return mTracker;
    }
}
