/*
 * Holds the app-wide constant values that screens share: media kinds, numeric screen ids, string
 * keys for extras, push payloads and stored settings, type codes for pushes, menus, tabs and
 * social sources, profile URL prefixes, two color matrices and two mutable startup flags.
 * Preferences reads many of these keys, so the string value decides which stored entry is found,
 * not the field name. Renaming a field is harmless, but changing its string loses any value
 * already saved under the old one.
 */
package com.ic.util;

public class Constants {

    public static final int VIDEO = 1, PHOTO = 0;
    /**
     * These ids are not sorted by value and leave gaps (3 to 7 are unused; HelperFragments opens the locate screen as 11). No two share a
     * number, so check the whole list before adding one.
     */
    public static final int FRAGMENT_RESPONSE = 0,
            FRAGMENT_NEW_REQUEST = 8,
            FRAGMENT_RESPONSE_REPORT = 1, FRAGMENT_ADD_FRIENDS = 9,
            FRAGMENT_NEW_REQUEST_ADVANCED = 10, FRAGMENT_NEW_REQUEST_SUCCESSFUL = 13,
            FRAGMENT_NEW_REQUEST_CONFIRM = 12, FRAGMENT_CHAT = 15, FRAGMENT_REQUEST_RECEIVED = 16,
            FRAGMENT_FRIEND_REQUEST = 18, FRAGMENT_PROFILE_USER = 19, FRAGMENT_SUCCESSFUL = 20,
            FRAGMENT_SUCCESSFUL_WITHOUT_LIST_VIEW = 21,
            FRAGMENT_FRIEND_SELECT = 22,
            FRAGMENT_VIDEO = 23,
            FRAGMENT_VIDEO_REVIEW = 24,
            FRAGMENT_IMAGE_REVIEW = 25,
            FRAGMENT_MEDIA_SINGLE = 26,
            FRAGMENT_IMAGE_REPORT = 27,
            FRAGMENT_PROFILE_EDIT = 28,
            FRAGMENT_CAMERA = 17,
            FRAGMENT_IMAGE = 14,
            FRAGMENT_RESPONSE_SUCCESSFUL = 2;
    /**
     * The extra keys mix lower-case and upper-case values, and only the exact string matters. A
     * sender and a reader must both use the constant rather than a retyped literal.
     */
    public static final String EXTRA_PUSH_ID = "extra_push_id",
            EXTRA_PUSH_TIME = "extra_push_time",
            EXTRA_PUSH_TYPE = "extra_push_type",
            EXTRA_HOME = "extra_home",
            EXTRA_RESPONSES = "extra_responses",
            EXTRA_INFO = "extra_info",
            EXTRA_LOCATION_FULL_INFO = "extra_location_full_info",
            EXTRA_SUCCESSFUL_TYPE = "EXTRA_SUCCESSFUL_TYPE",
            EXTRA_USER_SHORT_INFO = "extra_user_short_info",
            EXTRA_RATING = "extra_rating",
            EXTRA_KARMA = "extra_karma",
            EXTRA_REQUEST_FULL_INFO = "extra_request_full_info",
            EXTRA_MEDIA_LIST = "EXTRA_MEDIA_LIST",
            EXTRA_IMAGE_POSITION = "EXTRA_IMAGE_POSITION",
            EXTRA_MEDIA = "EXTRA_MEDIA",
            EXTRA_FULL_ADDRESS = "EXTRA_FULL_ADDRESS";

    /**
     * These are field names looked up in a push body, so each must match the sender's spelling
     * exactly, including the upper-case ID.
     */
    public static final String PUSH_BODY_MESSAGE = "alert", PUSH_VIDEO = "video",
            PUSH_BODY_ID = "ID", PUSH_BODY_TYPE = "type";

    public static final String PUSH_RECEIVED = "push_received",
            PUSH_ID = "push_id";

    /**
     * The push types run from 0 to 4 with no gaps, so the next free code is 5.
     */
    public static final int PUSH_TYPE_REQUEST_RECEIVED = 0,
            PUSH_TYPE_MESSAGE_RECEIVED = 1,
            PUSH_TYPE_INVITATION_RECEIVED = 2,
            PUSH_TYPE_MEDIA_RECEIVED = 3,
            PUSH_TYPE_RESPOND_RECEIVED = 4;

