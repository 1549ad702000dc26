/*
 * Signs an existing user in with a username and password, and also accepts social profile data,
 * which it authenticates through the inherited auth request. The login button, or Enter in the
 * password field, runs validation and then Requester.login. A valid reply stores the token, loads
 * the user and opens the main screen. Push registration starts on creation, and a Twitter client
 * handed to onLoaded starts an info task with this activity as its listener.
 */
package com.ic.gui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ic.R;
import com.ic.gcm.GcmRegister;
import com.ic.helper.HelperRequest;
import com.ic.helper.ValidatorFields;
import com.ic.objects.InAuth;
import com.ic.objects.InLogin;
import com.ic.objects.Out;
import com.ic.objects.OutT;
import com.ic.social.OnSocialInfoListener;
import com.ic.social.OnTwitterLoadingFinishedListener;
import com.ic.social.SocialType;
import com.ic.social.UtilTwitter;
import com.ic.util.AppUtil;
import com.ic.util.L;
import com.ic.util.Preferences;
import com.ic.web.Requester;
import com.ic.web.Web;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Twitter;

public class SignInActivity extends ParentActivity implements OnSocialInfoListener, OnTwitterLoadingFinishedListener {

    private ProgressDialog progressDialog;
    private EditText userName;
    private EditText password;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_signin);
        getWindow().setBackgroundDrawableResource(R.drawable.background_blue);
        initUI();
        hideActionBar();
        // Runs after initUI because it uses progressDialog, which initUI creates; called earlier,
        // it would receive null.
        GcmRegister.register(this, progressDialog);
    }

    public void initUI() {

        progressDialog = AppUtil.getProgressDialog(this, R.string.loading_);
        findViewById(R.id.act_signup_login).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                validateUserFields();
            }
        });

        View.OnKeyListener onKeyListener = new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the key-down event counts, so one Enter press validates once rather than
                // again on key-up; other keys return false and are typed normally.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())) {
                    validateUserFields();
                    handled = true;
                }
                return handled;
            }
        };
        userName = (EditText) findViewById(R.id.act_signup_username_et);
        password = (EditText) findViewById(R.id.act_signup_password_et);
        password.setOnKeyListener(onKeyListener);

    }

    private void validateUserFields() {
        List<TextView> validateViews = new ArrayList<TextView>();
        validateViews.add(userName);
        validateViews.add(password);
        ValidatorFields validator = new ValidatorFields(validateViews);
        validator.validateFields();
        // Only empty fields stop the request here; there is no password check, unlike
        // registration. The keyboard is hidden before the request starts.
        if (!validator.isEmptyFields()) {
            AppUtil.hideKeyboard(password);
            sendSignInRequest();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        L.v("activity result code:" + requestCode);
        // No request codes are handled here; the result only re-enables buttons.
        setButtonsEnabled(true);
    }

    @Override
    public void onGetInfo(InAuth inAuth, SocialType socialType) {
        setButtonsEnabled(true);
        AppUtil.dismissProgressDialog(progressDialog);
        // Profile data that fails the inherited check is dropped without sending a request.
        if (isValidAuthData(inAuth)) {
            sendRequestAuth(inAuth, progressDialog);
        }
    }

    protected void sendSignInRequest() {
        Requester.login(new InLogin(userName.getText().toString(), password.getText().toString()), progressDialog,
                new Web.RequestTaskCompleteListener<OutT>() {

                    @Override
                    public void onTaskComplete(Out result) {
                        if (HelperRequest.isResponseValid(result, SignInActivity.this, null)) {
                            // The token is saved before the user request, so that request can use
                            // it.
                            Preferences.setT(((OutT) result).T);
                            HelperRequest.getUserRequestAndStartMainActivity(SignInActivity.this, progressDialog);
                        }
                    }
                });
    }



    public void setButtonsEnabled(boolean enabled) {
    }

    @Override
    public void onLoaded(Twitter twitter) {
        // This activity is passed as the listener, with null as the last argument.
        UtilTwitter.startGetInfoTask(twitter, this, null);
    }

    @Override
    public void onBackPressed() {
        // Back always goes to the social sign-up screen and closes the sign-in screen.
        startActivity(new Intent(this, SocialSignUpActivity.class));
        finish();
    }


}
