// Stand-in for the Facebook SDK's Graph request (sign-in service, not rebuilt): the "me" request answers,
// on the main thread, with the profile of the Facebook account that signed in on this device.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = new JSONObject();
            try {
                if (LoginManager.DEVICE_ACCESS_TOKEN.equals(accessToken.getToken())) {
                    me.put("id", "fb-2001").put("first_name", "Maya").put("last_name", "Katz")
                            .put("email", "maya@example.com");
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            callback.onCompleted(me, new GraphResponse());
        });
    }
}
