// Stand-in for the Facebook SDK's login manager (sign-in service, not rebuilt). Logging in starts the
// Facebook login activity for a result; that activity answers with RESULT_OK and the access token of the
// Facebook account signed in on this device (the login intent carries it), or RESULT_CANCELED.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 64206;

    /** The access token that Facebook issues for the account signed in on this device. */
    public static final String DEVICE_ACCESS_TOKEN = "facebook-token-1";

    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN).putExtra("access_token", DEVICE_ACCESS_TOKEN), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public static class Callbacks implements CallbackManager {
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE) {
                return false;
            }
            FacebookCallback<LoginResult> callback = instance.callback;
            String token = data == null ? null : data.getStringExtra("access_token");
            if (resultCode == Activity.RESULT_OK && token != null) {
                AccessToken accessToken = new AccessToken(token);
                AccessToken.setCurrentAccessToken(accessToken);
                callback.onSuccess(new LoginResult(accessToken));
            } else {
                callback.onCancel();
            }
            return true;
        }
    }
}
