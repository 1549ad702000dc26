/*
 * Checks the settings screen end to end. Values written straight to the server are loaded into its
 * controls, edits are sent back on apply, and the terms link launches its activity. The server
 * copy is written before the screen opens, so the loaded values are known in advance. After apply,
 * the server is queried again to see what was stored.
 */
package com.ic.profile;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.SeekBar;

import com.ic.R;
import com.ic.TestSupport;
import com.ic.gui.MainActivity;
import com.ic.gui.TermsAndConditionsActivity;
import com.ic.objects.In;
import com.ic.objects.InSettingsSet;
import com.ic.objects.Out;
import com.ic.objects.OutSettingsGet;
import com.ic.objects.SettingsInfo;
import com.ic.util.AppUtil;
import com.ic.util.Preferences;

import com.ic.web.Web;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings (drawer row 4): loaded from the server, applied to it, and the terms link.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        // A running server is needed by every Web call below.
        TestSupport.startServer();
    }

    private static String url(int path) {
        // Server base address joined with an endpoint path.
        return AppUtil.getStringRes(R.string.url_server) + AppUtil.getStringRes(path);
    }

    @Test
    public void settingsLoadApplyAndOpenTerms() {
        MainActivity activity = ProfileTest.startSignedIn("Setter" + System.nanoTime());
        // Settings stored on the server from an earlier session: karma 30, friends only, no tags, 2 stars.
        Out set = Web.getInstance().request(url(R.string.url_settings_set),
                new InSettingsSet(new SettingsInfo(30, 1, 0, 1, 2)), Out.class);
        // A status Code of 0 is taken as success.
        assertEquals(0, set.status.Code);

        ProfileTest.openDrawerRow(activity, 4);
        SeekBar karma = (SeekBar) activity.findViewById(R.id.act_settings_karma_sb);
        // Loading is asynchronous; the other controls are checked only once the karma bar shows
        // the stored 30.
        TestSupport.waitFor(() -> karma.getProgress() == 30);
        SeekBar whoCanSee = (SeekBar) activity.findViewById(R.id.act_settings_who_can_see_sb);
        CheckBox tag = (CheckBox) activity.findViewById(R.id.act_settings_tag_photo_cb);
        RatingBar stars = (RatingBar) activity.findViewById(R.id.act_settings_stars_rating_bar);
        assertEquals("30 KP", ProfileTest.text(activity, R.id.act_settings_min_karma_number_tv));
        // Visibility 1, stored on the server, is shown as 50 on the seek bar.
        assertEquals(50, whoCanSee.getProgress());
        assertFalse(tag.isChecked());
        assertEquals("2 Stars", ProfileTest.text(activity, R.id.act_settings_stars_tv));

        karma.setProgress(40);
        whoCanSee.setProgress(70);
        tag.setChecked(true);
        stars.setRating(1);
        assertEquals(100, whoCanSee.getProgress());
        // One star takes the singular label, unlike the "2 Stars" above.
        assertEquals("1 Star", ProfileTest.text(activity, R.id.act_settings_stars_tv));
        activity.findViewById(R.id.act_settings_apply_changes_btn).performClick();
        // The toast confirms the apply finished, so the server can be read back safely.
        TestSupport.waitFor(() -> "Changes applied".equals(ShadowToast.getTextOfLatestToast()));

        SettingsInfo saved = ((OutSettingsGet) Web.getInstance().request(url(R.string.url_settings_get),
                new In(), OutSettingsGet.class)).settings;
        assertEquals(40, saved.Karma);
        assertEquals(2, saved.Loc_visibility);
        assertEquals(1, saved.Tag);
        assertEquals(1, saved.Rating);
        // The new visibility is also kept in local preferences, not only on the server.
        assertEquals(2, Preferences.getLocVisibility());

        activity.findViewById(R.id.act_settings_terms_and_conditional_link_tv).performClick();
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), terms.getComponent().getClassName());
        // The terms screen must be told it was opened by the user, through EXTRA_LAUNCH_BY_USER.
        assertTrue(terms.getBooleanExtra("EXTRA_LAUNCH_BY_USER", false));
    }
}
