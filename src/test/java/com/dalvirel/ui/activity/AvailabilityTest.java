/*
 * Drives the availability screens of one seeded user against the in-process test server: the week
 * list, a day's shift list, the comment and keep-for-weeks screens, and the done check. Each test
 * taps a control, waits for the UI with waitUntil, and then reads the server's JSON state under
 * its lock. The helpers record, value and note do the reads, matching on user 1, workspace "2" and
 * an ISO date counted in days from MONDAY. row builds a fresh view from the list adapter, so each
 * read reflects the adapter's current items and not a view already on screen.
 */
package com.dalvirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalvirel.AppTest;
import com.dalvirel.R;
import com.dalvirel.control.WaitDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Availability of dana in City Bakery (workspace 2, row 1 of her list): its show_my_availability_page flag is
 * false, so the dashboard opens the app's own week screen, which starts on next week. Days are counted from
 * this week's Monday, as in the seed.
 */
public class AvailabilityTest extends AppTest {

    /**
     * Monday of the current week, or today if today is Monday; date, load and all seed offsets
     * count days from it, so offset 7 is next Monday.
     */
    private static final LocalDate MONDAY = LocalDate.now().with(DayOfWeek.MONDAY);

    @Test
    public void weekShowsDaysLockAndComment_andMovesBetweenWeeks() {
        AvailabilityActivity week = week();
        // A fresh week with nothing marked shows the validation text; row 2 carries the day-off
        // marker and a disabled yes button, row 4 the holiday marker and row 6 the lock.
        waitUntil(() -> text(week, R.id.tvAvailabilityValidation).equals("Please mark at least one shift you can work this week"));
        assertEquals(View.VISIBLE, row(week, 2).findViewById(R.id.ivDaysOffIndicator).getVisibility());
        assertFalse(row(week, 2).findViewById(R.id.button_yes).isEnabled());
        assertEquals(View.VISIBLE, row(week, 4).findViewById(R.id.button_holiday).getVisibility());
        assertEquals(View.VISIBLE, row(week, 6).findViewById(R.id.button_locked).getVisibility());
        assertFalse(week.findViewById(R.id.ivCommentInfo).isShown());

        // Moves from next week (7) to 14, then back through 7 and 0 to -7; each load waits for the
        // first row's date, so later checks never see the previous week.
        week.nextPressed(null);
        load(week, 14);
        week.prevPressed(null);
        load(week, 7);
        week.prevPressed(null);
        load(week, 0);
        // The week at offset 0 has a stored comment, so its info icon shows, while next week's did
        // not.
        assertTrue(week.findViewById(R.id.ivCommentInfo).isShown());
        week.prevPressed(null);
        load(week, -7);
        // Last week is locked: the cover shows, and a tap on a row is refused with the same text
        // in a dialog.
        assertTrue(week.findViewById(R.id.lock_cover).isShown());
        assertEquals("Availability for this week is closed", text(week, R.id.lock_message));
        row(week, 0).findViewById(R.id.button_yes).performClick();
        assertEquals("Availability for this week is closed", message(waitForDialog()));

        week.calendarPressed(null);
        DatePickerDialog picker = (DatePickerDialog) waitForDialog();
        // MONDAY plus 25 days falls in the week starting at offset 21, so picking it loads that
        // whole week; the month is passed as getMonthValue() - 1 because the picker counts months
        // from 0.
        LocalDate friday = MONDAY.plusDays(25);
        picker.updateDate(friday.getYear(), friday.getMonthValue() - 1, friday.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        load(week, 21);
        assertFalse(week.findViewById(R.id.lock_cover).isShown());
    }

    @Test
    public void wholeDayAvailable_thenRecurring_blockedDayRefused() {
        AvailabilityActivity week = week();
        // A yes on the day row marks the whole day: next Monday (offset 7) gets the value "Av" for
        // both shifts 21 and 22, and the validation warning goes away.
        row(week, 0).findViewById(R.id.button_yes).performClick();
        // Redrawn from its item, the row shows the new state.
        waitUntil(() -> row(week, 0).findViewById(R.id.button_yes).isSelected());
        assertEquals("Av", value(7, 21));
        assertEquals("Av", value(7, 22));
        assertFalse(week.findViewById(R.id.tvAvailabilityValidation).isShown());

        View monday = row(week, 0);
        assertEquals(View.VISIBLE, monday.findViewById(R.id.button_recurring).getVisibility());
        // The recurrence dialog's item 2 repeats every 2 weeks: offset 21 (7 + 14) gets the value,
        // offset 28 does not, and the day record stores recurrence 2.
        monday.findViewById(R.id.layoutRecurring).performClick();
        pick(2);
        waitUntil(() -> "Av".equals(value(21, 22)));
        assertEquals(2, record(7, 0).get("recurrence").getAsInt());
        assertNull(value(28, 22));
        assertEquals("2 weeks", text(monday, R.id.label_recurring));

        // Row 6 is locked, so its yes is refused with the lock message and nothing is written for
        // offset 13, shift 21.
        row(week, 6).findViewById(R.id.button_yes).performClick();
        assertEquals(week.getString(R.string.lock_message), message(waitForDialog()));
        assertNull(record(13, 21));
    }

    @Test
    public void shiftAvailabilityPreference_andRecurring() {
        // Next Tuesday (offset 8) lists three shifts: row 0 is titled Ovens, row 1 is locked, and
        // row 2 is stored as shift 22.
        AvailabilityDayActivity day = tuesday();
        assertEquals("Ovens", text(row(day, 0), R.id.title));
        assertEquals(View.VISIBLE, row(day, 1).findViewById(R.id.button_lock).getVisibility());
        View counter = row(day, 2);
        String[][] steps = {{"Av", "Can"}, {"PNW", "Prefer not"}, {"DA", "Want"}};
        // Each yes tap moves the shift one step, and the label and the stored value must change
        // together: Can with Av, Prefer not with PNW, then Want with DA.
        for (String[] step : steps) {
            counter.findViewById(R.id.button_yes).performClick();
            waitUntil(() -> step[1].equals(text(counter, R.id.tvAvailabilityString)));
            assertEquals(step[0], value(8, 22));
        }

        counter.findViewById(R.id.button_recurring).performClick();
        // A repeat every 3 weeks copies the current DA to offset 29 (8 + 21), and the record
        // stores recurrence 3.
        pick(3);
        waitUntil(() -> "DA".equals(value(29, 22)));
        assertEquals(3, record(8, 22).get("recurrence").getAsInt());
        assertEquals("3 weeks", text(counter, R.id.label_recurring));

        // No does not clear the record; it stores DB.
        counter.findViewById(R.id.button_no).performClick();
        waitUntil(() -> "DB".equals(value(8, 22)));
    }

    @Test
    public void recycledShiftRowChecksTheLockOfItsCurrentShift() {
        AvailabilityDayActivity day = tuesday();
        View row = row(day, 1);
        // The view first built for locked row 1 is rebound to position 2, so its tap must act on
        // the shift now bound, writing shift 22 with no refusal.
        day.listView.getAdapter().getView(2, row, day.listView);
        row.findViewById(R.id.button_yes).performClick();
        waitUntil(() -> "Can".equals(text(row, R.id.tvAvailabilityString)));
        assertEquals("Av", value(8, 22));

        View other = row(day, 2);
        // The reverse case: a view built for position 2 and rebound to locked position 1 must show
        // the lock message and write nothing for shift 21.
        day.listView.getAdapter().getView(1, other, day.listView);
        other.findViewById(R.id.button_yes).performClick();
        assertEquals(day.getString(R.string.lock_message), message(waitForDialog()));
        assertNull(record(8, 21));
    }

    @Test
    public void weekCommentAndShiftsWanted() {
        AvailabilityActivity week = week();
        click(week, R.id.tvComment);
        AvailabilityCommentActivity comment = next(week);
        assertEquals("Number of shifts I want", text(comment, R.id.title_shifts));
        type(comment, R.id.field_comment, "Mornings only");
        comment.plusPressed(null);
        comment.plusPressed(null);
        comment.savePressed(null);
        waitUntil(comment::isFinishing);
        // The note for next week (offset 7) holds the typed comment and a requested count of 2
        // after the two plus taps.
        JsonObject note = note(7);
        assertEquals("Mornings only", note.get("comment").getAsString());
        assertEquals(2, note.get("requested").getAsInt());

        // The week is resumed by hand, as it would be on return from the comment screen, and only
        // then must the comment's info icon show.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(week);
        assertTrue(week.findViewById(R.id.ivCommentInfo).isShown());
    }

    @Test
    public void keepAvailabilityForWeeksAhead() {
        // The source is this week (offset 0). The keep screen starts at 4, and after one minus the
        // copy reaches offsets 22 and 24 but not 29, a week further. The manager-blocked shift at
        // offset 8 stays empty.
        AvailabilityActivity week = week();
        week.prevPressed(null);
        load(week, 0);
        click(week, R.id.button_maintain);
        AvailabilityMaintainActivity maintain = next(week);
        assertEquals("4", text(maintain, R.id.label_shifts));
        maintain.minusPressed(null);
        maintain.savePressed(null);
        waitUntil(maintain::isFinishing);
        assertEquals("Av", value(22, 21));
        assertEquals("PNW", value(24, 22));
        assertNull(value(29, 21));
        assertNull(record(8, 21)); // blocked by the manager
    }

    @Test
    public void imDoneShowsWhatIsMissing_thenSubmitsACompleteWeek() {
        // This week wants 3 shifts but has only 2 available, so the first done tap is refused with
        // that text in a dialog.
        AvailabilityActivity week = week();
        week.prevPressed(null);
        load(week, 0);
        click(week, R.id.button_im_done);
        Dialog dialog = waitForDialog();
        assertEquals("You want 3 shifts but are available for only 2", message(dialog));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Marking row 0 yes supplies the missing shift; the second done tap submits, finishes the
        // screen and flags the note at offset 0 as submitted.
        row(week, 0).findViewById(R.id.button_yes).performClick();
        waitUntil(() -> row(week, 0).findViewById(R.id.button_yes).isSelected());
        assertFalse(week.isFinishing());
        click(week, R.id.button_im_done);
        Dialog done = waitForDialog();
        assertEquals(week.getString(R.string.success_submitted), message(done));
        ((AlertDialog) done).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(week::isFinishing);
        assertTrue(note(0).get("submitted").getAsBoolean());
    }

    @Test
    public void aFailedCheckTakesDownTheProgress() {
        // The server is stopped only after the week has loaded and its progress dialog has closed,
        // so the done check fails with an error and the WaitDialog must not be left showing.
        AvailabilityActivity week = week();
        waitUntil(() -> !progressShown());
        server.stop();
        click(week, R.id.button_im_done);
        assertEquals("postCheck error!", message(waitForDialog()));
        assertFalse(progressShown());
    }

    @Test
    public void aRejectedCommentOrKeepForWeeksIsReportedAndTheScreenStays() {
        // Once sessions are expired, both the comment save and the keep-for-weeks save show
        // "Invalid token", and neither screen finishes.
        AvailabilityActivity week = week();
        click(week, R.id.tvComment);
        AvailabilityCommentActivity comment = next(week);
        expireSessions();
        type(comment, R.id.field_comment, "Mornings only");
        comment.savePressed(null);
        assertEquals("Invalid token", message(waitForDialog()));
        assertFalse(comment.isFinishing());

        click(week, R.id.button_maintain);
        AvailabilityMaintainActivity maintain = next(week);
        maintain.savePressed(null);
        assertEquals("Invalid token", message(waitForDialog()));
        assertFalse(maintain.isFinishing());
    }

    @Test
    public void aReloadWithFewerShiftsRebindsARecycledRow() {
        // The first shift of the second workspace in the server's list is removed, and the day is
        // resumed to reload with one shift; the view built for old position 2 must then show the
        // remaining shift's title when rebound to position 0.
        AvailabilityDayActivity day = tuesday();
        View counter = row(day, 2);
        synchronized (server.state()) {
            server.state().getAsJsonArray("workspaces").get(1).getAsJsonObject().getAsJsonArray("shifts").remove(0);
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(day);
        waitUntil(() -> day.listView.getAdapter().getCount() == 1);
        day.listView.getAdapter().getView(0, counter, day.listView);
        assertEquals("11:00-17:00 Counter", text(counter, R.id.title));
    }

    @Test
    public void aRejectedShiftRecurrenceIsReportedAndTheRowReloaded() {
        // An approved one-day vacation on next Tuesday is added only after the day has loaded, so
        // the row still offers recurrence. The server refuses the repeat, and the row reloads with
        // an empty label and no record.
        AvailabilityDayActivity day = tuesday();
        synchronized (server.state()) {
            server.state().getAsJsonArray("days_off").add(JsonParser.parseString("{\"id\":9,\"user\":1,\"ws\":\"2\",\"type\":\"Vacation\","
                    + "\"status\":\"approved\",\"from\":\"" + date(8) + "\",\"to\":\"" + date(8) + "\"}"));
        }
        day.listView.getChildAt(2).findViewById(R.id.button_recurring).performClick();
        pick(3);
        assertTrue(message(waitForDialog()).startsWith("You have a day off"));
        waitUntil(() -> text(day.listView.getChildAt(2), R.id.label_recurring).isEmpty());
        assertNull(record(8, 22));
    }

    /**
     * ShadowDialog also keeps dialogs that were dismissed, so the isShowing check is needed to
     * tell a visible progress dialog from an old one.
     */
    private static boolean progressShown() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof WaitDialog && d.isShowing());
    }

