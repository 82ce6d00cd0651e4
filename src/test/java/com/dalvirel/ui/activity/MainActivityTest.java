/*
 * Starts the main tabbed screen with a stored session and checks what it does on start. Its menu
 * tab holds the workspace list, and its menu opens settings. The device push token is posted to
 * the server for user 1, and a token that arrives later by local broadcast replaces it.
 */
package com.dalvirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvirel.AppTest;
import com.dalvirel.R;
import com.dalvirel.etc.User;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void theMenuTabHoldsTheWorkspaceListAndTheMenuOpensSettings() throws Exception {
        User.getInstance().setToken("token-dana");
        User.getInstance().setDidLogin(true);
        MainActivity main = start(new Intent(context(), MainActivity.class));
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // The menu tab is current on start.
        assertEquals("menu", tabs.getCurrentTabTag());
        // The tab host starts the tab's content activity; under the test host that is done here.
        NavigationActivity navigation = withoutSdkSandbox(() -> start(shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent()));
        // The navigation activity hosts the workspace list as a child under the key
        // EnvironmentsActivity.
        EnvironmentsActivity environments = (EnvironmentsActivity) navigation.getLocalActivityManager().getActivity("EnvironmentsActivity");
        ListView list = environments.findViewById(android.R.id.list);
        waitUntil(() -> list.getCount() == 3);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewDeviceTokenIsStoredAndPostedToTheServer() {
        User.getInstance().setToken("token-dana");
        User.getInstance().setDidLogin(true);
        MainActivity main = start(new Intent(context(), MainActivity.class));
        // The token the messaging library hands out in this run; the server must end up holding it
        // for user 1.
        String device = FirebaseMessaging.getInstance().getToken().getResult();
        waitUntil(() -> device.equals(pushToken(1)));
        // The app's preferences are cleared before the broadcast, so the second post starts with
        // nothing stored.
        main.getSharedPreferences("com.dalvirel", Context.MODE_PRIVATE).edit().clear().commit();
        // A token sent on the tokenReceiver action must replace the first one on the server.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("tokenReceiver").putExtra("token", "device-later"));
        waitUntil(() -> "device-later".equals(pushToken(1)));
    }
}
