/*
 * Parses one day's availability from JSON. The availability text is mapped to one of five int
 * codes, and optional keys get defaults. Missing required keys throw JSONException to the caller,
 * while optional ones fall back to null, 0 or false.
 */
package com.dalvirel.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DayAvailability {
    public final static int NO = 0;
    public final static int YES = 1;
    public final static int PART = 2;
    public final static int DAYOFF = 3;
    public final static int NA = 4;

    public String dayId;
    private String title;
    private String subtitle;
    private String holiday;
    public int recurrence;
    public int available; // one of the above
    public boolean isBlockedByManager;
    public boolean isMoreEmployeesRequired;

    public DayAvailability(JSONObject json) throws JSONException {
        dayId = json.getString("day_id");
        title = json.getString("day_title");
        subtitle = json.getString("day_subtitle");
        // holiday is optional, and when it is missing getHoliday returns "" and isHoliday returns
        // false. A JSON null reads through getString as the text "null", which isHoliday counts as
        // a holiday.
        try {
            holiday = json.getString("holiday");
        } catch (Exception ex) {

        }
        try {
            // getInt also accepts numeric text such as "2". A missing key or any other value gives
            // 0.
            recurrence = json.getInt("day_recurrence");
        } catch (JSONException e) {
            recurrence = 0;
        }
        // day_available is required. Matching is case-sensitive, so "Yes" or any unknown text maps
        // to NA.
        available = decodeAvailability(json.getString("day_available"));
        // Required, with no default, unlike the optional flag below it.
        isBlockedByManager = json.getBoolean("is_blocked_by_manager");

        try {
            isMoreEmployeesRequired = json.getBoolean("more_employees_required");
        } catch (JSONException e) {
            isMoreEmployeesRequired = false;
        }
    }

    int decodeAvailability(String availableText) {
        if (availableText.equals("yes")) {
            return YES;
        } else if (availableText.equals("no")) {
            return NO;
        } else if (availableText.equals("part")) {
            return PART;
        } else if (availableText.equals("dayoff")) {
            return DAYOFF;
        } else {
            return NA;
        }
    }

    public String getTitle() {
        if (title == null)
            return "";
        else
            return title;
    }

    public String getSubtitle() {
        if (subtitle == null)
            return "";
        else
            return subtitle;
    }

    public String getHoliday() {
        if (holiday == null)
            return "";
        else
            return holiday;
    }

    public boolean isHoliday() {
        return !TextUtils.isEmpty(holiday);
    }
}