    /**
     * Opens the availability tile from dashboard row 1 and waits for next week (offset 7), the
     * week the screen opens on.
     */
    private AvailabilityActivity week() {
        AvailabilityActivity week = tile(dashboard("dana", "dana123", 1), R.id.layoutMyAvailability);
        load(week, 7);
        return week;
    }

    /** The shifts of next week's Tuesday, opened from its row of the week. */
    private AvailabilityDayActivity tuesday() {
        AvailabilityActivity week = week();
        row(week, 1).findViewById(R.id.layoutGo).performClick();
        AvailabilityDayActivity day = next(week);
        // Waits for all three shifts, so positions 0 to 2 exist before callers build rows.
        waitUntil(() -> day.listView.getAdapter().getCount() == 3);
        return day;
    }

    /** Waits until the week screen shows the week starting that many days after this Monday. */
    private static void load(AvailabilityActivity week, int days) {
        // Both the item count and the first row's dd/MM/yyyy date must match, so a half-loaded or
        // stale week does not pass.
        waitUntil(() -> week.itemList.size() == 7 && text(row(week, 0), R.id.subtitle).equals(MONDAY.plusDays(days).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
    }

    private static View row(Object screen, int position) {
        ListView list = ((android.app.Activity) screen).findViewById(android.R.id.list);
        // Each call builds a new view (null convertView) bound to the adapter's current item, and
        // clicks on it go through that binding.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(Object in, int id) {
        // Accepts a View or an Activity; any other type fails the cast.
        View view = in instanceof View ? ((View) in).findViewById(id) : ((android.app.Activity) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    /** Picks item n of the recurrence dialog that shows (n weeks). */
    private static void pick(int n) {
        // The dialog's custom frame holds the list as its first child, and the click passes n as
        // both the position and the id.
        ListView items = (ListView) ((ViewGroup) waitForDialog().findViewById(android.R.id.custom)).getChildAt(0);
        items.performItemClick(items.getAdapter().getView(n, null, items), n, n);
    }

    private static String date(int days) {
        return MONDAY.plusDays(days).toString();
    }

    /** What the server recorded for dana in workspace 2 on that day for the shift (0: the day). */
    private JsonObject record(int days, int shift) {
        synchronized (server.state()) {
            for (JsonElement e : server.state().getAsJsonArray("availability")) {
                JsonObject a = e.getAsJsonObject();
                if (a.get("user").getAsInt() == 1 && a.get("ws").getAsString().equals("2")
                        && a.get("date").getAsString().equals(date(days)) && a.get("shift").getAsInt() == shift) {
                    // Returns a copy, so the caller can read it after the lock is released while
                    // the server keeps changing the original.
                    return a.deepCopy();
                }
            }
        }
        // Null when the server has no record for that user, workspace, date and shift.
        return null;
    }

    private String value(int days, int shift) {
        JsonObject a = record(days, shift);
        // Null both when there is no record and when the record has no value field.
        return a == null || !a.has("value") ? null : a.get("value").getAsString();
    }

    private JsonObject note(int days) {
        synchronized (server.state()) {
            for (JsonElement e : server.state().getAsJsonArray("availability_weeks")) {
                JsonObject w = e.getAsJsonObject();
                // The week field is matched to the ISO date of that week's Monday, so note(7) is
                // next week's note and note(0) this week's.
                if (w.get("user").getAsInt() == 1 && w.get("ws").getAsString().equals("2") && w.get("week").getAsString().equals(date(days))) {
                    return w.deepCopy();
                }
            }
        }
        return null;
    }
}
