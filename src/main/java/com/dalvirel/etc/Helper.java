/*
 * Static helpers shared across the app. They resolve avatar paths to URLs and load them with
 * Picasso, check email syntax, snap dates to a week's Wednesday and convert dates to and from text
 * through lazily created shared formatters. They also drive the maintenance and progress screens
 * through static activity references. showMaintenanceScreen shows the screen on both activities
 * and schedules one delayed profile request, and its success hides the screen again.
 */
package com.dalvirel.etc;

import android.widget.ImageView;

import com.dalvirel.ui.activity.LoginActivity;
import com.dalvirel.ui.activity.MainActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class Helper {
    /**
     * Created on first use by their getters, then reused by every caller.
     */
    static SimpleDateFormat dateFormatter;
    static SimpleDateFormat datetimeFormatter;
    static SimpleDateFormat datetimeDateFormatter;
    static SimpleDateFormat datetimeShortFormatter;

    public static String urlForAvatar(String path) {
        String url;

        if (path == null || path.length() <= 0) {
            url = null;
        } else if (path.startsWith("http://") || path.startsWith("https://")) {
            url = path;
        } else {
            url = String.format("http://%s%s", Config.getImageHost(), path);
        }

        return url;
    }

    /**
     * Skips Picasso's memory cache and its HTTP cache, so each call fetches the image again.
     */
    public static void displayImage(String path, ImageView imageView) {
        Picasso.get()
                .load(path)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .into(imageView);
    }

    /**
     * Shows the placeholder until the load completes; normal caching applies.
     */
    public static void displayImage(String avatar, ImageView imageView, int placeholderId) {
        Picasso.get()
                .load(avatar)
                .placeholder(placeholderId)
                .into(imageView);
    }

    /**
     * Without a URL, sets a transparent image, which clears whatever the view showed before.
     */
    public static void displayAvatar(String avatar, ImageView imageView) {
        String url = Helper.urlForAvatar(avatar);

        if (url != null) {
            Helper.displayImage(url, imageView);
        } else {
            imageView.setImageResource(android.R.color.transparent);
        }
    }

    /**
     * Without a URL, shows the placeholder instead.
     */
    public static void displayAvatar(String avatar, ImageView imageView, int placeholderId) {
        String url = Helper.urlForAvatar(avatar);

        if (url != null) {
            Helper.displayImage(url, imageView, placeholderId);
        } else {
            imageView.setImageResource(placeholderId);
        }
    }

    /**
     * matches() needs the whole string to fit: a local part, "@", a domain, a dot, then at least
     * two letters. The pattern is compiled on each call.
     */
    public static boolean isValidEmail(String email) {
        return Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}").matcher(email).matches();
    }

    /**
     * Moves a date to noon on the Wednesday of its Monday-to-Sunday week; milliseconds are left as
     * in the input.
     */
    public static Date makeWednesday(Date date) {
        Calendar calendar;
        int dtWeekday;
        int hour;
        int minute;
        int second;

        calendar = Calendar.getInstance();
        calendar.setTime(date);

        dtWeekday = calendar.get(Calendar.DAY_OF_WEEK);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);

        // Renumbers days so Monday is 0 and Sunday is 6, so a Sunday belongs to the week that ends
        // on it.
        switch (dtWeekday) {
            case Calendar.SUNDAY:
                dtWeekday = 6;
                break;
            case Calendar.MONDAY:
                dtWeekday = 0;
                break;
            case Calendar.TUESDAY:
                dtWeekday = 1;
                break;
            case Calendar.WEDNESDAY:
                dtWeekday = 2;
                break;
            case Calendar.THURSDAY:
                dtWeekday = 3;
                break;
            case Calendar.FRIDAY:
                dtWeekday = 4;
                break;
            case Calendar.SATURDAY:
                dtWeekday = 5;
                break;
        }

        // back to Monday 00:00, then forward to Wednesday 12:00
        int tm = (-dtWeekday * 3600 * 24 - hour * 3600 - minute * 60 - second) + 3600 * 24 * 2 + 3600 * 12;

        // Friday 15:30:00 gives -4*86400 - 15*3600 - 30*60 + 2*86400 + 43200 = -185400 s, which
        // lands on Wednesday 12:00:00.
        calendar.add(Calendar.SECOND, tm);

        return calendar.getTime();
    }

    public static Date now() {
        return Calendar.getInstance().getTime();
    }

    /**
     * Adds count whole days as seconds; a negative count moves backward.
     */
    public static Date dateByAddingDays(Date date, int count) {
        Calendar calendar;

        calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.SECOND, 3600 * 24 * count);

        return calendar.getTime();
    }

    public static SimpleDateFormat getDateFormatter() {
        if (dateFormatter == null) {
            dateFormatter = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }

        return dateFormatter;
    }

    public static SimpleDateFormat getDatetimeFormatter() {
        if (datetimeFormatter == null) {
            datetimeFormatter = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        }

        return datetimeFormatter;
    }

    /**
     * Same pattern as getDateFormatter, but a separate instance.
     */
    public static SimpleDateFormat getDatetimeDateFormatter() {
        if (datetimeDateFormatter == null) {
            datetimeDateFormatter = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }

        return datetimeDateFormatter;
    }

    public static SimpleDateFormat getDatetimeShortFormatter() {
        if (datetimeShortFormatter == null) {
            datetimeShortFormatter = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        }

        return datetimeShortFormatter;
    }

    public static String stringFromDate(Date date) {
        return getDateFormatter().format(date);
    }

    public static String datetimeStringFromDate(Date date) {
        return getDatetimeFormatter().format(date);
    }

    /**
     * Gives the day followed by a midnight time, in the "yyyy-MM-dd HH:mm" layout.
     */
    public static String datetimeDateStringFromDate(Date date) {
        return getDatetimeDateFormatter().format(date) + " 00:00";
    }

    public static String dateStringFromDate(Date date) {
        return getDateFormatter().format(date);
    }

    /**
     * A 10-character string is taken as date-only and padded to midnight so the full pattern
     * parses. On a parse failure the trace is printed and null is returned.
     */
    public static Date datetimeFromString(String s) {
        if (s.length() == 10) {
            s += " 00:00:00";
        }

        Date date = null;

        try {
            date = getDatetimeFormatter().parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Uses a new formatter with the default locale on each call; any exception returns null.
     */
    public static Date dateFromServerString(String s) {
        Date date = null;

        try {
            date = new java.text.SimpleDateFormat("yyyy-MM-dd").parse(s);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Requires MainActivity.mainActivity to be set; the login screen is updated only when its
     * static reference exists.
     */
    public static void showMaintenanceScreen() {
        MainActivity.mainActivity.showMaintenanceScreen();
        if (LoginActivity.loginActivity != null) {
            LoginActivity.loginActivity.showMaintenanceScreen();
        }
        checkMaintenanceAfterDelay();
    }

    public static void hideMaintenanceScreen() {
        MainActivity.mainActivity.hideMaintenanceScreen();
        if (LoginActivity.loginActivity != null) {
            LoginActivity.loginActivity.hideMaintenanceScreen();
        }
    }

    /**
     * Runs one profile request on the scheduler's thread after Config.maintenanceCheckInterval
     * seconds. Success hides the maintenance screen; failure only hides the progress, and no
     * further check is scheduled here.
     */
    static void checkMaintenanceAfterDelay() {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                MainActivity.mainActivity.showProgress();
                Api.getProfile(new ApiCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        MainActivity.mainActivity.hideProgress();
                        Helper.hideMaintenanceScreen();
                    }

                    @Override
                    public void onFailure(String error) {
                        MainActivity.mainActivity.hideProgress();
                    }
                });
            }
        }, Config.maintenanceCheckInterval, TimeUnit.SECONDS);
        // shutdown still lets the already scheduled delayed task run but accepts no new ones, so
        // the thread ends after that run.
        scheduler.shutdown();
    }

    /**
     * Routed through the static MainActivity.mainActivity reference, which must be set.
     */
    public static void showProgress() {
        MainActivity.mainActivity.showProgress();
    }

    public static void hideProgress() {
        MainActivity.mainActivity.hideProgress();
    }
}
