/*
 * Runs one Twitter REST query on a background thread; the query is chosen by the type passed at
 * construction. The info query turns its result into an InAuth and hands it to the host, using the
 * fragment as the listener when there is one and the activity otherwise. The followers query reads
 * the page set by setCursor and keeps it in friendsList.
 */
package com.ic.social;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.ic.helper.HelperImage;
import com.ic.objects.InAuth;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.util.L;

import twitter4j.PagableResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * type 0 fetches the signed-in user and avatar, then reports them to the host (a failed fetch only
 * shows "Failed"). type 1 loads one page of followers at the current cursor; onPostExecute reports
 * nothing for it.
 */
public class TwitterQueryTask extends AsyncTask<Void, Void, Void> {
    /**
     * Page size asked for in each followers request.
     */
    public static final int COUNT = 200;
    private Twitter twitter;
    private Activity activity;
    private Fragment fragment;
    private int type;
    private PagableResponseList<User> friendsList;
    private OnSocialInfoListener listener;
    private String avatarBase64String;
    private User user;
    /**
     * Must be set through setCursor before execute; otherwise it stays 0.
     */
    private long cursor;

    public TwitterQueryTask(Twitter twitter, Activity activity, Fragment fragment, int type) {
        this.twitter = twitter;
        this.activity = activity;
        this.fragment = fragment;
        this.type = type;
    }

    public void setCursor(long cursor) {
        this.cursor = cursor;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // 0: user info, 1: followers list
        switch (type) {
            case Constants.TWITTER_QUERY_TYPE_GET_INFO:
                getInfo();
                break;
            case Constants.TWITTER_QUERY_TYPE_GET_FRIENDS:
                getFriends(twitter, cursor);
                break;
        }
        return null;
    }

    private void getInfo() {
        L.v("twitter:getInfo");
        try {
            // user is assigned before the avatar conversion. If only the conversion throws, the
            // host still gets an InAuth, with a null avatar.
            user = twitter.showUser(twitter.getId());
            avatarBase64String = HelperImage.convertImageToByteBase64String(user.getOriginalProfileImageURL());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getFriends(Twitter twitter, long cursor) {
        try {
            // Takes its client and cursor as parameters, not from the fields. Only
            // TwitterException is caught, so any other exception propagates.
            friendsList = twitter.getFollowersList(twitter.getId(), cursor, COUNT);
        } catch (TwitterException e) {
            L.e(e);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Any type other than the info query ends here with no callback.
        switch (type) {
            case Constants.TWITTER_QUERY_TYPE_GET_INFO:
                // A failed fetch leaves user null; it is reported as a failed sign-in is.
                if (user == null) {
                    AppUtil.showLongToast("Failed");
                } else {
                    createListenerGetInfo();
                }
                break;
        }
    }

    private void createListenerGetInfo() {
        // The chosen host must implement OnSocialInfoListener, or the cast throws
        // ClassCastException.
        if (fragment == null) {
            listener = (OnSocialInfoListener) activity;
        } else {
            listener = (OnSocialInfoListener) fragment;
        }
        // Concatenating with "" turns a null screen name into the text "null". The name and
        // location are passed through as returned, and the image format is given as "jpg".
        listener.onGetInfo(new InAuth(null, "" + user.getScreenName(), null, null, user.getName(), null, user.getLocation(), null, avatarBase64String, "jpg"), SocialType.TWITTER);
    }
}
