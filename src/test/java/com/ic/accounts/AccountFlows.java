package com.ic.accounts;

import android.app.Activity;
import android.content.Intent;

import com.ic.TestSupport;
import com.ic.gui.SocialSignUpActivity;
import com.ic.gui.WelcomeActivity;
import com.ic.util.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The ways into the account screens that the tests of this package share. */
final class AccountFlows {

    private AccountFlows() {
    }

    /** The app's start with a stored token the server does not know: WelcomeActivity sends the user to the hub. */
    static SocialSignUpActivity hubFromStart() {
        Preferences.setFirstLaunch(false);
        Preferences.setT("token-no-longer-valid");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        return open(welcome, SocialSignUpActivity.class);
    }

    /** Waits for the next screen the app starts, checks it is of the given class and returns its intent. */
    static Intent next(Activity from, Class<? extends Activity> expected) {
        ShadowActivity shadow = shadowOf(from);
        TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for the next screen and runs it from the intent the app started it with. */
    static <T extends Activity> T open(Activity from, Class<T> expected) {
        return Robolectric.buildActivity(expected, next(from, expected)).setup().get();
    }
}
