/*
 * Registers the device for GCM push messages once Play Services is available and no push ID is
 * stored, saving the new ID in Preferences. register keeps the given context in a static field
 * that checkPlayServices and the background task read later. The GoogleCloudMessaging instance is
 * also kept in a static field and created on first use.
 */
package com.ic.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ic.R;
import com.ic.util.AppUtil;
import com.ic.util.L;
import com.ic.util.Preferences;

public class GcmRegister {
  private static Context context;
  private static final int MAX_TRIES = 5;

  private static GoogleCloudMessaging gcm;

  public static void register(Context context, ProgressDialog progressDialog) {
    GcmRegister.context = context;
    // Check device for Play Services APK. If check succeeds, proceed with
    // GCM registration.
    if (checkPlayServices()) {
      // A stored push ID skips registration, so calls after a successful attempt do nothing.
      if (AppUtil.isEmpty(Preferences.getPushId())) {
        registerInBackground(progressDialog);
      }
    } else {
      L.e("No valid Google Play Services APK found.");
    }
  }

    private static boolean checkPlayServices() {
      boolean isSupported = true;
      int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
      if (resultCode != ConnectionResult.SUCCESS) {
        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
          // The context is cast to Activity here, so callers must pass an Activity whenever Play
          // Services may report a recoverable error; 1 is the request code returned to that
          // activity.
          Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, ((Activity) context),
            1);
          errorDialog.show();
        } else {
          L.e("play services are not available");
        }
        // Any result other than SUCCESS, recoverable or not, makes register skip registration.
        isSupported = false;
      }
    return isSupported;
    }

    /**
     * Registers the application with GCM servers asynchronously,
     * retrying up to {@code MAX_TRIES} times.
     * <p/>
     * Stores the registration ID in the application's preferences.
     * @param progressDialog dialog with "please wait"
     */
    private static void registerInBackground(final ProgressDialog progressDialog) {
      AppUtil.showProgressDialog(progressDialog);
      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          // Tries run back to back with no delay. An empty ID or an exception moves on to the next
          // try, and after five failures nothing is stored.
          for (int i = 0; i < MAX_TRIES; i++) {
            L.e("try #" + (i + 1));
            String pushId;
            try {
              if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
              }
              pushId = gcm.register(AppUtil.getStringRes(R.string.gcm_sender_id));
              if (!AppUtil.isEmpty(pushId)) {
                Preferences.setPushId(pushId);
                return null;
              }
            } catch (Exception ex) {
              L.e(ex);
            }
          }
          return null;
        }

        @Override
        protected void onPostExecute(Void result) {
          // Closes the dialog whether or not an ID was obtained.
          AppUtil.dismissProgressDialog(progressDialog);
        }
      }.execute();
    }
}
