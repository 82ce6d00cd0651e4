/*
 * Drives a two-factor sign-in through the login and code screens against the stub server. A wrong
 * code must show a "Wrong code" dialog and empty the code field. After dismissing it, the right
 * code must open the environments screen and leave a server session for user id 2.
 */
package com.dalvirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.dalvirel.AppTest;
import com.dalvirel.R;
import com.dalvirel.etc.User;

import org.junit.Test;

public class TwoFactorAuthenticateActivityTest extends AppTest {

    @Test
    public void theTwoFactorUserSignsInWithTheRightKeyOnly() {
        LoginActivity login = (LoginActivity) launch();
        type(login, R.id.etUserName, "omer");
        type(login, R.id.etPassword, "omer123");
        login.onLogin(null);
        TwoFactorAuthenticateActivity twoFactor = next(login);
        // The pending sign-in outlives this rejected code, so the retry below reuses the same otp
        // token without going back to the login screen.
        type(twoFactor, R.id.etOtpCode, "424243");
        twoFactor.onLogin(null);
        AlertDialog error = (AlertDialog) waitForDialog();
        assertEquals("Wrong code", shadowOf(error).getMessage().toString());
        assertEquals("", ((EditText) twoFactor.findViewById(R.id.etOtpCode)).getText().toString());
        error.dismiss();
        type(twoFactor, R.id.etOtpCode, "424242");
        twoFactor.onLogin(null);
        assertTrue(next(twoFactor) instanceof EnvironmentsActivity);
        // The state is read under its own lock, since server handlers may be changing it at the
        // same time.
        synchronized (server.state()) {
            // The session keyed by the token the app now holds must belong to the account that
            // passed the password step.
            assertEquals(2, server.state().getAsJsonObject("sessions").getAsJsonObject(User.getInstance().getToken()).get("user").getAsInt());
        }
    }
}
