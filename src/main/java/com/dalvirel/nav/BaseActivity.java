/*
 * Base screen that every activity can extend for shared behaviour: it colours the status bar,
 * hides the keyboard, applies the saved interface language and reports screen starts and stops to
 * analytics on API level 31 and lower. It offers a wait dialog, alert and error dialogs, toasts,
 * and finish-and-start navigation with slide animations. A push token flow keeps one ID in private
 * preferences together with the app version code and a seven-day expiry, and posts it to the
 * server when it is new. createRetrofit builds the API client that appends the user's token and a
 * language code to every request.
 */
package com.dalvirel.nav;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dalvirel.App;
import com.dalvirel.R;
import com.dalvirel.control.WaitDialog;
import com.dalvirel.etc.Config;
import com.dalvirel.etc.OtipoProgressDialog;
import com.dalvirel.etc.User;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.network.response.BaseResponse;
import com.dalvirel.ui.activity.EnvironmentsActivity;
import com.dalvirel.ui.activity.LoginActivity;
import com.dalvirel.ui.dialog.OtipoConfirmDialog;
import com.dalvirel.ui.dialog.OtipoDialog;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BaseActivity extends FragmentActivity {

    /**
     * Keys into the preferences file returned by getGCMPreferences.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
    /**
     * 1000 * 3600 * 24 * 7 = 604,800,000 ms, seven days; the int product fits below 2,147,483,647
     * before widening to long.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;

    /**
     * Last known push token; overwritten by getRegistrationId, setRegistrationId and the token
     * callbacks.
     */
    String mRegistrationId;
    GoogleCloudMessaging gcm;

    /**
     * Only set on API level 31 or lower, and null otherwise.
     */
    Tracker mTracker;

    public OtipoProgressDialog loadingDialog;

    /**
     * Created in onCreate, so showProgress and hideProgress work only after it.
     */
    WaitDialog mWaitDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Clearing the translucent flag and asking the window to draw bar backgrounds are what let
        // setStatusBarColor take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.otipo_main));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The same API level 31 check guards onStart and onStop, so analytics calls only run where
        // the tracker was set up.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.S) {
            App app = (App) getApplication();
            // Get tracker.
            mTracker = app.getDefaultTracker();
            mTracker.setScreenName("Nav Activity");
        }

        mWaitDialog = new WaitDialog(this);

        // Runs at the end of onCreate, so a subclass that inflates its views after super.onCreate
        // gets strings in the chosen language.
        updateLocaleIfNeeded();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.S) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.S) {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // If initGCM never ran, the receiver has no registration and this call does nothing.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        super.onDestroy();
    }

    /**
     * Empty hooks here and below are for subclasses to override.
     */
    public void onNavResume() {
    }

    /**
     * Reads "interfaceLanguage"; the "_default" value maps to English rather than the device
     * language. Locale.setDefault changes the process-wide default, not just this activity.
     */
    protected void updateLocaleIfNeeded() {
        String localeStr = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("interfaceLanguage", "_default");

        if (localeStr.equals("_default")) {
            localeStr = "en";
        }

        Locale locale = new Locale(localeStr);
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Skips a second show while the dialog is visible; any exception from show is printed and
     * swallowed.
     */
    protected void showProgress() {
        try {
            if (!mWaitDialog.isShowing()) {
                mWaitDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void hideProgress() {
        mWaitDialog.dismiss();
    }

    public void showMaintenanceScreen() {}

    public void hideMaintenanceScreen() {}

    /**
     * Sends the stored token and the app version code saved with it, defaults "" and 0, with
     * platform "android". The reply and any failure are both ignored, so nothing is retried.
     */
    public void postNotificationToken() {
        final SharedPreferences prefs = getGCMPreferences(this);
        String token = prefs.getString(PROPERTY_REG_ID, "");
        int verCode = prefs.getInt(PROPERTY_APP_VERSION, 0);

        Retrofit retrofit = createRetrofit();
        NetworkAPI service = retrofit.create(NetworkAPI.class);

        Call<BaseResponse> call = service.postNotificationToken(token, "android", String.valueOf(verCode));
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
            }
        });
    }

    /**
     * The logout case is chosen by substring match on two server messages; only button index 1 on
     * such an error clears the user session and environment and returns to login, while every
     * other message just shows the dialog.
     */
    protected void reportApiError(String err) {
        boolean isInvalidToken = err.contains("Invalid token") || err.contains("There is problem getting workspaces");

        OtipoConfirmDialog alert = new OtipoConfirmDialog(this, getString(R.string.please_note), err, false);

        alert.setButtonNames(getString(R.string.ok), getString(R.string.cancel));

        alert.setOnDialogButtonClickedListener(new OtipoDialog.OnDialogButtonClickedListener() {
            @Override
            public void onButtonClicked(int idx) {
                switch (idx) {
                    case 1:
                        if (isInvalidToken) {
                            User user = User.getInstance();
                            user.clearDateCache();
                            user.setToken(null);
                            user.setDidLogin(false);
                            User.clearCurrentEnv();

                            Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                            // goBack does not add this flag itself, so it must be set here to
                            // clear the stack down to the login screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            goBack(intent, true);
                        }
                        break;
                }
            }
        });

        alert.show();
    }

    protected void alert(String title, String msg) {
        OtipoConfirmDialog alert = new OtipoConfirmDialog(this, title, msg, true);

        alert.setButtonNames(getString(R.string.ok), getString(R.string.cancel));

        alert.setOnDialogButtonClickedListener(new OtipoDialog.OnDialogButtonClickedListener() {
            @Override
            public void onButtonClicked(int i) {
            }
        });

        alert.show();
    }

    /**
     * Hides the wait dialog first so it is not left over the error; the message goes in the
     * position that alert uses for the title, with a generic text below it.
     */
    protected void errorAlert(String msg) {
        hideProgress();

        OtipoConfirmDialog alert = new OtipoConfirmDialog(this, msg, getString(R.string.something_went_wrong), false);
        alert.show();
    }

    /**
     * The View parameter gives this the signature Android needs for a layout onClick attribute.
     */
    public void backPressed(View view) {
        goBack();
    }

    @Override
    public void onBackPressed() {
        try {
            goBack();
        } catch (Exception ignored) {
        }
    }

    /**
     * The reverse slide, entering from the left, marks backward navigation.
     */
    public void goBack() {
        this.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Finishes this activity before starting the next one. clearTop only chooses the backward
     * animation; it adds no intent flags, so callers set those themselves.
     */
    public void goBack(Intent intent, boolean clearTop) {
        this.finish();

        if (clearTop) {
            ActivityOptions options = ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_left, R.anim.slide_out_right);
            startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
        }
    }

    public void goForward(String transition, Intent intent) {
        // Animated by default.
        goForward(transition, intent, true);
    }

    /**
     * Slide in from the right marks forward navigation.
     */
    public void goForward(String transition, Intent intent, boolean withAnimation) {
        if (withAnimation) {
            ActivityOptions options = ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_right, R.anim.slide_out_left);
            startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
        }

    }

    /**
     * Finishes this screen and starts the environment picker, then clears the current environment.
     */
    public void changeEnvironment() {
        Intent intent = new Intent(this, EnvironmentsActivity.class);

        goBack(intent, true);
        User.clearCurrentEnv();
    }

    public String t(int id) {
        return getResources().getString(id);
    }

    /**
     * SENSOR lets rotation follow the device in any direction.
     */
    public void restrictPortraitOrientation(boolean restrict) {
        if (restrict) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onOrientationChange(newConfig.orientation);
    }

    public void onOrientationChange(int orientation) {
    }

    /**
     * Handles the local "tokenReceiver" broadcast. A new token is stored and posted only when no
     * valid ID exists, meaning missing, saved under another app version or expired; otherwise it
     * is ignored even if it differs.
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra("token");
            if (token != null) {
                mRegistrationId = getRegistrationId(BaseActivity.this);
                if (mRegistrationId.length() == 0) {
                    mRegistrationId = token;
                    setRegistrationId(BaseActivity.this, mRegistrationId);
                    postNotificationToken();
                }
            }
        }
    };

    /**
     * Adds the token receiver once, however often it is called; onDestroy removes it. Without Play
     * services, an error dialog with request code 42 is shown. A valid stored ID is posted right
     * away, and a new Firebase token once it is stored.
     */
    protected void initGCM() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));

        // With Play services present, a valid stored ID is posted again on each call, and an empty
        // one starts an asynchronous token fetch.
        int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (code == ConnectionResult.SUCCESS) {
            mRegistrationId = getRegistrationId(this);
            if (mRegistrationId.length() == 0) {
                registerBackground();
            } else {
                postNotificationToken();
            }

            gcm = GoogleCloudMessaging.getInstance(this);

        } else {
            GooglePlayServicesUtil.getErrorDialog(code, this, 42).show();
        }
    }

    /**
     * Saves the token, the current version code and an expiry seven days ahead, e.g. saved at
     * 1,000,000 ms it expires at 605,800,000 ms; commit writes synchronously before
     * postNotificationToken reads the same keys.
     */
    private void setRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);

        mRegistrationId = regId;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        editor.commit();
    }

    /**
     * Returns "" unless a token exists for this exact version code and has not expired; the
     * Integer.MIN_VALUE default makes a missing version count as a mismatch.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            return "";
        }
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion || isRegistrationExpired()) {
            return "";
        }
        return registrationId;
    }

    /**
     * A failed fetch returns silently, leaving the ID empty until a later initGCM or a token
     * broadcast.
     */
    private void registerBackground() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }

                mRegistrationId = task.getResult();
                setRegistrationId(BaseActivity.this, mRegistrationId);
                postNotificationToken();
            }
        });
    }

    protected SharedPreferences getGCMPreferences(Context context) {
        // Always this activity's "com.dalvirel" private preferences file, whichever context is
        // passed.
        return this.getSharedPreferences("com.dalvirel", Context.MODE_PRIVATE);
    }

    /**
     * Reports the installed version code; a missing package becomes a RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private boolean isRegistrationExpired() {
        final SharedPreferences prefs = getGCMPreferences(this);

        // The -1 default means a token saved without an expiry always counts as expired.
        long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);

        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * Builds a new client on every call. The language parameter is "he" for a saved "iw" or "he",
     * any case, and "en" for anything else, including "_default". Because the logging interceptor
     * is added first, it logs each request before the second interceptor appends _token and lang.
     */
    public Retrofit createRetrofit() {
        String basicUrlTpl = Config.getApiUrlTplForRetrofit();

        String localeStr = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("interfaceLanguage", "_default");

        String paramLangTemp = "en";
        if (localeStr.equalsIgnoreCase("iw") || localeStr.equalsIgnoreCase("he")) {
            paramLangTemp = "he";
        }

        // The anonymous interceptor can only capture an effectively final variable, and
        // paramLangTemp is reassigned, so this copy is needed.
        final String paramLang = paramLangTemp;

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Connect and read timeouts are five minutes each.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.MINUTES)
                .addInterceptor(interceptor)
                .addInterceptor(new okhttp3.Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                        Request request = chain.request();
                        // The token is read when each request is sent, so a later login or logout
                        // affects calls made through an existing client.
                        HttpUrl url = request.url().newBuilder()
                                .addQueryParameter("_token", User.getInstance().getToken())
                                .addQueryParameter("lang", paramLang)
                                .build();

                        request = request.newBuilder().url(url).build();
                        return chain.proceed(request);
                    }
                }).build();

        return new Retrofit.Builder()
                .client(client)
                .baseUrl(basicUrlTpl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public void showToast(int messageId) {
        Toast.makeText(BaseActivity.this, messageId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String message) {
        Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the given view's window token, so the view must belong to the window whose keyboard
        // should close.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
