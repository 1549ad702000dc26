/*
 * Tests SocialSignUpActivity, the hub. Logout from MainActivity's drawer leads to the hub, which
 * opens sign-in and registration; pressing back on either of them starts the hub again. The
 * Facebook, Twitter and Google+ buttons each sign in and open MainActivity, storing that network's
 * id. For Twitter the test follows the WebView page's redirect itself and hands the callback URL
 * to the page's client. Two tests call onGetInfo and onActivityResult directly, checking that
 * refused data goes no further and that a Google+ result still finishes the sign-in. Another
 * checks that a stored Twitter token that no longer works ends in a toast. The private helpers
 * search a dialog's view tree for its WebView.
 */
package com.ic.accounts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.ic.R;
import com.ic.TestSupport;
import com.ic.gui.MainActivity;
import com.ic.gui.RegistrationActivity;
import com.ic.gui.SignInActivity;
import com.ic.gui.SocialSignUpActivity;
import com.ic.gui.WelcomeActivity;
import com.ic.objects.InAuth;
import com.ic.social.SocialType;
import com.ic.stubs.StubAccount;
import com.ic.util.AppUtil;
import com.ic.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialSignUpActivityTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @Test
    public void logoutLeadsToTheHubWhichOpensSignInAndRegistrationAndBackReturnsToIt() {
        Preferences.setFirstLaunch(false);
        // With first launch off and a signed-in user, WelcomeActivity routes to MainActivity,
        // which AccountFlows.open then builds.
        TestSupport.signInFreshUser("Leaver");
        MainActivity main = AccountFlows.open(Robolectric.buildActivity(WelcomeActivity.class).setup().get(),
                MainActivity.class);

        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 5, 5);
        // Drawer position 5 logs out: it starts the hub, finishes MainActivity and clears the
        // login flag.
        SocialSignUpActivity hub = AccountFlows.open(main, SocialSignUpActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(Preferences.isLogin());
        // A push id is stored some time after the logout, so the test polls until it is not empty.
        TestSupport.waitFor(() -> !AppUtil.isEmpty(Preferences.getPushId()));

        hub.findViewById(R.id.act_social_signup_signin_btn).performClick();
        SignInActivity signIn = AccountFlows.open(hub, SignInActivity.class);
        // Back on the sign-in screen starts a new hub, which AccountFlows.open requires to find in
        // the queue.
        signIn.onBackPressed();
        hub = AccountFlows.open(signIn, SocialSignUpActivity.class);
        hub.findViewById(R.id.act_social_signup_register_btn).performClick();
        RegistrationActivity registration = AccountFlows.open(hub, RegistrationActivity.class);
        registration.onBackPressed();
        // Back from registration also starts the hub; here it is only checked, not built.
        AccountFlows.next(registration, SocialSignUpActivity.class);
    }

    @Test
    public void facebookTwitterAndGooglePlusEachSignInTheirAccountAndOpenMain() throws Exception {
        SocialSignUpActivity hub = AccountFlows.hubFromStart();
        hub.findViewById(R.id.act_social_signup_facebook_btn).performClick();
        AccountFlows.next(hub, MainActivity.class);
        assertEquals(StubAccount.get("facebook.id"), Preferences.getFI());
        assertEquals("Dana Field", Preferences.getUsername());
        // After the Facebook sign-in, the username and avatar are filled in as well as the
        // Facebook id.
        assertFalse(AppUtil.isEmpty(Preferences.getAvatar()));

        // A fresh hub is built for each network, since the previous one has already started
        // MainActivity.
        hub = Robolectric.buildActivity(SocialSignUpActivity.class).setup().get();
        hub.findViewById(R.id.act_social_signup_twitter_btn).performClick();
        // The WebView dialog shows the stand-in's sign-in page; do what a browser does with it.
        WebView page = webViewIn(waitForDialog());
        // The URL the page loaded is fetched by hand with redirects turned off, so the 302 reply
        // and its Location header can be read.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String callback = connection.getHeaderField("Location");
        // The callback uses the sign-via-twitter-to-ic scheme. It is passed to the WebView
        // client's shouldOverrideUrlLoading, as the WebView would do on that redirect.
        assertTrue(callback.startsWith("sign-via-twitter-to-ic:///"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback);
        AccountFlows.next(hub, MainActivity.class);
        assertEquals(StubAccount.get("twitter.screen_name"), Preferences.getTI());

        hub = Robolectric.buildActivity(SocialSignUpActivity.class).setup().get();
        View googlePlus = hub.findViewById(R.id.act_social_signup_googleplus_btn);
        googlePlus.performClick();
        // While the Google+ sign-in runs, both the Google+ button and the Facebook button are
        // disabled.
        assertFalse(googlePlus.isEnabled());
        assertFalse(hub.findViewById(R.id.act_social_signup_facebook_btn).isEnabled());
        AccountFlows.next(hub, MainActivity.class);
        assertTrue(googlePlus.isEnabled());
        assertEquals(StubAccount.get("google.id"), Preferences.getGI());
    }

    @Test
    public void refusedSocialDataGoesNoFurtherAndAGooglePlusResultResumesTheSignIn() {
        Preferences.setPushId("registered-before");
        SocialSignUpActivity hub = Robolectric.buildActivity(SocialSignUpActivity.class).setup().get();

        // A Facebook id without an e-mail address: isValidAuthData refuses it, nothing is sent.
        hub.onGetInfo(new InAuth(StubAccount.get("facebook.id")), SocialType.FACEBOOK);
        // No dialog was shown and no token was stored, so the refused data never reached the
        // server.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(AppUtil.isEmpty(Preferences.getT()));

        // The Google+ sign-in result reaches a screen that was recreated meanwhile.
        hub.onActivityResult(943, Activity.RESULT_OK, new Intent());
        // A RESULT_OK with request code 943 is enough for the hub to finish the Google+ sign-in
        // and open MainActivity.
        AccountFlows.next(hub, MainActivity.class);
        assertEquals(StubAccount.get("google.id"), Preferences.getGI());
    }

    @Test
    public void aStoredTwitterTokenThatTwitterNoLongerTakesEndsInAMessageOnTheHub() {
        SocialSignUpActivity hub = AccountFlows.hubFromStart();
        // Twitter access tokens are stored before the click, so the button works with them instead
        // of starting a new sign-in.
        Preferences.setTwitterAccessToken("100-revoked");
        Preferences.setTwitterAccessTokenSecret("secret");
        hub.findViewById(R.id.act_social_signup_twitter_btn).performClick();
        TestSupport.waitFor(() -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
        // After the "Failed" toast the user stays on the hub: no activity has been started.
        assertNull(shadowOf(hub).getNextStartedActivity());
    }

    /**
     * Polls until the latest dialog is showing and holds a WebView, then returns that dialog.
     */
    private static Dialog waitForDialog() {
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && webViewIn(ShadowDialog.getLatestDialog()) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static WebView webViewIn(Dialog dialog) {
        return find(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search in child order: returns the first WebView found, or null if the tree
     * holds none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
