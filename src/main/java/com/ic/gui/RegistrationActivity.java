/*
 * Collects a name, email and password for a new account, offers an optional Google+ sign-up path,
 * and sends the details together with the user's current city. On start it resolves the city. If
 * no location is stored, it starts LocationService and waits for its broadcast behind a progress
 * dialog with a 30-second timeout, then reverse-geocodes the stored coordinates and keeps the
 * first result's city in the city field. Sign-up validates the fields, calls Requester.auth,
 * stores the returned token and shows a success dialog, whose OK loads the user and opens the main
 * screen. Google+ callbacks re-enable the button and pass the social profile data to the inherited
 * auth request.
 */
package com.ic.gui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ic.R;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperRequest;
import com.ic.helper.ValidatorFields;
import com.ic.location.LocationService;
import com.ic.objects.InAuth;
import com.ic.objects.Out;
import com.ic.objects.OutGoogle;
import com.ic.objects.OutPlacesAddress;
import com.ic.objects.OutT;
import com.ic.objects.PlacesResult;
import com.ic.social.OnSocialInfoListener;
import com.ic.social.SocialType;
import com.ic.social.UtilGooglePlus;
import com.ic.util.AppUtil;
import com.ic.util.L;
import com.ic.util.Preferences;
import com.ic.web.Requester;
import com.ic.web.Web;
import com.ic.web.WebGoogle;

import java.util.ArrayList;
import java.util.List;

public class RegistrationActivity extends ParentActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, OnSocialInfoListener {

    private ProgressDialog progressDialog;
    private LinearLayout googlePlus;
    private UtilGooglePlus utilGooglePlus;

    /**
     * 30 * 1000 = 30000 ms; after this the location dialog is dismissed even if no location has
     * arrived.
     */
    private static final int DELAY_MILLIS = 30 * 1000;
    private ProgressDialog progressDialogGetLocation;
    private ProgressDialog progressDialogGetCity;
    private String city;
    private EditText userName;
    private EditText email;
    private EditText password;
    private EditText passwordAgain;
    private Handler delayedStartHandler;
    private Runnable locationSearchCanceller;

