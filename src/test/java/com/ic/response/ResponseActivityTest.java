/*
 * Drives the response screens end to end against the server that TestSupport starts. The helpers
 * make accounts, post requests and answers straight through Web, and then startAsA opens
 * WelcomeActivity with the asker's token and rebuilds the ResponseActivity it launches. The field
 * tokenA and the shared Preferences token decide who each call acts as, so any helper that acts as
 * a user sets the token first. UI steps go through click, back and current, which all drain the
 * main looper, so fragment changes have happened before each assertion.
 */
package com.ic.response;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ic.R;
import com.ic.TestSupport;
import com.ic.fragment.ChatFragment;
import com.ic.fragment.FriendSelectFragment;
import com.ic.fragment.ImageFragment;
import com.ic.fragment.ResponseFragment;
import com.ic.fragment.ResponseReportFragment;
import com.ic.fragment.ResponseSuccessfulFragment;
import com.ic.fragment.SuccessfulFragment;
import com.ic.fragment.VideoReviewFragment;
import com.ic.gcm.GCMIntentService;
import com.ic.gui.MainActivity;
import com.ic.gui.ResponseActivity;
import com.ic.gui.WelcomeActivity;
import com.ic.helper.HelperImage;
import com.ic.objects.FullAddress;
import com.ic.objects.In;
import com.ic.objects.InRequestResponse;
import com.ic.objects.InRequestResponseVideo;
import com.ic.objects.InRequestSend;
import com.ic.objects.InUserGet;
import com.ic.objects.LocationFullInfo;
import com.ic.objects.OutRequestResponse;
import com.ic.objects.OutRequestSend;
import com.ic.objects.OutResponseList;
import com.ic.objects.RequestInfo;
import com.ic.objects.UserShortInfo;
import com.ic.stubs.StubAccount;
import com.ic.util.AppUtil;
import com.ic.util.Preferences;
import com.ic.web.Web;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Responses to my requests, from the app's start (token → response list → ResponseActivity). */
@RunWith(RobolectricTestRunner.class)
public class ResponseActivityTest {

    /**
     * The asker's token. Each test sets it before sendRequest or startAsA, and both of those
     * switch Preferences to it.
     */
    private String tokenA;
    /**
     * Set by startAsA; text, click, back and current all read their views and fragments from it.
     */
    private ResponseActivity activity;

    @Before
    public void setUp() {
        TestSupport.startServer();
        Preferences.setFirstLaunch(false);
    }

