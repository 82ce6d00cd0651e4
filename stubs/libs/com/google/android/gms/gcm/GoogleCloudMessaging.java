// Stand-in for the old Google Cloud Messaging client (not served here): the app only keeps the instance.
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }
}
