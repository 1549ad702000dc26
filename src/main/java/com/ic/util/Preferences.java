/*
 * Exposes every persisted user and app setting as static getters and setters, so callers never
 * handle keys or stores directly. Most values go through AppUtil into either a "shared" or a
 * "default" preference store, and each getter must read from the same store its setter writes to.
 * RateAppObject is saved separately, as a whole object, in its own ComplexPreferences file. A
 * notification id counter is kept only in memory. Logged-in state is derived from the T token, not
 * from any separate stored flag.
 */
package com.ic.util;

import android.content.Context;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.ic.objects.RateAppObject;

import java.util.HashSet;
import java.util.Set;

public class Preferences {

    /**
     * These keys are private to this class. WALKTHROUGH's stored string is spelled differently
     * from its field name, and changing that string would make every existing install show the
     * walkthrough again. PREF_CLICKED_PROCEED backs isFirstLaunch, not a click handler.
     */
    private static final String PREF_FIRST_LOGIN = "PREF_FIRST_LOGIN", PREF_CLICKED_PROCEED = "PREF_CLICKED_PROCEED",
            LAST_TIME_PUSH_RECEIVED = "LAST_TIME_PUSH_RECEIVED", LAST_TIME_GEO_UPDATE = "LAST_TIME_GEO_UPDATE",
            PREF_PUSH_IDS_OPENED = "push_ids", FIRST_TIME_EDIT_PROFILE = "FIRST_TIME_EDIT_PROFILE",
            WALKTHROUGH = "WALKTHROUGHT", PREF_CAMERA_POSITION = "PREF_CAMERA_POSITION",
            FIRST_TIME_INVITE_FRIENDS = "FIRST_TIME_INVITE_FRIENDS",
            PREF_RATE_APP_OBJECT = "PREF_RATE_APP_OBJECT", COMPLEX_PREF_FILE = "ucic_complex_pref";
    /**
     * This counter is not persisted, so it restarts at 0 each time the process starts.
     */
    private static int currentNotificationId = 0;

    public static String getTwitterAccessToken() {
        return AppUtil.getSharedPrefString(Constants.TWITTER_ACCESS_TOKEN);
    }

    public static void setTwitterAccessToken(String token) {
        AppUtil.putSharedPref(Constants.TWITTER_ACCESS_TOKEN, token);
    }

    public static String getTwitterAccessTokenSecret() {
        return AppUtil.getSharedPrefString(Constants.TWITTER_ACCESS_TOKEN_SECRET);
    }

    public static void setTwitterAccessTokenSecret(String token) {
        AppUtil.putSharedPref(Constants.TWITTER_ACCESS_TOKEN_SECRET, token);
    }

    public static String getT() {
        return AppUtil.getSharedPrefString(Constants.T);
    }

    public static void setT(String token) {
        AppUtil.putSharedPref(Constants.T, token);
    }

    /**
     * The push id lives in the default store, unlike the account fields around it that use the
     * shared store.
     */
    public static String getPushId() {
        return AppUtil.getDefaultPrefString(Constants.PUSH_ID);
    }

    public static void setPushId(String pushId) {
        AppUtil.putDefaultPref(Constants.PUSH_ID, pushId);
    }

    public static String getUI() {
        return AppUtil.getSharedPrefString(Constants.UI);
    }

    public static void setUI(String uI) {
        AppUtil.putSharedPref(Constants.UI, uI);
    }

    public static String getTI() {
        return AppUtil.getSharedPrefString(Constants.TI);
    }

    public static void setTI(String tI) {
        AppUtil.putSharedPref(Constants.TI, tI);
    }

    public static String getFI() {
        return AppUtil.getSharedPrefString(Constants.FI);
    }

    public static void setFI(String fI) {
        AppUtil.putSharedPref(Constants.FI, fI);
    }

    public static String getGI() {
        return AppUtil.getSharedPrefString(Constants.GI);
    }