    @Test
    public void seeRateThenReportResponses() {
        // A asks twice; B answers the first with a photo, the second with a video (the one shown first).
        tokenA = fresh("Asker");
        // Only the photo request carries an image, so later its request image view can be tapped
        // to open ImageFragment.
        String photoRi = sendRequest("Is the pier busy?", true);
        String videoRi = sendRequest("How loud is the band?", false);
        // The name is kept so it can be compared with the completer name and profile name shown;
        // the nanoTime suffix keeps the login unique across runs.
        String snapper = "Snapper" + System.nanoTime();
        Preferences.setT(TestSupport.register(snapper, TestSupport.uniqueEmail("snapper"), "secret1"));
        // answer sends with whatever token Preferences holds, so both answers come from the
        // snapper registered just above.
        answer(new InRequestResponse(photoRi, 0, picture(), "jpeg", null, null, "Quiet today"));
        answer(new InRequestResponseVideo(videoRi, 1, picture(), "mp4", null, null, "png", "Very loud"));

        startAsA();
        assertTrue(current() instanceof ResponseFragment);
        assertEquals(snapper, text(R.id.fr_response_completer_name_tv));
        assertEquals("Very loud", text(R.id.fr_response_caption_tv));
        assertEquals("\"How loud is the band?\"", text(R.id.fr_response_request_message_tv));

        // The play button opens the video review, whose media path keeps the mp4 extension sent as
        // the content type.
        click(R.id.fr_response_play_btn);
        assertTrue(current() instanceof VideoReviewFragment);
        assertTrue(current().getArguments().getString("EXTRA_MEDIA").endsWith(".mp4"));
        back();
        // The share dialog's send-to-friend entry leads to friend selection; Back returns to the
        // response.
        click(R.id.fr_response_share_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.fr_image_dialog_send_to_friend).performClick();
        idle();
        assertTrue(current() instanceof FriendSelectFragment);
        back();

        ((RatingBar) activity.findViewById(R.id.fr_response_rating_rb)).setRating(4);
        // The success screen only appears once the rating call has finished, so the test polls for
        // it rather than asserting at once.
        click(R.id.fr_response_rate_btn);
        TestSupport.waitFor(() -> current() instanceof ResponseSuccessfulFragment);
        // The 10 matches the Karma that sendRequest puts on every request.
        assertEquals("10", text(R.id.fr_success_without_list_view_sent_out_to_number));
        assertEquals(snapper, text(R.id.act_profile_name_tv));
        // After rating, the server still lists one unrated response for A: the photo answer.
        assertEquals(1, responsesOfA());
        // The karma the app keeps locally must equal the value the server reports for A after
        // rating.
        assertEquals(serverKarmaOfA(), Preferences.getKarma());
        // The rated response is gone from the server: Back stays on the success screen.
        back();
        assertTrue(current() instanceof ResponseSuccessfulFragment);
        // Both toolbar actions are checked from the success screen, and each one returns to it
        // with Back.
        shadowOf(activity).clickMenuItem(R.id.request_received_letter);
        assertTrue(current() instanceof ChatFragment);
        back();
        shadowOf(activity).clickMenuItem(R.id.request_received_add_icon);
        // The add icon asks for confirmation first; the positive button sends the request that
        // leads to SuccessfulFragment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> current() instanceof SuccessfulFragment);
        back();

        // Done moves on to the next waiting response, which is the photo answer to the first
        // request.
        click(R.id.fr_success_without_list_view_done_btn);
        assertTrue(current() instanceof ResponseFragment);
        assertEquals("Quiet today", text(R.id.fr_response_caption_tv));
        click(R.id.fr_response_request_iv);
        assertTrue(current() instanceof ImageFragment);
        back();
        // Closing the image viewer must restore the response screen's title.
        assertEquals(activity.getString(R.string.fr_response_title), activity.getTitle().toString());

        // A report sends the text, starts MainActivity and finishes this activity, and the test
        // waits for both.
        click(R.id.fr_response_report_btn);
        assertTrue(current() instanceof ResponseReportFragment);
        ((TextView) activity.findViewById(R.id.fr_report_et)).setText("Not the pier");
        click(R.id.fr_report_send_btn);
        ShadowActivity shadow = shadowOf(activity);
        TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareTheResponseOnEveryNetwork() {
        tokenA = fresh("Asker");
        String ri = sendRequest("Sunset yet?", false);
        Preferences.setT(fresh("Snapper"));
        // Answered with a photo, so the share targets below all work on a picture.
        answer(new InRequestResponse(ri, 0, picture(), "jpeg", null, null, "Golden"));
        startAsA();
        // A's phone has a card and a Twitter account linked earlier.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stored Twitter token counts as already linked, so sharing does not start a login;
        // the token is built from the stub account's id.
        Preferences.setTwitterAccessToken(StubAccount.get("twitter.id") + "-linked");
        Preferences.setTwitterAccessTokenSecret("secret");
        String posted = activity.getString(R.string.photo_posted_successfully);

        // A Facebook share succeeds once the "posted" toast appears.
        share(R.id.fr_image_dialog_social_facebook);
        TestSupport.waitFor(() -> posted.equals(ShadowToast.getTextOfLatestToast()));

        // Clearing the toast stops the Facebook toast from satisfying the Twitter wait at once.
        ShadowToast.reset();
        share(R.id.fr_image_dialog_social_twitter);
        // Twitter shows a confirmation dialog before it posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> posted.equals(ShadowToast.getTextOfLatestToast()));

        // The Google+ path saves the picture to external storage and has it scanned, which is why
        // the storage state is mounted; exactly one path is scanned.
        share(R.id.fr_image_dialog_social_google);
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());

        // The SMS target starts an ACTION_SEND intent that carries the picture as EXTRA_STREAM.
        share(R.id.fr_image_dialog_send_via_sms);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertTrue(sms.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    /**
     * Opens the share dialog on the response shown and taps one of its targets, then drains the
     * looper so whatever that target starts has run.
     */
    private void share(int target) {
        click(R.id.fr_response_share_btn);
        ShadowDialog.getLatestDialog().findViewById(target).performClick();
        idle();
    }

    @Test
    public void aResponsePushWithNothingLeftToSeeOpensTheMainScreen() {
        // E.g. the response was already rated on another phone: the list it fetches is empty.
        Preferences.setT(fresh("Idle"));
        // The intent comes from the tapped notification, so the activity starts the way a push
        // would start it, with no list passed in.
        ResponseActivity empty = Robolectric.buildActivity(ResponseActivity.class, tapPush()).setup().get();
        ShadowActivity shadow = shadowOf(empty);
        TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /** A GCM message of type 4 through the app's service, then a tap on its notification. */
    private static Intent tapPush() {
        // Extras like those of a GCM message; type 4 is the one that produces the response
        // notification opened below.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        gcm.putExtra("type", "4");
        gcm.putExtra("ID", "1");
        gcm.putExtra("alert", "Snapper answered your request");
        Robolectric.buildIntentService(GCMIntentService.class, gcm).create().handleIntent();
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Takes the newest notification and returns the intent saved inside its content
        // PendingIntent, which is what a tap would start.
        return shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
    }

    /** A new account (the user name is also the login, so it is made unique). */
    private static String fresh(String name) {
        return TestSupport.register(name + System.nanoTime(), TestSupport.uniqueEmail(name), "secret1");
    }

    private String sendRequest(String message, boolean withImage) {
        // Requests are always created as A, whatever token was set before; all of them share one
        // place and a 500 radius.
        Preferences.setT(tokenA);
        RequestInfo request = new RequestInfo();
        request.Message = message;
        request.Karma = 10;
        request.address = new FullAddress("Pier 1", "Portland", "Pier 1, Portland");
        request.RequestImage = withImage ? picture() : null;
        OutRequestSend out = (OutRequestSend) Web.getInstance().request(url(R.string.url_request_send),
                new InRequestSend(request, new LocationFullInfo(45.52, -122.67, 500), "Portland", "Pier 1"),
                OutRequestSend.class);
        // RI comes back as a number and is turned into the string id that InRequestResponse takes.
        return String.valueOf(out.RI);
    }

    private static void answer(InRequestResponse in) {
        OutRequestResponse out = (OutRequestResponse) Web.getInstance().request(url(R.string.url_request_response),
                in, OutRequestResponse.class);
        // Each answer must earn the request's full karma of 10.
        assertEquals(10, out.awarded);
    }

    private int responsesOfA() {
        String own = Preferences.getT();
        // A's token is set only while the In is built and restored right after, so the query goes
        // out as A and the caller's token stays in Preferences.
        Preferences.setT(tokenA);
        In in = new In();
        Preferences.setT(own);
        return ((OutResponseList) Web.getInstance().request(url(R.string.url_response_list), in,
                OutResponseList.class)).responses.size();
    }

    private int serverKarmaOfA() {
        String own = Preferences.getT();
        Preferences.setT(tokenA);
        // Same token swap as in responsesOfA, this time to read A's own profile.
        In in = new InUserGet();
        Preferences.setT(own);
        return ((UserShortInfo) Web.getInstance().request(url(R.string.url_user_get), in, UserShortInfo.class)).Karma;
    }

    /** A signs in: the start checks the token and opens ResponseActivity with the waiting responses. */
    private void startAsA() {
        Preferences.setT(tokenA);
        // The start screen checks the stored token and then launches ResponseActivity, which the
        // test catches as a started intent.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(welcome);
        TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(ResponseActivity.class.getName(), intent.getComponent().getClassName());
        // Across activities the extras travel as a parcel.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        activity = Robolectric.buildActivity(ResponseActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        // Drains the looper so the first ResponseFragment is already attached before anything
        // checks it.
        idle();
    }

    private static String picture() {
        // A blank 8x8 bitmap encoded as base64, used as a request image, a photo and a video
        // payload.
        return HelperImage.encodeTobase64(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    }

    private static String url(int res) {
        // The server base from resources followed by the endpoint path.
        return AppUtil.getStringRes(R.string.url_server) + AppUtil.getStringRes(res);
    }

    private Fragment current() {
        // Pending fragment transactions run first, so the fragment returned is the one after the
        // last action.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.act_response_root_fl);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void back() {
        activity.onBackPressed();
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, which is where fragment changes and UI
        // callbacks are delivered.
        ShadowLooper.idleMainLooper();
    }
}
