/*
 * Robolectric tests of My profile, reached through drawer row 2, against the local server. The
 * static helpers here start a signed-in app, open a drawer row and read a text view, and
 * ProfileEditTest uses them too. One test checks the card, the history and a hint that shows only
 * once. The other links a Facebook account, then has Twitter and Google+ refused because another
 * user already owns them. The current Facebook token is cleared after each test so it cannot leak
 * into the next.
 */
package com.ic.profile;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.ic.R;
import com.ic.TestSupport;
import com.ic.gui.MainActivity;
import com.ic.gui.WelcomeActivity;
import com.ic.objects.InAuth;
import com.ic.objects.InUserGet;
import com.ic.objects.OutT;
import com.ic.objects.UserShortInfo;
import com.ic.stubs.StubAccount;
import com.ic.util.AppUtil;
import com.ic.util.Preferences;
import com.ic.web.Web;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My profile (drawer row 2): the card and history from the server, the hint shown once, linking
 * social accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    /** Starts the app as a signed-in user does: the launcher checks the token and opens MainActivity. */
    static MainActivity startSignedIn(String username) {
        // When not on first launch, the launcher goes straight on. Unlike Scene.startApp, the
        // class it starts is not checked before being built as MainActivity.
        Preferences.setFirstLaunch(false);
        TestSupport.signInFreshUser(username);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(welcome);
        TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    static void openDrawerRow(MainActivity activity, int row) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Position and id are both the row index, and no item view is passed.
        drawer.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void myProfileShowsCardHistoryAndHintOnce() {
        String name = "Profiler" + System.nanoTime();
        MainActivity activity = startSignedIn(name);
        openDrawerRow(activity, 2);
        LinearLayout history = (LinearLayout) activity.findViewById(R.id.act_myprofile_list_ll);
        // History rows show that the server's profile reply has arrived.
        TestSupport.waitFor(() -> history.getChildCount() > 0);

        assertEquals(name, text(activity, R.id.act_profile_name_tv));
        assertEquals("Portland", text(activity, R.id.act_profile_location_tv));
        // A brand-new user is expected to show 50 karma, 0 green and "today" as member date, and
        // the first history row is that 50-point grant.
        assertEquals("Member since today", text(activity, R.id.act_profile_member_sinse_date_tv));
        assertEquals("50", text(activity, R.id.act_profile_karma_number_tv));
        assertEquals("0", text(activity, R.id.act_profile_green_number_tv));
        assertEquals("50 Karma points received",
                ((TextView) history.getChildAt(0).findViewById(R.id.fr_profile_list_item_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.popup_window_ll).getVisibility());

        // Tapping the hint hides it, and it stays hidden when the screen is reopened.
        activity.findViewById(R.id.popup_window_text).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.popup_window_ll).getVisibility());
        openDrawerRow(activity, 2);
        assertEquals(View.GONE, activity.findViewById(R.id.popup_window_ll).getVisibility());
        // The Facebook icon stays enabled because no Facebook account is linked yet.
        assertTrue(activity.findViewById(R.id.act_profile_facebook_icon_iv).isEnabled());
    }

    /** Signs in (creating when new) the user who owns the given social ids, on the server only. */
    private static void socialOwner(String ti, String gi) {
        // This creates or signs in a user named Owner who holds the given social ids. The returned
        // token is thrown away, so the app's own token is unchanged.
        Web.getInstance().request(AppUtil.getStringRes(R.string.url_server) + AppUtil.getStringRes(R.string.url_user_auth),
                new InAuth(null, ti, gi, null, "Owner", null, "Portland", null, null, null), OutT.class);
    }

    @After
    public void tearDown() {
        // Without this, a Facebook token set by a test would look signed-in to later tests.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void connectingFacebookLinksItAndAnAccountOfAnotherUserIsRefused() {
        MainActivity activity = startSignedIn("Linker" + System.nanoTime());
        openDrawerRow(activity, 2);
        LinearLayout history = (LinearLayout) activity.findViewById(R.id.act_myprofile_list_ll);
        TestSupport.waitFor(() -> history.getChildCount() > 0);
        String token = Preferences.getT();

        // Facebook signed in on the phone already: its id is linked to this account
        String facebookId = "fb" + System.nanoTime();
        // With a current access token already present, the app can link without a sign-in flow.
        AccessToken.setCurrentAccessToken(new AccessToken(facebookId, Collections.<String>emptySet()));
        View facebook = activity.findViewById(R.id.act_profile_facebook_icon_iv);
        facebook.performClick();
        // The link is done once the id is stored locally. After that the icon turns disabled.
        TestSupport.waitFor(() -> facebookId.equals(Preferences.getFI()));
        assertEquals("Successfully connected to Facebook", ShadowToast.getTextOfLatestToast());
        assertFalse(facebook.isEnabled());
        InUserGet in = new InUserGet();
        in.T = token;
        // The server holds the Facebook id as well.
        assertEquals(facebookId, ((UserShortInfo) Web.getInstance().request(AppUtil.getStringRes(R.string.url_server)
                + AppUtil.getStringRes(R.string.url_user_get), in, UserShortInfo.class)).FI);

        // The Twitter and Google+ accounts of the phone belong to another user
        socialOwner(StubAccount.get("twitter.screen_name"), null);
        socialOwner(null, StubAccount.get("google.id"));
        // Stored Twitter credentials make the app try the link right away.
        Preferences.setTwitterAccessToken(StubAccount.get("twitter.id") + "-token");
        Preferences.setTwitterAccessTokenSecret("secret");
        for (int id : new int[] {R.id.act_profile_twitter_icon_iv, R.id.act_profile_google_icon_iv}) {
            // Resetting means only this click's toast can end the wait.
            ShadowToast.reset();
            activity.findViewById(id).performClick();
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Error: This account is already linked to another user", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.findViewById(id).isEnabled());
        }
        // After the refusals, Twitter and Google+ are still unlinked and the Facebook link is
        // kept.
        assertTrue(Preferences.getTI().isEmpty() && Preferences.getGI().isEmpty());
        assertEquals(facebookId, Preferences.getFI());
    }
}
