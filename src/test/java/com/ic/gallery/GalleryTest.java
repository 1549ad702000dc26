/*
 * Robolectric tests that drive the gallery screens of MainActivity against a running test server.
 * Each test first builds server state through the app's own Web client using static helpers:
 * accounts, answered requests, friendships and shared media. It then signs in through
 * WelcomeActivity, opens the gallery from the drawer and taps through the folder grid, the pager
 * and the media action dialog. The instance helpers all share the activity field, so start() or a
 * direct build of MainActivity must come before any of them. current() and back() idle the main
 * looper so fragment transactions have run before a test asserts, and TestSupport.waitFor polls
 * for whatever loads asynchronously.
 */
package com.ic.gallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ic.R;
import com.ic.TestSupport;
import com.ic.fragment.FriendSelectFragment;
import com.ic.fragment.GalleryFragment;
import com.ic.fragment.GalleryPagerFragment;
import com.ic.fragment.HomeFragment;
import com.ic.fragment.MediaSingleFragment;
import com.ic.fragment.VideoReviewFragment;
import com.ic.gui.MainActivity;
import com.ic.gui.WelcomeActivity;
import com.ic.gui.widgets.DisableSwipe;
import com.ic.gui.widgets.TouchImageView;
import com.ic.helper.HelperImage;
import com.ic.objects.FullAddress;
import com.ic.objects.In;
import com.ic.objects.InFriendAccept;
import com.ic.objects.InFriendInvite;
import com.ic.objects.InMediaMyRequest;
import com.ic.objects.InMediaSend;
import com.ic.objects.InRequestAccept;
import com.ic.objects.InRequestResponse;
import com.ic.objects.InRequestSend;
import com.ic.objects.InUserGet;
import com.ic.objects.LocationFullInfo;
import com.ic.objects.MediaObject;
import com.ic.objects.Out;
import com.ic.objects.OutMediaMyFolders;
import com.ic.objects.OutMediaMyRequest;
import com.ic.objects.OutRequestSend;
import com.ic.objects.RequestInfo;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gallery (drawer row 1): folders, a folder's media, the full-size pager, a pushed media item, the media actions. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Media type codes sent as RequestInfo.Type and in the response, and compared with
     * MediaObject.Type when picking grid cells.
     */
    private static final int PHOTO = 0;
    private static final int VIDEO = 1;

    /**
     * Set by start() or by building MainActivity from a push intent; every view helper below reads
     * it.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // The server must be up before any helper sends a request, since every test creates its
        // data through real requests.
        TestSupport.startServer();
        Preferences.setFirstLaunch(false);
    }

    @Test
    public void foldersOpenTheirMediaAndBackLeavesTheFolder() {
        // Asker gets two answers to one request (Bob, Cleo) and two shares from a friend, so the
        // grid shows two folders, each with the badge "2".
        String asker = user("Asker");
        String bob = user("Bob");
        String cleo = user("Cleo");
        answered(asker, PHOTO, bob, cleo);
        String fay = friendSharing(asker, 2);

        start(asker);
        GridView grid = openGallery(2);
        // indexOf is used because the order of the two folders in the grid is not fixed.
        View friendFolder = grid.getChildAt(indexOf(grid, MediaObject::isFriendFolder));
        assertEquals("from " + name(fay), text(friendFolder, R.id.fr_gallery_grid_item_address_tv));
        assertEquals("2", text(friendFolder, R.id.fr_gallery_grid_item_right_top_icon_tv));
        assertEquals("2", text(grid.getChildAt(indexOf(grid, m -> !m.isFriendFolder())),
                R.id.fr_gallery_grid_item_right_top_icon_tv));

        // Tapping a folder's image replaces the grid's items with that folder's media in the same
        // GalleryFragment.
        friendFolder.findViewById(R.id.fr_gallery_grid_item_iv).performClick();
        assertEquals(Arrays.asList(name(fay), name(fay)), authorsInFolder(grid));
        // Back from an opened folder stays in GalleryFragment and restores the folder list: item 0
        // is a folder again and there are two cells.
        back();
        assertTrue(current() instanceof GalleryFragment);
        assertTrue(((MediaObject) grid.getAdapter().getItem(0)).isFolder());
        assertEquals(2, grid.getAdapter().getCount());

        // Both answers are in, so the request itself is over: its folder still shows them.
        grid.getChildAt(indexOf(grid, m -> !m.isFriendFolder())).findViewById(R.id.fr_gallery_grid_item_iv).performClick();
        List<String> authors = authorsInFolder(grid);
        Collections.sort(authors);
        List<String> expected = Arrays.asList(name(bob), name(cleo));
        Collections.sort(expected);
        assertEquals(expected, authors);
        back();
        // The first back closes the request's folder; the second leaves the gallery for
        // HomeFragment.
        back();
        assertTrue(current() instanceof HomeFragment);
    }

    @Test
    public void pagerStartsAtTheTappedItemPagesUntilZoomedAndDeletes() {
        String asker = user("Asker");
        // One request answered by two helpers gives a single folder holding two photos.
        String ri = answered(asker, PHOTO, user("Bob"), user("Cleo"));
        start(asker);
        GridView grid = openGallery(1);
        grid.getChildAt(0).findViewById(R.id.fr_gallery_grid_item_iv).performClick();
        // Waits until the grid shows media rather than the folder and both cells are laid out, so
        // getChildAt(1) below is not null.
        TestSupport.waitFor(() -> !((MediaObject) grid.getAdapter().getItem(0)).isFolder() && grid.getChildCount() == 2);

        MediaObject first = (MediaObject) grid.getAdapter().getItem(0);
        MediaObject second = (MediaObject) grid.getAdapter().getItem(1);
        // Tapping the second cell must open the pager at index 1, not at 0.
        grid.getChildAt(1).findViewById(R.id.fr_gallery_grid_item_iv).performClick();
        assertTrue(current() instanceof GalleryPagerFragment);
        DisableSwipe pager = ((GalleryPagerFragment) current()).getViewPager();
        assertEquals(1, pager.getCurrentItem());
        // The action bar title follows the shown page: "From " plus that item's userName.
        assertEquals("From " + second.userName, activity.getActionBar().getTitle());
        pager.setCurrentItem(0);
        // Idling lets the page change reach the title before it is checked.
        ShadowLooper.idleMainLooper();
        assertEquals("From " + first.userName, activity.getActionBar().getTitle());

        // Media pages page; a pinch on the picture stops the paging so that a drag pans it.
        assertTrue(pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 100)));
        TouchImageView photo = page(pager).getView().findViewById(R.id.fr_image_iv);
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 100));
        // Second finger goes down: ACTION_POINTER_DOWN with pointer index 1 shifted into the
        // action's index bits, placed at x 300 while the first stays at 100.
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 300));
        // The second finger moves to x 360, 420, … 600, so the gap between fingers grows from 200
        // to 500 and the image zooms in.
        for (int i = 1; i <= 5; i++) {
            photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, 300 + 60 * i));
        }
        // The same one-finger down is now refused, so a drag pans the picture instead of turning
        // the page.
        assertFalse(pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 100)));

        // Share menu → Delete → No keeps it; → Delete → OK deletes it and goes back to the folder without it.
        shadowOf(activity).clickMenuItem(R.id.menu_share_image);
        ShadowDialog.getLatestDialog().findViewById(R.id.fr_image_dialog_delete).performClick();
        // Negative on the confirmation keeps the pager open and the item in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(current() instanceof GalleryPagerFragment);
        shadowOf(activity).clickMenuItem(R.id.menu_share_image);
        ShadowDialog.getLatestDialog().findViewById(R.id.fr_image_dialog_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Positive deletes, then returns to the gallery asynchronously, hence the wait.
        TestSupport.waitFor(() -> current() instanceof GalleryFragment);
        assertEquals(AppUtil.getStringRes(R.string.media_deleted_successfully), ShadowToast.getTextOfLatestToast());
        // The pager was on page 0 at deletion, so the first item is gone and only the second one
        // is left in the folder.
        GridView folder = waitForCells(1);
        assertEquals(second.MI, ((MediaObject) folder.getAdapter().getItem(0)).MI);
        // The server agrees: the request now holds one media item.
        assertEquals(1, ((OutMediaMyRequest) request(asker, R.string.url_media_my_request,
                new InMediaMyRequest(Integer.parseInt(ri)), OutMediaMyRequest.class)).requestMedia.size());
    }

    @Test
    public void aChangedMediaListGetsNewPages() {
        String asker = user("Asker");
        answered(asker, PHOTO, user("Bob"), user("Cleo"));
        start(asker);
        GridView grid = openGallery(1);
        grid.getChildAt(0).findViewById(R.id.fr_gallery_grid_item_iv).performClick();
        TestSupport.waitFor(() -> !((MediaObject) grid.getAdapter().getItem(0)).isFolder() && grid.getChildCount() == 2);
        grid.getChildAt(1).findViewById(R.id.fr_gallery_grid_item_iv).performClick();
        DisableSwipe pager = ((GalleryPagerFragment) current()).getViewPager();
        // Keeps the fragment for position 0 so the page shown after the change can be compared
        // with it.
        Fragment firstPage = (Fragment) pager.getAdapter().instantiateItem(pager, 0);

        // The first media leaves the pager's list: the second one is now the only page, on a page of its own.
        current().getArguments().getParcelableArrayList("EXTRA_MEDIA_LIST").remove(0);
        pager.getAdapter().notifyDataSetChanged();
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getAdapter().getCount());
        // With one item left, the current position falls back to 0.
        assertEquals(0, pager.getCurrentItem());
        // Position 0 must now hold a new fragment, not the cached one that showed the removed
        // item.
        assertNotSame(firstPage, page(pager));
        assertTrue(page(pager).isAdded());
    }

    @Test
    public void pushedMediaOpensAloneAndGoesToAFriend() {
        String asker = user("Asker");
        // Fay befriends Asker and shares one photo with her.
        String fay = friendSharing(asker, 1);
        String gus = user("Gus");
        // Gus becomes Asker's friend too, so the friend list below has exactly two rows.
        request(gus, R.string.url_friend_invite, new InFriendInvite(ui(asker), "Hi"), Out.class);
        request(asker, R.string.url_friend_accept, new InFriendAccept(ui(gus)), Out.class);
        // Fay's share is Asker's only folder; its MI is the ID carried by the push.
        MediaObject shared = ((OutMediaMyFolders) request(asker, R.string.url_media_my_folders, new In(),
                OutMediaMyFolders.class)).folders.get(0);

        // The notification of a share (push type 3, ID = MI) starts the app on that media item.
        Preferences.setT(asker);
        Intent intent = new Intent(AppUtil.getContext(), MainActivity.class)
                .putExtra("extra_push_type", "3").putExtra("extra_push_id", String.valueOf(shared.MI));
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> current() instanceof MediaSingleFragment);
        assertEquals("From " + name(fay), activity.getActionBar().getTitle());

        shadowOf(activity).clickMenuItem(R.id.menu_share_image);
        ShadowDialog.getLatestDialog().findViewById(R.id.fr_image_dialog_send_to_friend).performClick();
        assertTrue(current() instanceof FriendSelectFragment);
        assertEquals(AppUtil.getStringRes(R.string.fr_friend_select_title), activity.getActionBar().getTitle());
        // The friend list loads asynchronously; waiting for two child views makes getChildAt(0)
        // and getChildAt(1) usable.
        TestSupport.waitFor(() -> {
            ListView list = activity.findViewById(R.id.fr_friends_lv);
            return list.getAdapter() != null && list.getChildCount() == 2;
        });
        ListView friends = activity.findViewById(R.id.fr_friends_lv);
        // Row order is not fixed, so the row is chosen by Gus's name.
        int row = name(gus).equals(text(friends.getChildAt(0), R.id.fr_friend_select_list_item_name)) ? 0 : 1;
        friends.getChildAt(row).findViewById(R.id.fr_friend_select_list_item_send).performClick();
        TestSupport.waitFor(() -> AppUtil.getStringRes(R.string.media_sent_successfully).equals(ShadowToast.getTextOfLatestToast()));
        // Gus's first folder must come from Asker and carry the same MI, which proves the item was
        // forwarded.
        MediaObject folder = ((OutMediaMyFolders) request(gus, R.string.url_media_my_folders, new In(),
                OutMediaMyFolders.class)).folders.get(0);
        assertEquals(name(asker), folder.userName);
        assertEquals(shared.MI, folder.MI);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real JPEG bytes: the SMS share decodes the cached picture
    public void mediaIsSharedOutwardsAndAVideoPlays() throws Exception {
        String asker = user("Asker");
        String bob = user("Bob");
        // Two requests with one answer each give two folders, one video and one photo.
        answered(asker, VIDEO, bob);
        answered(asker, PHOTO, bob);
        start(asker);
        GridView grid = openGallery(2);
        // A folder with one item opens that item straight away; folder pages do not page.
        grid.getChildAt(indexOf(grid, m -> m.Type == PHOTO)).findViewById(R.id.fr_gallery_grid_item_iv).performClick();
        assertTrue(current() instanceof GalleryPagerFragment);
        // A folder page refuses even a one-finger down, because it does not page.
        assertFalse(((GalleryPagerFragment) current()).getViewPager().onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 100)));

        Dialog actions = openActions();
        // The Facebook button turns enabled asynchronously, so the test waits before clicking it.
        TestSupport.waitFor(() -> actions.findViewById(R.id.fr_image_dialog_social_facebook).isEnabled());
        actions.findViewById(R.id.fr_image_dialog_social_facebook).performClick();
        String posted = AppUtil.getStringRes(R.string.photo_posted_successfully);
        TestSupport.waitFor(() -> posted.equals(ShadowToast.getTextOfLatestToast()));

        // Clears the earlier "posted" toast so that the next wait only passes on a new one.
        ShadowToast.reset();
        openActions().findViewById(R.id.fr_image_dialog_social_twitter).performClick();
        // Twitter opens a dialog that holds a WebView.
        TestSupport.waitFor(() -> webViewIn(ShadowDialog.getLatestDialog()) != null);
        WebView page = webViewIn(ShadowDialog.getLatestDialog());
        // The shadow WebView loads nothing, so the test fetches the last loaded URL itself with
        // redirects off and gives the Location header to the page's WebViewClient, as a redirect
        // would.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, connection.getHeaderField("Location"));
        // After that, the app asks for the tweet text in an AlertDialog whose view is an EditText.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText);
        AlertDialog tweet = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(tweet).getView()).setText("The bridge");
        tweet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> posted.equals(ShadowToast.getTextOfLatestToast()));

        // Google+ gets a copy on the phone's storage, handed to the media scanner for a content address.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openActions().findViewById(R.id.fr_image_dialog_social_google).performClick();
        TestSupport.waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        // The copy's path, as handed to the media scanner, contains "share_image".
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().iterator().next().contains("share_image"));

        openActions().findViewById(R.id.fr_image_dialog_send_via_sms).performClick();
        // The SMS action starts an ACTION_SEND activity carrying the app's text as sms_body and
        // the picture as EXTRA_STREAM.
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals(AppUtil.getStringRes(R.string.send_from_ucic_), sms.getStringExtra("sms_body"));
        assertTrue(sms.getParcelableExtra(Intent.EXTRA_STREAM) != null);

        back();
        // Back leaves the pager for the folder grid, with both folders shown again.
        grid = waitForCells(2);
        grid.getChildAt(indexOf(grid, m -> m.Type == VIDEO)).findViewById(R.id.fr_gallery_grid_item_iv).performClick();
        assertTrue(current() instanceof GalleryPagerFragment);
        page(((GalleryPagerFragment) current()).getViewPager()).getView().findViewById(R.id.fr_video_iv_play).performClick();
        assertTrue(current() instanceof VideoReviewFragment);
        // The play button hands the video's address to VideoReviewFragment; it sits under
        // url_avatar_base + "/media/" and keeps the "mp4" extension given in answered().
        String video = current().getArguments().getString("EXTRA_MEDIA");
        assertTrue(video.startsWith(AppUtil.getStringRes(R.string.url_avatar_base) + "/media/"));
        assertTrue(video.endsWith(".mp4"));
    }

    // ---- helpers ----

    private GridView openGallery(int folders) {
        // The drawer's position 1 with id 1 opens the gallery.
        activity.<ListView>findViewById(R.id.left_drawer).performItemClick(null, 1, 1);
        assertTrue(current() instanceof GalleryFragment);
        return waitForCells(folders);
    }

    /** Waits for the opened folder's media in the grid (shown, not the empty text) and returns their authors. */
    private List<String> authorsInFolder(GridView grid) {
        // Polls until item 0 is no longer a folder, meaning the folder's media have replaced the
        // folder list.
        TestSupport.waitFor(() -> !((MediaObject) grid.getAdapter().getItem(0)).isFolder());
        // A visible grid means media are shown rather than the empty text.
        assertEquals(View.VISIBLE, grid.getVisibility());
        List<String> authors = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            authors.add(((MediaObject) grid.getAdapter().getItem(i)).userName);
        }
        return authors;
    }

    /** Position of the first grid item that passes the test (items sent in the same second come in either order). */
    private static int indexOf(GridView grid, Predicate<MediaObject> test) {
        // Returns the first match in adapter order; with no match it throws AssertionError, which
        // fails the test.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (test.test((MediaObject) grid.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError("no such item");
    }

    private Dialog openActions() {
        shadowOf(activity).clickMenuItem(R.id.menu_share_image);
        return ShadowDialog.getLatestDialog();
    }

    /** The pager's current page. */
    private static Fragment page(DisableSwipe pager) {
        // Asks the adapter for the item at the current position; tests use it to reach the shown
        // page's view.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /** A touch with one finger at (x, 400), or two with the second at (x2, 400). */
    private static MotionEvent touch(int action, int fingers, float x2) {
        // Pointer ids run 0 to fingers-1; finger 0 is always at x 100, any other at x2, all at y
        // 400.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = i == 0 ? 100 : x2;
            at[i].y = 400;
        }
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now; meta and button state 0, x and y precision 1, device,
        // edge flags, source and flags 0.
        return MotionEvent.obtain(now, now, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static WebView webViewIn(Dialog dialog) {
        // A null dialog gives null, so waitFor can poll before the dialog exists.
        return dialog == null ? null : find(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first through the view tree; returns the first WebView in child order, or null if
     * there is none.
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


    /** The asker's request near SW Broadway, answered with a photo by each helper in turn. */
    private static String answered(String asker, int type, String... helpers) {
        RequestInfo request = new RequestInfo();
        request.Message = "Is the bridge open?";
        request.Type = type;
        // Competes equals the number of helpers, so the request wants exactly that many answers.
        request.Competes = helpers.length;
        request.address = new FullAddress("SW Broadway", "Portland", "SW Broadway, Portland");
        // The RI from the send reply is turned into a String for the accept and response inputs.
        String ri = String.valueOf(((OutRequestSend) request(asker, R.string.url_request_send,
                new InRequestSend(request, new LocationFullInfo(45.5189, -122.6793, 500), "Portland", "SW Broadway"),
                OutRequestSend.class)).RI);
        for (String helper : helpers) {
            request(helper, R.string.url_request_accept, new InRequestAccept(ri), Out.class);
            // Every helper accepts, then answers with the same 8×8 picture; only the extension
            // follows the type: "jpg" for PHOTO, "mp4" otherwise.
            request(helper, R.string.url_request_response, new InRequestResponse(ri, type, photo(), type == PHOTO ? "jpg" : "mp4",
                    request.address, null, null), Out.class);
        }
        return ri;
    }

    /** Fay befriends the user, answers others' requests and shares those photos with them; returns her token. */
    private static String friendSharing(String to, int photos) {
        String fay = user("Fay");
        request(fay, R.string.url_friend_invite, new InFriendInvite(ui(to), "Hi"), Out.class);
        request(to, R.string.url_friend_accept, new InFriendAccept(ui(fay)), Out.class);
        // Each share uses a new "Otto" whose request only Fay answers; Fay then sends the first
        // media of that request to the user.
        for (int i = 0; i < photos; i++) {
            String other = user("Otto");
            String ri = answered(other, PHOTO, fay);
            MediaObject media = ((OutMediaMyRequest) request(other, R.string.url_media_my_request,
                    new InMediaMyRequest(Integer.parseInt(ri)), OutMediaMyRequest.class)).requestMedia.get(0);
            request(fay, R.string.url_media_send, new InMediaSend(media.MI, ui(to)), Out.class);
        }
        return fay;
    }

    /** A fresh account: the server signs an existing user name in, so each name gets a unique number. */
    private static String user(String name) {
        // The nanoTime suffix keeps the user name unique; register returns the new account's
        // token.
        return TestSupport.register(name + System.nanoTime(), TestSupport.uniqueEmail(name), "secret1");
    }

    private static String name(String token) {
        return ((UserShortInfo) request(token, R.string.url_user_get, new InUserGet(), UserShortInfo.class)).Username;
    }

    private static String photo() {
        // A blank 8×8 ARGB bitmap, encoded as base64, is the media body sent in every response.
        return HelperImage.encodeTobase64(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    }

    /** One request through the app's own Web client, as the user with this token. */
    private static Out request(String token, int url, In in, Class<? extends Out> type) {
        // Overwrites any token already in the input, so one input object can only be used for one
        // user.
        in.T = token;
        Out out = Web.getInstance().request(AppUtil.getStringRes(R.string.url_server) + AppUtil.getStringRes(url),
                in, type);
        // Every call must succeed with status Code 0; on failure the server's Message becomes the
        // assertion text.
        assertEquals(out.status.Message, 0, out.status.Code);
        return out;
    }

    private static int ui(String token) {
        // The user-get reply gives UI as a string, which is parsed to an int for the friend and
        // send inputs.
        return Integer.parseInt(((UserShortInfo) request(token, R.string.url_user_get, new InUserGet(),
                UserShortInfo.class)).UI);
    }

    private void start(String token) {
        // The token must be stored before WelcomeActivity starts; the test waits for the activity
        // it starts and builds MainActivity from that intent.
        Preferences.setT(token);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(welcome);
        TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
        activity = Robolectric.buildActivity(MainActivity.class, shadow.getNextStartedActivity()).setup().get();
    }

    private GridView waitForCells(int cells) {
        TestSupport.waitFor(() -> {
            GridView grid = activity.findViewById(R.id.fr_gallery_gv);
            // Besides the adapter count, at least that many child views must be laid out so that
            // getChildAt works for each cell.
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == cells
                    && grid.getChildCount() >= cells;
        });
        return activity.findViewById(R.id.fr_gallery_gv);
    }

    private Fragment current() {
        // Idles first so any pending fragment transaction has been committed before the fragment
        // is looked up.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void back() {
        // Idles after back so the pop has been applied before the next assertion.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
