/*
 * Hosts the app's tab container and also handles the push-token lifecycle and runtime permission
 * requests. continueOnCreate builds a single tab that holds NavigationActivity. It then checks
 * Google Play services and reads the stored messaging token from shared preferences. A token is
 * only reused while its stored version code and expiry still match. Otherwise a new token is taken
 * from Firebase right away, or later from the local "tokenReceiver" broadcast. setRegistrationId
 * stores the token and postNotificationToken sends it to the server. Other screens post
 * RequestPermissionEvent through EventBus; this activity asks the system for the permission and
 * posts the answer back as a PermissionRespondEvent.
 */
package com.dalvirel.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dalvirel.App;
import com.dalvirel.R;
import com.dalvirel.etc.Config;
import com.dalvirel.etc.Helper;
import com.dalvirel.etc.OrientationChangeListener;
import com.dalvirel.etc.OtipoProgressDialog;
import com.dalvirel.etc.User;
import com.dalvirel.event.PermissionRespondEvent;
import com.dalvirel.event.RequestPermissionEvent;
import com.dalvirel.nav.NavigationControllerActivity;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.network.response.BaseResponse;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends TabActivity {
    /**
     * Static handle to the running instance, set in continueOnCreate after the tab host is built;
     * showProgress uses it as the dialog context.
     */
    public static MainActivity mainActivity;

    public ImageView coverImage;

    /**
     * Holds the last dialog opened by showProgress. hideProgress dismisses it, including from the
     * postNotificationToken callbacks.
     */
    public OtipoProgressDialog loadingDialog;

    public static final  String EXTRA_MESSAGE = "message";
    public static final  String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private final static String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
    /**
     * 1000 * 3600 * 24 * 7 = 604,800,000 ms, which still fits in an int before it is widened to
     * long; setRegistrationId adds it to the current time.
     */
    public final static  long   REGISTRATION_EXPIRY_TIME_MS        = 1000 * 3600 * 24 * 7; // 7 days

    /**
     * Tag used on log messages.
     */
    private static final String TAG = "GCM";

    TabHost                      tabHost;
    String                       regid;
    GoogleCloudMessaging         gcm;
    public static NavigationControllerActivity navigationController;
    public static OrientationChangeListener    orientationListener;
    /**
     * Copied from App.notification in continueOnCreate only when that is non-null, so an earlier
     * value is otherwise kept.
     */
    public static android.content.Intent       notification;

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult switches on these
     * same values to choose the event type.
     */
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1;
    private static final int MY_PERMISSIONS_READ_EXTERNAL_STORAGE = 2;
    private static final int MY_PERMISSIONS_CAMERA = 11;
    private static final int MY_PERMISSIONS_PHONE_CALL = 12;

    private void checkAllPermissions()
    {
        checkWriteExternalStoragePermission();
    }

    /**
     * Returns true when the permission is already granted. Otherwise it starts an asynchronous
     * system request and returns false, and the answer arrives later in onRequestPermissionsResult
     * under code 1.
     */
    private boolean checkWriteExternalStoragePermission()
    {
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Same flow as the storage check, but for CAMERA under request code 11.
     */
    private boolean checkCameraPermission()
    {
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_CAMERA);
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Same flow as the storage check, but for CALL_PHONE under request code 12.
     */
    private boolean checkPhoneCallPermission()
    {
        ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    MY_PERMISSIONS_PHONE_CALL);
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientationListener != null) {
            orientationListener.onOrientationChange(newConfig.orientation);
        }
    }

    /**
     * Each request asks for exactly one permission, so only grantResults[0] is read. An empty
     * array, which a cancelled request gives, is reported as not granted. Unknown request codes
     * post nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    EventBus.getDefault().post(new PermissionRespondEvent(PermissionRespondEvent.RequestEventType.PERMISSION_RESPONDED_STORAGE, true));

                } else {
                    EventBus.getDefault().post(new PermissionRespondEvent(PermissionRespondEvent.RequestEventType.PERMISSION_RESPONDED_STORAGE, false));

                }
                return;
            }
            case MY_PERMISSIONS_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    EventBus.getDefault().post(new PermissionRespondEvent(PermissionRespondEvent.RequestEventType.PERMISSION_RESPONDED_CAMERA, true));

                } else {
                    EventBus.getDefault().post(new PermissionRespondEvent(PermissionRespondEvent.RequestEventType.PERMISSION_RESPONDED_CAMERA, false));

                }
                return;
            }
            case MY_PERMISSIONS_PHONE_CALL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    EventBus.getDefault().post(new PermissionRespondEvent(PermissionRespondEvent.RequestEventType.PERMISSION_RESPONDED_PHONE_CALL, true));

                } else {
                    EventBus.getDefault().post(new PermissionRespondEvent(PermissionRespondEvent.RequestEventType.PERMISSION_RESPONDED_PHONE_CALL, false));

                }
                return;
            }
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        continueOnCreate();
    }

    /**
     * The layout must be set before findViewById and initTabHost. The receiver is registered
     * before any token fetch, so a token broadcast later is still handled.
     */
    private void continueOnCreate(){

        setContentView(R.layout.activity_main);

        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver,
                new IntentFilter("tokenReceiver"));

        if (App.notification != null) {
            notification = App.notification;
        }

        coverImage = (ImageView)findViewById(R.id.cover_image);

        initTabHost();

        mainActivity = this;

        // If Play services are missing or outdated, only the error dialog is shown: no token is
        // read or posted, and gcm stays null.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            regid = getRegistrationId(this);
            // An empty result means there is no token, or it was saved under another version code,
            // or it has expired, so a new one is fetched. A valid token is posted again on every
            // launch.
            if (regid.length() == 0) {
                registerBackground();
            } else {
                postNotificationToken();
                Log.v(TAG, "regId: " + regid);
            }

            gcm = GoogleCloudMessaging.getInstance(this);

        } else {
            Dialog connectionDialog = GooglePlayServicesUtil.getErrorDialog(result, this, 42);

            connectionDialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    /**
     * Every menu item opens SettingsActivity; the item chosen is not checked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);

        return true;
    }

    /**
     * Builds one tab tagged "menu" whose content is NavigationActivity, started through an Intent.
     */
    void initTabHost() {
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        String label = "Menu";
        TabHost.TabSpec menu = tabHost.newTabSpec("menu").setIndicator(label).setContent(new Intent(this, NavigationActivity.class));
        tabHost.addTab(menu);
    }

    /**
     * Relies on the static navigationController having been set before this is called.
     */
    public void returnToEnvironmentSelection() {
        User.clearCurrentEnv();

        navigationController.goBackToRoot();
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            Log.v(TAG, "Registration not found.");
            return "";
        }
        // check if app was updated; if so, it must clear registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int                    registeredVersion            = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int                    currentVersion               = getAppVersion(context);
        if (registeredVersion != currentVersion || isRegistrationExpired()) {
            Log.v(TAG, "App version changed or registration expired.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The context argument is not used; the file "com.dalvirel" is opened through this
        // activity in private mode.
        return getSharedPreferences("com.dalvirel", Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            // Looks up this app's own package, so NameNotFoundException is treated as impossible
            // and rethrown unchecked.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private boolean isRegistrationExpired() {
        SharedPreferences prefs            = getGCMPreferences(this);
        // A missing entry defaults to -1, so it always counts as expired. The comparison is
        // strict: with an expiry of 1,000 and a current time of 1,000 the token is not expired,
        // and at 1,001 it is.
        long              expirationTime   = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        long              systemTimeInMSec = System.currentTimeMillis();
        boolean           expired          = systemTimeInMSec > expirationTime;
        return expired;
    }

    /**
     * Reads the token and version from preferences, not from the regid field, so setRegistrationId
     * must have committed first. A new client is built on every call. Both callbacks only dismiss
     * the dialog; the server's answer is not inspected.
     */
    public void postNotificationToken() {
        final SharedPreferences prefs        = getGCMPreferences(this);
        String                  registerid   = prefs.getString(PROPERTY_REG_ID, "");
        int                     appVersion   = prefs.getInt(PROPERTY_APP_VERSION, 0);
        HttpLoggingInterceptor  logging      = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // 40-second connect, read and write timeouts. Application interceptors run in the order
        // they are added, so the body logger records the request before the _token parameter is
        // appended.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(40, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .writeTimeout(40, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .addInterceptor(new Interceptor() {
                    // Appends the current user's token as the _token query parameter to every
                    // request sent by this client.
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request originalRequest = chain.request();
                        HttpUrl url             = originalRequest.url().newBuilder()
                                .addQueryParameter("_token", User.getInstance().getToken())
                                .build();
                        Request.Builder builder = originalRequest.newBuilder().url(url);
                        Request request         = builder.build();
                        return chain.proceed(request);
                    }
                })
                .build();
        String apiUrlTplForRetrofit = Config.getApiUrlTplForRetrofit();
        Retrofit retrofit           = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(apiUrlTplForRetrofit)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NetworkAPI networkAPI = retrofit.create(com.dalvirel.network.NetworkAPI.class);
        // Sends the token with the platform "android" and the stored version code as a string,
        // which is "0" when none is stored.
        networkAPI
                .postNotificationToken(registerid, "android", String.valueOf(appVersion))
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, retrofit2.Response<BaseResponse> response) {
                        MainActivity.this.hideProgress();
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        MainActivity.this.hideProgress();
                    }
                });
    }

    /**
     * Reads the Firebase messaging token, stores it together with the
     * app versionCode in the application's shared preferences and posts it to the server.
     */
    private void registerBackground() {
        try {
            // If the token cannot be read at this point, the exception is swallowed and nothing is
            // stored. tokenReceiver stores and posts a token when one is broadcast later.
            regid = FirebaseMessaging.getInstance().getToken().getResult();

            // Storing before posting matters, because postNotificationToken reads the token back
            // from preferences.
            setRegistrationId(getApplicationContext(), regid);
            postNotificationToken();

        } catch (Exception ex) {
            // the token is not stored when it cannot be read
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void setRegistrationId(Context context, String regId) {
        // Also updates the regid field. The expiry is set one week ahead, for example a current
        // time of 1,000,000,000,000 gives 1,000,604,800,000. commit writes synchronously, so a
        // postNotificationToken call made right after sees the new values.
        final SharedPreferences prefs      = getGCMPreferences(context);
        int                     appVersion = getAppVersion(context);
        Log.v(TAG, "Saving regId on app version " + appVersion);
        regid = regId;
        Log.v(TAG, "regId: " + regid);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);

        long systemTimeInMSec  = System.currentTimeMillis();
        long expirationTime    = systemTimeInMSec + REGISTRATION_EXPIRY_TIME_MS;

        Log.v(TAG, "Setting registration expiry time to " + new Timestamp(expirationTime));
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        editor.commit();
    }

    /**
     * true locks the screen to portrait; false returns to sensor-driven rotation.
     */
    public void restrictPortraitOrientation(boolean bLock) {
        if (bLock) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Receives local broadcasts with the action "tokenReceiver" that are registered in
     * continueOnCreate; an intent without a "token" extra is ignored.
     */
    BroadcastReceiver tokenReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String token = intent.getStringExtra("token");
            if (token != null) {
                // An already stored, current and unexpired token is kept. The broadcast token is
                // only stored and posted when none is valid.
                regid = getRegistrationId(MainActivity.this);
                if (regid.length() == 0) {
                    regid = token;
                    setRegistrationId(MainActivity.this, regid);
                    postNotificationToken();
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showMaintenanceScreen() {
        // The URL uses plain http with Config's image host followed by maintenanceScreenUrl; the
        // cover image is made visible before loading so it covers the content.
        String url = String.format("http://%s%s", Config.getImageHost(), Config.maintenanceScreenUrl);

        coverImage.setVisibility(View.VISIBLE);
        Helper.displayImage(url, coverImage);
    }

    public void hideMaintenanceScreen() {
        coverImage.setVisibility(View.GONE);
    }

    public void showProgress() {
        // Any open dialog is dismissed first, so only one is tracked. The new one is shown on the
        // static mainActivity, with empty title and message, indeterminate and not cancelable.
        hideProgress();

        loadingDialog = OtipoProgressDialog.show(mainActivity, "", "", true, false);
    }

    /**
     * The reference is kept after dismissal, so repeated calls dismiss the same dialog again.
     */
    public void hideProgress() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return from the stopped state; the check prevents a second
        // registration, which EventBus would reject.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs pending finalizers and then ends the whole app process whenever this activity is
        // destroyed.
        System.runFinalization();
        System.exit(0);

        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread. The request type chooses the permission check, and any type
     * not listed does nothing; the outcome returns through onRequestPermissionsResult.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RequestPermissionEvent requestEvent) {
        switch (requestEvent.getType()) {
            case REQUEST_PERMISSION_STORAGE:
            {
                checkWriteExternalStoragePermission();
                break;
            }
            case REQUEST_PERMISSION_CAMERA:
            {
                checkCameraPermission();
                break;
            }
            case REQUEST_PERMISSION_PHONE_CALL:
            {
                checkPhoneCallPermission();
                break;
            }
        }
    }
}
