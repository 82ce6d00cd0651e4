// Stand-in for Google sign-in's account (sign-in service, not rebuilt): the fields of the sign-in result.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.content.Intent;
import android.net.Uri;

public class GoogleSignInAccount {

    private final Intent data;

    GoogleSignInAccount(Intent data) {
        this.data = data;
    }

    public String getServerAuthCode() {
        return null;
    }

    public String getIdToken() {
        return data.getStringExtra("idToken");
    }

    public String getFamilyName() {
        return data.getStringExtra("familyName");
    }

    public String getGivenName() {
        return data.getStringExtra("givenName");
    }

    public String getEmail() {
        return data.getStringExtra("email");
    }

    public String getId() {
        return data.getStringExtra("id");
    }

    /**
     * Always null here; the real account gives the profile photo URL when one exists.
     */
    public Uri getPhotoUrl() {
        return null;
    }

    public Account getAccount() {
        return new Account(getEmail(), "com.google");
    }
}