    public static void setGI(String gI) {
        AppUtil.putSharedPref(Constants.GI, gI);
    }

    /**
     * This returns whatever setLogin stored. isLogin does not consult it and tests the T token
     * instead.
     */
    public static String getLogin() {
        return AppUtil.getSharedPrefString(Constants.LOGIN);
    }

    public static String getUsername() {
        return AppUtil.getSharedPrefString(Constants.USERNAME);
    }

    public static void setUsername(String username) {
        AppUtil.putSharedPref(Constants.USERNAME, username);
    }

    public static String getPassword() {
        return AppUtil.getSharedPrefString(Constants.PASSWORD);
    }

    public static void setPassword(String pass) {
        AppUtil.putSharedPref(Constants.PASSWORD, pass);
    }

    public static String getEmail() {
        return AppUtil.getSharedPrefString(Constants.EMAIL);
    }

    public static void setEmail(String email) {
        AppUtil.putSharedPref(Constants.EMAIL, email);
    }

    public static int getKarma() {
        return AppUtil.getSharedPrefInteger(Constants.KARMA);
    }

    public static void setKarma(int karma) {
        AppUtil.putSharedPref(Constants.KARMA, karma);
    }

    public static String getAddress() {
        return AppUtil.getSharedPrefString(Constants.ADDRESS);
    }

    public static void setAddress(String address) {
        AppUtil.putSharedPref(Constants.ADDRESS, address);
    }

    public static int getFulfilled() {
        return AppUtil.getSharedPrefInteger(Constants.FULFILLED);
    }

    public static void setFulfilled(int fulfilled) {
        AppUtil.putSharedPref(Constants.FULFILLED, fulfilled);
    }

    /**
     * The rating is stored as text through Double.toString and parsed back here. For example,
     * setRating(4.5) stores "4.5" and this returns 4.5. Text that is not a valid number is caught
     * and yields 0.
     */
    public static double getRating() {
        double result = 0;
        try {
            result = Double.parseDouble(AppUtil.getSharedPrefString(Constants.RATING));
        } catch (NumberFormatException e) {

        }
        return result;
    }

    public static void setRating(double rating) {
        AppUtil.putSharedPref(Constants.RATING, Double.toString(rating));
    }

    public static String getRegistered() {
        return AppUtil.getSharedPrefString(Constants.REGISTERED);
    }

    public static void setRegistered(String registered) {
        AppUtil.putSharedPref(Constants.REGISTERED, registered);
    }

    public static String getAvatar() {
        return AppUtil.getSharedPrefString(Constants.AVATAR);
    }

    public static void setAvatar(String avatar) {
        AppUtil.putSharedPref(Constants.AVATAR, avatar);
    }

    /**
     * Coordinates are stored as float, so reading one back gives about seven significant digits
     * rather than the double that was passed in. For example, 51.5007292 comes back near 51.50073.
     * A value that was never stored reads as 0.0.
     */
    public static double getLon() {
        return AppUtil.getDefaultPrefFloat(Constants.LON, 0.0f);
    }

    public static void setLon(double lon) {
        AppUtil.putDefaultPref(Constants.LON, (float) lon);
    }

    public static double getLat() {
        return AppUtil.getDefaultPrefFloat(Constants.LAT, 0.0f);
    }

    public static void setLat(double lat) {
        AppUtil.putDefaultPref(Constants.LAT, (float) lat);
    }

    /**
     * The explicit "" default means callers get an empty string, not the helper's own default,
     * when no cover image has been saved. getUserImageUri does the same in the shared store.
     */
    public static String getCoverImageUri() {
        return AppUtil.getDefaultPrefString(Constants.COVER_IMAGE, "");
    }

    public static void setCoverImageUri(String imageUri) {
        AppUtil.putDefaultPref(Constants.COVER_IMAGE, imageUri);
    }

