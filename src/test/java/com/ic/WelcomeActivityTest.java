/*
 * Tests how WelcomeActivity routes the user, under Robolectric. With nothing set in Preferences
 * beforehand, the screen shows a four-page pager and leaves only when the proceed button is
 * clicked. That click clears the first-launch flag, starts MainActivity and finishes the welcome
 * screen. Once first launch is off, the pager is never shown. With no token the screen goes
 * straight to MainActivity. With a token from signInFreshUser it also ends in MainActivity, and
 * with a token the server does not know it ends in SocialSignUpActivity. Token checks finish later
 * than setup, so those cases poll the shadow's queue of started activities.
 */
package com.ic;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.ic.gui.MainActivity;
import com.ic.gui.SocialSignUpActivity;
import com.ic.gui.WelcomeActivity;
import com.ic.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @Test
    public void firstLaunchShowsPagesAndProceedRoutesOn() {
        // setup() runs create, start and resume, so the layout is inflated before findViewById is
        // called.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.act_welcome_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Nothing has been started yet: on first launch the screen waits for the proceed button.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.act_welcome_proceed_btn).performClick();

        // Proceed clears the flag before leaving, so the next start takes the later-launch branch.
        assertFalse(Preferences.isFirstLaunch());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchWithoutTokenRoutesAtOnceToMain() {
        // The flag has to be set before the activity is built, because the route is chosen while
        // the activity is being set up.
        Preferences.setFirstLaunch(false);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The pager is missing because this branch never inflates the welcome pages.
        assertNull(activity.findViewById(R.id.act_welcome_pager));
        // No wait is needed here: without a token, the routing is done by the time setup()
        // returns.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void laterLaunchChecksTheStoredToken() {
        Preferences.setFirstLaunch(false);
        TestSupport.signInFreshUser("Walker");
        WelcomeActivity valid = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(valid);
        // peek leaves the intent in the queue, so the getNextStartedActivity call below still
        // finds it once the token check has answered.
        TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals("Walker", Preferences.getUsername());

        // First launch is still off from the start of this test, so only the unknown token differs
        // from the first run.
        Preferences.setT("no-such-token");
        WelcomeActivity invalid = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowActivity shadowInvalid = shadowOf(invalid);
        TestSupport.waitFor(() -> shadowInvalid.peekNextStartedActivity() != null);
        assertEquals(SocialSignUpActivity.class.getName(),
                shadowInvalid.getNextStartedActivity().getComponent().getClassName());
    }
}
