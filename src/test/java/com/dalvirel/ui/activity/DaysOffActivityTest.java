/*
 * Drives the days-off screen against the server's JSON state. open signs in, taps the dashboard's
 * days-off tile and waits for the waiting-approval section to fill before any test reads it.
 * section, row and dates read a row's views by section container and child index. request and
 * shown turn the server's record into the text the list prints, so assertions compare the screen
 * with server data. pick works a DatePickerDialog for one form field; the tests then send the form
 * and check both the server record and the list.
 */
package com.dalvirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvirel.AppTest;
import com.dalvirel.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** The days-off list in its three sections, and a request made, edited and deleted. */
public class DaysOffActivityTest extends AppTest {

    /**
     * Set by open. The section and row helpers read from it, so open must run first in each test.
     */
    DaysOffActivity screen;

    DaysOffActivity open() {
        screen = tile(dashboard("dana", "dana123", 0), R.id.layoutDaysOff);
        // Rows arrive after the server answers. Waiting for a first waiting-approval row keeps the
        // child-index reads that follow from hitting an empty section.
        waitUntil(() -> section(R.id.layoutForWaitingApproval).getChildCount() > 0);
        return screen;
    }

    ViewGroup section(int id) {
        return screen.findViewById(id);
    }

    View row(int section, int index, int id) {
        // getChildAt returns null for an index past the section's rows, so a wrong index ends in a
        // NullPointerException rather than an assertion failure.
        return section(section).getChildAt(index).findViewById(id);
    }

    String dates(int section, int index) {
        return ((TextView) row(section, index, R.id.tvDate)).getText().toString();
    }

    /** The server's record of a request, or null. */
    JsonObject request(String id) {
        // The state is read under its own lock, as every test here does. The deep copy means the
        // returned record won't change under the test if the server edits it later.
        synchronized (server.state()) {
            for (JsonElement o : server.state().getAsJsonArray("days_off")) {
                if (o.getAsJsonObject().get("id").getAsString().equals(id)) return o.getAsJsonObject().deepCopy();
            }
        }
        // No record has that id, as after a delete or before a create.
        return null;
    }

    /** A request's days as the list shows them. */
    static String shown(JsonObject request) {
        // Both ISO dates are reformatted day-first and joined with " - ", giving "dd/MM/yyyy -
        // dd/MM/yyyy".
        DateTimeFormatter dmy = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        return LocalDate.parse(request.get("from").getAsString()).format(dmy) + " - " + LocalDate.parse(request.get("to").getAsString()).format(dmy);
    }

    static void pick(Activity form, int field, LocalDate day) {
        click(form, field);
        DatePickerDialog dialog = (DatePickerDialog) waitForDialog();
        // DatePicker counts months from zero and LocalDate from one, so month 3 is passed as 2.
        dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the dialog to close before the next field is set or the form is sent.
        waitUntil(() -> !dialog.isShowing());
    }

    @Test
    public void requestsInTheirSections() {
        open();
        // The expected layout is two waiting requests (4, which carries the disapproved mark, then
        // 1), request 3 as the only pending one and request 2 as the only past one.
        assertEquals(2, section(R.id.layoutForWaitingApproval).getChildCount());
        assertEquals(shown(request("4")), dates(R.id.layoutForWaitingApproval, 0));
        assertTrue(row(R.id.layoutForWaitingApproval, 0, R.id.tvDisapproved).isShown());
        assertEquals(shown(request("1")), dates(R.id.layoutForWaitingApproval, 1));
        assertEquals(1, section(R.id.layoutForPending).getChildCount());
        assertEquals(shown(request("3")), dates(R.id.layoutForPending, 0));
        assertEquals(1, section(R.id.layoutForPast).getChildCount());
        assertEquals(shown(request("2")), dates(R.id.layoutForPast, 0));
        // Rows in the past section show no edit icon.
        assertFalse(row(R.id.layoutForPast, 0, R.id.ivEdit).isShown());
    }

