/*
 * Exercises behaviour shared by the app's screens through the AppTest helpers. The tests cover a
 * rejected session token on the workspace list, the navigation screen that hosts pushed screens in
 * its local activity manager, and the posting of the messaging device token to the test server.
 * Each test first primes the User singleton's token and login flag before any screen starts.
 */
package com.dalvirel.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.dalvirel.AppTest;
import com.dalvirel.etc.User;
import com.dalvirel.ui.activity.AboutActivity;
import com.dalvirel.ui.activity.EnvironmentsActivity;
import com.dalvirel.ui.activity.LoginActivity;
import com.dalvirel.ui.activity.NavigationActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

public class BaseActivityTest extends AppTest {

    @Test
    public void anExpiredSessionShowsTheDialogAndOkClearsItAndOpensLogin() {
        // This token leads to the "Invalid token" dialog checked below once the workspace list
        // makes its first call.
        User.getInstance().setToken("token-expired");
        User.getInstance().setDidLogin(true);
        EnvironmentsActivity environments = next(launch());
        AlertDialog dialog = (AlertDialog) waitForDialog();
        assertEquals("Invalid token", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK ends the session: the workspace list finishes, the login screen opens and the user is
        // no longer logged in.
        assertTrue(next(environments) instanceof LoginActivity);
        assertTrue(environments.isFinishing());
        assertFalse(User.getInstance().isLoggedIn());
    }

    @Test
    public void goingBackToTheRootDestroysEveryPushedScreen() throws Exception {
        User.getInstance().setToken("token-dana");
        User.getInstance().setDidLogin(true);
        withoutSdkSandbox(() -> {
            NavigationActivity nav = start(new Intent(context(), NavigationActivity.class));
            // Two About screens are pushed under the ids about1 and about2, which are used below
            // to look them up in the local activity manager.
            nav.goForward("about1", new Intent(context(), AboutActivity.class));
            nav.goForward("about2", new Intent(context(), AboutActivity.class));
            Activity first = nav.getLocalActivityManager().getActivity("about1");
            Activity second = nav.getLocalActivityManager().getActivity("about2");
            nav.goBackToRoot();
            // Only the root child is left in the animator, both pushed activities are destroyed,
            // and their ids no longer resolve in the manager.
            assertEquals(1, nav.viewAnimator.getChildCount());
            assertTrue(first.isDestroyed() && second.isDestroyed());
            assertNull(nav.getLocalActivityManager().getActivity("about1"));
            return nav;
        });
    }

    @Test
    public void theDeviceTokenReadOnTheWorkspaceListIsPosted() {
        signIn("dana", "dana123");
        // The token is read from the messaging instance, and the test polls until the server's
        // stored push token for user 1 equals it, because the post happens after sign-in and not
        // in step with the test.
        String device = FirebaseMessaging.getInstance().getToken().getResult();
        waitUntil(() -> device.equals(pushToken(1)));
    }
}
