/*
 * Signs in, opens MainActivity through WelcomeActivity, and picks drawer position 4, the settings
 * screen. The terms link only gets its click listener once the settings have loaded, so the test
 * polls for that before clicking it. It then checks that TermsAndConditionsActivity shows the
 * terms_text resource with its action bar showing. The close button finishes it without starting
 * anything, and MainActivity keeps running.
 */
package com.ic.accounts;

import android.widget.ListView;
import android.widget.TextView;

import com.ic.R;
import com.ic.TestSupport;
import com.ic.gui.MainActivity;
import com.ic.gui.TermsAndConditionsActivity;
import com.ic.gui.WelcomeActivity;
import com.ic.util.AppUtil;
import com.ic.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TermsAndConditionsActivityTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @Test
    public void termsOpenedFromSettingsShowTheTextAndOnlyClose() {
        Preferences.setFirstLaunch(false);
        TestSupport.signInFreshUser("Reader");
        // First launch off plus a signed-in user makes WelcomeActivity route to MainActivity.
        MainActivity main = AccountFlows.open(Robolectric.buildActivity(WelcomeActivity.class).setup().get(),
                MainActivity.class);
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 4, 4);
        // The link is wired once the settings have come from the server.
        TestSupport.waitFor(() -> main.findViewById(R.id.act_settings_terms_and_conditional_link_tv) != null
                && main.findViewById(R.id.act_settings_terms_and_conditional_link_tv).hasOnClickListeners());
        main.findViewById(R.id.act_settings_terms_and_conditional_link_tv).performClick();
        TermsAndConditionsActivity terms = AccountFlows.open(main, TermsAndConditionsActivity.class);

        assertEquals(AppUtil.getStringRes(R.string.terms_text),
                ((TextView) terms.findViewById(R.id.act_terms_text_tv)).getText().toString());
        // The action bar stays visible on this screen.
        assertTrue(terms.getActionBar().isShowing());
        terms.findViewById(R.id.act_terms_close_btn).performClick();
        assertTrue(terms.isFinishing());
        // Close only finishes the terms screen: no next activity is queued, and the screen
        // underneath is not finished.
        assertNull(shadowOf(terms).peekNextStartedActivity());
        assertFalse(main.isFinishing());
    }
}
