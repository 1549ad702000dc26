/*
 * Lets a user sign up through Facebook, Twitter or Google+, each path ending in onGetInfo, which
 * checks the InAuth with isValidAuthData and passes it to ParentActivity's sendRequestAuth.
 * Facebook's result arrives in onActivityResult. Google+ goes through the GoogleApiClient
 * callbacks this activity implements and through onActivityResult. Twitter arrives in onLoaded,
 * which starts the info task with this activity as listener. One progress dialog from initUI is
 * shared by GCM registration, the Facebook and Twitter helpers and the auth request. The Twitter
 * and Google+ taps switch all three social buttons off, and the callbacks switch them back on.
 */
package com.ic.gui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ic.R;
import com.ic.gcm.GcmRegister;
import com.ic.objects.InAuth;
import com.ic.social.OnSocialInfoListener;
import com.ic.social.OnTwitterLoadingFinishedListener;
import com.ic.social.SocialType;
import com.ic.social.UtilFacebook;
import com.ic.social.UtilGooglePlus;
import com.ic.social.UtilTwitter;
import com.ic.util.AppUtil;
import com.ic.util.L;

import twitter4j.Twitter;

/**
 * The sign-up hub: Facebook, Twitter and Google+ sign-in, or the way to SignInActivity and
 * RegistrationActivity. A social sign-in ends in the same auth request as in SignInActivity.
 */
public class SocialSignUpActivity extends ParentActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, OnSocialInfoListener, OnTwitterLoadingFinishedListener {

    private ProgressDialog progressDialog;
    private View facebook;
    private View twitter;
    private View googlePlus;
    /**
     * Replaced on every Facebook tap; it stays null until the first one, which is why
     * onActivityResult checks it before forwarding.
     */
    private UtilFacebook utilFacebook;
    /**
     * Set by a Google+ tap or rebuilt in onActivityResult; the connection callbacks call it
     * without a check, relying on one of these having run.
     */
    private UtilGooglePlus utilGooglePlus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_social_signup);
        getWindow().setBackgroundDrawableResource(R.drawable.background_blue);
        initUI();
        hideActionBar();
        // This must follow initUI, which creates progressDialog.
        GcmRegister.register(this, progressDialog);
    }

    public void initUI() {
        // Built before any button is wired, so every click handler and the GCM registration in
        // onCreate share this one dialog.
        progressDialog = AppUtil.getProgressDialog(this, R.string.loading_);
        facebook = findViewById(R.id.act_social_signup_facebook_btn);
        facebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new helper registers its login callback last, so this screen gets the result.
                utilFacebook = new UtilFacebook(SocialSignUpActivity.this, progressDialog);
                utilFacebook.login();
            }
        });
        twitter = findViewById(R.id.act_social_signup_twitter_btn);
        twitter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // TwitterLoginTask turns the buttons back on when it starts; a stored token goes
                // straight to onLoaded and then onGetInfo.
                setButtonsEnabled(false);
                UtilTwitter.loginOrAuthorize(SocialSignUpActivity.this, null, progressDialog);
            }
        });
        googlePlus = findViewById(R.id.act_social_signup_googleplus_btn);
        googlePlus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The buttons stay disabled until onConnected, onConnectionFailed or
                // onActivityResult turns them back on.
                setButtonsEnabled(false);
                utilGooglePlus = new UtilGooglePlus(SocialSignUpActivity.this);
            }
        });
        findViewById(R.id.act_social_signup_signin_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishing here means Back from the sign-in screen does not come back to this
                // hub.
                startActivity(new Intent(SocialSignUpActivity.this, SignInActivity.class));
                finish();
            }
        });
        findViewById(R.id.act_social_signup_register_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // As with sign-in, this hub is closed once the registration screen starts.
                startActivity(new Intent(SocialSignUpActivity.this, RegistrationActivity.class));
                finish();
            }
        });
    }

    /**
     * Only the three social buttons are switched; the sign-in and register buttons stay usable
     * while a social attempt runs.
     */
    public void setButtonsEnabled(boolean enabled) {
        facebook.setEnabled(enabled);
        twitter.setEnabled(enabled);
        googlePlus.setEnabled(enabled);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        setButtonsEnabled(true);
        utilGooglePlus.getInfo();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        utilGooglePlus.onConnectionSuspended(cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        setButtonsEnabled(true);
        utilGooglePlus.onConnectionFailed(connectionResult);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        L.v("activity result code:" + requestCode);
        // Buttons come back for every request code, including codes neither helper handles.
        setButtonsEnabled(true);
        switch (requestCode) {
            // Facebook login request, forwarded on OK and on cancel
            case UtilFacebook.FACEBOOK_REQUEST_CODE:
                if (utilFacebook != null) {
                    utilFacebook.onActivityResult(requestCode, resultCode, intent);
                }
                break;
            // Google+ sign-in request
            case UtilGooglePlus.GOOGLE_PLUS_REQUEST_CODE:
                // As in RegistrationActivity: a recreated screen builds the helper again.
                if (utilGooglePlus == null) {
                    utilGooglePlus = new UtilGooglePlus(this);
                }
                utilGooglePlus.handleActivityResult(requestCode, resultCode, intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaded(Twitter twitter) {
        // Passing this activity as listener routes the Twitter profile to onGetInfo, the same end
        // point as the other networks.
        UtilTwitter.startGetInfoTask(twitter, this, null);
    }

    @Override
    public void onGetInfo(InAuth inAuth, SocialType socialType) {
        // Buttons and dialog are reset before validation, so an InAuth rejected by isValidAuthData
        // still leaves the screen usable; the same dialog then goes to the auth request.
        setButtonsEnabled(true);
        AppUtil.dismissProgressDialog(progressDialog);
        if (isValidAuthData(inAuth)) {
            sendRequestAuth(inAuth, progressDialog);
        }
    }

}
