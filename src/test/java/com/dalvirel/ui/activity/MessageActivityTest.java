/*
 * Follows the manager messages that open over the dashboard. A plain message is marked read once
 * it is shown. A staff-selection question follows and is answered by picking a teammate. Both
 * outcomes are read back from the server's manager_messages.
 */
package com.dalvirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvirel.AppTest;
import com.dalvirel.R;
import com.google.gson.JsonObject;

import org.junit.Test;

/** The manager's pending messages, shown when the dashboard opens. */
public class MessageActivityTest extends AppTest {

    /**
     * Copied under the state lock, so the assertion sees the record as it was then.
     */
    JsonObject managerMessage(int index) {
        synchronized (server.state()) {
            return server.state().getAsJsonArray("manager_messages").get(index).getAsJsonObject().deepCopy();
        }
    }

    @Test
    public void simpleMessageThenStaffSelectionAnswered() {
        MessageActivity screen = next(dashboard("maya", "maya123", 0));
        Button save = screen.findViewById(R.id.button_save);
        waitUntil(() -> screen.findViewById(R.id.web_view).isShown());
        assertEquals(screen.getString(R.string.continue_lbl), save.getText().toString());
        // Showing the first message marks it read by user 3.
        assertEquals("[3]", managerMessage(0).get("read_by").toString());

        save.performClick();
        ListView staff = screen.findViewById(android.R.id.list);
        waitUntil(() -> staff.isShown() && staff.getAdapter().getCount() == 3);
        assertEquals("Who would you like to work with on Friday?", ((TextView) screen.findViewById(R.id.question)).getText().toString());
        assertEquals(screen.getString(R.string.apply_and_continue), save.getText().toString());
        // Picks the teammate with the yes button on that name's row.
        MessageListActivityTest.mate(staff, "Yossi Mizrahi").findViewById(R.id.button_yes).performClick();
        save.performClick();
        waitUntil(screen::isFinishing);
        // The answer maps user 3 to the chosen teammate, 5.
        assertEquals("{\"3\":\"5\"}", managerMessage(1).get("results").toString());
    }
}
