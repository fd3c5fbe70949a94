// Stand-in for Play services' GooglePlayServicesUtil: the error dialog is a plain message with the code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {
    public static Dialog getErrorDialog(int code, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + code)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