    /**
     * Registered in startLocationService. When the location broadcast arrives, it closes the
     * location dialog, cancels the pending timeout so it cannot fire later, and starts the city
     * lookup.
     */
    BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtil.dismissProgressDialog(progressDialogGetLocation);
            delayedStartHandler.removeCallbacks(locationSearchCanceller);
            getCity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_registration);
        initUI();
        hideActionBar();
    }

    @Override
    protected void onStart() {
        checkCity();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // unregisterReceiver throws when the receiver was never registered, which happens whenever
        // checkCity skipped startLocationService, so the exception is swallowed.
        if (locationReceiver != null) {
            try {
                unregisterReceiver(locationReceiver);
            } catch (Exception e) {
            }
        }
        // The handler only exists once a location wait has started; removing the callback keeps
        // the timeout from touching the dialog after the screen stops.
        if (delayedStartHandler != null) {
            delayedStartHandler.removeCallbacks(locationSearchCanceller);
        }

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back returns explicitly to the social sign-up screen and closes this one, instead of
        // popping the back stack.
        startActivity(new Intent(this, SocialSignUpActivity.class));
        finish();
    }

    public void initUI() {
        View.OnClickListener onGooglePlusClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button stays disabled until onConnected, onConnectionFailed,
                // onActivityResult or onGetInfo re-enables it, which blocks repeated taps while
                // the connection is pending.
                setButtonsEnabled(false);
                utilGooglePlus = new UtilGooglePlus(RegistrationActivity.this);
            }
        };
        googlePlus = (LinearLayout) findViewById(R.id.act_registration_googleplus_btn);
        googlePlus.setOnClickListener(onGooglePlusClickListener);
        progressDialogGetLocation = AppUtil.getProgressDialog(this, R.string.getting_your_current_location_);
        progressDialogGetCity = AppUtil.getProgressDialog(this, R.string.getting_your_current_city_);
        progressDialog = AppUtil.getProgressDialog(this, R.string.loading_);
        View.OnClickListener onSignUpClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                validateUserFields();
            }
        };
        userName = (EditText) findViewById(R.id.act_registration_user_name_et);
        email = (EditText) findViewById(R.id.act_registration_email_et);

        password = (EditText) findViewById(R.id.act_registration_password_et);
        passwordAgain = (EditText) findViewById(R.id.act_registration_password_again_et);

        View signUp = findViewById(R.id.act_registration_submit_btn);
        signUp.setOnClickListener(onSignUpClickListener);
    }

    private void validateUserFields() {
        List<TextView> validateViews = new ArrayList<TextView>();
        validateViews.add(userName);
        validateViews.add(password);
        validateViews.add(email);
        validateViews.add(passwordAgain);
        ValidatorFields validator = new ValidatorFields(validateViews);
        validator.validateFields();
        // Both conditions must pass; isPasswordValid is given the two password fields, so a
        // rejected password pair stops the request.
        if (!validator.isEmptyFields() && validator.isPasswordValid(password, passwordAgain)) {
            sendRegisterRequest();
        }
    }



    private void sendRegisterRequest() {
        String passwordText = password.getText().toString();
        String userNameText = userName.getText().toString();
        String emailText = email.getText().toString();
        // city is still null if location is disabled or the lookup has not succeeded yet, and it
        // is sent as is.
        InAuth in = new InAuth(passwordText, userNameText, city, emailText);
        Requester.auth(in, progressDialog, new RegisterCallback());
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        setButtonsEnabled(true);
        // getInfo delivers its result through onGetInfo below.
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
        setButtonsEnabled(true);
        switch (requestCode) {
            // Google+ sign-in request
            case UtilGooglePlus.GOOGLE_PLUS_REQUEST_CODE:
                // Recreates the helper when a sign-in result arrives without one, so the result is
                // still passed on instead of dereferencing null.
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
    public void onGetInfo(InAuth inAuth, SocialType socialType) {
        setButtonsEnabled(true);
        AppUtil.dismissProgressDialog(progressDialog);
        // isValidAuthData and sendRequestAuth are inherited; profile data that fails the check
        // sends nothing.
        if (isValidAuthData(inAuth)) {
            sendRequestAuth(inAuth, progressDialog);
        }
    }


    private class RegisterCallback implements Web.RequestTaskCompleteListener<OutT> {


        @Override
        public void onTaskComplete(Out result) {
            // The cast happens only after isResponseValid accepts the result; a rejected result is
            // left to that helper.
            if (HelperRequest.isResponseValid(result, RegistrationActivity.this, null)) {
                onRegisterSuccess((OutT) result);
            }
        }
    }


    private void onRegisterSuccess(OutT result) {
        // The token is stored before the dialog appears, so the user request made from the
        // dialog's OK can use it.
        Preferences.setT(result.T);
        showRegisterSuccessDialog();
    }


    private void showRegisterSuccessDialog() {
        String congratulations = AppUtil.getStringRes(R.string.congratulations_);
        String successMsg = AppUtil.getStringRes(R.string.you_have_earned_50kp_);
        SuccessDlgListener listener = new SuccessDlgListener();
        HelperCommon.showSimpleDialog(this, congratulations, successMsg, false, listener, android.R.string.ok);
    }

    private void checkCity() {
        // There are three outcomes. Disabled location leaves city null, no stored location starts
        // the service and waits, and a stored location goes straight to the lookup.
        if (AppUtil.isLocationEnabled()) {
            if (HelperCommon.isLocationEmpty()) {
                startLocationService();
            } else {
                getCity();
            }
        }
    }

    private void startLocationService() {
        startService(new Intent(this, LocationService.class));
        // The receiver is registered right after the service starts so its broadcast is not
        // missed. It stays registered past the timeout, so a late location still triggers getCity.
        registerReceiver(locationReceiver, new IntentFilter(LocationService.LOCATION_RECEIVED));
        AppUtil.showProgressDialog(progressDialogGetLocation);
        startDelayedHandler();
    }

    private void startDelayedHandler() {
        // A new Handler on each call binds to the calling main thread. The fields hold the latest
        // handler and runnable so that onStop and the receiver can cancel the timeout.
        delayedStartHandler = new Handler();
        locationSearchCanceller = new Runnable() {

            @Override
            public void run() {
                AppUtil.dismissProgressDialog(progressDialogGetLocation);
            }
        };
        delayedStartHandler.postDelayed(locationSearchCanceller, DELAY_MILLIS);
    }

    private void getCity() {
        Requester.getPlaceAddress(Preferences.getLatLng(), progressDialogGetCity,
                new WebGoogle.GoogleRequestTaskCompleteListener<OutPlacesAddress>() {


                    @Override
                    public void onTaskComplete(OutGoogle result) {
                        // Only a non-null response with status "OK" and at least one result
                        // changes city; any other outcome leaves the previous value, for example
                        // null on the first run.
                        if (result != null && "OK".equals(result.status)) {
                            OutPlacesAddress placesAddress = (OutPlacesAddress) result;
                            ArrayList<PlacesResult> results = placesAddress.results;
                            if (!results.isEmpty()) {
                                PlacesResult placesResult = results.get(0);
                                // The first result is used, and element 0 of the array from
                                // getCityStreet is taken as the city.
                                String[] cityStreet = PlacesResult.getCityStreet(placesResult);
                                city = cityStreet[0];
                                L.d("current city:" + city);
                            }
                        }
                    }
                });
    }

    public void setButtonsEnabled(boolean enabled) {
        // Only the Google+ button is toggled; the sign-up button stays enabled throughout.
        googlePlus.setEnabled(enabled);
    }

    private class SuccessDlgListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Loads the user with the stored token and opens the main screen, and only then
            // dismisses the dialog.
            HelperRequest.getUserRequestAndStartMainActivity(RegistrationActivity.this, progressDialog);
            dialog.dismiss();
        }
    }
}
