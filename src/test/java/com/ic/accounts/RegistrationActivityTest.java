/*
 * Tests RegistrationActivity, reached the way the app reaches it: an unknown stored token sends
 * the start to the hub, and the hub's register button opens the screen. The first test enables
 * GPS, runs the LocationService the screen started by hand, and feeds it a fix in Portland. It
 * then waits for the city progress dialog to close before it works the form. Empty fields, then
 * mismatched passwords, each put an error on a field. A valid form shows the 50 KP welcome dialog,
 * whose neutral button opens MainActivity with the username and city stored. The second test
 * checks that the Google+ button stays disabled while its sign-in runs.
 */
package com.ic.accounts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import com.ic.R;
import com.ic.TestSupport;
import com.ic.gui.MainActivity;
import com.ic.gui.RegistrationActivity;
import com.ic.gui.SocialSignUpActivity;
import com.ic.location.LocationService;
import com.ic.stubs.StubAccount;
import com.ic.util.AppUtil;
import com.ic.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @Test
    public void registrationChecksTheFieldsTakesTheCityFromThePlaceAndWelcomesTheUser() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before the screen is built, because the flow below depends on a GPS fix
        // reaching the service.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RegistrationActivity registration = registrationFromHub();

        // The screen starts LocationService for the current place: run it as Android would, then
        // a fix in Portland arrives.
        Intent service;
        // getNextStartedService removes each intent it returns, so this skips any other services
        // started earlier until it reaches the LocationService intent. If the queue runs out,
        // service becomes null and the test fails with a NullPointerException.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!LocationService.class.getName().equals(service.getComponent().getClassName()));
        // Robolectric does not run started services by itself, so the service is created and sent
        // its start command here, with flags 0 and start id 1.
        Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
        // Draining the main looper runs whatever the service posted before the fix is simulated.
        ShadowLooper.idleMainLooper();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5152);
        here.setLongitude(-122.6784);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        String gettingCity = AppUtil.getStringRes(R.string.getting_your_current_city_);
        // The lookup is done once the latest dialog is a ProgressDialog carrying the "getting your
        // current city" text and is no longer showing.
        TestSupport.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof ProgressDialog && !dialog.isShowing()
                    && gettingCity.equals(String.valueOf(shadowOf((ProgressDialog) dialog).getMessage()));
        });

        EditText userName = (EditText) registration.findViewById(R.id.act_registration_user_name_et);
        EditText passwordAgain = (EditText) registration.findViewById(R.id.act_registration_password_again_et);
        View submit = registration.findViewById(R.id.act_registration_submit_btn);
        // With every field empty, the first check that fails puts the empty-field error on the
        // username.
        submit.performClick();
        assertEquals(AppUtil.getStringRes(R.string.error_empty_field), String.valueOf(userName.getError()));

        // The nanoTime suffix keeps the username different from those created in other tests.
        String name = "Newcomer" + System.nanoTime();
        userName.setText(name);
        ((EditText) registration.findViewById(R.id.act_registration_email_et)).setText(TestSupport.uniqueEmail("new"));
        ((EditText) registration.findViewById(R.id.act_registration_password_et)).setText("secret1");
        passwordAgain.setText("secret2");
        submit.performClick();
        // The mismatch error goes on the password-again field, not the first password field.
        assertEquals(AppUtil.getStringRes(R.string.error_profile_wrong_password), String.valueOf(passwordAgain.getError()));

        passwordAgain.setText("secret1");
        submit.performClick();
        // The "Loading…" progress dialog is an AlertDialog too: wait for the welcome dialog itself.
        String earned = AppUtil.getStringRes(R.string.you_have_earned_50kp_);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && earned.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // This is the dialog found by the wait just above; its neutral button leads on to
        // MainActivity.
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        welcome.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AccountFlows.next(registration, MainActivity.class);
        assertEquals(name, Preferences.getUsername());
        // "Portland" is the city resolved from the fix at 45.5152, -122.6784 that was fed in
        // above.
        assertEquals("Portland", Preferences.getAddress());
    }

    @Test
    public void theGooglePlusButtonSignsInTheGooglePlusAccount() {
        RegistrationActivity registration = registrationFromHub();
        View googlePlus = registration.findViewById(R.id.act_registration_googleplus_btn);
        googlePlus.performClick();
        // The button is disabled as soon as it is clicked, and is enabled again after MainActivity
        // has been started.
        assertFalse(googlePlus.isEnabled());
        AccountFlows.next(registration, MainActivity.class);
        assertTrue(googlePlus.isEnabled());
        assertEquals(StubAccount.get("google.id"), Preferences.getGI());
    }

    /**
     * Reuses AccountFlows: the start with an invalid token, the register button on the hub, then
     * the started RegistrationActivity built from its intent.
     */
    private static RegistrationActivity registrationFromHub() {
        SocialSignUpActivity hub = AccountFlows.hubFromStart();
        hub.findViewById(R.id.act_social_signup_register_btn).performClick();
        return AccountFlows.open(hub, RegistrationActivity.class);
    }
}
