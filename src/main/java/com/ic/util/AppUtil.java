/*
 * Most helpers read the one static context set by init; those throw NullPointerException if called
 * before it, except isDebuggable, which returns false. Preferences live in two separate files: the
 * named "shared" store and PreferenceManager's default store, each with its own put and get
 * helpers, and both are wiped by removeAllPrefs. Every write uses apply, so it is visible to reads
 * at once and written to disk in the background. The last activity is held weakly and can be read
 * back as null at any time.
 */
package com.ic.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

/**
 * Static helpers over the application context: resources, toasts, progress dialogs, keyboard,
 * connectivity, preferences and picture files. init must run first (IcApplication.onCreate), since
 * several classes read resources through this class in their static initialisers.
 */
public class AppUtil {

    /**
     * Name of the "shared" store. The "default" store is PreferenceManager's.
     */
    private static final String SHARED_PREFS_NAME = "ic_prefs";

    /**
     * Set by the chat screen while it is in the foreground; PushMessageReceiver then passes chat
     * pushes to it instead of showing a dialog.
     */
    public static boolean isChatActivityRunning;

    /**
     * Whatever context init receives is kept for the life of the process, so an activity passed
     * here would stay in memory.
     */
    private static Context context;
    /**
     * Null until setLastActivity is first called; getLastActivity handles that case as well as a
     * collected activity.
     */
    private static WeakReference<Activity> lastActivity;

    public static void init(Context appContext) {
        // No guard: a later call replaces the context.
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    // Resources

    public static Resources getResourcesInstance() {
        return context.getResources();
    }

    public static String getStringRes(int resId) {
        return context.getString(resId);
    }

    @SuppressWarnings("deprecation")
    public static int getColorRes(int resId) {
        // Uses the theme-less getColor overload, deprecated from API 23, which is why the warning
        // is suppressed.
        return context.getResources().getColor(resId);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawableRes(int resId) {
        return context.getResources().getDrawable(resId);
    }

    public static int getIntegerRes(int resId) {
        return context.getResources().getInteger(resId);
    }

    public static float getDimenRes(int resId) {
        return context.getResources().getDimension(resId);
    }

    public static DisplayMetrics getDisplayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    // UI

    public static void showLongToast(String text) {
        // Shown through the stored context, so no activity is needed; the calling thread must have
        // a Looper, usually the main thread.
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showLongToast(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Creates the dialog without showing it.
     */
    public static ProgressDialog getProgressDialog(Context activityContext, int messageResId) {
        return getProgressDialog(activityContext, activityContext.getString(messageResId));
    }

    public static ProgressDialog getProgressDialog(Context activityContext, String message) {
        ProgressDialog progressDialog = new ProgressDialog(activityContext);
        progressDialog.setMessage(message);
        return progressDialog;
    }

    /**
     * Accepts null, because several Requester overloads pass no dialog.
     */
    public static void showProgressDialog(ProgressDialog progressDialog) {
        // The isShowing check makes repeated calls harmless.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public static void dismissProgressDialog(ProgressDialog progressDialog) {
        // Mirrors showProgressDialog: a null or hidden dialog is ignored.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token picks the window whose keyboard closes; the context only
        // supplies the manager.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // getCurrentFocus is null when nothing has focus, so the decor view, which carries the
        // same window token, is used instead.
        hideKeyboard(view != null ? view : activity.getWindow().getDecorView());
    }

    /**
     * The clear button is shown only while the field has text; clicking it empties the field.
     */
    public static void setClearableListeners(final EditText editText, final View clearButton) {
        // Sets the starting state, because the watcher only reacts to later edits.
        clearButton.setVisibility(editText.length() > 0 ? View.VISIBLE : View.GONE);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires afterTextChanged, which hides the button.
                editText.setText("");
            }
        });
    }

    public static void showSmsClient(Activity activity, String body, String phone) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        intent.putExtra("sms_body", body);
        // The result arrives in the activity's onActivityResult under Constants.SMS_REQUEST_CODE.
        activity.startActivityForResult(intent, Constants.SMS_REQUEST_CODE);
    }

    /**
     * Held weakly, so a destroyed activity is not kept alive.
     */
    public static void setLastActivity(Activity activity) {
        // Each call replaces the previous reference.
        lastActivity = new WeakReference<>(activity);
    }

    public static Activity getLastActivity() {
        return lastActivity != null ? lastActivity.get() : null;
    }

    // Device state

