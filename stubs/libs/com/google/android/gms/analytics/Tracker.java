// Stand-in for Google Analytics' Tracker (not served here): plain, records nothing.
package com.google.android.gms.analytics;

public class Tracker {

    public void setScreenName(String screenName) {
    }
}
