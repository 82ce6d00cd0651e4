/*
 * Signs a user in by username and password, Facebook or Google, and moves on to the environments
 * screen once a profile has loaded. Each path ends in requestAuth or requestAuthBySocial, whose
 * callbacks hand a successful LoginResponse to processLoginResponse. That method either opens
 * two-factor entry when an OTP token is present, or stores the session token in the User singleton
 * and then fetches the profile. Social sign-in starts in onFacebookLogin or onGoogleLogin, and its
 * result comes back through onActivityResult, which routes by request code. The view fields are
 * filled by ButterKnife.bind in onCreate, so they stay null on the early redirect path.
 */
package com.dalvirel.ui.activity;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.dalvirel.R;
import com.dalvirel.etc.Config;
import com.dalvirel.etc.Helper;
import com.dalvirel.etc.User;
import com.dalvirel.event.LanguageChangedEvent;
import com.dalvirel.nav.BaseActivity;
import com.dalvirel.network.NetworkAPI;
import com.dalvirel.network.response.LoginResponse;
import com.dalvirel.network.response.ProfileResponse;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity {

    /**
     * Bound in onCreate and prefilled with the last username saved in User; requestAuth reads it
     * again, trimmed, when sending.
     */
    EditText etUserName;

    /**
     * onTogglePassword flips its input type between hidden and visible; its text is sent
     * untrimmed, unlike the username.
     */
    EditText etPassword;

    /**
     * Shown with a remote image by showMaintenanceScreen and hidden again by
     * hideMaintenanceScreen.
     */
    ImageView coverImage;

    /**
     * Set in onCreate after binding and cleared in onDestroy; it stays null when onCreate
     * redirects a user who is already logged in.
     */
    public static LoginActivity loginActivity;

    /**
     * Request code sent with the Google sign-in intent; onActivityResult compares against it to
     * tell Google results from all others.
     */
    static final int GOOGLE_SIGN_IN = 20000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // To bypass login if already logged in
        if (User.getInstance().isLoggedIn()) {
            startActivity(new Intent(this, EnvironmentsActivity.class));
            // Finishing before setContentView means no views are bound and neither social login is
            // set up, so the return must skip the rest of onCreate.
            finish();

            return;
        }

        setContentView(R.layout.activity_login);

        ButterKnife.bind(this);
        loginActivity = this;

        etUserName.setText(User.getInstance().getLastUsername());
        // The username is restored here, but the password always starts empty.
        etPassword.setText("");

        // The keyboard's Go action on the password field submits like the login button, and
        // returning true consumes it; any other action returns false and falls through to default
        // handling.
        etPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                hideKeyboard(v);
                onLogin(null);
                return true;
            }

            return false;
        });

        initFacebookLogin();
        initializeGoogleService();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscriber is registered only while the activity is started, so language changes
        // posted while it is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loginActivity = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item, whichever one was picked, opens settings.
        onSettings(null);
        return true;
    }

    /* Facebook login */
    private void initFacebookLogin() {
        // onActivityResult forwards every non-Google result to this manager, which passes it to
        // the callback registered below.
        mFacebookCallBackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mFacebookCallBackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The token string is taken now because the Graph callback runs later and
                        // sends it to the server.
                        final String accessToken = loginResult.getAccessToken().getToken();
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                (object, response) -> {
                                    try {
                                        // getString throws JSONException when a requested field is
                                        // missing from the response; the catch only prints the
                                        // trace, so no server login happens.
                                        String fbId = object.getString("id");
                                        String firstName = object.getString("first_name");
                                        String lastName = object.getString("last_name");
                                        String email = object.getString("email");
                                        String profileImageUrl ="https://graph.facebook.com/" + fbId + "/picture?type=small";

                                        // Call server.
                                        doLoginByFacebook(email, accessToken);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // Limits the me request to these fields; the callback above reads id, the
                        // two names and email from them.
                        parameters.putString("fields", "id,first_name,last_name,email,picture");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling only removes the progress indicator; no message is shown.
                        hideProgress();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        hideProgress();
                        // An authorization failure while a Facebook token is still cached logs out
                        // of Facebook and shows a fixed message; any other error shows the
                        // exception's own message.
                        if (exception instanceof FacebookAuthorizationException) {
                            if (AccessToken.getCurrentAccessToken() != null) {
                                LoginManager.getInstance().logOut();
                                showToast("We found issue on facebook login. Please try again.");
                                return;
                            }
                        }

                        showToast(exception.getMessage());
                    }
                });
    }

    /* Google Login */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Because the ID token is requested with the server client id, the signed-in account carries
     * the token that is later sent to the server.
     */
    private void initializeGoogleService() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    /* Actions */
    public void onSettings(View v) {
        // The new screen slides in from the right while this one slides out to the left.
        startActivity(new Intent(this, SettingsActivity.class),
                ActivityOptions.
                        makeCustomAnimation(LoginActivity.this, R.anim.slide_in_right, R.anim.slide_out_left).
                        toBundle());
    }

    public void onForgotPassword(View v) {
        startActivity(new Intent(this, PasswordResetActivity.class));
    }

    public void onTogglePassword(View v) {
        // The whole input type is compared, so only the exact hidden-password value switches to
        // visible; any other value, including the visible one, switches to hidden.
        int selInputType = etPassword.getInputType();
        if (selInputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    public void onLogin(View v) {
        hideKeyboard(etPassword);

        String userName = etUserName.getText().toString().trim();
        // Only the username is checked; an empty password still reaches the server even though the
        // message asks for both.
        if (TextUtils.isEmpty(userName)) {
            showToast("Please, enter username and password");
            return;
        }

        // Saved before the request, so the username is restored on the next launch even if this
        // login fails.
        User.getInstance().setLastUsername(userName);
        requestAuth();
    }

    public void onGoogleLogin(View view) {
        // Clears the previously signed-in Google account so the sign-in intent asks for an account
        // again.
        mGoogleSignInClient.signOut();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
    }

    public void onFacebookLogin(View view) {
        // The result returns through onActivityResult, which hands it to the callback manager and
        // so to the callback set up in initFacebookLogin.
        LoginManager.getInstance().logInWithReadPermissions(
                this, Arrays.asList("public_profile", "email"));
    }

    /* Requests */
    void requestAuth() {
        // Progress is hidden on every outcome, either by the error branches below or by
        // processLoginResponse.
        showProgress();
        NetworkAPI api = createRetrofit().create(NetworkAPI.class);
        // The username is trimmed to match the emptiness check in onLogin; the password is sent
        // exactly as typed.
        Call<LoginResponse> call = api.login(etUserName.getText().toString().trim(), etPassword.getText().toString());

        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(final Call<LoginResponse> call, final Response<LoginResponse> response) {
                LoginResponse resp = response.body();
                // Retrofit leaves the body null for a non-2xx response, and a body can also report
                // failure. Both cases fail here, but only the second has a server message to show.
                boolean isOk = (resp != null && resp.isSuccess());
                if (isOk) {
                    processLoginResponse(resp);
                } else {
                    hideProgress();
                    reportApiError(resp != null ? resp.getErrorMessage() : "Failed to login. Please check your username and password.");
                }
            }

            @Override
            public void onFailure(final Call<LoginResponse> call, final Throwable t) {
                hideProgress();
                // Network or parsing failures get the same generic message as a rejected password.
                reportApiError("Failed to login. Please check your username and password.");
            }
        });
    }

    /*
      Login by social(facebook, google)
    */
    void requestAuthBySocial(final String token, String serviceName) {
        showProgress();
        // These fixed values go unchanged with every social login.
        String buildType = "release";
        String deviceType = "android";
        NetworkAPI api = createRetrofit().create(NetworkAPI.class);
        // token is the Facebook access token or the Google ID token, and serviceName tells which
        // one it is.
        Call<LoginResponse> call = api.loginBySocial(token, serviceName, deviceType, buildType);

        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(final Call<LoginResponse> call, final Response<LoginResponse> response) {
                LoginResponse resp = response.body();
                boolean isOk = (resp != null && resp.isSuccess());
                if (isOk) {
                    processLoginResponse(resp);
                } else {
                    hideProgress();
                    reportApiError(resp != null ? resp.getErrorMessage() : "Failed to login. Please check your username and password.");
                }
            }

            @Override
            public void onFailure(final Call<LoginResponse> call, final Throwable t) {
                hideProgress();
                reportApiError("Failed to login. Please check your username and password.");
            }
        });
    }

    /**
     * Called only for a successful response, so resp is never null here.
     */
    private void processLoginResponse(LoginResponse resp) {
        hideProgress();

        // A non-empty OTP token means a second factor is required: no session token is stored, and
        // the OTP token goes to TwoFactorAuthenticateActivity instead.
        if (!TextUtils.isEmpty(resp.getOtpToken())) {
            // login ok but logged out yet because of 2 factor authentication
            Intent intent = new Intent(this, TwoFactorAuthenticateActivity.class);
            intent.putExtra(TwoFactorAuthenticateActivity.PARAM_OTP_TOKEN, resp.getOtpToken());
            goForward("", intent, true);
        } else {
            // The cache is cleared and the new token stored before either request below is made.
            User.getInstance().clearDateCache();
            User.getInstance().setToken(resp.getToken());
            User.getInstance().setDidLogin(true);

            // Send notification token to server
            postNotificationToken();

            // Get profile
            requestProfile();

        }
    }

    /**
     * Progress was already hidden in processLoginResponse, so this request runs without an
     * indicator; the hideProgress calls below have nothing left to hide.
     */
    void requestProfile() {
        NetworkAPI api = createRetrofit().create(NetworkAPI.class);
        Call<ProfileResponse> call = api.getProfile();
        call.enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(final Call<ProfileResponse> call, final Response<ProfileResponse> response) {
                hideProgress();
                ProfileResponse resp = response.body();

                boolean isOk = (resp != null && resp.isSuccess());

                // The user moves on only after the profile is saved, and finish removes the login
                // screen from the back stack.
                if (isOk) {
                    // succeeded to login successfully
                    User.getInstance().setProfile(resp.getProfile());

                    goForward("", new Intent(LoginActivity.this, EnvironmentsActivity.class), false);
                    finish();
                } else {
                    // A failed profile fetch keeps the user on this screen, while the stored token
                    // and the logged-in flag set earlier stay in place.
                    reportApiError(resp != null ? resp.getErrorMessage() : "Error!");
                }
            }

            @Override
            public void onFailure(final Call<ProfileResponse> call, final Throwable t) {
                hideProgress();
                reportApiError("Error!");
            }
        });
    }

    @Override
    public void showMaintenanceScreen() {
        // The URL is built from the configured image host plus the maintenance path, over plain
        // http.
        String imageUrl = String.format("http://%s%s", Config.getImageHost(), Config.maintenanceScreenUrl);
        coverImage.setVisibility(View.VISIBLE);
        Helper.displayImage(imageUrl, coverImage);
    }

    @Override
    public void hideMaintenanceScreen() {
        coverImage.setVisibility(View.GONE);
    }

    // This method will be called when a LanguageChangedEvent is posted (in the UI thread)
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LanguageChangedEvent event) {
        // Update locale
        updateLocaleIfNeeded();
    }


    /*
        Facebook login callback
    */

    private CallbackManager mFacebookCallBackManager;

    /**
     * The email is accepted but not sent; requestAuthBySocial receives only the token and shows
     * progress again itself.
     */
    private void doLoginByFacebook(String email, String token){
        showProgress();
        requestAuthBySocial(token, "facebook");
    }

    private void doLoginByGoogle(String email, String token){
        showProgress();

        requestAuthBySocial(token, "google");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Progress is hidden for every result, Google or not, before the result is inspected.
        hideProgress();

        // Only GOOGLE_SIGN_IN is handled as Google; every other request code goes to the Facebook
        // manager.
        if (requestCode == GOOGLE_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Throws ApiException when sign-in failed or was cancelled; the status code is
                // then shown in a toast and no server login happens.
                GoogleSignInAccount account = task.getResult(ApiException.class);

                String idToken = "";

                // You can read these inforamtion.
                String authCode = account.getServerAuthCode();
                // This token is present because initializeGoogleService requested an ID token, and
                // it is the value sent to the server.
                idToken = account.getIdToken();
                String familyName = account.getFamilyName();
                String givenName = account.getGivenName();
                String email = account.getEmail();
                String userId = account.getId();
                String profileUrl ="";
                try {
                    // getPhotoUrl may return null for an account without a photo; the empty catch
                    // then leaves profileUrl empty.
                    profileUrl = account.getPhotoUrl().toString();
                } catch (Exception e){

                }

                try {
                    String accessToken = GoogleAuthUtil.getToken(
                            this,
                            account.getAccount(),
                            "oauth2:profile email");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Only the ID token is used for the server login.
                doLoginByGoogle(email, idToken);

            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                showToast("signInResult:failed code=" + e.getStatusCode());
            }

        } else{
            // Lets the Facebook SDK deliver the login result to the callback registered in
            // initFacebookLogin.
            boolean isFaceBook = mFacebookCallBackManager.onActivityResult(requestCode, resultCode, data);

            if(isFaceBook){

            }
        }
    }

}
