package com.dalvirel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;



import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.dalvirel.ui.activity.DashboardActivity;
import com.dalvirel.ui.activity.EnvironmentsActivity;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Base of the app's tests: the stand-in server runs on a free port of 127.0.0.1 with fresh seed data and
 * the app's own settings (serverHost_1, serverPort_1) point at it. Screens are started the way the app
 * starts them: from the launcher intent, then from the intents the app itself starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static {
        // As on a device, Retrofit sees the Android runtime and calls back on the main looper.
        System.setProperty("java.vm.name", "Dalvik");
    }

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // As the device does at start, install the content providers that the manifest declares.
        for (ProviderInfo provider : context().getPackageManager().getPackageInfo(context().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        server = StubServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("serverHost_1", "127.0.0.1")
                .putString("serverPort_1", String.valueOf(server.port()))
                .commit();
    }

    /** The device: a phone with an SMS app, GPS on and the network location provider off. */
    @Before
    public void device() {
        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new ActivityInfo();
        sms.activityInfo.packageName = "sms.app";
        sms.activityInfo.name = "sms.app.Compose";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:123")), sms);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    protected static LocationManager locationManager() {
        return (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The GPS reports the device at that place. */
    protected static void locationFix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the launcher starts. */
    protected static Activity launch() {
        return start(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits (running the main looper, where the server's answers arrive) until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the activity starts another one, and starts that one. */
    protected static <T extends Activity> T next(Activity from) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return start(started[0]);
    }

    /** Waits until a dialog shows and returns it. */
    protected static Dialog waitForDialog() {
        Dialog[] shown = new Dialog[1];
        waitUntil(() -> (shown[0] = ShadowDialog.getLatestDialog()) != null && shown[0].isShowing()
                && !(shown[0] instanceof com.dalvirel.control.WaitDialog));
        return shown[0];
    }

    /** Waits until a message dialog shows and returns its message. */
    protected static String dialogMessage() {
        return shadowOf((android.app.AlertDialog) waitForDialog()).getMessage().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /** Signs in through the launcher's login screen and returns the workspace list it opens. */
    protected static EnvironmentsActivity signIn(String username, String password) {
        Activity login = launch();
        type(login, R.id.etUserName, username);
        type(login, R.id.etPassword, password);
        ((com.dalvirel.ui.activity.LoginActivity) login).onLogin(null);
        return next(login);
    }

    /** Signs in, taps the workspace in row position of the list, and returns the dashboard it opens. */
    protected static DashboardActivity dashboard(String username, String password, int position) {
        EnvironmentsActivity environments = signIn(username, password);
        ListView list = environments.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return next(environments);
    }

    /** Taps a dashboard tile and returns the screen it opens. */
    protected static <T extends Activity> T tile(DashboardActivity dashboard, int id) {
        dashboard.onFeatureItemClicked(dashboard.findViewById(id));
        return next(dashboard);
    }

    /** Clicks the first view that shows the text (a button without an id). */
    protected static void clickText(Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Answers the runtime permission request that the activity has started, as the system's dialog does. */
    protected static void answerPermissions(Activity activity, boolean granted) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the body with the SDK sandbox flag off: the host's activity thread lacks the SDK sandbox that SDK 35
     * asks about when an activity group (the tab host, the navigation screen) embeds an activity.
     */
    protected static <T> T withoutSdkSandbox(Callable<T> body) throws Exception {
        Field flags = Flags.class.getDeclaredField("FEATURE_FLAGS");
        flags.setAccessible(true);
        FeatureFlags before = (FeatureFlags) flags.get(null);
        FakeFeatureFlagsImpl noSandbox = new FakeFeatureFlagsImpl(before);
        noSandbox.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        flags.set(null, noSandbox);
        try {
            return body.call();
        } finally {
            flags.set(null, before);
        }
    }

    /** The server forgets every session, as when they expire. */
    protected void expireSessions() {
        synchronized (server.state()) {
            server.state().getAsJsonObject("sessions").entrySet().clear();
        }
    }

    /** The push token the server holds for the user, or null. */
    protected String pushToken(int user) {
        synchronized (server.state()) {
            for (JsonElement t : server.state().getAsJsonArray("push_tokens")) {
                if (t.getAsJsonObject().get("user").getAsInt() == user) {
                    return t.getAsJsonObject().get("token").getAsString();
                }
            }
            return null;
        }
    }
}