    @Test
    public void newRequestIsRecordedAndListed() {
        // Called directly, as a button press would call it.
        open().onMakeNewRequest(null);
        DaysOffNewActivity form = next(screen);
        click(form, R.id.tvType);
        // Item 1 of the type list is the one expected to be recorded as "Sickness" below.
        shadowOf((AlertDialog) waitForDialog()).clickOnItem(1);
        // Counted from today, so the dates move with the day the test runs.
        LocalDate from = LocalDate.now().plusDays(40);
        pick(form, R.id.etFrom, from);
        // An end one day before the start must be refused: the warning toast shows and the server
        // gets no request 6.
        pick(form, R.id.etTo, from.minusDays(1));
        type(form, R.id.etComment, "Dentist");
        form.onSend(null);
        assertEquals(form.getString(R.string.warning_from_small_than_to), ShadowToast.getTextOfLatestToast());
        assertNull(request("6"));

        // Moving the end to the day after the start lets the same form send.
        pick(form, R.id.etTo, from.plusDays(1));
        form.onSend(null);
        // The server record is read only once the form is finishing.
        waitUntil(form::isFinishing);
        JsonObject made = request("6");
        assertEquals("Sickness", made.get("type").getAsString());
        assertEquals(from.toString(), made.get("from").getAsString());
        assertEquals("Dentist", made.get("description").getAsString());
        assertEquals("waiting", made.get("status").getAsString());
        // The new request is listed first in the waiting section.
        assertEquals(shown(made), dates(R.id.layoutForWaitingApproval, 0));
    }

    @Test
    public void editingARequest() {
        open();
        // Row 1 of the waiting section is request 1, as requestsInTheirSections shows.
        row(R.id.layoutForWaitingApproval, 1, R.id.ivEdit).performClick();
        DaysOffNewActivity form = next(screen);
        LocalDate from = LocalDate.parse(request("1").get("from").getAsString());
        // The form starts filled from the request: type 0 of daysOffTypes, and the start date in
        // MM.dd.yy, a different format from the list's dd/MM/yyyy.
        assertEquals(form.getResources().getStringArray(R.array.daysOffTypes)[0], ((TextView) form.findViewById(R.id.tvType)).getText().toString());
        assertEquals(from.format(DateTimeFormatter.ofPattern("MM.dd.yy")), ((TextView) form.findViewById(R.id.etFrom)).getText().toString());
        pick(form, R.id.etTo, from.plusDays(5));
        form.onSend(null);
        waitUntil(form::isFinishing);
        JsonObject edited = request("1");
        assertEquals(from.plusDays(5).toString(), edited.get("to").getAsString());
        // The description is untouched by this edit.
        assertEquals("Family trip", edited.get("description").getAsString());
        assertEquals(2, section(R.id.layoutForWaitingApproval).getChildCount());
        // The edited request moves to row 0 and the section still holds two.
        assertEquals(shown(edited), dates(R.id.layoutForWaitingApproval, 0));
    }

    @Test
    public void editingARequestDownToItsLastDay() {
        open();
        row(R.id.layoutForWaitingApproval, 1, R.id.ivEdit).performClick();
        DaysOffNewActivity form = next(screen);
        LocalDate to = LocalDate.parse(request("1").get("to").getAsString());
        // Setting the start to the request's own last day, which makes it a one-day request, must
        // still be accepted.
        pick(form, R.id.etFrom, to);
        form.onSend(null);
        waitUntil(form::isFinishing);
        assertEquals(to.toString(), request("1").get("from").getAsString());
    }

    @Test
    public void deletingAWaitingRequest() {
        open();
        // Request 4 in row 0 shows no delete icon; row 1 is then deleted.
        assertFalse(row(R.id.layoutForWaitingApproval, 0, R.id.ivDelete).isShown());
        row(R.id.layoutForWaitingApproval, 1, R.id.ivDelete).performClick();
        // Accepts the confirmation dialog with the helper shared from MessageListActivityTest.
        MessageListActivityTest.confirm();
        waitUntil(() -> section(R.id.layoutForWaitingApproval).getChildCount() == 1);
        assertNull(request("1"));
    }
}
