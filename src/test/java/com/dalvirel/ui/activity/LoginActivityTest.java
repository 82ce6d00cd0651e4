/*
 * Exercises the login screen. A first start shows the username and password fields, and a stored
 * token with the login flag skips straight to the workspace list. Password, Google and Facebook
 * sign-ins each end on that list. sessionUser asks the server whose session the stored token
 * opened, so each path is checked by who got logged in, not only by the screen it reaches.
 */
package com.dalvirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvirel.AppTest;
import com.dalvirel.R;
import com.dalvirel.etc.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

public class LoginActivityTest extends AppTest {

    @Test
    public void firstStartShowsTheLoginScreen() {
        Activity first = launch();
        assertTrue(first instanceof LoginActivity);
        assertTrue(first.findViewById(R.id.etUserName).isShown());
        assertTrue(first.findViewById(R.id.etPassword).isShown());
    }

    @Test
    public void aStoredSessionGoesStraightToTheWorkspaceList() {
        User.getInstance().setToken("token-dana");
        User.getInstance().setDidLogin(true);
        Activity first = launch();
        // The login screen finishes itself and hands over to the workspace list, which loads three
        // workspaces.
        assertTrue(first.isFinishing());
        ListView list = ((EnvironmentsActivity) next(first)).findViewById(android.R.id.list);
        waitUntil(() -> list.getCount() == 3);
    }

    @Test
    public void signInWithPasswordOpensTheWorkspaceList() {
        ListView list = signIn("dana", "dana123").findViewById(android.R.id.list);
        waitUntil(() -> list.getCount() == 3);
        // The session opened by this password sign-in belongs to user 1.
        assertEquals(1, sessionUser());
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndNoUsernameSendsNothing() {
        LoginActivity login = (LoginActivity) launch();
        // With both fields empty nothing is sent: only a toast appears, and no username is stored.
        login.onLogin(null);
        assertEquals("Please, enter username and password", ShadowToast.getTextOfLatestToast());
        assertNull(User.getInstance().getLastUsername());
        type(login, R.id.etUserName, "dana");
        // The password is one character off. The server's message shows in a dialog and no next
        // screen starts.
        type(login, R.id.etPassword, "dana124");
        login.onLogin(null);
        assertEquals("Wrong username or password", dialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signInWithGoogleAndWithFacebook() {
        signInWith(login -> login.onGoogleLogin(null));
        // Clearing the login flag between the runs makes the second launch show the login screen
        // again; otherwise the cast to LoginActivity would fail.
        User.getInstance().setDidLogin(false);
        signInWith(login -> login.onFacebookLogin(null));
    }

    /** Presses the button, lets the sign-in service answer OK as it does, and expects the workspace list. */
    private void signInWith(Consumer<LoginActivity> button) {
        LoginActivity login = (LoginActivity) launch();
        button.accept(login);
        // The intent the button started is answered with OK, using that same intent as the result
        // data.
        Intent asked = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(asked, Activity.RESULT_OK, asked);
        assertTrue(next(login) instanceof EnvironmentsActivity);
        // Both providers end in a session for user 3.
        assertEquals(3, sessionUser());
    }

    private int sessionUser() {
        synchronized (server.state()) {
            // If the token has no session, getAsJsonObject gives null and the get call throws a
            // NullPointerException.
            return server.state().getAsJsonObject("sessions").getAsJsonObject(User.getInstance().getToken()).get("user").getAsInt();
        }
    }

    @Test
    public void showPasswordKeepsATextFieldAndTogglesBack() {
        LoginActivity login = (LoginActivity) launch();
        EditText password = login.findViewById(R.id.etPassword);
        login.onTogglePassword(null);
        // The first toggle shows the password and the field stays a text class; the second toggle
        // hides it again.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        login.onTogglePassword(null);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }
}