    public static final int PUSH_NOTIFICATION_ENABLE = 1;

    public static final String AVATAR = "avatar", USER_IMAGE = "user_image";
    public static final String RATING = "rating",
            REGISTERED = "registered",
            MIN_RATING = "min_rating",
            MIN_PUSH_KARMA = "min_push_karma";
    public static final int EVENT_TYPE_JOB = 0;
    public static final int SIZE_100 = 100;
    public static final int SIZE_640 = 640;
    public static final String EMAIL = "email";
    public static final String KARMA = "karma";
    public static final String ADDRESS = "address";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    /**
     * These prefixes carry no scheme. The Facebook one ends in a query parameter that expects an
     * id appended, and the other two end in a slash that expects a path segment.
     */
    public static final String SOCIAL_FACEBOOK_PAGE = "facebook.com/profile.php?id=",
            SOCIAL_TWITTER_PAGE = "twitter.com/",
            SOCIAL_GOOGLE_PAGE = "plus.google.com/";

    /**
     * Preferences stores LAT and LON in the default store and T, UI, TI, FI, GI, LOGIN, TAG and
     * the two Twitter token keys in the shared store. A getter therefore finds a value only in the
     * store its setter used.
     */
    public static final String LAT = "lat", LON = "lon",
            VISIBLE_RADIUS = "camera_projection", TAG = "tag",
            PUSH_NOTIFICATION_ID = "notification",
            TI = "ti", FI = "fi", GI = "gi", LOGIN = "login", CAMERA_POSITION = "camera_position", UI = "ui",
            T = "t", TWITTER_ACCESS_TOKEN_SECRET = "twitter_access_token_secret", TWITTER_ACCESS_TOKEN = "twitter_access_token";
    public static final String COUNT_MY_REQUESTS = "count_my_requests", COUNT_REQUESTS_NEAR_ME = "count_requests_near_me";

    //Menu constants
    public static final int MENU_ITEM_REQUESTS_NEAR_ME = 0, MENU_ITEM_GALLERY = 1,
            MENU_ITEM_PROFILE = 2, MENU_ITEM_FRIENDS = 3,
            MENU_ITEM_SETTINGS = 4, MENU_ITEM_LOGOUT = 5;
    public static final String FULFILLED = "fulfilled", COVER_IMAGE = "cover_image";
    public static final String LOC_VISIBILITY = "loc_visibility";
    /**
     * These flags are not final and live only in memory, so they are back to false whenever the
     * process restarts. Nothing shown here sets them, so the code that sets one must also clear
     * it.
     */
    public static boolean IS_MAIN_ACTIVITY_STARTED = false,
            IS_INCOMING_IMAGE_ACTIVITY_STARTED = false;

    public static final int SMS_REQUEST_CODE = 9912;

    public static final int TWITTER_QUERY_TYPE_GET_INFO = 0;
    public static final int TWITTER_QUERY_TYPE_GET_FRIENDS = 1;
    /**
     * The source types use 0, 1, 2 and 4, with 3 unused, so code must not assume the values are
     * contiguous or use them as array indexes.
     */
    public static final int TYPE_FACEBOOK = 0, TYPE_TWITTER = 1, TYPE_GOOGLE_PLUS = 2, TYPE_CONTACTS = 4;

    public static final int TAB_ITEM_NEAR_ME = 0, TAB_ITEM_MY_REQUESTS = 1;

    /**
     * Each matrix is twenty floats arranged as four rows of five, the layout Android's ColorMatrix
     * takes. Only the diagonal is nonzero, so red, green and blue are each scaled by their own
     * factor with no added offset, and the alpha entry of 1.0 leaves transparency unchanged.
     */
    public static final float[] COLOR_FILTER_MATRIX = {
            0.16078432f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.5019608f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.7137255f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    };
    /**
     * This matrix scales red, green and blue by the same small factor, which darkens the image
     * without shifting its hue; alpha stays at 1.0.
     */
    public static final float[] DARK_FILTER_MATRIX = {
            0.06666667f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.06666667f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.06666667f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    };
}
