/*
 * Exercises the singleton message store against a Robolectric application context. Messages are
 * inserted under a workspace id and a user name, then listed, counted, marked deleted and wiped,
 * and each check reads only one workspace and user pair. A final check confirms that no cursor
 * opened by a list fetch was left open.
 */
package com.dalvirel.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvirel.model.OtipoMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The local message store, created from the schema asset. */
@RunWith(RobolectricTestRunner.class)
public class DbTest {

    /**
     * Builds a received message with a fixed sender, recipient and timestamp, so only the id and
     * the text differ between the rows the test compares.
     */
    static OtipoMessage message(int id, String text) {
        OtipoMessage m = new OtipoMessage(id, text, OtipoMessage.DIRECTION_RECEIVED);
        m.from = "Noa Peretz";
        m.to = "Dana Levi";
        m.timestamp = "2024-05-03 10:12";
        return m;
    }

    /**
     * Flattens a list into "id text from>to" entries joined by ", ", so one string equality checks
     * order, content and addressing together; an empty list gives an empty string.
     */
    static String texts(List<OtipoMessage> list) {
        return list.stream().map(m -> m.id + " " + m.text + " " + m.from + ">" + m.to).collect(Collectors.joining(", "));
    }

    @Test
    public void keepsListsMarksDeletedAndCountsPerWorkspaceAndUser() {
        Db db = Db.getInstance(RuntimeEnvironment.getApplication());
        OtipoMessage hi = message(57, "Hi");
        db.insertMessage(hi, "1", "dana");
        db.insertMessage(message(58, "Bye"), "1", "dana");
        db.insertMessage(message(59, "Elsewhere"), "2", "dana");
        db.insertMessage(message(60, "Not mine"), "1", "omer");

        // The list comes newest id first (58 before 57) and leaves out message 59 from workspace 2
        // and message 60 of the other user in workspace 1.
        assertEquals("58 Bye Noa Peretz>Dana Levi, 57 Hi Noa Peretz>Dana Levi", texts(db.fetchMessageList("1", "dana")));
        assertEquals(58, db.lastMessageRemoteId("1", "dana"));
        db.deleteMessage(hi, "1", "dana");
        assertEquals("58 Bye Noa Peretz>Dana Levi", texts(db.fetchMessageList("1", "dana")));
        // The count is 2 after the delete while the list shows one row, so the count still
        // includes the message marked deleted that the list hides.
        assertEquals(2, db.getCountMessages("1", "dana"));
        assertEquals(1, db.getCountMessages("2", "dana"));
        db.deleteAllMessages();
        // The other user's message in workspace 1 is gone too, so the wipe is not limited to one
        // user.
        assertEquals(0, db.getCountMessages("1", "omer"));
        // Every cursor that a fetch opened is closed again.
        assertTrue(ShadowCloseGuard.getErrors().stream().noneMatch(e -> Arrays.toString(e.getStackTrace()).contains("fetchMessageList")));
    }
}
