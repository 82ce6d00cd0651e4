/*
 * Holds the app's fixed settings and builds server addresses from the host and port saved in
 * default shared preferences, falling back to built-in defaults. The URL builders differ in which
 * saved hosts they accept and in whether they leave a %s slot for a request path.
 */
package com.dalvirel.etc;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalvirel.App;

public class Config {

    public static final String defaultApiHost = "app-host.example";
    public static final String defaultApiHostPort = "80";

    /**
     * Connection timeout in milliseconds, applied by Api.get.
     */
    public static final int connectionTimeout = 15000;

    public static final int maxAvatarSize = 300;

    /* Maintenance */
    public static final String maintenanceRedirectUrl = "/site/construction_en.html";
    public static final String maintenanceScreenUrl = "/site/images/maintenance_en.png";

    public static final int maintenanceCheckInterval = 10;

    public static final String testPassword = "";
    public static final String testUsername = "";

    /* Miliseconds */
    public static final long gridWednesdayDateTTL = 60 * 60 * 24 * 2 * 1000;   // 2 days

    public static final boolean neverLock = false;
    public static final boolean forceImDone = false;

    public static final String gcmSenderId = "YOUR_GCM_SENDER_ID";

    /**
     * Return the API Url escaped pattern
     *
     * @return
     */
    public static String getApiUrlTpl () {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());

        // Missing preferences fall back to the defaults. An empty saved port is also replaced
        // further down.
        String host = prefs.getString("serverHost_1", defaultApiHost);
        String port = prefs.getString("serverPort_1", defaultApiHostPort);

        if ( host.toLowerCase().contains(defaultApiHost.toLowerCase()) && ! host.toLowerCase().endsWith(defaultApiHost.toLowerCase()) ) {
            host = defaultApiHost;
        }

        if ( TextUtils.isEmpty(port) ) {
            port = defaultApiHostPort;
        }

        String tpl = "http://" + host + ":" + port + "%s";

        return tpl.trim();
    }

    /**
     * Return the API base Url
     *
     * @return
     */
    public static String getApiUrlTplForRetrofit () {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());

        String host = prefs.getString("serverHost_1", defaultApiHost);
        String port = prefs.getString("serverPort_1", defaultApiHostPort);

        if ( host.toLowerCase().contains(defaultApiHost.toLowerCase()) && ! host.toLowerCase().endsWith(defaultApiHost.toLowerCase()) ) {
            host = defaultApiHost;
        }

        if ( TextUtils.isEmpty(port) ) {
            port = defaultApiHostPort;
        }

        // Same host and port rules as getApiUrlTpl, but with no %s slot, so only scheme, host and
        // port are returned.
        String tpl = "http://" + host + ":" + port;

        return tpl.trim();
    }


    /**
     * Return the API base Url
     *
     * @return
     */
    public static String getApiUrlTpl2 () {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());

        String host = prefs.getString("serverHost_1", defaultApiHost);
        String port = prefs.getString("serverPort_1", defaultApiHostPort);

        // Stricter than getApiUrlTpl: only hosts that end with the default host are kept. For
        // example, "api.app-host.example" stays, while "localhost" becomes the default host.
        if ( ! host.toLowerCase().contains(defaultApiHost.toLowerCase()) || ! host.toLowerCase().endsWith(defaultApiHost.toLowerCase()) ) {
            host = defaultApiHost;
        }

        // For a non-null string, isEmpty gives the same answer as TextUtils.isEmpty.
        if ( port.isEmpty() ) {
            port = defaultApiHostPort;
        }

        String tpl = "http://" + host + ":" + port;

        return tpl.trim();
    }

    /**
     * Get avatar host url
     *
     * @return
     */
    public static String getImageHost () {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());

        String host = prefs.getString("serverHost_1", defaultApiHost);
        String port = prefs.getString("serverPort_1", defaultApiHostPort);

        if ( ! host.toLowerCase().contains(defaultApiHost.toLowerCase()) || ! host.toLowerCase().endsWith(defaultApiHost.toLowerCase()) ) {
            host = defaultApiHost;
        }

        if ( port.isEmpty() ) {
            port = defaultApiHostPort;
        }

        // Returns host and port without a scheme, for example "app-host.example:80".
        return host + ":" + port;
    }

}
