/*
 * Checks the About screen. Its version label shows "1" followed by the build time in parentheses,
 * formatted as yyyy-MM-dd. Its feedback form either posts the typed text to the test server or,
 * when the text is empty, warns and adds nothing.
 */
package com.dalvirel.ui.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dalvirel.AppTest;
import com.dalvirel.BuildConfig;
import com.dalvirel.R;
import com.google.gson.JsonArray;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AboutActivityTest extends AppTest {

    @Test
    public void showsTheVersionWithTheBuildDateAndSendsFeedback() {
        AboutActivity about = tile(dashboard("dana", "dana123", 0), R.id.layoutAbout);
        // The build time is formatted with an explicit US locale, so the expected label does not
        // depend on the machine's locale.
        assertEquals("1 (" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(BuildConfig.buildTime) + ")", about.labelVersion.getText().toString());
        about.fieldMessage.setText("The clock works well");
        about.sendPressed(null);
        assertEquals(about.getString(R.string.success_sent_email), dialogMessage());
        assertEquals("", about.fieldMessage.getText().toString());
        // Server state is also changed by the server thread, so reads lock on it; the newest
        // feedback entry holds user 1, workspace 1 and the typed text joined by |.
        synchronized (server.state()) {
            JsonArray feedback = server.state().getAsJsonArray("feedback");
            assertEquals("1|1|The clock works well", ProfileActivityTest.join(feedback.get(feedback.size() - 1).getAsJsonObject(), "user", "ws", "message"));
        }
    }

    @Test
    public void anEmptyMessageGetsTheWarning() {
        // The feedback count is read before the screen starts, so the test can prove that an empty
        // message adds no entry.
        int sent;
        synchronized (server.state()) {
            sent = server.state().getAsJsonArray("feedback").size();
        }
        AboutActivity about = start(new Intent(context(), AboutActivity.class));
        about.sendPressed(null);
        assertEquals(about.getString(R.string.warning_fill_message), dialogMessage());
        synchronized (server.state()) {
            assertEquals(sent, server.state().getAsJsonArray("feedback").size());
        }
    }
}
