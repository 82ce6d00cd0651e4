/*
 * Tests the messages screen reached from the dashboard tile: a first page of eight rows, and five
 * more when a touch drag reaches the end. It also covers deleting one message or all, an error
 * report on a failed page, and new messages from the send screen landing at the top. The helpers
 * build rows through the adapter's getView, so they also reach positions that are off screen.
 * mate, confirm and send are shared with other screen tests. newest reads the server's last
 * message for a workspace to check what was really sent.
 */
package com.dalvirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalvirel.AppTest;
import com.dalvirel.R;
import com.dalvirel.model.OtipoMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

/** The message list (older pages on scroll, deleting) and the send screen, from the list and from a teammate. */
public class MessageListActivityTest extends AppTest {

    static int rows(ListView list) {
        // The list carries a loading footer, and subtracting footer views counts only messages: 9
        // adapter items with one footer give 8.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    static View row(ListView list, int position) {
        // Builds a fresh row with no view to reuse, so it works for positions scrolled off screen.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row of the teammate with that name in a list of list_item_message_mate rows. */
    static View mate(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(row(list, i), R.id.name).equals(name)) {
                return row(list, i);
            }
        }
        // No row has that name, so the test fails and reports the missing name.
        throw new AssertionError(name);
    }

    static void confirm() {
        // The dialog that is up is cast to AlertDialog and its positive button answers yes. The
        // wait holds the caller until the dialog has closed.
        AlertDialog dialog = (AlertDialog) waitForDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !dialog.isShowing());
    }

    /** The server's record of the workspace's newest message. */
    JsonObject newest(String ws) {
        // Keeps the last match in array order; returns null if the workspace has no messages.
        JsonObject last = null;
        synchronized (server.state()) {
            for (JsonElement m : server.state().getAsJsonArray("messages")) {
                if (m.getAsJsonObject().get("ws").getAsString().equals(ws)) last = m.getAsJsonObject();
            }
        }
        return last;
    }

    /** Writes and sends a message on the send screen, then hands its result back to the list as the app does. */
    static void send(Activity sender, String text) {
        type(sender, R.id.etMessage, text);
        ((MessageSendActivity) sender).sendPressed(null);
        // Sending asks for confirmation first.
        confirm();
        assertTrue(sender.isFinishing());
        // Robolectric doesn't deliver this result to the caller; a caller that needs it passes it
        // on itself, as messageToAPickedTeammateTopsTheList does.
        assertEquals(Activity.RESULT_OK, shadowOf(sender).getResultCode());
    }

    @Test
    public void olderMessagesLoadOnScroll() {
        // A finger on the screen puts the device in touch mode, as on a phone.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MessageListActivity screen = tile(dashboard("dana", "dana123", 0), R.id.layoutMessages);
        ListView list = screen.findViewById(android.R.id.list);
        // The first page holds eight messages, and a drag to the end adds a second page of five.
        waitUntil(() -> rows(list) == 8);
        scrollToEnd(list);
        waitUntil(() -> rows(list) == 13);
        // Row 0 holds the newest message; row 12 is the last one the second page brought.
        assertEquals("Don't forget the meeting", text(row(list, 0), R.id.text));
        assertEquals("Can you swap Tuesday with me?", text(row(list, 12), R.id.text));
        assertEquals("Noa Peretz", text(row(list, 12), R.id.from_to));
    }

    /** A finger drags the list up to its end. */
    static void scrollToEnd(ListView list) {
        // Every event shares down time t; each move comes 10 ms after the last.
        long t = SystemClock.uptimeMillis();
        // The drag starts centered, 5 pixels above the bottom.
        float x = list.getWidth() / 2f, y = list.getHeight() - 5;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, each a tenth of y higher, end at the top. With y = 495 the steps go
            // 445.5, 396 and so on down to 0.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * y / 10, 0));
        }
        // Lifts 5 pixels from the top, 110 ms after the press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, 5, 0));
    }

    @Test
    public void aFailedPageIsReportedAndReleasesTheFooter() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MessageListActivity screen = tile(dashboard("dana", "dana123", 0), R.id.layoutMessages);
        ListView list = screen.findViewById(android.R.id.list);
        waitUntil(() -> rows(list) == 8);
        // Sessions expire after the first page, so the next page request fails with an invalid
        // token.
        expireSessions();
        scrollToEnd(list);
        assertEquals("Invalid token", dialogMessage());
        // A fling still running on a slow machine may ask once more; the footer must end released.
        waitUntil(() -> screen.findViewById(R.id.load_more_progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void aSentMessageWithoutARecipientNameShowsItsRow() {
        MessageListActivity screen = tile(dashboard("dana", "dana123", 2), R.id.layoutMessages);
        screen.newMessagePressed(null);
        // A sent message with id 99 and no recipient name. Its row must show the text and hide the
        // from_to line.
        Intent message = new Intent().putExtra("new_message", new OtipoMessage(99, "Can you open tomorrow?", OtipoMessage.DIRECTION_SENT));
        // The started send screen is answered directly, without running it.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, message);
        View row = row(screen.findViewById(android.R.id.list), 0);
        assertEquals("Can you open tomorrow?", text(row, R.id.text));
        assertEquals(View.GONE, row.findViewById(R.id.from_to).getVisibility());
    }

    @Test
    public void deletingOneMessageThenAll() {
        MessageListActivity screen = tile(dashboard("dana", "dana123", 0), R.id.layoutMessages);
        ListView list = screen.findViewById(android.R.id.list);
        waitUntil(() -> rows(list) == 8);
        row(list, 0).findViewById(R.id.delete_button).performClick();
        confirm();
        waitUntil(() -> rows(list) == 7);
        // Deleting row 0 moves the next message to the top.
        assertEquals("OK, I'll take it", text(row(list, 0), R.id.text));
        screen.deleteAllPressed(null);
        confirm();
        waitUntil(() -> rows(list) == 0);
        assertTrue(screen.findViewById(R.id.tvNoMessages).isShown());
        synchronized (server.state()) {
            for (JsonElement m : server.state().getAsJsonArray("messages")) {
                JsonObject o = m.getAsJsonObject();
                // The two sides are equal only if every message of workspace 1 is marked deleted
                // by user 1 alone, and no message of another workspace carries exactly that mark.
                assertEquals(o.get("ws").getAsString().equals("1"), o.getAsJsonArray("deleted_by").toString().equals("[1]"));
            }
        }
    }

    @Test
    public void messageToAPickedTeammateTopsTheList() {
        MessageListActivity screen = tile(dashboard("dana", "dana123", 2), R.id.layoutMessages);
        // This dashboard starts with an empty message list.
        waitUntil(() -> screen.findViewById(R.id.tvNoMessages).isShown());
        screen.newMessagePressed(null);
        MessageSendActivity sender = next(screen);
        ListView mates = sender.findViewById(android.R.id.list);
        waitUntil(() -> mates.getAdapter().getCount() > 0);
        // The chosen recipient is user 5, checked on the server below.
        mate(mates, "Yossi Mizrahi").findViewById(R.id.button_yes).performClick();
        send(sender, "Can you open tomorrow?");
        // Hands the sender's result back to the list, which puts the message above all others and
        // hides the empty notice.
        shadowOf(screen).receiveResult(sender.getIntent(), Activity.RESULT_OK, shadowOf(sender).getResultIntent());
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals("Can you open tomorrow?", text(row(list, 0), R.id.text));
        assertEquals("Yossi Mizrahi", text(row(list, 0), R.id.from_to));
        assertEquals(View.GONE, screen.findViewById(R.id.tvNoMessages).getVisibility());
        // The newest message of workspace 3 must be the one just sent.
        JsonObject sent = newest("3");
        assertEquals("Can you open tomorrow?", sent.get("text").getAsString());
        assertEquals("[5]", sent.get("to").toString());
    }

    @Test
    public void messageToOneTeammateFromTheTeamScreens() {
        Activity dashboard = dashboard("dana", "dana123", 0);
        // As TeamMateActivity.otipoMessagePressed builds it.
        Intent intent = new Intent(dashboard, MessageSendActivity.class);
        // The user id goes in as a string extra.
        intent.putExtra("user_id", "4");
        intent.putExtra("user_name", "Noa Peretz");
        Activity sender = start(intent);
        // The header reads the "to" label, a space and the name.
        assertEquals(sender.getString(R.string.to) + " Noa Peretz", text(sender.getWindow().getDecorView(), R.id.to_title));
        send(sender, "See you at 7");
        JsonObject sent = newest("1");
        assertEquals("See you at 7", sent.get("text").getAsString());
        // The message went to user 4 only, in workspace 1.
        assertEquals("[4]", sent.get("to").toString());
    }
}