    public static String getUserImageUri() {
        return AppUtil.getSharedPrefString(Constants.USER_IMAGE, "");
    }

    public static void setUserImageUri(String imageUri) {
        AppUtil.putSharedPref(Constants.USER_IMAGE, imageUri);
    }

    public static int getMinPushKarma() {
        return AppUtil.getSharedPrefInteger(Constants.MIN_PUSH_KARMA);
    }

    public static void setMinPushKarma(int minPushKarma) {
        AppUtil.putSharedPref(Constants.MIN_PUSH_KARMA, minPushKarma);
    }

    public static int getLocVisibility() {
        return AppUtil.getSharedPrefInteger(Constants.LOC_VISIBILITY);
    }

    public static void setLocVisibility(int locVisibility) {
        AppUtil.putSharedPref(Constants.LOC_VISIBILITY, locVisibility);
    }

    /**
     * The flag is inverted. The method stores false, and needWalkthrough defaults to true, so a
     * fresh install reports that the walkthrough is needed until this method is called once.
     */
    public static void setWalkthroughtDone() {
        AppUtil.putDefaultPref(WALKTHROUGH, false);
    }

    public static boolean needWalkthrough() {
        return AppUtil.getDefaultPrefBool(WALKTHROUGH, true);
    }

    public static int getTag() {
        return AppUtil.getSharedPrefInteger(Constants.TAG);
    }

    public static void setTag(int tag) {
        AppUtil.putSharedPref(Constants.TAG, tag);
    }

    public static int getMinRating() {
        return AppUtil.getSharedPrefInteger(Constants.MIN_RATING);
    }

    public static void setMinRating(int minRating) {
        AppUtil.putSharedPref(Constants.MIN_RATING, minRating);
    }

    public static int getCountRequestsNearMe() {
        return AppUtil.getSharedPrefInteger(Constants.COUNT_REQUESTS_NEAR_ME);
    }

    public static void setCountRequestsNearMe(int count) {
        AppUtil.putSharedPref(Constants.COUNT_REQUESTS_NEAR_ME, count);
    }

    public static int getCountMyRequests() {
        return AppUtil.getSharedPrefInteger(Constants.COUNT_MY_REQUESTS);
    }

    public static void setCountMyRequests(int count) {
        AppUtil.putSharedPref(Constants.COUNT_MY_REQUESTS, count);
    }

    /**
     * The user counts as logged in exactly when the T token is non-empty. Clearing that token
     * through setT is what logs out, whatever LOGIN holds.
     */
    public static boolean isLogin() {
        return !AppUtil.isEmpty(getT());
    }

    public static void setLogin(String login) {
        AppUtil.putSharedPref(Constants.LOGIN, login);
    }

    /**
     * This returns true until setFirstLaunch(false) is stored. isFirstLogin,
     * isFirstTimeEditProfile and isFirstTimeInviteFriends follow the same pattern, each defaulting
     * to true in the default store.
     */
    public static boolean isFirstLaunch() {
        return AppUtil.getDefaultPrefBool(PREF_CLICKED_PROCEED, true);
    }

    public static void setFirstLaunch(boolean firstLaunch) {
        AppUtil.putDefaultPref(PREF_CLICKED_PROCEED, firstLaunch);
    }

    /**
     * A timestamp that was never saved reads as 0, so the time elapsed since the last update comes
     * out as the whole current epoch time. A check comparing that gap against an interval
     * therefore passes on the first run.
     */
    public static long getLastTimeGeoUpdate() {
        return AppUtil.getSharedPrefLong(LAST_TIME_GEO_UPDATE, 0L);
    }

    public static void setLastTimeGeoUpdate(long currentTimeMillis) {
        AppUtil.putSharedPref(LAST_TIME_GEO_UPDATE, currentTimeMillis);
    }

    public static boolean isFirstLogin() {
        return AppUtil.getDefaultPrefBool(PREF_FIRST_LOGIN, true);
    }

