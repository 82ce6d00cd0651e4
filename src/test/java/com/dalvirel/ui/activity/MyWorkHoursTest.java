/*
 * Tests the work-hours list opened from a workspace's time clock. Entries arrive thirty per page
 * and a fling to the end loads more; an entry's start time and comment can be edited and the entry
 * deleted; one workspace hides the edit control. workHours waits until the adapter has items and
 * the list has laid out more than one row, so tests can read children directly. entry reads the
 * server's record by id under its lock and returns a copy, or null once it is gone.
 */
package com.dalvirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvirel.AppTest;
import com.dalvirel.R;

import androidx.test.platform.app.InstrumentationRegistry;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

public class MyWorkHoursTest extends AppTest {

    /** The user touches the screen, as on a phone (no list selection). */
    @Before
    public void touchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** My work hours, from the time clock of the workspace in that row. */
    private static MyWorkHoursActivity workHours(int row) {
        ClockActivity clock = ClockTest.clock(row);
        clickText(clock, clock.getString(R.string.my_work_hours));
        MyWorkHoursActivity hours = next(clock);
        // The wait covers laid-out rows, not just adapter data, so getChildAt(0) returns a row.
        waitUntil(() -> hours.mWorkItemsAdapter.getCount() > 0 && hours.lvItems.getChildCount() > 1);
        return hours;
    }

    /** The user flings the list to its end. */
    private static void scrollToEnd(MyWorkHoursActivity hours) {
        // Reports a fling, jumps to the last row, then runs the main looper's queued work so
        // layout and scroll callbacks happen before the test goes on.
        hours.lvItems.onScrollStateChanged(hours.lvItems, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        hours.lvItems.setSelection(hours.lvItems.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject entry(int id) {
        synchronized (server.state()) {
            for (JsonElement w : server.state().getAsJsonArray("work_hours")) {
                if (w.getAsJsonObject().get("id").getAsInt() == id) {
                    return w.getAsJsonObject().deepCopy();
                }
            }
        }
        return null;
    }

    @Test
    public void entriesComeThirtyAPageAndMoreOnScrolling() {
        MyWorkHoursActivity hours = workHours(0);
        // The first page holds thirty entries.
        assertEquals(30, hours.mWorkItemsAdapter.getCount());
        View first = hours.lvItems.getChildAt(0);
        // Row 0 must show the first entry's date, its shift and entry time.
        assertEquals(hours.mWorkItems.get(0).getDate(), ((TextView) first.findViewById(R.id.tvDate)).getText().toString());
        assertEquals("Evening", ((TextView) first.findViewById(R.id.tvShift)).getText().toString());
        assertEquals("11:01", ((TextView) first.findViewById(R.id.tvEntraceTime)).getText().toString());

        scrollToEnd(hours);
        // The second page adds six, for 36 in all.
        waitUntil(() -> hours.mWorkItemsAdapter.getCount() == 36);
    }

    @Test
    public void editAnEntrysTimesAndCommentThenRemoveIt() {
        MyWorkHoursActivity hours = workHours(0);
        // The id is taken before the edit so the server record can still be found afterwards.
        int id = hours.mWorkItems.get(0).getId();
        click(hours, R.id.tvEdit);
        // Lets edit mode show its row icons before one is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        hours.lvItems.getChildAt(0).findViewById(R.id.ivEdit).performClick();
        AlertDialog edit = (AlertDialog) waitForDialog();
        edit.findViewById(R.id.ivEntraceTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) waitForDialog();
        // The picker takes hour and minute in 24-hour form, so this sets 09:05.
        picker.updateTime(9, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) edit.findViewById(R.id.etComment)).setText("Came early");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Came early".equals(entry(id).get("comment").getAsString()));
        // Only the time of day changes: the first ten characters, the date part, stay, followed by
        // T09:05:00.
        assertEquals(entry(id).get("start").getAsString().substring(0, 10) + "T09:05:00", entry(id).get("start").getAsString());
        waitUntil(() -> "09:05".equals(((TextView) hours.lvItems.getChildAt(0).findViewById(R.id.tvEntraceTime)).getText().toString()));

        hours.lvItems.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting removes the server record and one list entry, 30 down to 29.
        waitUntil(() -> entry(id) == null);
        waitUntil(() -> hours.mWorkItemsAdapter.getCount() == 29);
    }

    @Test
    public void theWorkspaceCanHideEditing() {
        // Workspace row 1 hides the edit control, and INVISIBLE keeps its space in the layout.
        assertEquals(View.INVISIBLE, workHours(1).tvEdit.getVisibility());
    }
}
