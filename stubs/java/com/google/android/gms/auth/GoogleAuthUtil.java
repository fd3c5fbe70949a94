// Stand-in for Play services' GoogleAuthUtil, called by the served GoogleAccountCredential. The
// token for an account is "standin:" + its name, the one the Google API server stand-in accepts;
// there is no token cache, so invalidating a token has nothing to drop.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null)
            throw new GoogleAuthException("No account chosen");
        return "standin:" + accountName;
    }

    public static void invalidateToken(Context context, String token) {
    }
}