    public static boolean hasInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null with no active network; isConnected is false while a
        // network is still connecting.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True if either the GPS or the network provider is switched on.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isMediaStorageMounted() {
        // Only a read-write mount counts; read-only media gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False before init, so L stays silent until the context is known.
     */
    public static boolean isDebuggable() {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isApi16OrHigher() {
        // JELLY_BEAN is API level 16.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static String getUniqueDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Strings

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, 32 characters.
     */
    public static String getMD5(String s) {
        try {
            // MD5 gives 16 bytes, and each becomes two hex characters, so the result has 32.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask turns the signed byte into 0..255, so -1 prints as "ff", and %02x pads
                // 0x0a to "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Neither exception is expected, since every Java platform must provide MD5 and UTF-8,
            // so they are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    // Preferences: "shared" store

    private static SharedPreferences getSharedPrefs() {
        // The framework returns the same cached instance for a name, so looking it up on each call
        // is cheap.
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putSharedPref(String key, String value) {
        getSharedPrefs().edit().putString(key, value).apply();
    }

    public static void putSharedPref(String key, int value) {
        getSharedPrefs().edit().putInt(key, value).apply();
    }

    public static void putSharedPref(String key, long value) {
        getSharedPrefs().edit().putLong(key, value).apply();
    }

    public static void putSharedPref(String key, Set<String> value) {
        getSharedPrefs().edit().putStringSet(key, value).apply();
    }

    public static String getSharedPrefString(String key) {
        // A missing key gives "" rather than null.
        return getSharedPrefString(key, "");
    }

    public static String getSharedPrefString(String key, String defValue) {
        return getSharedPrefs().getString(key, defValue);
    }

    public static int getSharedPrefInteger(String key) {
        // A missing key gives 0.
        return getSharedPrefs().getInt(key, 0);
    }

    public static long getSharedPrefLong(String key, long defValue) {
        return getSharedPrefs().getLong(key, defValue);
    }

    /**
     * Null when nothing is stored under the key.
     */
    public static Set<String> getSharedPrefStringSet(String key) {
        // Callers must not modify the returned set; copy it before changing it.
        return getSharedPrefs().getStringSet(key, null);
    }

    // Preferences: "default" store

    private static SharedPreferences getDefaultPrefs() {
        // A separate file from SHARED_PREFS_NAME, so the same key can hold different values in the
        // two stores.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void putDefaultPref(String key, String value) {
        getDefaultPrefs().edit().putString(key, value).apply();
    }

    public static void putDefaultPref(String key, float value) {
        getDefaultPrefs().edit().putFloat(key, value).apply();
    }

    public static void putDefaultPref(String key, boolean value) {
        getDefaultPrefs().edit().putBoolean(key, value).apply();
    }

    public static String getDefaultPrefString(String key) {
        return getDefaultPrefString(key, "");
    }

    public static String getDefaultPrefString(String key, String defValue) {
        return getDefaultPrefs().getString(key, defValue);
    }

    public static float getDefaultPrefFloat(String key, float defValue) {
        return getDefaultPrefs().getFloat(key, defValue);
    }

    public static boolean getDefaultPrefBool(String key, boolean defValue) {
        return getDefaultPrefs().getBoolean(key, defValue);
    }

    /**
     * Clears both stores (logout).
     */
    public static void removeAllPrefs() {
        // Both stores are emptied in memory at once, so a read right after logout sees the
        // defaults.
        getSharedPrefs().edit().clear().apply();
        getDefaultPrefs().edit().clear().apply();
    }

    // Files and pictures

    public static File getAppExternalDataDirectory() {
        // Can return null when shared storage is not available; isMediaStorageMounted reports that
        // state.
        return context.getExternalFilesDir(null);
    }

    public static void copyFile(File src, File dst) throws IOException {
        // The nested finally blocks close the input even when opening or writing the output fails.
        // dst is created or overwritten.
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // read may return fewer bytes than the buffer holds, so only that count is
                // written; -1 marks the end.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the bitmap as JPEG; a null bitmap writes nothing. Errors are only logged.
     */
    public static void savePicture(File file, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Quality 100 is the highest JPEG setting. The boolean result of compress is not
                // checked.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Callers get no sign of failure beyond the log.
            L.e(e);
        }
    }

    /**
     * The TAG_ORIENTATION value, e.g. "6" for a picture to turn by 90 degrees, or null if absent.
     */
    public static String getExifOrientation(String path) throws IOException {
        // The constructor reads the file and throws IOException if it cannot.
        return new ExifInterface(path).getAttribute(ExifInterface.TAG_ORIENTATION);
    }

    /**
     * Scales the bitmap down so its longer side is at most maxSide, keeping the aspect ratio, and
     * turns it upright by the EXIF orientation (null or "" means no turn).
     */
    public static Bitmap resizeBitmapAspectRatioAndRotate(Bitmap bitmap, int maxSide, String exifOrientation) {
        Matrix matrix = new Matrix();
        // For example, 4000x3000 with maxSide 1024 gives a scale of 0.256 and a 1024x768 result.
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // A bitmap already within maxSide is not scaled, so it is never enlarged.
        if (longSide > maxSide) {
            float scale = (float) maxSide / longSide;
            matrix.postScale(scale, scale);
        }
        // ORIENTATION_NORMAL leads to no rotation below. A value that is not a number throws
        // NumberFormatException.
        int orientation = isEmpty(exifOrientation) ? ExifInterface.ORIENTATION_NORMAL : Integer.parseInt(exifOrientation);
        // Only the three pure rotations are applied; other orientation values get no turn.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            // The rotation follows the scale, so the earlier 1024x768 result turns into 768x1024.
            matrix.postRotate(90);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
        }
        // filter=true smooths the scaled pixels. The new bitmap covers the whole source.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
