/*
 * Checks the contact screen. The email field is prefilled for the signed-in user, and a filled
 * form is stored by the test server as one contact request. A form with no message shows a warning
 * and stores nothing.
 */
package com.dalvirel.ui.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dalvirel.AppTest;
import com.dalvirel.R;
import com.google.gson.JsonArray;

import org.junit.Test;

public class ContactActivityTest extends AppTest {

    @Test
    public void theFormIsRecordedUnderTheRightFields() {
        ContactActivity contact = tile(dashboard("dana", "dana123", 0), R.id.layoutContact);
        assertEquals("dana@example.com", contact.etEmail.getText().toString());
        contact.etSubject.setText("Parking");
        contact.etMessage.setText("Where can I park on Friday?");
        contact.etName.setText("Dana Levi");
        contact.etPhone.setText("0501234567");
        contact.sendPressed(null);
        // After a successful send the message field is cleared.
        assertEquals(contact.getString(R.string.success_sent_email), dialogMessage());
        assertEquals("", contact.etMessage.getText().toString());
        synchronized (server.state()) {
            JsonArray requests = server.state().getAsJsonArray("contact_requests");
            // join reads the fields in the order given, so each typed value must land in its own
            // server field, and the prefilled email is stored as sender.
            assertEquals("Parking|Where can I park on Friday?|Dana Levi|dana@example.com|0501234567",
                    ProfileActivityTest.join(requests.get(requests.size() - 1).getAsJsonObject(), "subject", "message", "name", "sender", "phone"));
        }
    }

    @Test
    public void anEmptyMessageGetsTheWarning() {
        // The request count is read before the screen starts; a subject alone is not enough, so
        // the count must not change.
        int sent;
        synchronized (server.state()) {
            sent = server.state().getAsJsonArray("contact_requests").size();
        }
        ContactActivity contact = start(new Intent(context(), ContactActivity.class));
        contact.etSubject.setText("Parking");
        contact.sendPressed(null);
        assertEquals(contact.getString(R.string.warning_fill_message), dialogMessage());
        synchronized (server.state()) {
            assertEquals(sent, server.state().getAsJsonArray("contact_requests").size());
        }
    }
}
