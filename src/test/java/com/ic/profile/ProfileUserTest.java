/*
 * Checks, against the test server, that another user's profile shows their card, a blurred cover
 * made from their avatar and their karma history, and that its menu opens a chat and sends a
 * friend invite. The other user is registered straight through Web, and only their token is kept.
 * A separate viewer is then signed in through ProfileTest, so Preferences holds the viewer's token
 * and UI. user() fetches a profile with whatever token it is given. The invite is checked from the
 * receiving side by querying with the other user's token. The steps run in order: the history must
 * load first, then the chat and back, and only then the invite dialog.
 */
package com.ic.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ic.R;
import com.ic.TestSupport;
import com.ic.fragment.ChatFragment;
import com.ic.fragment.SuccessfulFragment;
import com.ic.gui.MainActivity;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.objects.InAuth;
import com.ic.objects.InFriendInviteMessage;
import com.ic.objects.InUserGet;
import com.ic.objects.OutFriendMessage;
import com.ic.objects.OutT;
import com.ic.objects.UserShortInfo;
import com.ic.util.AppUtil;
import com.ic.util.Preferences;
import com.ic.web.Web;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Another user's profile (code 19): the card (cover: their avatar blurred) and history of that user;
 * chat and invite from its menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileUserTest {

    @Before
    public void setUp() {
        // Runs before each test, so every Web call in the test reaches a running server.
        TestSupport.startServer();
    }

    private static String url(int path) {
        // Joins the server base address with an endpoint path, both read from string resources.
        return AppUtil.getStringRes(R.string.url_server) + AppUtil.getStringRes(path);
    }

    private static UserShortInfo user(String token, String ui) {
        InUserGet in = new InUserGet(ui);
        in.T = token;
        return (UserShortInfo) Web.getInstance().request(url(R.string.url_user_get), in, UserShortInfo.class);
    }

    private static Fragment shown(MainActivity activity) {
        // Whatever fragment currently fills the activity's content frame.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void otherUsersProfileShowsTheirCardAndOpensChatAndInvite() {
        // The nanoTime suffix makes sure the name asserted later belongs to this user alone.
        String otherName = "Other" + System.nanoTime();
        // A solid green avatar, so the blurred cover can be checked by colour alone.
        Bitmap avatar = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(Color.GREEN);
        String otherToken = ((OutT) Web.getInstance().request(url(R.string.url_user_auth), new InAuth(null, null, null,
                "secret1", otherName, otherName, "Portland", TestSupport.uniqueEmail("other"),
                HelperImage.encodeTobase64(avatar), "jpg"), OutT.class)).T;
        MainActivity activity = ProfileTest.startSignedIn("Viewer" + System.nanoTime());
        String myUi = Preferences.getUI();
        // The inner call learns the other user's UI using their own token; the outer call fetches
        // their profile as the viewer would see it.
        UserShortInfo other = user(Preferences.getT(), user(otherToken, null).UI);

        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_user_short_info", other);
        // The profile travels in the bundle under "extra_user_short_info"; 19 selects the profile
        // screen.
        HelperFragments.openFragment(activity, 19, bundle);
        // Runs the pending fragment transaction so the views looked up below exist.
        ShadowLooper.idleMainLooper();
        LinearLayout history = (LinearLayout) activity.findViewById(R.id.act_myprofile_list_ll);
        // The history fills in asynchronously; the card is asserted only once a row is there.
        TestSupport.waitFor(() -> history.getChildCount() > 0);

        assertEquals(otherName, ProfileTest.text(activity, R.id.act_profile_name_tv));
        assertEquals("Portland", ProfileTest.text(activity, R.id.act_profile_location_tv));
        assertEquals("50", ProfileTest.text(activity, R.id.act_profile_karma_number_tv));
        assertEquals(View.GONE, activity.findViewById(R.id.act_profile_social_networks_ll).getVisibility());
        ImageView cover = (ImageView) activity.findViewById(R.id.act_profile_cover_iv);
        // The cover is set later, after blurring, so it is awaited rather than read straight away.
        TestSupport.waitFor(() -> cover.getDrawable() != null);
        Bitmap blurred = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        int pixel = blurred.getPixel(blurred.getWidth() / 2, blurred.getHeight() / 2);
        // Blurring a solid green image leaves green above red at the centre; the hex value becomes
        // the failure message.
        assertTrue(Integer.toHexString(pixel), Color.green(pixel) > Color.red(pixel));
        assertEquals("50 Karma points received", ((TextView) history.getChildAt(0)
                .findViewById(R.id.fr_profile_list_item_title)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.request_received_letter);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof ChatFragment);
        // The chat must be opened for the same user whose profile was shown.
        assertEquals(other.UI, ((UserShortInfo) shown(activity).getArguments()
                .getParcelable("extra_user_short_info")).UI);
        // Going back returns to the profile, whose menu holds the invite item.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        shadowOf(activity).clickMenuItem(R.id.request_received_add_icon);
        // The invite dialog's custom view is the EditText that takes the message.
        AlertDialog invite = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(invite).getView()).setText("Be my friend");
        invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The send happens off the main thread; the SuccessfulFragment marks it done.
        TestSupport.waitFor(() -> shown(activity) instanceof SuccessfulFragment);

        // The receiver asks for the invite sent from the viewer's UI, parsed to an int, using
        // their own token.
        InFriendInviteMessage in = new InFriendInviteMessage(Integer.parseInt(myUi));
        in.T = otherToken;
        OutFriendMessage received = (OutFriendMessage) Web.getInstance().request(url(R.string.url_friend_invite_message), in, OutFriendMessage.class);
        assertEquals("Be my friend", received.from_invite.invite_message);
    }
}
