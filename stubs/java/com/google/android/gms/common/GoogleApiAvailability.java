// Stand-in for Play services' GoogleApiAvailability: in this stand-in Play services are always
// available, so the status is SUCCESS and only another code would be an error to resolve.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int code) {
        return code != ConnectionResult.SUCCESS;
    }
}
