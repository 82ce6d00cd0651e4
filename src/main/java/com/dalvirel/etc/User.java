/*
 * Process-wide holder of the signed-in user's state, reached through the lazily created
 * getInstance. Two kinds of storage sit side by side. Public flags, the environment list, the
 * current environment, messages and profile live only in memory. The token, login flag,
 * environment id, username, email, reminder settings, message count and cached week dates are
 * written to one private SharedPreferences file and read back from it on every get. Each write
 * uses commit, so it finishes on disk before the setter returns. App.getContext() must be ready
 * before any persisted getter or setter runs.
 */
package com.dalvirel.etc;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvirel.App;
import com.dalvirel.model.Environment;
import com.dalvirel.model.Message;
import com.dalvirel.model.Profile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class User {

    private static User instance;
    /**
     * Name of the preferences file that every persisted getter and setter opens, so all keys below
     * share one store.
     */
    final private String PREF_NAME = "com.dalvirel_1.0";

    /**
     * Plain public fields with no persistence; they start empty or false on each new instance.
     */
    public String userId = "";
    public String profileKey = "";
    public boolean isCorporateContactEnabled = false;
    public String primaryEmail = "";
    public String contactTitle = "";

    public boolean showTeamScreen = false;
    public boolean showScheduleGridView = false;
    public boolean showClock = false;
    public boolean showDaysOff = false;
    public boolean showDailySchedule = false;
    public boolean myCalendarEntryByUrl = false;
    public boolean showMyAvailabilityPage = false;
    public boolean hideEditOptionOnMyWorkHours = false;
    public boolean ignoreTimeLocationsInTimeClock = false;

    /**
     * Held only in memory, unlike the environment id that setCurrentEnvId persists, so after a
     * restart the id can be read back while currentEnv is null.
     */
    private List<Environment> envList;
    private Environment currentEnv;
    private ArrayList<Message> messageList;
    private Profile profile;

    public static User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    /**
     * Clears the in-memory environment and stores a null id, which SharedPreferences treats as
     * removing the key, so getCurrentEnvId then returns null.
     */
    public static void clearCurrentEnv() {
        getInstance().setCurrentEnv(null);
        getInstance().setCurrentEnvId(null);
    }

    public void setToken(String value) {
        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("token", value);
        editor.commit();
    }

    public void setDidLogin(boolean value) {
        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("didLogin", value);
        editor.commit();
    }

    public String getLastUsername() {
        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString("last_username", null);
    }

    public void setLastUsername( String value ) {
        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("last_username", value);
        editor.commit();
    }

    public String getUserEmail() {
        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString("user_email", null);
    }

    public void setUserEmail( String value ) {
        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("user_email", value);
        editor.commit();
    }

    public String getToken() {
        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString("token", null);
    }

    /**
     * Returns a boxed Boolean of the stored flag; a missing key gives false.
     */
    public Boolean getDidLogIn() {
        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean("didLogin", false);
    }

    /**
     * Both conditions must hold: a stored token and a didLogin flag of true. A token saved
     * alongside setDidLogin(false) still counts as logged out.
     */
    public boolean isLoggedIn() {
        return (getToken() != null) && getDidLogIn();
    }

    public void setEnvList( List<Environment> envList ) {
        this.envList = envList;
    }

    public List<Environment> getEnvList() {
        return envList;
    }

    public void setCurrentEnv( Environment env ) {
        currentEnv = env;
    }

    public Environment getCurrentEnv() {
        return currentEnv;
    }

    public void setCurrentEnvId( String envId ) {
        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("environment_id", envId);
        editor.commit();
    }

    public String getCurrentEnvId() {
        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString("environment_id", null);
    }

    public void setSettingsAvailability(boolean value) {
        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("mobile_remind_to_submit_availability", value);
        editor.commit();
    }

    /**
     * Defaults to true when never set, so the availability reminder counts as on until it is
     * turned off.
     */
    public boolean getSettingsAvailability() {
        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean("mobile_remind_to_submit_availability", true );
    }

    /**
     * date must be non-null. The save time recorded beside it starts the two-day window in which
     * getGridWednesdayDate returns it.
     */
    public void setGridWednesdayDate(Date date) {

        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("grid_wednesday_date", date.getTime());
        editor.putLong("grid_wednesday_date_save_time", Helper.now().getTime());
        editor.commit();
    }

    /**
     * A stored date is used only if it was saved less than 172,800,000 ms (two days) ago.
     * Otherwise, including when nothing was saved and saveTime defaults to 0, the method returns
     * the day Helper.makeWednesday gives for now, moved 7 days ahead. For example, a date saved 30
     * hours ago comes back as stored, while one saved 50 hours ago is replaced.
     */
    public Date getGridWednesdayDate() {

        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long storedTime = pref.getLong("grid_wednesday_date", 0);
        long saveTime = pref.getLong("grid_wednesday_date_save_time", 0);
        Date date = new Date();

        if (((new Date()).getTime() - saveTime) < (2L * 24L * 60L * 60L * 1000L)) {
            date.setTime(storedTime);
        } else {
            date = Helper.dateByAddingDays(Helper.makeWednesday(Helper.now()), 7);
        }

        return date;
    }

    /**
     * Works like setGridWednesdayDate but under separate keys, so the availability date and the
     * grid date are cached independently.
     */
    public void setAvailabilityWednesdayDate(Date date) {
        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("availability_wednesday_date", date.getTime());
        editor.putLong("availability_wednesday_date_save_time", Helper.now().getTime());
        editor.commit();
    }

    /**
     * Same two-day rule as getGridWednesdayDate, applied to the availability keys.
     */
    public Date getAvailabilityWednesdayDate() {
        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long storedTime = pref.getLong("availability_wednesday_date", 0);
        long saveTime = pref.getLong("availability_wednesday_date_save_time", 0);
        Date date = new Date();

        if (((new Date()).getTime() - saveTime) < (2L * 24L * 60L * 60L * 1000L)) {
            date.setTime(storedTime);
        } else {
            date = Helper.dateByAddingDays(Helper.makeWednesday(Helper.now()), 7);
        }

        return date;
    }

    /**
     * Removing both dates and both save times makes the next call to either getter fall back to
     * the computed Wednesday.
     */
    public void clearDateCache() {
        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("availability_wednesday_date");
        editor.remove("availability_wednesday_date_save_time");
        editor.remove("grid_wednesday_date");
        editor.remove("grid_wednesday_date_save_time");
        editor.commit();
    }

    public void setSettingsShift(boolean value) {
        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("mobile_reminder_before_shift", value);
        editor.commit();
    }

    /**
     * Defaults to true when never set, so the pre-shift reminder counts as on until it is turned
     * off.
     */
    public boolean getSettingsShift() {
        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean("mobile_reminder_before_shift", true );
    }

    /**
     * Turns an empty or null list into null, so getCurrentMessageList returns either null or a
     * non-empty list.
     */
    public void setCurrentMessageList( ArrayList<Message> messages ) {

        if ((messages != null) && (messages.size() > 0)) {
            messageList = messages;
        } else {
            messageList = null;
        }
    }

    public ArrayList<Message> getCurrentMessageList() {
        return messageList;
    }

    public void setProfile( Profile profile ) {
        this.profile = profile;
    }

    public Profile getProfile() {
        return this.profile;
    }

    /**
     * Returns -1 when nothing was stored, which keeps "never recorded" apart from a real count of
     * 0.
     */
    public int getLastMessageCount() {
        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getInt("last_message_count", -1);
    }

    public void setLastMessageCount( int value ) {
        SharedPreferences pref = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("last_message_count", value);
        editor.commit();
    }

}
