/*
 * Holds the dashboard response as Gson maps it from JSON: lists of assignments and messages,
 * statistics, clock-in locations and Wi-Fi entries, and several flags. Every getter except the two
 * schedule ones returns its field as stored. A list absent from the JSON therefore comes back
 * null, not empty.
 */
package com.dalvirel.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalvirel.etc.Config;

import java.util.ArrayList;
import java.util.List;

public class DashboardInfo {

    @Expose
    @SerializedName("prev_assignments")
    private List<Assignment> prev_assignments;

    @Expose
    @SerializedName("locations")
    private ArrayList<TimeClockLocation> locations;
    /**
     * Wi-Fi entries reuse TimeClockLocation as their element type.
     */
    @Expose
    @SerializedName("wifis")
    private ArrayList<TimeClockLocation> wifis;

    @Expose
    @SerializedName("formatted_week_start")
    private String formatted_week_start;

    @Expose
    @SerializedName("enable_availability_preference")
    private boolean enable_availability_preference;

    @Expose
    @SerializedName("next_assignments")
    private List<Assignment> next_assignments;

    @Expose
    @SerializedName("manager_messages")
    private List<ManagerMessage> manager_messages;

    @Expose
    @SerializedName("statistics")
    private Statistics statistics;

    @Expose
    @SerializedName("team_messages")
    private List<TeamMessage> team_messages;

    /**
     * Gson leaves a boolean at false when its key is absent, so each flag reads as off by default.
     */
    @Expose
    @SerializedName("time_clock_location")
    private boolean time_clock_location;

    @Expose
    @SerializedName("time_clock_wifi")
    private boolean time_clock_wifi;

    @Expose
    @SerializedName("this_week_schedule")
    private String this_week_schedule;

    @Expose
    @SerializedName("next_week_schedule")
    private String next_week_schedule;

    public List<Assignment> getPrevAssignments() {
        return prev_assignments;
    }

    public List<Assignment> getNextAssignments() {
        return next_assignments;
    }

    public List<ManagerMessage> getManagerMessages() {
        return manager_messages;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    public List<TeamMessage> getTeamMessages() {
        return team_messages;
    }

    public String getFormattedWeekStart() {
        return formatted_week_start;
    }
    public boolean isTimeClockLocationEnabled() {
        return time_clock_location;
    }
    public ArrayList<TimeClockLocation> getTimeClockLocations() {
        return locations;
    }
    public boolean isTimeClockWifiEnabled() {
        return time_clock_wifi;
    }
    public ArrayList<TimeClockLocation> getTimeClockWifis() {
        return wifis;
    }
    public boolean isEnableAvailabilityPreference() {
        return enable_availability_preference;
    }

    /**
     * Joins the configured base and the path with a slash, e.g. base B and path "s/1" give
     * "B/s/1". A null or empty path gives "", so callers can test the result with isEmpty.
     */
    public String getThisWeekSchedule() {
        return TextUtils.isEmpty(this_week_schedule) ? "" : Config.getApiUrlTpl2() + "/" + this_week_schedule;
    }
    public String getNextWeekSchedule() {
        return TextUtils.isEmpty(next_week_schedule) ? "" : Config.getApiUrlTpl2() + "/" + next_week_schedule;
    }
}
