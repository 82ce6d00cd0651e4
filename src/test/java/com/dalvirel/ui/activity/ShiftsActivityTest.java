/*
 * Tests the shifts screen that the dashboard's My shifts feature opens for dana. Workspace 0 has
 * the grid, swaps and daily schedules on, and workspace 1 has them off. The week list, the team
 * grid in both orientations, the browser link, daily schedules and the swap flows are driven
 * through clicks and dialogs. Results are read from visible row text or from the newest swap
 * request in the test server state. Dates are computed from the current week's Monday, so the
 * expected titles follow the day the tests run.
 */
package com.dalvirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvirel.AppTest;
import com.dalvirel.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class ShiftsActivityTest extends AppTest {

    /**
     * Monday of the current week, the anchor for every expected week title and swap date.
     */
    static final LocalDate MONDAY = LocalDate.now().with(DayOfWeek.MONDAY);
    /**
     * The title the list gives Tuesday's row: the day name, " | ", then the date in dd/MM/yyyy.
     */
    static final String TUESDAY = "Tuesday | " + MONDAY.plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));

    /** Dana's shifts, loaded, in the workspace of that row: 0 has the grid, swaps and daily schedules on, 1 has them off. */
    private ActivityController<ShiftsActivity> shifts(int workspace) {
        DashboardActivity dashboard = dashboard("dana", "dana123", workspace);
        dashboard.onFeatureItemClicked(dashboard.findViewById(R.id.layoutMyShifts));
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda store the started intent while it polls.
        waitUntil(() -> (started[0] = shadowOf(dashboard).getNextStartedActivity()) != null);
        ActivityController<ShiftsActivity> c = Robolectric.buildActivity(ShiftsActivity.class, started[0]).setup();
        ListView list = c.get().findViewById(android.R.id.list);
        // More than one child means the first weeks have loaded beyond the initial row.
        waitUntil(() -> list.getChildCount() > 1);
        return c;
    }

    private static String week(int weeks) {
        DateTimeFormatter dm = DateTimeFormatter.ofPattern("dd/MM");
        // The expected week header: Monday's day and month, a dash, then those of the Sunday six
        // days later.
        return MONDAY.plusWeeks(weeks).format(dm) + " - " + MONDAY.plusWeeks(weeks).plusDays(6).format(dm);
    }

    private static String title(ListView list, int row) {
        // Binds a fresh row view through the adapter, so rows that are off screen can be read too.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.title)).getText().toString();
    }

    private static String texts(View v) {
        // Collects the text of this view and, depth first, all its descendants, one text per line.
        // Layout containers add nothing of their own.
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /** The visible day row with this title. */
    private static View day(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        // Looks only at children currently laid out, so a day scrolled off screen is reported as
        // missing.
        throw new AssertionError("no row " + name);
    }

    /** Turns the device: the screen takes the change itself (configChanges in the manifest). */
    private static void rotate(ActivityController<ShiftsActivity> c, int orientation) {
        // A copy of the current configuration with only the orientation changed, delivered without
        // recreating the activity.
        Configuration config = new Configuration(c.get().getResources().getConfiguration());
        config.orientation = orientation;
        c.configurationChange(config);
    }

    /** Presses a button of the dialog that shows. */
    private static void press(int button) {
        ((AlertDialog) waitForDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ticks a row of a swap screen's list and returns the row's texts. */
    private static String tick(android.app.Activity screen, int listId, int row) {
        ListView list = screen.findViewById(listId);
        // The row must be laid out before its check box can be clicked.
        waitUntil(() -> list.getChildCount() > row);
        list.getChildAt(row).findViewById(R.id.check_box).performClick();
        return texts(list.getChildAt(row));
    }

    /** Row 0 is ticked: binding its view to row 1 (as the list recycles it) leaves row 0 ticked. */
    private static void recycledRowKeepsTick(ListView list) {
        // Binds row 1 into row 0's view, as a recycling list would, then rebinds row 0 fresh to
        // see whether its tick survived.
        list.getAdapter().getView(1, list.getChildAt(0), list);
        assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.check_box)).isChecked());
    }

    private JsonObject lastSwap() {
        synchronized (server.state()) {
            JsonArray all = server.state().getAsJsonArray("swap_requests");
            // The newest swap request is taken as the one made just before.
            return all.get(all.size() - 1).getAsJsonObject();
        }
    }

    @Test
    public void weekListPagesBothWaysAndTodayReturnsToThisWeek() {
        ShiftsActivity a = shifts(0).get();
        ListView list = a.findViewById(android.R.id.list);
        assertEquals(week(0), title(list, list.getFirstVisiblePosition()));

        // Selecting the last row triggers loading of further weeks, so the list grows past its
        // first count.
        int first = list.getCount();
        list.setSelection(first - 1);
        waitUntil(() -> list.getCount() > first);
        // After that load, the row eight from the end carries the header of the week five weeks
        // ahead.
        assertEquals(week(5), title(list, list.getCount() - 8));

        int second = list.getCount();
        list.setSelection(0);
        waitUntil(() -> list.getCount() > second);
        // Scrolling to the top prepends earlier weeks, starting at three weeks back, and keeps the
        // view off position 0.
        assertEquals(week(-3), title(list, 0));
        assertTrue(list.getFirstVisiblePosition() > 0);

        click(a, R.id.button_today);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(week(0), title(list, list.getFirstVisiblePosition()));
    }

    @Test
    public void gridShowsTheTeamsWeekByToggleOrLandscapeAndMovesByWeek() {
        ActivityController<ShiftsActivity> c = shifts(0);
        ShiftsActivity a = c.get();
        View grid = a.findViewById(R.id.wrap_grid);
        DateTimeFormatter dm = DateTimeFormatter.ofPattern("dd/MM");
        click(a, R.id.button_toggle);
        // Dragged while the week still loads.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 20, 20, 0));
        waitUntil(() -> texts(grid).contains("Mon\n" + MONDAY.plusWeeks(1).format(dm)));
        assertTrue(texts(grid).contains("Dana Levi"));
        click(a, R.id.button_toggle);
        assertEquals(View.GONE, grid.getVisibility());

        rotate(c, Configuration.ORIENTATION_LANDSCAPE);
        // Landscape shows the grid whatever the toggle state is.
        assertEquals(View.VISIBLE, grid.getVisibility());
        click(a, R.id.button_prev);
        waitUntil(() -> texts(grid).contains("Mon\n" + MONDAY.format(dm)));
        click(a, R.id.button_next);
        click(a, R.id.button_next);
        // From next week, prev goes to this week and two nexts to two weeks ahead.
        waitUntil(() -> texts(grid).contains("Mon\n" + MONDAY.plusWeeks(2).format(dm)));
        click(a, R.id.button_calendar);
        DatePickerDialog picker = (DatePickerDialog) waitForDialog();
        // Picking the Saturday of the week four ahead moves the grid to that week's Monday.
        LocalDate saturday = MONDAY.plusWeeks(4).plusDays(5);
        picker.updateDate(saturday.getYear(), saturday.getMonthValue() - 1, saturday.getDayOfMonth());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> texts(grid).contains("Mon\n" + MONDAY.plusWeeks(4).format(dm)));

        rotate(c, Configuration.ORIENTATION_PORTRAIT);
        // Returning to portrait brings back the week list.
        assertEquals(View.VISIBLE, a.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void seeInBrowserOpensMyShiftsPage() {
        ShiftsActivity a = shifts(0).get();
        click(a, R.id.tvSeeInBrowser);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri page = view.getData();
        assertEquals("/assignation/assignee/myshifts_by_link", page.getPath());
        assertEquals("1", page.getQueryParameter("workspace_id"));
        assertEquals("1", page.getQueryParameter("user_id"));
        assertEquals("pk-dana", page.getQueryParameter("profile_key"));
        // week_wednesday points at next week's Wednesday, nine days after MONDAY. startsWith
        // allows a time after the date.
        assertTrue(page.getQueryParameter("week_wednesday").startsWith(MONDAY.plusDays(9).toString()));
    }

    @Test
    public void dayWithoutShiftsShowsItsDateAndOpensItsDailySchedule() {
        ShiftsActivity a = shifts(0).get();
        View icon = day(a.findViewById(android.R.id.list), TUESDAY).findViewById(R.id.ivDailySchedule);
        assertTrue(icon.isShown());
        icon.performClick();
        DailyScheduleActivity daily = next(a);
        assertEquals(TUESDAY, ((TextView) daily.findViewById(R.id.tvDate)).getText().toString());
        String tables = texts(daily.findViewById(R.id.layoutDailySchedules));
        assertTrue(tables, tables.contains("KITCHEN") && tables.contains("Noa Peretz") && tables.contains("BAR") && tables.contains("Lior Ben-David"));
    }

    @Test
    public void unpublishedDayShowsTheServersMessageInstead() {
        ShiftsActivity a = shifts(0).get();
        synchronized (server.state()) {
            // Publishing only up to Monday leaves Tuesday unpublished.
            server.state().getAsJsonArray("workspaces").get(0).getAsJsonObject().getAsJsonObject("daily_schedule").addProperty("published_until", MONDAY.toString());
        }
        day(a.findViewById(android.R.id.list), TUESDAY).findViewById(R.id.ivDailySchedule).performClick();
        // substring(10) drops "Tuesday | ", leaving only the date for the server's message.
        assertEquals("No daily schedule for " + TUESDAY.substring(10), dialogMessage());
        // No daily schedule screen is opened for an unpublished day.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void workspaceWithoutGridSwapsAndDailyScheduleShowsNoneOfThem() {
        ShiftsActivity a = shifts(1).get();
        View tuesday = day(a.findViewById(android.R.id.list), TUESDAY);
        assertEquals(View.GONE, a.findViewById(R.id.button_toggle).getVisibility());
        assertEquals(View.GONE, tuesday.findViewById(R.id.swap_button).getVisibility());
        // The icon is INVISIBLE rather than GONE, so the row keeps its layout without it.
        assertEquals(View.INVISIBLE, tuesday.findViewById(R.id.ivDailySchedule).getVisibility());
    }

    @Test
    public void giveMyShiftAwayToAnyoneOrToAPickedTeammate() {
        ShiftsActivity a = shifts(0).get();
        // The first swap button in the list belongs to dana's Monday shift, shift 11.
        View swap = a.findViewById(android.R.id.list).findViewById(R.id.swap_button);
        assertTrue(swap.isShown());
        swap.performClick();
        // Positive twice chooses giving the shift away, then offering it to everyone.
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your shift is offered to your teammates", dialogMessage());
        JsonObject given = lastSwap();
        assertEquals("give_away", given.get("kind").getAsString());
        assertEquals(11, given.get("shift").getAsInt());
        assertEquals(MONDAY.toString(), given.get("date").getAsString());

        swap.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // Negative here chooses a specific teammate, which opens the teammate picker.
        press(AlertDialog.BUTTON_NEGATIVE);
        ShiftsSpecificTeamMateActivity mates = next(a);
        String name = tick(mates, R.id.avl_team_mate_list, 0).trim();
        recycledRowKeepsTick(mates.findViewById(R.id.avl_team_mate_list));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your request was sent to " + name, dialogMessage());
        assertEquals("replace", lastSwap().get("kind").getAsString());
        press(AlertDialog.BUTTON_POSITIVE);
        // The final confirmation closes the picker.
        assertTrue(mates.isFinishing());
    }

    @Test
    public void exchangeMyShiftForAPickedShiftWithAnyoneOrAPickedTeammate() {
        ShiftsActivity a = shifts(0).get();
        a.findViewById(android.R.id.list).findViewById(R.id.swap_button).performClick();
        // Negative on the first swap dialog picks exchange instead of give away.
        press(AlertDialog.BUTTON_NEGATIVE);
        ShiftsExchangeAvailableActivity offered = next(a);
        String shift = tick(offered, R.id.available_list, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your exchange offer was sent", dialogMessage());
        JsonObject offer = lastSwap();
        assertEquals("exchange", offer.get("kind").getAsString());
        // An exchange open to anyone is stored without exchange_with.
        assertFalse(offer.has("exchange_with"));
        // The ticked row's text must contain the offered exchange date, formatted the way the list
        // shows it.
        assertTrue(shift.contains(LocalDate.parse(offer.get("exchange_date").getAsString()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));

        recycledRowKeepsTick(offered.findViewById(R.id.available_list));

        tick(offered, R.id.available_list, 1);
        // Negative with a shift ticked leads to choosing one teammate, whose id goes into
        // exchange_with.
        press(AlertDialog.BUTTON_NEGATIVE);
        ShiftsSpecificTeamMateActivity mates = next(offered);
        String name = tick(mates, R.id.avl_team_mate_list, 0).trim();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your exchange offer was sent to " + name, dialogMessage());
        assertTrue(lastSwap().has("exchange_with"));
    }
}
