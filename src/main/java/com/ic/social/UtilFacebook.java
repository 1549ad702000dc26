/*
 * Drives Facebook sign-in, own-profile and friends lookups, and link sharing for one host
 * activity, optionally with a fragment receiving the results. Each public entry point records a
 * FacebookActionType and, when no access token exists, starts a login instead. The login callback
 * registered in the constructor then calls handleActionType, which reruns the pending action now
 * that a token exists. The host must forward onActivityResult here, or login and share-dialog
 * results never reach these callbacks. Results go to the fragment if there is one, else the
 * activity, cast to OnSocialInfoListener or OnFacebookGetFriendsListener.
 */
package com.ic.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ic.R;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperImage;
import com.ic.objects.InAuth;
import com.ic.util.AppUtil;
import com.ic.util.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilFacebook {
    public static final int FACEBOOK_REQUEST_CODE = 64206;
    private static final String PUBLISH_ACTIONS = "publish_actions";
    public static final int AVATAR_SIZE = 100;
    List<String> permissions = new ArrayList<>();
    /**
     * Scopes asked for by each read-permission login, whichever entry point started it.
     */
    private List<String> readPermissions = Arrays.asList("public_profile", "email", "user_friends");
    /**
     * Every path here that starts a login sets this first, so handleActionType does not see null
     * after a login started by this class.
     */
    private FacebookActionType actionType;
    /**
     * Receives the forwarded activity results. The login callback and each ShareDialog register on
     * it.
     */
    private CallbackManager callbackManager;
    private Activity activity;
    private Fragment fragment;
    private ProgressDialog progressDialog;
    /**
     * url and imageUrl are kept in fields so that a share interrupted by login can be rebuilt
     * later by the private postPhoto.
     */
    private String url;
    private String imageUrl;

    public UtilFacebook(Activity activity, ProgressDialog progressDialog) {
        this(activity, null, progressDialog);
    }

    public UtilFacebook(Activity activity, Fragment fragment, ProgressDialog progressDialog) {
        // The SDK is initialised before CallbackManager and LoginManager are used.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        this.progressDialog = progressDialog;
        this.activity = activity;
        this.fragment = fragment;
        callbackManager = CallbackManager.Factory.create();
        registerCallback();
    }

    private void registerCallback() {
        // LoginManager.getInstance is process-wide; each new UtilFacebook registers its own
        // callback manager with it.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AppUtil.dismissProgressDialog(progressDialog);
                L.e(loginResult.getRecentlyGrantedPermissions() + "");
                // Progress is dismissed first; the rerun action may show it again for its own
                // request.
                handleActionType();
            }

            @Override
            public void onCancel() {
                AppUtil.dismissProgressDialog(progressDialog);
                AppUtil.showLongToast("Login Canceled");
            }

            @Override
            public void onError(FacebookException exception) {
                AppUtil.dismissProgressDialog(progressDialog);
                AppUtil.showLongToast("Error happened:" + exception.getLocalizedMessage());
                L.e(exception);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.e("onActivityResult");
        // Hands the result to the SDK, which then calls the login or share callback registered on
        // callbackManager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    protected void handleActionType() {
        // Reached only after a successful login. For SHARE it calls the no-argument postPhoto,
        // which reads the stored url and imageUrl.
        switch (actionType) {
            case LOGIN:
                login();
                break;
            case GETID:
                getId();
                break;
            case FRIENDSLIST:
                getFriends();
                break;
            case SHARE:
                postPhoto();
                break;
        }
    }

    public void getId() {
        actionType = FacebookActionType.GETID;
        if (AccessToken.getCurrentAccessToken() == null) {
            loginWithReadPermissions();
        } else {
            // With a token already present, only the user id is reported, without any Graph
            // request.
            createListener(new InAuth(AccessToken.getCurrentAccessToken().getUserId()));
        }
    }

    private void loginWithReadPermissions() {
        AppUtil.showProgressDialog(progressDialog);
        closeSession();
        // Shows progress first; the login callback dismisses it on success, cancel or error.
        LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
    }

    private void createListener(InAuth inAuth) {
        // The fragment wins when it is non-null; whichever host is chosen must implement
        // OnSocialInfoListener.
        OnSocialInfoListener listener = (OnSocialInfoListener) (fragment == null ? activity : fragment);
        listener.onGetInfo(inAuth, SocialType.FACEBOOK);
    }

    public void login() {
        L.e("login");
        actionType = FacebookActionType.LOGIN;
        if (AccessToken.getCurrentAccessToken() == null) {
            loginWithReadPermissions();
        } else {
            getMyInfo();
        }
    }

    public void getMyInfo() {
        L.e("getMyInfo");
        // Without a token this returns with no progress, no request and no callback.
        if (AccessToken.getCurrentAccessToken() != null) {
            AppUtil.showProgressDialog(progressDialog);
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    // Null means the Graph call failed and getResponseString has already dismissed
                    // progress and shown a toast.
                    String responseJson = getResponseString(response);
                    if (responseJson != null) {
                        L.v(responseJson);
                        FacebookProfile jsonFacebookProfile = (FacebookProfile) getObjectFromJsonString(responseJson, FacebookProfile.class);
                        // A profile without an email shows an error dialog and reports nothing to
                        // the host.
                        if (AppUtil.isEmpty(jsonFacebookProfile.email)) {
                            AppUtil.dismissProgressDialog(progressDialog);
                            showError();
                        } else {
                            // Location is the location name or "" (see getLocation), and the image
                            // format is given as "jpg". The avatar is added afterwards by
                            // getAvatar.
                            final InAuth inAuth = new InAuth(jsonFacebookProfile.id, null, null, null, jsonFacebookProfile.name, null, getLocation(jsonFacebookProfile), jsonFacebookProfile.email, null, "jpg");
                            // Progress stays on screen until the avatar step finishes and the host
                            // is called.
                            getAvatar(inAuth);
                        }

                    }

                }
            });
            // Without fields the reply holds only id and name; email and location must be asked for.
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,email,location");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    private String getLocation(FacebookProfile jsonFacebookProfile) {
        // A profile with no location key parses to a null location and yields "", so the host
        // never gets null here.
        return jsonFacebookProfile.location != null ? jsonFacebookProfile.location.name : "";
    }

    public void getAvatar(final InAuth inAuth) {
        // The avatar conversion runs on a new thread; the dialog and listener calls are then moved
        // back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The picture URL is built from inAuth.FI.
                inAuth.avatar = HelperImage.convertImageToByteBase64String(getImageUrl(inAuth.FI));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.dismissProgressDialog(progressDialog);
                        createListener(inAuth);
                    }
                });
            }
        }).start();
    }

    public String getImageUrl(String id) {
        // For id "123" this is the url_facebook_graph string followed by "123/picture?type=large".
        return AppUtil.getStringRes(R.string.url_facebook_graph) + id + "/picture?type=large";
    }

    protected Object getObjectFromJsonString(String response, Class<?> c) {
        // A new Gson is created on each call and maps JSON keys onto fields of the same name.
        // Callers cast the returned Object to the class they passed in.
        Gson jsonMarshaller = new GsonBuilder().create();
        return jsonMarshaller.fromJson(response, c);
    }

    private String getResponseString(GraphResponse response) {
        String s;
        // The error path dismisses progress and shows the Graph error message itself, so callers
        // only test for null.
        if (response.getError() != null) {
            AppUtil.dismissProgressDialog(progressDialog);
            AppUtil.showLongToast("Error happened:" + response.getError().getErrorUserMessage());
            s = null;
        } else {
            // The raw JSON text is returned so Gson can parse it, instead of using the JSONObject
            // or JSONArray the SDK supplies.
            s = response.getRawResponse();
        }
        return s;
    }

    private void showError() {
        HelperCommon.showSimpleDialog(activity, AppUtil.getStringRes(R.string.error), AppUtil.getStringRes(R.string.facebook_error_message), false, null, 0, 0);
    }


    public void getFriends() {
        actionType = FacebookActionType.FRIENDSLIST;
        if (AccessToken.getCurrentAccessToken() == null) {
            loginWithReadPermissions();
        } else {
            AppUtil.showProgressDialog(progressDialog);
            // The reply's data array is parsed into FacebookFriendsResponse.
            GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
                @Override
                public void onCompleted(JSONArray objects, GraphResponse response) {
                    String responseJson = getResponseString(response);
                    if (responseJson != null) {
                        // Dismissed here for success; the error path was dismissed inside
                        // getResponseString.
                        AppUtil.dismissProgressDialog(progressDialog);
                        L.v(responseJson);
                        FacebookFriendsResponse friendsResponse = (FacebookFriendsResponse) getObjectFromJsonString(responseJson, FacebookFriendsResponse.class);
                        // If the reply has no data key, Gson leaves the list null and the listener
                        // receives null.
                        createGetFriendsListener(friendsResponse.data);
                    }
                }
            });
            request.executeAsync();
        }
    }

    private String id;

    private void createGetFriendsListener(ArrayList<FacebookProfile> list) {
        OnFacebookGetFriendsListener listener = (OnFacebookGetFriendsListener) (fragment == null ? activity : fragment);
        listener.onGetFacebookFriends(list);
    }

    public void postPhoto(String url, String imageUrl) {
        // Stored before any login so that handleActionType can rebuild the same share afterwards.
        this.url = url;
        this.imageUrl = imageUrl;
        actionType = FacebookActionType.SHARE;
        if (AccessToken.getCurrentAccessToken() == null) {
            // A share without a token takes two steps. A read-scope login runs first; its success
            // reruns the private postPhoto, which may then start a second, publish-scope login if
            // the dialog can't show.
            loginWithReadPermissions();
        } else {
            L.v("" + AccessToken.getCurrentAccessToken().getPermissions());
            postPhoto();
        }
    }

    private void loginWithPublishPermissions() {
        AppUtil.showProgressDialog(progressDialog);
        // Asks for publish_actions alone; the read scopes come from the earlier login.
        LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList(PUBLISH_ACTIONS));
    }

    private void postPhoto() {
        // After a publish login succeeds, handleActionType calls this method again with actionType
        // still SHARE.
        if (!hasPublishPermission()) {
            loginWithPublishPermissions();
        } else {
            ShareDialog shareDialog = new ShareDialog(activity);
            // Registering on the shared callbackManager lets the forwarded onActivityResult
            // deliver the dialog's outcome to shareCallback.
            shareDialog.registerCallback(callbackManager, shareCallback);
            L.v("" + Uri.parse(url));
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle("Sent from uCiC")
                    .setImageUrl(Uri.parse(imageUrl))
                    .setContentUrl(Uri.parse(url))
                    .build();
            // The dialog is preferred. ShareApi is used only when the dialog can't be shown, and
            // by hasPublishPermission that means the token already holds publish_actions.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                shareDialog.show(linkContent);
            } else {
                AppUtil.showProgressDialog(progressDialog);
                // Progress is shown only for the ShareApi path; shareCallback dismisses it for
                // every outcome.
                ShareApi.share(linkContent, shareCallback);
            }
        }
    }

    /**
     * All three outcomes dismiss the progress dialog before showing their toast.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            AppUtil.dismissProgressDialog(progressDialog);
            AppUtil.showLongToast("Canceled");

        }

        @Override
        public void onError(FacebookException error) {
            AppUtil.dismissProgressDialog(progressDialog);
            Log.d("HelloFacebook", String.format("Error: %s", error.toString()));
            AppUtil.showLongToast("Error happened");

        }

        @Override
        public void onSuccess(Sharer.Result result) {
            AppUtil.dismissProgressDialog(progressDialog);
            AppUtil.showLongToast(R.string.photo_posted_successfully);
        }
    };

    private boolean hasPublishPermission() {
        // True whenever the share dialog can be shown, even without publish_actions. For example,
        // when the dialog can't show and the token has only read scopes, this is false and
        // postPhoto starts a publish login.
        return ShareDialog.canShow(ShareLinkContent.class) || (AccessToken.getCurrentAccessToken() != null
                && AccessToken.getCurrentAccessToken().getPermissions().contains(PUBLISH_ACTIONS));
    }

    public String getStoredId() {
        return id;
    }

    public static void closeSession() {
        // Checks that the SDK is initialised, so a call made before any instance has set it up
        // does nothing; it logs out only when a token exists.
        if (FacebookSdk.isInitialized() && AccessToken.getCurrentAccessToken() != null)
            LoginManager.getInstance().logOut();
    }


}
