/*
 * Checks the password reset screen that opens from the login screen, against the test server. An
 * address the server does not know gets the server's error text in a dialog. A known address gets
 * the "reset started" message, and the test reads the request back from the server's recorded
 * resets.
 */
package com.dalvirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.dalvirel.AppTest;
import com.dalvirel.R;

import org.junit.Test;

public class PasswordResetActivityTest extends AppTest {

    @Test
    public void aKnownEmailGetsTheConfirmationAnUnknownOneTheError() {
        LoginActivity login = (LoginActivity) launch();
        login.onForgotPassword(null);
        PasswordResetActivity reset = next(login);
        type(reset, R.id.etEmail, "nobody@example.com");
        reset.sendPressed(null);
        // The first attempt must be dismissed before typing again, so that the second answer
        // arrives in a new dialog.
        AlertDialog answer = (AlertDialog) waitForDialog();
        assertEquals("No account uses this email address", shadowOf(answer).getMessage().toString());
        answer.dismiss();
        type(reset, R.id.etEmail, "omer@example.com");
        reset.sendPressed(null);
        assertEquals(reset.getString(R.string.password_reset_started), dialogMessage());
        // The server state is read while holding its own monitor, the same lock every test here
        // takes before it reads or changes that object.
        synchronized (server.state()) {
            assertEquals("omer@example.com", server.state().getAsJsonArray("password_resets").get(0).getAsJsonObject().get("email").getAsString());
        }
    }
}
