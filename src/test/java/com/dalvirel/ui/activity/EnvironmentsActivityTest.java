/*
 * Checks the workspace list that follows sign-in. It lists the user's three workspaces, and
 * choosing one opens the dashboard with that workspace's name and copies its flags into the User
 * singleton. Tests edit the server's workspace membership under its lock, either to leave one
 * workspace as the only choice or to make the settings request fail. One test clears the singleton
 * through reflection so the start behaves like a new process.
 */
package com.dalvirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.dalvirel.AppTest;
import com.dalvirel.R;
import com.dalvirel.etc.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import org.junit.Test;

public class EnvironmentsActivityTest extends AppTest {

    /**
     * The cast fails if the id belongs to another kind of view.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheWorkspacesAndATapLoadsItsFlagsAndOpensItsDashboard() {
        EnvironmentsActivity environments = signIn("dana", "dana123");
        ListView list = environments.findViewById(android.R.id.list);
        // The signed-in user belongs to three workspaces.
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("Hi, Dana", text(environments, R.id.tvUserName));
        // Taps the second workspace; its position and id are both 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        DashboardActivity dashboard = next(environments);
        assertEquals("City Bakery", text(dashboard, R.id.tvEnvironmentName));
        User user = User.getInstance();
        assertEquals("2", user.getCurrentEnvId());
        // Its settings turn on two flags and leave showMyAvailabilityPage off.
        assertTrue(user.hideEditOptionOnMyWorkHours && user.ignoreTimeLocationsInTimeClock && !user.showMyAvailabilityPage);
    }

    /** A restart with a stored session and workspace: that workspace opens by itself and the greeting has the name. */
    @Test
    public void afterARestartTheStoredWorkspaceOpensAndTheGreetingHasTheName() throws Exception {
        // The singleton sits in a private static field named instance. Clearing it means
        // getInstance can't return the object earlier steps filled in memory.
        java.lang.reflect.Field instance = User.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // a new process: nothing in memory, the session in the preferences
        User.getInstance().setToken("token-dana");
        User.getInstance().setDidLogin(true);
        // Workspace 3 is stored, and it must open without a tap.
        User.getInstance().setCurrentEnvId("3");
        EnvironmentsActivity environments = next(launch());
        DashboardActivity dashboard = next(environments);
        assertEquals("Riverside Market", text(dashboard, R.id.tvEnvironmentName));
        // The greeting is waited for rather than read at once.
        waitUntil(() -> text(environments, R.id.tvUserName).equals("Hi, Dana"));
    }

    @Test
    public void aSingleWorkspaceIsChosenByItself() {
        // Member 1, the signed-in user, is taken out of every workspace but 2, which leaves a
        // single choice.
        synchronized (server.state()) {
            for (JsonElement ws : server.state().getAsJsonArray("workspaces")) {
                if (!ws.getAsJsonObject().get("id").getAsString().equals("2")) {
                    ws.getAsJsonObject().getAsJsonArray("members").remove(new JsonPrimitive(1));
                }
            }
        }
        DashboardActivity dashboard = next(signIn("dana", "dana123"));
        assertEquals("City Bakery", text(dashboard, R.id.tvEnvironmentName));
    }

    /** The workspace's settings can't be had (here it no longer has the user): no dashboard opens on stale settings. */
    @Test
    public void withoutTheWorkspacesSettingsTheDashboardStaysClosed() {
        EnvironmentsActivity environments = signIn("dana", "dana123");
        ListView list = environments.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        synchronized (server.state()) {
            // Member 1 is removed from the second workspace only after the list has loaded, so the
            // tap's settings request fails.
            server.state().getAsJsonArray("workspaces").get(1).getAsJsonObject().getAsJsonArray("members").remove(new JsonPrimitive(1));
        }
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("getAppPresentationInfo error!", dialogMessage());
        // No activity starts after the error.
        assertNull(shadowOf(environments).getNextStartedActivity());
    }
}
