/*
 * Exercises the time clock screen opened from the dashboard. Location permission answers and
 * simulated GPS fixes decide whether the action button is enabled. A shift is picked from a
 * dialog, and clocking in and out is checked in the test server's clock and work_hours arrays.
 * Some tests edit a workspace's time_clock settings on the server before the dashboard loads, so
 * the screen works from the edited rules.
 */
package com.dalvirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.dalvirel.AppTest;
import com.dalvirel.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

public class ClockTest extends AppTest {

    /** The time clock of the workspace in that row, opened once the dashboard (with the location settings) has loaded. */
    static ClockActivity clock(int row) {
        // The dashboard info must load first; the clock then waits until it shows either the shift
        // picker, when not clocked in, or an elapsed time, when clocked in.
        DashboardActivity dashboard = dashboard("dana", "dana123", row);
        waitUntil(() -> dashboard.mDashboardInfo != null);
        ClockActivity clock = tile(dashboard, R.id.layoutPunchClock);
        waitUntil(() -> clock.layoutShifts.isShown() || clock.tvElapsedTime.length() > 0);
        return clock;
    }

    /**
     * Types the comment, taps the action button and accepts the confirmation dialog that follows.
     */
    private static void confirm(ClockActivity clock, String comment) {
        type(clock, R.id.etComment, comment);
        click(clock, R.id.btnAction);
        AlertDialog dialog = (AlertDialog) waitForDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void clockInAtTheWorkplaceIntoAPickedShiftAndOut() {
        ClockActivity clock = clock(0);
        // The action button stays disabled until permission is granted and a fix arrives inside an
        // enabled workplace location.
        assertFalse(clock.btnAction.isEnabled());
        answerPermissions(clock, true);
        locationFix(32.0856, 34.7821);
        assertTrue(clock.btnAction.isEnabled());
        assertFalse(clock.tvWarning.isShown());

        assertEquals(clock.shiftsString[0], clock.tvShift.getText().toString());
        click(clock, R.id.layoutShifts);
        // Item 1 picks the second shift, and its id is kept to match it against the server's open
        // clock entry.
        shadowOf((AlertDialog) waitForDialog()).clickOnItem(1);
        assertEquals(clock.shiftsString[1], clock.tvShift.getText().toString());
        String shiftId = clock.shifts.get(1).getShiftId();

        confirm(clock, "On time");
        // Once clocked in, the elapsed time shows and the shift picker is hidden; the open entry
        // records the picked shift, the comment and the latitude as text.
        waitUntil(() -> clock.tvElapsedTime.length() > 0);
        assertEquals(View.GONE, clock.layoutShifts.getVisibility());
        synchronized (server.state()) {
            JsonObject in = server.state().getAsJsonArray("clock").get(0).getAsJsonObject();
            assertEquals(shiftId, in.get("shift").getAsString());
            assertEquals("On time", in.get("comment").getAsString());
            assertEquals("32.0856", in.get("latitude").getAsString());
        }

        // A nearby fix for clocking out: the open entry is removed, and the new work_hours row
        // joins both comments with " / " and stores this fix's longitude as longitude_out.
        locationFix(32.0852, 34.7817);
        confirm(clock, "Bye");
        waitUntil(() -> clock.layoutShifts.isShown());
        synchronized (server.state()) {
            assertEquals(0, server.state().getAsJsonArray("clock").size());
            JsonArray hours = server.state().getAsJsonArray("work_hours");
            JsonObject out = hours.get(hours.size() - 1).getAsJsonObject();
            assertEquals("On time / Bye", out.get("comment").getAsString());
            assertEquals("34.7817", out.get("longitude_out").getAsString());
        }
    }

    @Test
    public void withoutLocationPermissionOrOutsideTheWorkplacesClockingIsRefused() {
        ClockActivity clock = clock(0);
        // A denied permission brings the turn-on-location dialog, and its OK leads to a second
        // permission prompt.
        answerPermissions(clock, false);
        AlertDialog dialog = (AlertDialog) waitForDialog();
        assertEquals(clock.getString(R.string.alert_gps_turn_on), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Asked again, granted; the fix is at the workspace's disabled location.
        answerPermissions(clock, true);
        // This fix matches no enabled place, so the button stays disabled and the no-match warning
        // shows.
        locationFix(32.0700, 34.7700);
        assertFalse(clock.btnAction.isEnabled());
        assertTrue(clock.tvWarning.isShown());
        assertEquals(clock.getString(R.string.warning_clock_feature_no_matched), clock.tvWarning.getText().toString());
    }

    @Test
    public void wifiPlacesAloneStillKeepClockingToThem() {
        // The workspace's places are moved from locations to wifis, with location checks off and
        // wifi on; a fix far from everything must still leave the button disabled and the warning
        // shown.
        synchronized (server.state()) {
            JsonObject timeClock = server.state().getAsJsonArray("workspaces").get(0).getAsJsonObject().getAsJsonObject("time_clock");
            timeClock.add("wifis", timeClock.remove("locations"));
            timeClock.add("locations", new JsonArray());
            timeClock.addProperty("location", false);
            timeClock.addProperty("wifi", true);
        }
        ClockActivity clock = clock(0);
        answerPermissions(clock, true);
        locationFix(31.0, 35.0);
        assertFalse(clock.btnAction.isEnabled());
        assertTrue(clock.tvWarning.isShown());
    }

    @Test
    public void aUserExemptFromTimeLocationsClocksInAnywhere() {
        // The second workspace in the list gets a copy of the first one's time_clock rules, yet a
        // far-off fix still enables the button there.
        synchronized (server.state()) {
            JsonArray workspaces = server.state().getAsJsonArray("workspaces");
            JsonObject timeClock = workspaces.get(0).getAsJsonObject().getAsJsonObject("time_clock").deepCopy();
            workspaces.get(1).getAsJsonObject().add("time_clock", timeClock);
        }
        ClockActivity clock = clock(1);
        answerPermissions(clock, true);
        locationFix(31.0, 35.0);
        assertTrue(clock.btnAction.isEnabled());
    }
}
