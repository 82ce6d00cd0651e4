// Stand-in for Google sign-in's client (sign-in service, not rebuilt). Its sign-in intent carries this
// device's Google account; the sign-in service answers the app's startActivityForResult with that intent
// as the result data (RESULT_OK), or with no data when the user cancels.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    /** The id token that the sign-in service issues for this device's Google account. */
    public static final String DEVICE_ID_TOKEN = "google-token-1";

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra("id", "g-1001")
                .putExtra("idToken", DEVICE_ID_TOKEN)
                .putExtra("email", "maya@example.com")
                .putExtra("givenName", "Maya")
                .putExtra("familyName", "Katz");
    }

    public void signOut() {
    }
}
