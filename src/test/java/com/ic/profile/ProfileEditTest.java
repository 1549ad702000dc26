/*
 * Robolectric tests of the profile editor, running against the local server. Each test signs in a
 * fresh user and opens the editor from My profile. The first edits the fields, takes the avatar
 * from a gallery result and the cover from a camera result, then checks both the server and the
 * screens. The second saves with no network, then checks that the closed editor no longer receives
 * picture broadcasts. The third checks that invalid input and a wrong old password are refused.
 * Native graphics mode makes Bitmap encoding and decoding give real pixels, and the cover colour
 * check relies on that.
 */
package com.ic.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ic.R;
import com.ic.MediaScanner;
import com.ic.TestSupport;
import com.ic.fragment.ProfileEditFragment;
import com.ic.gui.MainActivity;
import com.ic.objects.InLogin;
import com.ic.objects.InUserGet;
import com.ic.objects.OutT;
import com.ic.objects.UserShortInfo;
import com.ic.util.AppUtil;
import com.ic.util.Preferences;
import com.ic.web.Web;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Edit my profile (code 28 from the profile menu): fields, avatar from the gallery, cover from the
 * camera, save through Requester.editUser.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileEditTest {

    @Before
    public void setUp() {
        // Every test signs in and saves through the server.
        TestSupport.startServer();
        // Mounted external storage that reports free blocks lets the app write picture files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Calls the app makes to MediaStore go to the MediaScanner provider.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }


    /**
     * Waiting for the history rows makes sure the profile has loaded before the menu item opens
     * the editor. The final idle runs that transaction.
     */
    private static MainActivity openEdit(String name) {
        MainActivity activity = ProfileTest.startSignedIn(name);
        ProfileTest.openDrawerRow(activity, 2);
        LinearLayout history = (LinearLayout) activity.findViewById(R.id.act_myprofile_list_ll);
        TestSupport.waitFor(() -> history.getChildCount() > 0);
        shadowOf(activity).clickMenuItem(R.id.profile_image);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static EditText field(MainActivity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    /** A picture file of one colour, as a gallery or camera leaves it. */
    private static File picture(File file, int color) throws Exception {
        // Quality 90 JPEG of a single colour, so the colour survives compression.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * This reads the user from the server by token, apart from anything the app has cached.
     */
    private static UserShortInfo serverUser(String token) {
        InUserGet in = new InUserGet();
        in.T = token;
        return (UserShortInfo) Web.getInstance().request(AppUtil.getStringRes(R.string.url_server)
                + AppUtil.getStringRes(R.string.url_user_get), in, UserShortInfo.class);
    }

    /** Taps the view and picks the item with this title from the context menu it opens. */
    private static void chooseFromContextMenu(MainActivity activity, int viewId, String title) {
        // The tap opens a context menu as an AlertDialog, which becomes the latest dialog once the
        // looper idles. If no item title matches, nothing is clicked, and the next started
        // activity is then missing.
        activity.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void editFieldsPicturesAndPasswordAreSaved() throws Exception {
        String name = "Editor" + System.nanoTime();
        MainActivity activity = openEdit(name);
        // The token is kept so the saved user can be read from the server after the edit.
        String token = Preferences.getT();
        assertEquals(name, field(activity, R.id.act_my_profile_edit_name_et).getText().toString());
        // The fresh user's location comes back as Portland, and ProfileTest expects the same.
        assertEquals("Portland", field(activity, R.id.act_my_profile_edit_location_et).getText().toString());
        ShadowActivity shadow = shadowOf(activity);

        // Avatar from the gallery
        ImageView photo = (ImageView) activity.findViewById(R.id.act_my_profile_edit_photo_iv);
        // The old drawable is kept so a change can be found by identity.
        Object before = photo.getDrawable();
        chooseFromContextMenu(activity, R.id.act_my_profile_edit_photo_iv, "From Gallery");
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File red = picture(new File(activity.getCacheDir(), "red.jpg"), Color.RED);
        // The result points at a real red JPEG, so the app has a file to load.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(red)));
        TestSupport.waitFor(() -> photo.getDrawable() != before);

        // Cover from the camera: the camera writes its picture where the app asked
        chooseFromContextMenu(activity, R.id.change_btn, "From Camera");
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The app must name an output file. The test writes the camera's blue picture to that
        // path, as a camera would.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        picture(new File(output.getPath()), Color.BLUE);
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        // The latest toast is the failure message, so an error the app reports shows up here.
        assertFalse(ShadowToast.getTextOfLatestToast(), Preferences.getCoverImageUri().isEmpty());
        Bitmap cover = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.act_my_profile_edit_background_iv))
                .getDrawable()).getBitmap();
        int pixel = cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2);
        // At the centre, blue must outweigh red. Showing the red avatar, or a picture with its
        // channels swapped, fails this check.
        assertTrue("cover keeps its colour: " + Integer.toHexString(pixel), Color.blue(pixel) > Color.red(pixel));

        field(activity, R.id.act_my_profile_edit_name_et).setText(name + "X");
        field(activity, R.id.act_my_profile_edit_location_et).setText("Seattle");
        field(activity, R.id.act_my_profile_edit_email_et).setText("x" + TestSupport.uniqueEmail("e"));
        // The old password has to match the account's current one for the change to be accepted.
        field(activity, R.id.act_my_profile_edit_password_et).setText("secret1");
        field(activity, R.id.act_my_profile_edit_password_new_et).setText("secret2");
        activity.findViewById(R.id.save_changes_btn).performClick();
        TestSupport.waitFor(() -> "Saved successfully".equals(ShadowToast.getTextOfLatestToast()));

        UserShortInfo saved = serverUser(token);
        assertEquals(name + "X", saved.Username);
        assertEquals("Seattle", saved.Address);
        assertFalse(saved.avatar.isEmpty());
        assertEquals(name + "X", Preferences.getUsername());
        assertEquals(name + "X", ((android.widget.TextView) activity.findViewById(R.id.drawer_avatar_name)).getText().toString());
        // Logging in with the new password works only if the server stored the change.
        OutT login = (OutT) Web.getInstance().request(AppUtil.getStringRes(R.string.url_server)
                + AppUtil.getStringRes(R.string.url_user_login), new InLogin(Preferences.getLogin(), "secret2"), OutT.class);
        assertNotNull(login.T);

        // Back returns to the profile card, which should already show the new name and a cover.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(name + "X", ProfileTest.text(activity, R.id.act_profile_name_tv));
        assertNotNull(((ImageView) activity.findViewById(R.id.act_profile_cover_iv)).getDrawable());
    }

    @Test
    public void anOfflineSaveLeavesNoDialogAndTheLeftEditorNoLongerListensForPictures() {
        MainActivity activity = openEdit("Offline" + System.nanoTime());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the app counts as offline. The original network is saved so it
        // can be restored afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.save_changes_btn).performClick();
        assertEquals(AppUtil.getStringRes(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        // An offline save must not leave a progress dialog open.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // Leaving the editor should also unregister its receiver.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        Intent picked = new Intent(ProfileEditFragment.PHOTO_EDIT_ACTION)
                .putExtra(ProfileEditFragment.PHOTO_EDIT_FROM_GALLERY, false);
        // sendBroadcast returns false when no receiver matches the action, so false means the
        // editor stopped listening.
        assertFalse(LocalBroadcastManager.getInstance(activity).sendBroadcast(picked));
    }

    @Test
    public void emptyFieldsAndAWrongOldPasswordAreRefused() {
        String name = "Refused" + System.nanoTime();
        MainActivity activity = openEdit(name);
        EditText location = field(activity, R.id.act_my_profile_edit_location_et);
        EditText oldPassword = field(activity, R.id.act_my_profile_edit_password_et);
        EditText newPassword = field(activity, R.id.act_my_profile_edit_password_new_et);
        View save = activity.findViewById(R.id.save_changes_btn);

        // An empty location is flagged on the field itself.
        location.setText("");
        save.performClick();
        assertNotNull(location.getError());
        location.setText("Seattle");
        // A new password without the old one is flagged on the old-password field before anything
        // is sent, so no dialog opens.
        newPassword.setText("secret2");
        save.performClick();
        assertNotNull(oldPassword.getError());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        oldPassword.setText("wrong");
        save.performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server's refusal reaches the user as this toast.
        assertEquals("Error: The old password is wrong", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // Both the server and the stored address keep Portland even though Seattle was typed, so a
        // refused save changes nothing.
        assertEquals("Portland", serverUser(Preferences.getT()).Address);
        assertEquals("Portland", Preferences.getAddress());
    }
}
