/*
 * Runs one step of the Twitter OAuth sign-in off the main thread, then picks the next step on the
 * UI thread. With no request token it fetches one and opens a dialog whose WebView shows the
 * authentication page. With a token and a verifier it exchanges them for an access token, sets
 * that token on the given Twitter client and saves it through UtilTwitter. The WebView client
 * watches for the callback URL and passes it, together with the same request token, to
 * UtilTwitter.dealWithTwitterResponse.
 */
package com.ic.social;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ic.gui.SocialSignUpActivity;
import com.ic.util.AppUtil;
import com.ic.util.L;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

class TwitterLoginTask extends AsyncTask<Void, Void, Void> {

    private Activity activity;
    private Twitter twitter;
    /**
     * Null selects the request-token step; doInBackground fills it when that step succeeds.
     */
    private RequestToken reqToken;
    private AccessToken accessToken;
    /**
     * Selects the access-token step, but only when reqToken was also supplied.
     */
    private String oauthVerifier;
    private Dialog twitterDialog;
    private ProgressDialog progressDialog;
    private Fragment fragment;
    /**
     * Caller's dialog, covering the background network call; it is separate from progressDialog,
     * which covers WebView page loads.
     */
    private ProgressDialog nativeProgressDialog;

    public TwitterLoginTask(Activity activity, Fragment fragment, Twitter twitter, RequestToken reqToken, String oauthVerifier, ProgressDialog nativeProgressDialog) {
        this.activity = activity;
        this.twitter = twitter;
        this.reqToken = reqToken;
        this.oauthVerifier = oauthVerifier;
        this.fragment = fragment;
        this.nativeProgressDialog = nativeProgressDialog;
    }

    @Override
    protected void onPreExecute() {
        AppUtil.showProgressDialog(nativeProgressDialog);
        if (activity instanceof SocialSignUpActivity) {
            ((SocialSignUpActivity) activity).setButtonsEnabled(true);
        }
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The request-token check comes first, so a null reqToken ignores any verifier. With
        // reqToken given and a null verifier nothing runs here, and onPostExecute reopens the
        // dialog for that existing token.
        if (isRequestTokenNeed()) {
            getRequestToken();

        } else if (isAccessTokenNeed()) {
            getAccessToken(oauthVerifier, reqToken);
        }
        return null;
    }

    private boolean isRequestTokenNeed() {
        return reqToken == null;
    }

    private boolean isAccessTokenNeed() {
        return oauthVerifier != null;
    }

    private void getRequestToken() {
        try {
            // On failure the exception is only printed and reqToken stays null, so onPostExecute
            // shows "Failed".
            reqToken = twitter.getOAuthRequestToken(UtilTwitter.CALLBACK_URL);
        } catch (TwitterException e) {
            e.printStackTrace();
        }
    }

    private void getAccessToken(String oauthVerifier, RequestToken reqToken) {
        try {
            // The token is set on the client before it is saved. If the exchange throws,
            // accessToken stays null while reqToken is set, so onPostExecute opens the
            // authentication dialog again. If only the save throws, accessToken is already set and
            // the flow continues.
            accessToken = twitter.getOAuthAccessToken(reqToken, oauthVerifier);
            twitter.setOAuthAccessToken(accessToken);
            UtilTwitter.saveAccessTokenToPrefs(accessToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        AppUtil.dismissProgressDialog(nativeProgressDialog);
        // accessToken is tested first because the access-token path also has reqToken set; testing
        // reqToken first would reopen the dialog after a successful exchange.
        if (accessToken != null) {
            UtilTwitter.createListenerOnLoaded(activity, fragment, twitter);
        } else if (reqToken != null) {
            openDialog(activity, reqToken.getAuthenticationURL());
        } else {
            AppUtil.showLongToast("Failed");
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "InflateParams"})
    private void openDialog(final Activity activity, String url) {
        twitterDialog = new Dialog(activity);
        twitterDialog.setTitle("Twitter authorization");
        L.e(url);
        // setupWebView starts loadUrl before progressDialog exists. The page callbacks that use
        // progressDialog run later on this same UI thread, after openDialog has returned and the
        // dialog has been created.
        WebView webView = setupWebView(activity, url);
        setupProgressDialog(activity);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(webView);
        // The WebView sits in a vertical LinearLayout that becomes the whole dialog content.
        twitterDialog.setContentView(linearLayout);
        twitterDialog.show();
    }

    private void setupProgressDialog(Activity activity) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage("Loading...");
    }

    @SuppressLint({"SetJavaScriptEnabled", "InflateParams"})
    private WebView setupWebView(Activity activity, String url) {
        WebView webView = new WebView(activity);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // The custom client keeps every navigation inside this WebView and spots the callback
        // redirect.
        webView.setWebViewClient(new TwitterWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        return webView;
    }

    class TwitterWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            L.e(url);
            // The OAuth callback URL ends the authorization flow
            if (url.startsWith(UtilTwitter.CALLBACK_URL)) {
                // A callback URL containing "denied" only closes the dialog, with no further call
                // and no message.
                if (!url.contains("denied")) {
                    UtilTwitter.dealWithTwitterResponse(activity, fragment, url, reqToken, progressDialog);
                }
                // The dialog closes in both the granted and the denied case.
                twitterDialog.dismiss();
            } else {
                // Returning true below tells the WebView that the client has handled the
                // navigation, so each non-callback URL is loaded here explicitly.
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Each page load shows progressDialog when it starts and hides it when it finishes.
            progressDialog.dismiss();
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressDialog.show();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A load error closes the whole authorization dialog and shows the error description
            // as a toast.
            twitterDialog.dismiss();
            L.e(errorCode + failingUrl + description);
            AppUtil.showLongToast(description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

}
