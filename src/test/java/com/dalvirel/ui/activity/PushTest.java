/*
 * Covers the push messaging service and the screens its notifications open. The service helper
 * builds a fresh MyFirebaseMessagingService for each delivered intent and drains the main looper.
 * Push data is given as key and value pairs. The test then takes the newest posted notification
 * and extracts the intent saved in its content PendingIntent. Tapping is simulated by handing that
 * intent to a dashboard, or by starting one with it.
 */
package com.dalvirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dalvirel.AppTest;
import com.dalvirel.etc.Helper;
import com.dalvirel.etc.User;
import com.dalvirel.fcm.MyFirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;

/** Push token and push notifications (fcm/MyFirebaseMessagingService and the screens it reaches). */
public class PushTest extends AppTest {

    @After
    public void forgetThePush() {
        // MainActivity keeps the last push in a static field, which would otherwise carry over
        // into the next test.
        MainActivity.notification = null;
    }

    @Test
    public void theDeviceTokenIsPostedAfterSignInAndALaterOneStoredWhenNoneIsValid() {
        dashboard("dana", "dana123", 0);
        String device = FirebaseMessaging.getInstance().getToken().getResult();
        // The sign-in path posts the device's current token to the server, so the test polls until
        // pushToken(1) reports it.
        waitUntil(() -> device.equals(pushToken(1)));
        SharedPreferences stored = context().getSharedPreferences("com.dalvirel", Context.MODE_PRIVATE);
        service(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "device-later"));
        // While a registration id is already stored, a new token from the service leaves it
        // unchanged. Only after the preferences are cleared is "device-later" written.
        assertEquals(device, stored.getString("registration_id", ""));
        stored.edit().clear().commit();
        service(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "device-later"));
        assertEquals("device-later", stored.getString("registration_id", ""));
    }

    @Test
    public void tappingAPushOpensShiftsAtWeekDOrTheMessages() {
        DashboardActivity dashboard = dashboard("dana", "dana123", 0);
        // Keys w, d and m carry the workspace, a server-format date and a kind. With a date the
        // tap lands on shifts at that week, while kind "daysoff" opens the message list.
        dashboard.onNewIntent(push("w", "1", "d", "2030-01-09", "m", "a"));
        // Runs main-looper tasks posted up to 100 ms ahead, which is when the navigation from the
        // tapped intent happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShiftsActivity shifts = next(dashboard);
        assertEquals(Helper.dateFromServerString("2030-01-09"), shifts.listWednesdayDate);
        dashboard.onNewIntent(push("w", "1", "m", "daysoff"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(next(dashboard) instanceof MessageListActivity);
    }

    @Test
    public void aPushTappedWithNoWorkspaceOpenOpensWorkspaceW() {
        User.getInstance().setToken("token-dana");
        User.getInstance().setDidLogin(true);
        User.clearCurrentEnv();
        // With a token but no current workspace, the tapped intent passes through another screen
        // before a dashboard appears. That is why next is applied twice, and workspace "3" from
        // the push becomes current.
        DashboardActivity tapped = start(push("w", "3", "m", "m"));
        DashboardActivity dashboard = next(next(tapped));
        assertEquals("3", User.getInstance().getCurrentEnv().id);
        assertTrue(dashboard.findViewById(com.dalvirel.R.id.tvEnvironmentName).isShown());
    }

    @Test
    public void aSecondPushToTheRunningServiceKeepsNoneOfTheFirstOnesData() {
        ServiceController<MyFirebaseMessagingService> running = Robolectric.buildService(MyFirebaseMessagingService.class).create();
        // Both start commands go to the same service instance. The second message sets only w, so
        // any d or s extra on its notification intent would have been left over from the first.
        running.withIntent(message("w", "1", "d", "2030-01-09", "s", "a")).startCommand(0, 1);
        running.withIntent(message("w", "2")).startCommand(0, 2);
        Intent tapped = tapped();
        assertEquals("2", tapped.getStringExtra("w"));
        assertNull(tapped.getStringExtra("d"));
        assertNull(tapped.getStringExtra("m"));
    }

    private static Intent message(String... data) {
        // Every message carries the same notification text, which tapped() asserts when it finds
        // the notification.
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("message", "Your week is out");
        // Data comes in key then value order. An odd count throws on the missing value.
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        return message;
    }

    /** Delivers a data message as the push service does and returns the intent that its notification opens. */
    private static Intent push(String... data) {
        service(message(data));
        return tapped();
    }

    /** The intent that the newest notification opens. */
    private static Intent tapped() {
        List<Notification> shown = shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications();
        // The last notification in the list is taken as the newest one.
        Notification notification = shown.get(shown.size() - 1);
        assertEquals("Your week is out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static void service(Intent intent) {
        // A new service instance per delivery, unlike the running-service test, which reuses one.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
