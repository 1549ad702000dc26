/*
 * Signs a user in to Twitter through twitter4j and uses the resulting client for image posts,
 * direct messages and follower queries. loginOrAuthorize chooses by whether an access token is
 * stored in Preferences: without one it starts TwitterLoginTask for the OAuth flow, which
 * dealWithTwitterResponse completes when given a redirect URL starting with CALLBACK_URL; with one
 * it rebuilds a client from the stored token and secret and hands it straight to the fragment, or
 * the activity when no fragment is given. saveAccessTokenToPrefs writes the stored pair and close
 * blanks it, so the next login starts the OAuth flow again. Posting and messaging run on plain
 * threads and report on the UI thread.
 */
package com.ic.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.ic.R;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.util.L;
import com.ic.util.Preferences;

import java.io.File;

import twitter4j.PagableResponseList;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class UtilTwitter {

    /**
     * Number of followers requested per page in getFriends.
     */
    public static final int COUNT = 200;

    private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";

    private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    /**
     * Redirect prefix; dealWithTwitterResponse ignores any URL that does not start with it.
     */
    static final String CALLBACK_URL = "sign-via-twitter-to-ic:///";

    /**
     * Builds a new client on every call, configured with only the consumer key and secret; it
     * carries no user token until one is set.
     */
    private static Twitter getTwitter() {
        ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
        configurationBuilder.setOAuthConsumerKey(CONSUMER_KEY);
        configurationBuilder.setOAuthConsumerSecret(CONSUMER_SECRET);


        Configuration configuration = configurationBuilder.build();

        return new TwitterFactory(configuration).getInstance();
    }


    public static void loginOrAuthorize(Activity activity, Fragment fragment, ProgressDialog pd) {
        // An empty stored token sends the user through the full OAuth flow.
        if (AppUtil.isEmpty(Preferences.getTwitterAccessToken()))
            loginNewUser(activity, fragment, pd);
        else
            loginAuthorisedUser(activity, fragment);
    }


    private static void loginNewUser(Activity activity, Fragment fragment, ProgressDialog pd) {
        L.v("twitter:loginNewUser");
        // Passes null request token and verifier, whereas authoriseNewUser passes both.
        new TwitterLoginTask(activity, fragment, getTwitter(), null, null, pd).execute();
    }


    private static void loginAuthorisedUser(Activity activity, Fragment fragment) {
        L.v("twitter:loginAuthorisedUser");

        // The client is rebuilt from the stored pair with no request made here, so the token is
        // not checked before the listener receives it.
        AccessToken at = new AccessToken(Preferences.getTwitterAccessToken(), Preferences.getTwitterAccessTokenSecret());
        Twitter twitter = getTwitter();
        twitter.setOAuthAccessToken(at);

        createListenerOnLoaded(activity, fragment, twitter);
    }

    static void dealWithTwitterResponse(Activity activity, Fragment fragment, String url, RequestToken reqToken, ProgressDialog pd) {
        L.v("twitter:dealWithTwitterResponse");

        Uri uri = Uri.parse(url);

        if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
            // For ...?oauth_token=a&oauth_verifier=b the verifier is b; an absent parameter is
            // passed on as null.
            String oauthVerifier = uri.getQueryParameter("oauth_verifier");

            authoriseNewUser(activity, fragment, oauthVerifier, reqToken, pd);
        }
    }


    private static void authoriseNewUser(Activity activity, Fragment fragment, String oauthVerifier, RequestToken reqToken,
                                         ProgressDialog pd) {
        L.v("twitter:authoriseNewUser");

        new TwitterLoginTask(activity, fragment, getTwitter(), reqToken, oauthVerifier, pd).execute();
    }

    /**
     * Both parts are stored so loginAuthorisedUser can rebuild the AccessToken later.
     */
    static void saveAccessTokenToPrefs(AccessToken accessToken) {
        Preferences.setTwitterAccessToken(accessToken.getToken());
        Preferences.setTwitterAccessTokenSecret(accessToken.getTokenSecret());
    }


    public static void startGetInfoTask(Twitter twitter, Activity activity, Fragment fragment) {
        // The query-type constant selects which request the task performs.
        new TwitterQueryTask(twitter, activity, fragment, Constants.TWITTER_QUERY_TYPE_GET_INFO).execute();
    }


    public static void createListenerOnLoaded(Activity activity, Fragment fragment, Twitter twitter) {
        OnTwitterLoadingFinishedListener listener;
        // Fragment takes precedence; whichever is chosen must implement
        // OnTwitterLoadingFinishedListener or the cast throws.
        if (fragment == null)
            listener = (OnTwitterLoadingFinishedListener) activity;
        else
            listener = (OnTwitterLoadingFinishedListener) fragment;

        listener.onLoaded(twitter);
    }


    public static void close() {
        // Blanking the pair makes the next loginOrAuthorize take the new-user path.
        Preferences.setTwitterAccessToken("");
        Preferences.setTwitterAccessTokenSecret("");
    }


    /**
     * The dialog is shown before the upload starts and dismissed on the UI thread afterwards. On
     * failure the toast shows Twitter's error message, or the plain error text when it has none.
     */
    public static void postImage(final File file, final Twitter twitter, final Activity activity, final ProgressDialog progressDialog, final String message) {
        AppUtil.showProgressDialog(progressDialog);

        new Thread(new Runnable() {
            /**
             * Written on the worker thread and read by the UI runnable that follows it; each
             * postImage call has its own.
             */
            String postMessage;

            @Override
            public void run() {
                try {
                    // The message text and the file as attached media go out in a single
                    // updateStatus call, a network request, hence the worker thread.
                    StatusUpdate status = new StatusUpdate(message);
                    status.setMedia(file);

                    twitter4j.Status postResponse = twitter.updateStatus(status);

                    L.e(postResponse.toString());

                    postMessage = AppUtil.getStringRes(R.string.photo_posted_successfully);
                } catch (TwitterException e) {
                    L.e(e);
                    // A failure with no message from Twitter, such as a network error, shows
                    // the plain error text.
                    postMessage = AppUtil.isEmpty(e.getErrorMessage()) ? AppUtil.getStringRes(R.string.error) : e.getErrorMessage();
                }

                // Dismissing the dialog and showing the toast happen on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.dismissProgressDialog(progressDialog);
                        AppUtil.showLongToast(postMessage);
                    }
                });
            }
        }).start();
    }


    public static void startGetFriendsTask(Twitter twitter, Activity activity, Fragment fragment, long twitterCursor) {
        TwitterQueryTask task = new TwitterQueryTask(twitter, activity, fragment, Constants.TWITTER_QUERY_TYPE_GET_FRIENDS);
        // The cursor selects which page of followers the task fetches.
        task.setCursor(twitterCursor);
        task.execute();
    }


    /**
     * Both getId and getFollowersList can throw TwitterException; either failure is logged and
     * null is returned, so callers must handle null.
     */
    public static PagableResponseList<User> getFriends(Twitter twitter, long cursor) {
        PagableResponseList<User> friendsList = null;
        try {
            friendsList = twitter.getFollowersList(twitter.getId(), cursor, COUNT);
        } catch (TwitterException e) {
            L.e(e);
        }
        return friendsList;
    }


    /**
     * The listener receives null on success or a non-null error text on failure, always on the UI
     * thread.
     */
    public static void sendMessage(final Activity activity, final Twitter twitter, final long userId, final String message, final OnMessageSendListener onMessageSendListener) {
        new Thread(new Runnable() {
            String errorMessage = null;

            @Override
            public void run() {
                try {
                    twitter.sendDirectMessage(userId, message);
                } catch (TwitterException e) {
                    // Stays non-null on every failure, a network error included.
                    errorMessage = AppUtil.isEmpty(e.getErrorMessage()) ? AppUtil.getStringRes(R.string.error) : e.getErrorMessage();
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onMessageSendListener.onSend(errorMessage);
                    }
                });
            }
        }).start();
    }


    /**
     * onSend gets null when the message was sent and an error text otherwise.
     */
    public interface OnMessageSendListener {
        void onSend(String errorMessage);
    }
}
