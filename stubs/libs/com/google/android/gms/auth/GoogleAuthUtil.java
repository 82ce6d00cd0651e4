// Stand-in for Google's auth token utility (sign-in service, not rebuilt): there is no OAuth service here.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

    public static String getToken(Context context, Account account, String scope) throws IOException {
        throw new IOException("No Google auth service in this stand-in");
    }
}
