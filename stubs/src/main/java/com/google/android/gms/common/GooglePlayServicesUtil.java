// Stand-in for Google Play services' GooglePlayServicesUtil, not the real SDK: the services are
// always there.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * True for the codes the real SDK lets the user repair: service missing (1), update required
     * (2), disabled (3) and invalid (9).
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return (errorCode >= 1 && errorCode <= 3) || errorCode == ConnectionResult.SERVICE_INVALID;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}
