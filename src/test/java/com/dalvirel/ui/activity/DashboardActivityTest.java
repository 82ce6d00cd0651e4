/*
 * Drives the dashboard: loaded signs in, opens a workspace row and waits for the DashboardInfo the
 * server computed. The tests check that labels and message lists match that info and that each
 * visible tile starts its screen or a browser view. They also check that workspace flags hide
 * tiles, and they cover change-workspace, back, and a dashboard opened from a push.
 */
package com.dalvirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvirel.AppTest;
import com.dalvirel.R;
import com.dalvirel.etc.User;
import com.dalvirel.model.DashboardInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class DashboardActivityTest extends AppTest {

    /**
     * Reads a TextView's text; an id for any other view type fails the cast.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static DashboardActivity loaded(int row) {
        DashboardActivity dashboard = dashboard("dana", "dana123", row);
        // mDashboardInfo stays null until the server's answer arrives, so tests wait on it before
        // reading any tile.
        waitUntil(() -> dashboard.mDashboardInfo != null);
        return dashboard;
    }

    /** Harbor Cafe (workspace 1) enables every tile. */
    @Test
    public void showsTheDashboardAndEachTileOpensItsScreen() {
        DashboardActivity d = loaded(0);
        assertEquals("Harbor Cafe", text(d, R.id.tvEnvironmentName));
        DashboardInfo info = d.mDashboardInfo; // as the server computed it from the seed
        assertTrue(info.getManagerMessages().size() > 0 && info.getStatistics().getShiftsThisWeek() > 0);
        assertEquals(info.getManagerMessages().size(), ((ViewGroup) d.findViewById(R.id.layoutManagerMessages)).getChildCount());
        // Shifts print as an integer and hours with %.0f, which rounds half up, so 7.5 hours would
        // be expected as "8".
        assertEquals(String.format("%d %.0f", info.getStatistics().getShiftsThisWeek(), info.getStatistics().getHoursThisWeek()),
                text(d, R.id.tvShiftsThisWeek) + " " + text(d, R.id.tvHoursThisWeek));
        ViewGroup team = d.findViewById(R.id.layoutTeamMessages);
        // Three team messages; the more icon toggles the first one between unlimited lines and a
        // single line.
        assertEquals(3, team.getChildCount());

        TextView content = team.getChildAt(0).findViewById(R.id.tvContent);
        View more = team.getChildAt(0).findViewById(R.id.ivMessageMore);
        more.performClick();
        assertEquals(Integer.MAX_VALUE, content.getMaxLines());
        more.performClick();
        assertEquals(1, content.getMaxLines());

        int[] tiles = {R.id.layoutMyShifts, R.id.layoutPunchClock, R.id.layoutTeam, R.id.layoutMessages,
                R.id.layoutProfile, R.id.layoutContact, R.id.layoutDaysOff, R.id.layoutAbout};
        Class<?>[] screens = {ShiftsActivity.class, ClockActivity.class, TeamActivity.class, MessageListActivity.class,
                ProfileActivity.class, ContactActivity.class, DaysOffActivity.class, AboutActivity.class};
        // tiles and screens are paired by index; each start is taken from the shadow's queue, so
        // every check sees only its own intent.
        for (int i = 0; i < tiles.length; i++) {
            assertTrue(d.findViewById(tiles[i]).isShown());
            d.onFeatureItemClicked(d.findViewById(tiles[i]));
            assertEquals(screens[i].getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        }
        d.onFeatureItemClicked(d.findViewById(R.id.layoutMyAvailability));
        Intent browser = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The availability tile opens a browser URL built from a yyyy-MM-dd date, a 0, the session
        // token, lang=en and workspace_id=1.
        assertTrue(browser.getDataString().matches(".*/mycalendar_with_params/\\d{4}-\\d\\d-\\d\\d/0/\\?_token=.+&lang=en&workspace_id=1"));
        d.onFeatureItemClicked(d.findViewById(R.id.layoutThisWeekSchedule));
        assertTrue(shadowOf(d).getNextStartedActivity().getDataString().endsWith(d.mDashboardInfo.getThisWeekSchedule()));
    }

    /** Riverside Market (workspace 3) has no clock, team, days off, contact or schedule files. */
    @Test
    public void tilesFollowTheWorkspaceFlags() {
        DashboardActivity d = loaded(2);
        // Each hidden tile must be GONE, not just invisible, so it takes no space in the layout.
        for (int id : new int[] {R.id.layoutPunchClock, R.id.layoutTeam, R.id.layoutDaysOff, R.id.layoutContact,
                R.id.layoutThisWeekSchedule, R.id.layoutNextWeekSchedule}) {
            assertEquals(View.GONE, d.findViewById(id).getVisibility());
        }
        assertTrue(d.findViewById(R.id.layoutMyShifts).isShown() && d.findViewById(R.id.layoutProfile).isShown());
    }

    @Test
    public void changeWorkspaceShowsTheListAgain() {
        DashboardActivity d = loaded(0);
        d.changeEnvPressed(null);
        // Changing workspace finishes the dashboard and clears the current workspace id; the list
        // must load its three rows without opening one by itself.
        EnvironmentsActivity environments = next(d);
        assertTrue(d.isFinishing());
        assertNull(User.getInstance().getCurrentEnvId());
        ListView list = environments.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertNull(shadowOf(environments).getNextStartedActivity());
    }

    /** Back asks first; the dialog's Close button would end the process (System.exit), so only Cancel is pressed. */
    @Test
    public void backAsksBeforeClosingAndCancelKeepsTheDashboard() {
        DashboardActivity d = loaded(0);
        d.onBackPressed();
        AlertDialog dialog = (AlertDialog) waitForDialog();
        assertEquals(d.getString(R.string.close_app), shadowOf(dialog).getTitle().toString());
        assertEquals(d.getString(R.string.are_you_sure), shadowOf(dialog).getMessage().toString());
        assertEquals(d.getString(R.string.close), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dismissal run before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(d.isFinishing());
    }

    /** A push's dashboard opens its screen once: not again when the dashboard is recreated (e.g. on rotation). */
    @Test
    public void aPushOpensItsScreenOnlyOnceAcrossARecreation() {
        loaded(0);
        // A second dashboard is built with the extra m set to a, and after 100 ms of looper time
        // it has started ShiftsActivity.
        ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(context(), DashboardActivity.class).putExtra("m", "a")).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ShiftsActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        // After the recreation, every started intent is drained, and none may target
        // ShiftsActivity again.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (Intent i; (i = shadowOf(c.get()).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent().getClassName().equals(ShiftsActivity.class.getName()));
        }
    }
}