    public static void setFirstLogin(boolean firstLogin) {
        AppUtil.putDefaultPref(PREF_FIRST_LOGIN, firstLogin);
    }

    public static void setLastTimePushReceived(long time) {
        AppUtil.putSharedPref(LAST_TIME_PUSH_RECEIVED, time);
    }

    public static long getLastTimePushReceived() {
        return AppUtil.getSharedPrefLong(LAST_TIME_PUSH_RECEIVED, 0L);
    }

    /**
     * The stored set is copied into a new HashSet before the id is added. This way the set
     * returned by the store is never modified in place, and a new object is handed back to be
     * saved. Adding an id that is already present leaves the set unchanged.
     */
    public static void addOpenedPushId(String id) {
        Set<String> initSet = AppUtil.getSharedPrefStringSet(PREF_PUSH_IDS_OPENED);
        if (initSet == null)
            initSet = new HashSet<>();
        Set<String> newSet = new HashSet<>(initSet);
        newSet.add(id);
        AppUtil.putSharedPref(PREF_PUSH_IDS_OPENED, newSet);
    }

    /**
     * This returns false when no set has ever been written, because the set reads as null until
     * addOpenedPushId first runs. The set is read twice, once for the null check and once for the
     * lookup.
     */
    public static boolean pushIsOpened(String id) {
        return AppUtil.getSharedPrefStringSet(PREF_PUSH_IDS_OPENED) != null
                && AppUtil.getSharedPrefStringSet(PREF_PUSH_IDS_OPENED).contains(id);
    }

    public static boolean isFirstTimeEditProfile() {
        return AppUtil.getDefaultPrefBool(FIRST_TIME_EDIT_PROFILE, true);
    }

    public static void setFirstTimeEditProfile(boolean firstTime) {
        AppUtil.putDefaultPref(FIRST_TIME_EDIT_PROFILE, firstTime);
    }

    public static boolean isFirstTimeInviteFriends() {
        return AppUtil.getDefaultPrefBool(FIRST_TIME_INVITE_FRIENDS, true);
    }

    public static void setFirstTimeInviteFriends(boolean firstTime) {
        AppUtil.putDefaultPref(FIRST_TIME_INVITE_FRIENDS, firstTime);
    }

    /**
     * The object lives in its own file named by COMPLEX_PREF_FILE, apart from both AppUtil stores,
     * so only setRateAppObject changes it.
     */
    public static RateAppObject getRateAppObject() {
        ComplexPreferences complexPreferences = ComplexPreferences.getComplexPreferences(AppUtil.getContext(),
                COMPLEX_PREF_FILE, Context.MODE_PRIVATE);
        return complexPreferences.getObject(PREF_RATE_APP_OBJECT, RateAppObject.class);
    }

    /**
     * A null argument is replaced by a new RateAppObject, so a null is never written. putObject
     * only stages the value, and commit is the call that saves it.
     */
    public static void setRateAppObject(RateAppObject obj) {
        obj = (obj == null) ? new RateAppObject() : obj;
        ComplexPreferences complexPreferences = ComplexPreferences.getComplexPreferences(AppUtil.getContext(),
                COMPLEX_PREF_FILE, Context.MODE_PRIVATE);
        complexPreferences.putObject(PREF_RATE_APP_OBJECT, obj);
        complexPreferences.commit();
    }

    /**
     * This combines the float-stored coordinates, so it yields (0, 0) when no location was ever
     * saved.
     */
    public static LatLng getLatLng() {
        return new LatLng(getLat(), getLon());
    }

    /**
     * The post-increment returns the current value and then advances it, so successive calls give
     * 0, 1, 2 and so on. After setCurrentNotificationId(5), the next call returns 5.
     */
    public static int getCurrentNotificationId() {
        return currentNotificationId++;
    }

    public static void setCurrentNotificationId(int id) {
        currentNotificationId = id;
    }
}
