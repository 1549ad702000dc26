/*
 * Wraps a Google Play services client for the Plus and location APIs; it is built and connected as
 * soon as an instance is constructed. The fragment, when given, or else the activity receives the
 * connection callbacks and the resulting profile, so it must implement those callback interfaces
 * and OnSocialInfoListener, since both are cast to them. The host's connection failure, suspension
 * and activity result events go to onConnectionFailed, onConnectionSuspended and
 * handleActivityResult, which retry sign-in with at most one resolution pending. Once connected,
 * getInfo fetches the current person, converts a larger avatar off the UI thread and reports an
 * InAuth on the UI thread.
 */
package com.ic.social;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.ic.R;
import com.ic.adapter.FriendsAddAdapter;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperImage;
import com.ic.objects.InAuth;
import com.ic.objects.UserShortInfo;
import com.ic.util.AppUtil;
import com.ic.util.L;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class UtilGooglePlus {

    public static final int GOOGLE_PLUS_REQUEST_CODE = 943;

    public static final String GOOGLE_PLUS_INVITE = "GOOGLE_PLUS_INVITE";

    /**
     * Base code for invites: openGooglePlusMessageDialog adds the list position, so position 3
     * yields 9916 and the caller can recover the row.
     */
    public static final int GOOGLE_PLUS_INVITE_REQUEST_CODE = 9913;

    private Activity activity;

    private Fragment fragment;

    private GoogleApiClient googleApiClient;

    /**
     * True while a resolution started by onConnectionFailed is pending; it stops a second
     * resolution from being launched until a non-cancelled result or a failed launch clears it.
     */
    private boolean intentInProgress;


    public UtilGooglePlus(Activity activity) {
        this(activity, null);
    }


    /**
     * A null fragment makes the activity take both the callback and listener roles.
     */
    public UtilGooglePlus(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        createConnection();
    }


    private void createConnection() {
        Scope s = new Scope("https://www.googleapis.com/auth/plus.me");

        // Callbacks go to the fragment when present, else the activity; if that object lacks the
        // interfaces the cast throws ClassCastException.
        googleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) (fragment != null ? fragment : activity))
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) (fragment != null ? fragment : activity))
                .addApi(Plus.API, Plus.PlusOptions.builder().build())
                .addApi(LocationServices.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .addScope(s)
                .build();
        // connect returns at once; success or failure arrives later through the callbacks
        // registered above.
        googleApiClient.connect();
    }


    public void onConnectionFailed(ConnectionResult result) {
        L.v("onConnectionFailed:" + result);

        // A second failure while a resolution is pending, or one without a resolution, shows an
        // error toast instead of launching again.
        if (!intentInProgress && result.hasResolution()) {
            try {
                intentInProgress = true;
                result.startResolutionForResult(activity, GOOGLE_PLUS_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution intent cannot be sent, the flag is cleared and the client
                // reconnects, which can bring a fresh result back here.
                intentInProgress = false;
                googleApiClient.connect();
            }
        } else {
            handleErrorMessage(result.getErrorCode());
        }
    }


    /**
     * Needs a connected client; when there is no current person nothing is reported and the
     * listener is never called.
     */
    public void getInfo() {
        L.v("getInfo");

        if (Plus.PeopleApi.getCurrentPerson(googleApiClient) != null) {
            Person currentPerson = Plus.PeopleApi.getCurrentPerson(googleApiClient);
            downloadImageFromBackground(currentPerson);
        }
    }


    /**
     * Reports the profile at once with an empty avatar, skipping the image conversion that getInfo
     * performs.
     */
    public void createAuth() {
        L.v("getId");

        if (Plus.PeopleApi.getCurrentPerson(googleApiClient) != null) {
            Person currentPerson = Plus.PeopleApi.getCurrentPerson(googleApiClient);
            createAuth(currentPerson, "");
        }
    }


    /**
     * Returns an empty string rather than null when no current person is available.
     */
    public String getId() {
        String ID;

        if (Plus.PeopleApi.getCurrentPerson(googleApiClient) != null) {
            Person currentPerson = Plus.PeopleApi.getCurrentPerson(googleApiClient);
            ID = currentPerson.getId();
        }
        else
            ID = "";

        return ID;
    }


    /**
     * Reads the fused provider's last known fix through the same client, which is why
     * LocationServices.API is added when it is built.
     */
    public LatLng getUserLocation() {
        Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        double lat = location.getLatitude();
        double lng = location.getLongitude();

        return new LatLng(lat, lng);
    }


    public void getFriends(ResultCallback<People.LoadPeopleResult> loadPeopleListener) {
        L.v("getFriends");
        // A null page token requests the first page of visible people; the result is delivered
        // asynchronously to the given callback.
        PendingResult<People.LoadPeopleResult> list = Plus.PeopleApi.loadVisible(googleApiClient, null);
        list.setResultCallback(loadPeopleListener);
    }


    /**
     * The avatar is converted on a new thread, and the result is posted back so createAuth and the
     * listener run on the UI thread.
     */
    private void downloadImageFromBackground(final Person person) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The URL is first rewritten by scaleImageUrl to ask for the 150-pixel version
                // when it ends in sz=50.
                final String imageBase64 = HelperImage.convertImageToByteBase64String(UtilGooglePlus.scaleImageUrl(person.getImage().getUrl()));

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createAuth(person, imageBase64);
                    }
                });
            }
        }).start();
    }


    /**
     * Fills id, display name, current location, account name, avatar and the literal jpg; the
     * remaining slots stay null.
     */
    private void createAuth(Person person, String avatar) {
        InAuth inAuth = new InAuth(null, null, person.getId(), null, createName(person), null, person.getCurrentLocation(),
                Plus.AccountApi.getAccountName(googleApiClient), avatar, "jpg");

        createListener(inAuth);
    }


    private void createListener(InAuth inAuth) {
        // Same fragment-else-activity rule as the connection callbacks; the chosen object must
        // implement OnSocialInfoListener.
        final OnSocialInfoListener listener = (OnSocialInfoListener) (fragment != null ? fragment : activity);
        listener.onGetInfo(inAuth, SocialType.GOOGLE_PLUS);
    }


    private String createName(Person person) {
        return person.getDisplayName();
    }


    public void onConnectionSuspended(int cause) {
        L.v("onConnectionSuspended:" + cause);
        // Reconnects immediately on any suspension cause.
        googleApiClient.connect();
    }


    public void handleActivityResult(int requestCode, int responseCode, Intent intent) {
        // A cancelled resolution leaves intentInProgress true, so later failures go to the error
        // toast instead of relaunching; any other result clears it and reconnects unless a
        // connection is already in progress.
        if (requestCode == GOOGLE_PLUS_REQUEST_CODE && responseCode != Activity.RESULT_CANCELED) {
            intentInProgress = false;
            if (!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        }
    }


    private void handleErrorMessage(int errorCode) {
        // Two codes get specific messages; every other code gets the generic one.
        switch (errorCode) {
            case ConnectionResult.SIGN_IN_REQUIRED:
                AppUtil.showLongToast("Sign In Required");
                break;

            case ConnectionResult.SERVICE_INVALID:
                AppUtil.showLongToast("Your device does not have Play Store");
                break;

            default:
                AppUtil.showLongToast("Some error occured");
                break;
        }
    }


    /**
     * Builds a Plus share intent with the user at pos as the sole recipient, identified by its UI
     * field and named by Username, and starts it with request code pos plus
     * GOOGLE_PLUS_INVITE_REQUEST_CODE.
     */
    public static void openGooglePlusMessageDialog(int pos, FriendsAddAdapter adapter, Activity activity) {
        UserShortInfo clickedUser = adapter.getUserInfoByPosition(pos);
        ArrayList<Person> recipients = new ArrayList<Person>();
        recipients.add(PlusShare.createPerson(clickedUser.UI, clickedUser.Username));
        // The text is the shared link placed between two string resources.
        Intent shareIntent = new PlusShare.Builder(activity)
                .setType("text/plain").setText(AppUtil.getStringRes(R.string.come_to_ucic_1) + " " + HelperCommon.sharedLink() + " ."
                        + AppUtil.getStringRes(R.string.come_to_ucic_2))
                .setRecipients(null, recipients)
                .getIntent();

        activity.startActivityForResult(shareIntent, pos + GOOGLE_PLUS_INVITE_REQUEST_CODE);
    }


    /**
     * The image is copied under the app's external data directory and scanned, and the share
     * starts only in the scan callback with the content Uri the scanner returns.
     */
    public static void shareImage(final Activity activity, final File image, final String message) {
        if (!AppUtil.isMediaStorageMounted()) {
            AppUtil.showLongToast("Image can't be shared, because SD Card is currently unmounted");
        } else {
            // The copy's name wraps the original name, so photo.png becomes
            // share_imagephoto.png.jpg.
            File share = new File(AppUtil.getAppExternalDataDirectory(), "share_image" + image.getName() + ".jpg");

            try {
                AppUtil.copyFile(image, share);
            } catch (IOException e) {
                L.e(e);
                AppUtil.showLongToast("Error. Please, try again.");
                // A failed copy ends here, so no scan or share is attempted.
                return;
            }

            MediaScannerConnection.scanFile(activity, new String[]{share.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            try {
                                ContentResolver cr = activity.getContentResolver();
                                // The MIME type comes from the content resolver for the scanned
                                // Uri rather than from the file name.
                                String mime = cr.getType(uri);

                                Intent shareIntent = new PlusShare.Builder(activity)
                                        .setType(mime)
                                        .setText(AppUtil.isEmpty(message) ? "" : message)
                                        .addStream(uri)
                                        .getIntent();

                                activity.startActivityForResult(shareIntent, 211);
                            } catch (Exception e) {
                                L.e(e);
                                AppUtil.showLongToast("Error. Please,try again.");
                            }
                        }
                    });
        }
    }


    /**
     * clearDefaultAccount needs a connected client, so it runs before disconnect. When not
     * connected, close only disconnects, which also stops a connection still in progress.
     */
    public void close() {
        if (googleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(googleApiClient);
        }
        googleApiClient.disconnect();
    }


    /**
     * Null passes through as null, and only a URL ending in sz=50 is rewritten; for example
     * ...photo.jpg?sz=50 becomes ...photo.jpg?sz=150, while ...?sz=50&x=1 is returned unchanged.
     * replace changes every occurrence of sz=50, not only the final one.
     */
    public static String scaleImageUrl(String oldUrl) {
        String newUrl = oldUrl;
        if (oldUrl == null) {
            newUrl = null;
        } else {
            if (oldUrl.endsWith("sz=50")) {
                newUrl = oldUrl.replace("sz=50", "sz=150");

                return newUrl;
            }
        }

        return newUrl;
    }

}
