/*
 * Tests SignInActivity, opened from the hub's sign-in button after a start with an invalid token.
 * The first test checks three things in turn: an empty submission flags the username, a wrong
 * password shows the server's toast and starts nothing, and the right password opens MainActivity
 * and stores the login. The second test prepares the data directly through Web, with one user
 * asking and another answering. It then marks the device as having logged in before and expects
 * the sign-in to open ResponseActivity holding that one answer. post sends each preparing request
 * and stops the test unless the server answers with status code 0.
 */
package com.ic.accounts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import com.ic.R;
import com.ic.TestSupport;
import com.ic.gui.MainActivity;
import com.ic.gui.ResponseActivity;
import com.ic.gui.SignInActivity;
import com.ic.gui.SocialSignUpActivity;
import com.ic.helper.HelperImage;
import com.ic.objects.FullAddress;
import com.ic.objects.InRequestResponse;
import com.ic.objects.InRequestSend;
import com.ic.objects.LocationFullInfo;
import com.ic.objects.OutRequestSend;
import com.ic.objects.Out;
import com.ic.objects.RequestInfo;
import com.ic.util.AppUtil;
import com.ic.util.Preferences;
import com.ic.web.Web;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @Test
    public void signInChecksTheFieldsShowsTheServersMessageThenOpensMain() {
        String login = "Signer" + System.nanoTime();
        // The account is registered through TestSupport before the screen opens, so only the
        // sign-in itself is exercised.
        TestSupport.register(login, TestSupport.uniqueEmail("signer"), "secret1");
        SignInActivity signIn = signInFromHub();
        EditText userName = (EditText) signIn.findViewById(R.id.act_signup_username_et);
        EditText password = (EditText) signIn.findViewById(R.id.act_signup_password_et);
        View submit = signIn.findViewById(R.id.act_signup_login);

        submit.performClick();
        assertEquals(AppUtil.getStringRes(R.string.error_empty_field), String.valueOf(userName.getError()));

        userName.setText(login);
        password.setText("wrong");
        submit.performClick();
        // The toast comes from the server's reply, so the test polls until it appears.
        TestSupport.waitFor(() -> "Error: Wrong login or password".equals(ShadowToast.getTextOfLatestToast()));
        // After a wrong password the sign-in screen stays where it is, with no next activity
        // queued.
        assertNull(shadowOf(signIn).peekNextStartedActivity());

        password.setText("secret1");
        submit.performClick();
        AccountFlows.next(signIn, MainActivity.class);
        assertEquals(login, Preferences.getUsername());
    }

    @Test
    public void aLaterSignInWithAnAnswerWaitingOpensTheResponses() {
        String login = "Asker" + System.nanoTime();
        // The asker's token is stored so that the request posted below goes out under the asker's
        // account.
        Preferences.setT(TestSupport.register(login, TestSupport.uniqueEmail("asker"), "secret1"));
        RequestInfo request = new RequestInfo();
        request.Message = "How busy is the market?";
        request.address = new FullAddress("SW Broadway", "Portland", "SW Broadway, Portland");
        OutRequestSend sent = (OutRequestSend) post(R.string.url_request_send,
                new InRequestSend(request, new LocationFullInfo(45.5189, -122.6793, 1), "Portland", "SW Broadway"),
                OutRequestSend.class);
        // Preferences now switch to another user, who posts a photo answer (type 0) made from a 4
        // by 4 bitmap to the request whose id sent.RI holds.
        TestSupport.signInFreshUser("Answerer");
        String photo = HelperImage.encodeTobase64(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        post(R.string.url_request_response,
                new InRequestResponse(String.valueOf(sent.RI), 0, photo, "jpg", null, null, null), Out.class);
        // This device had a login before.
        Preferences.setFirstLogin(false);

        // hubFromStart replaces the stored token with an invalid one, so the start ends on the hub
        // and the user signs in again by hand.
        SignInActivity signIn = signInFromHub();
        ((EditText) signIn.findViewById(R.id.act_signup_username_et)).setText(login);
        ((EditText) signIn.findViewById(R.id.act_signup_password_et)).setText("secret1");
        signIn.findViewById(R.id.act_signup_login).performClick();
        Intent responses = AccountFlows.next(signIn, ResponseActivity.class);
        // The started ResponseActivity carries exactly one response in its extra_responses list:
        // the answer posted above.
        assertEquals(1, responses.getParcelableArrayListExtra("extra_responses").size());
    }

    private static SignInActivity signInFromHub() {
        SocialSignUpActivity hub = AccountFlows.hubFromStart();
        hub.findViewById(R.id.act_social_signup_signin_btn).performClick();
        return AccountFlows.open(hub, SignInActivity.class);
    }

    /**
     * Builds the full URL from url_server and the given path resource, sends the request, and
     * fails the test on any status code other than 0.
     */
    private static Out post(int url, Object in, Class<? extends Out> outClass) {
        Out out = Web.getInstance().request(AppUtil.getStringRes(R.string.url_server) + AppUtil.getStringRes(url), in, outClass);
        assertEquals(0, out.status.Code);
        return out;
    }
}
