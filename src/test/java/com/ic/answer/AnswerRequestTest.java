/*
 * The asker registered in setUp sends requests through Web: sendRequest stores the asker's token
 * for the call and then restores the current one. signInFreshUser then switches Preferences to the
 * helper who answers. startFromPush builds MainActivity from a push intent and waits for the
 * request to load. Other tests open fragments by number through HelperFragments, with the bundle
 * the app would pass. The controller and activity fields hold the screen under test, and current,
 * click and back drain the main looper so that fragment changes have finished before each check.
 * answerOf reads the stored answer back as the asker. The JpegCamera and HeldCamera shadows apply
 * only to the tests whose @Config names them.
 */
package com.ic.answer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ic.R;
import com.ic.MediaScanner;
import com.ic.TestSupport;
import com.ic.fragment.CameraFragment;
import com.ic.fragment.ChatFragment;
import com.ic.fragment.HomeFragment;
import com.ic.fragment.ImageFragment;
import com.ic.fragment.ImageReportFragment;
import com.ic.fragment.RequestReceivedFragment;
import com.ic.fragment.SuccessfulFragment;
import com.ic.fragment.SuccessfulFragmentWithoutListView;
import com.ic.fragment.VideoFragment;
import com.ic.fragment.VideoReviewFragment;
import com.ic.gui.MainActivity;
import com.ic.gui.widgets.CustomMapView;
import com.ic.gui.widgets.DialogRateApp;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.objects.FullAddress;
import com.ic.objects.In;
import com.ic.objects.InRequestAccept;
import com.ic.objects.InRequestGet;
import com.ic.objects.InRequestSend;
import com.ic.objects.InUserGet;
import com.ic.objects.IcResponseGet;
import com.ic.objects.LocationFullInfo;
import com.ic.objects.OutRequestAccept;
import com.ic.objects.OutRequestSend;
import com.ic.objects.OutResponseList;
import com.ic.objects.RateAppObject;
import com.ic.objects.RequestFullInfo;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Answering a request from the app's start: the request received from a push, accepting it, the
 * photo and video answers, reporting its image and the success screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AnswerRequestTest {

    /**
     * Media type codes, used as request.Type when sending and compared with answer.Media.Type when
     * checking.
     */
    private static final int PHOTO = 0, VIDEO = 1;

    /**
     * The token returned by register in setUp; sendRequest and answerOf store it for a moment to
     * act as the asker.
     */
    private String askerToken;
    /**
     * Set only by startFromPush; the video test uses it to drive the activity through pause, stop,
     * restart and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.startServer();
        Preferences.setFirstLaunch(false);
        askerToken = TestSupport.register("Asker", TestSupport.uniqueEmail("asker"), "secret1");
    }

    @Test
    public void pushShowsTheRequestItsImageAndLetsDoItOpensTheCamera() {
        // Competes is 2 here. notNowGoesBackAndATakenRequestIsDenied sends 1, and there a single
        // acceptance by another user is followed by the helper's accept being denied.
        String ri = sendRequest(PHOTO, 2);
        TestSupport.signInFreshUser("Helper");
        // The cameras are registered before the app starts, so CameraFragment finds them when it
        // opens one.
        cameras();
        startFromPush(ri);

        assertTrue(current() instanceof RequestReceivedFragment);
        assertEquals("Asker", text(R.id.fr_incoming_request_name_tv));
        assertEquals("\"Is the bridge open?\"", text(R.id.fr_incoming_request_message_tv));
        CustomMapView map = (CustomMapView) activity.findViewById(R.id.map_fr_incoming_request);
        // The map is centred on the request's latitude, 45.5189, to within 1e-6.
        assertEquals(45.5189, map.getMap().getCameraPosition().target.latitude, 1e-6);

        click(R.id.fr_incoming_request_iv_request_image);
        assertTrue(current() instanceof ImageFragment);
        back();
        // After back, the request fragment is shown again, and its buttons are only used once its
        // text has been filled in again.
        waitForRequest();

        click(R.id.fr_incoming_request_lets_btn);
        TestSupport.waitFor(() -> current() instanceof CameraFragment);
        // The server holds the acceptance: a second accept is "already accepted by you".
        OutRequestAccept again = (OutRequestAccept) Web.getInstance().request(url(R.string.url_request_accept),
                new InRequestAccept(ri), OutRequestAccept.class);
        assertEquals(2, again.accepted);
    }

    @Test
    public void notNowGoesBackAndATakenRequestIsDenied() {
        String ri = sendRequest(PHOTO, 1);
        TestSupport.signInFreshUser("Helper");
        // The request is fetched as the helper, so the fragment can be opened by number the way a
        // tapped marker opens it.
        RequestFullInfo request = (RequestFullInfo) Web.getInstance().request(url(R.string.url_request_get),
                new InRequestGet(ri), RequestFullInfo.class);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openReceived(request);
        click(R.id.fr_incoming_request_not_now_btn);
        assertTrue(current() instanceof HomeFragment);

        // The helper's token is kept while another user accepts the request, then put back, so the
        // next accept goes out as the helper.
        String helper = Preferences.getT();
        TestSupport.signInFreshUser("Quicker");
        Web.getInstance().request(url(R.string.url_request_accept), new InRequestAccept(ri), OutRequestAccept.class);
        Preferences.setT(helper);
        openReceived(request);
        click(R.id.fr_incoming_request_lets_btn);
        // ProgressDialog is itself an AlertDialog, so the wait skips it and stops at the message
        // dialog.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This request has been already accepted", shadowOf(denied).getMessage().toString());
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the dialog's button is clicked, the looper is drained so the move back to
        // HomeFragment has been made before the check.
        idle();
        assertTrue(current() instanceof HomeFragment);
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void photoIsTakenWithTheControlsAndSentWithCaptionAndPlace() throws IOException {
        String ri = sendRequest(PHOTO, 2);
        TestSupport.signInFreshUser("Helper");
        // The back camera's parameters are kept so flash and zoom can be read from the same object
        // the app changes.
        Camera.Parameters back = cameras();
        Preferences.setTag(1);
        // The stored place is the request's own point, 45.5189, -122.6793.
        Preferences.setLat(45.5189);
        Preferences.setLon(-122.6793);
        startFromPush(ri);
        click(R.id.fr_incoming_request_lets_btn);
        TestSupport.waitFor(() -> current() instanceof CameraFragment);
        assertEquals("Send to Asker?", text(R.id.camera_result_sendto_tv));

        click(R.id.camera_button_flash);
        // One click moves the flash from "off" to "on", the next value in the list "off,on,auto".
        assertEquals("on", back.getFlashMode());
        View grid = activity.findViewById(R.id.web);
        // The grid's visibility is only checked for a change; the direction does not matter.
        int gridBefore = grid.getVisibility();
        click(R.id.camera_button_web);
        assertTrue(grid.getVisibility() != gridBefore);
        SeekBar zoom = (SeekBar) activity.findViewById(R.id.camera_zoom_sb);
        zoom.setProgress(4);
        // setProgress does not call onStopTrackingTouch, so it is called by hand; the zoom is
        // applied from that callback, giving 4 on the back camera.
        shadowOf(zoom).getOnSeekBarChangeListener().onStopTrackingTouch(zoom);
        assertEquals(4, back.getZoom());
        click(R.id.camera_button_rotate);
        // Rotating opens camera 1, the front one, which has no flash values, so the flash button
        // is disabled.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertFalse(activity.findViewById(R.id.camera_button_flash).isEnabled());

        click(R.id.camera_button_capture);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_result_rl).getVisibility());
        // The saved picture is the shown one's JPEG, with nothing after it.
        File[] saved = HelperCommon.getOutputMediaFile(1).getParentFile().listFiles();
        File picture = Collections.max(Arrays.asList(saved), Comparator.comparingLong(File::lastModified));
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.camera_result_iv_image)).getDrawable()).getBitmap()
                .compress(Bitmap.CompressFormat.JPEG, 100, shown);
        // The file's bytes must equal the shown bitmap compressed as JPEG at quality 100, byte for
        // byte.
        assertArrayEquals(shown.toByteArray(), Files.readAllBytes(picture.toPath()));
        click(R.id.camera_result_try_again_btn);
        // Try again brings back the preview, so the second capture below is the one that gets
        // sent.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_preview_rl).getVisibility());
        click(R.id.camera_button_capture);
        ((EditText) activity.findViewById(R.id.caption)).setText("Open and busy");
        click(R.id.camera_result_send_btn);
        TestSupport.waitFor(() -> current() instanceof SuccessfulFragmentWithoutListView);
        // The success screen shows the request's 7 karma and the asker's name.
        assertEquals("7", text(R.id.fr_success_without_list_view_sent_out_to_number));
        assertEquals("Asker", text(R.id.act_profile_name_tv));

        // The answer is read back from the asker's list and matched by request id.
        IcResponseGet answer = answerOf(ri);
        assertEquals("Open and busy", answer.Caption);
        assertEquals(PHOTO, answer.Media.Type);
        // The answer's street comes from the stored place near SW Broadway.
        assertEquals("SW Broadway", answer.Media.address.street);
    }

    @Test
    @Config(shadows = HeldCamera.class)
    public void aCameraHeldByAnotherAppLeavesTheScreenUsable() {
        String ri = sendRequest(PHOTO, 2);
        TestSupport.signInFreshUser("Helper");
        startFromPush(ri);
        click(R.id.fr_incoming_request_lets_btn);
        TestSupport.waitFor(() -> current() instanceof CameraFragment);
        // Opening the camera fails, and the app shows this toast instead of leaving the screen.
        assertEquals("Camera isn't available now", ShadowToast.getTextOfLatestToast());
        click(R.id.camera_button_flash);
        // Clicking a camera control afterwards still leaves the user on CameraFragment.
        assertTrue(current() instanceof CameraFragment);
    }

    @Test
    public void videoIsCapturedReviewedAndSent() throws IOException {
        String ri = sendRequest(VIDEO, 2);
        TestSupport.signInFreshUser("Helper");
        Preferences.setTag(0);
        // MediaScanner is registered under the MediaStore authority, so the app's media-store
        // calls reach it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        startFromPush(ri);
        click(R.id.fr_incoming_request_lets_btn);
        TestSupport.waitFor(() -> current() instanceof VideoFragment);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        // The app asks the system camera for a video with request code 683.
        assertEquals(683, capture.requestCode);
        // Cancelling the camera app goes back to the request.
        shadow.receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(current() instanceof RequestReceivedFragment);

        waitForRequest();
        click(R.id.fr_incoming_request_lets_btn);
        TestSupport.waitFor(() -> current() instanceof VideoFragment);
        capture = shadow.getNextStartedActivityForResult();
        // The app names the output file itself in EXTRA_OUTPUT; twelve bytes are written there so
        // a file exists when the result arrives.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        // The camera app covers the app; coming back does not reopen the push's request.
        controller.pause().stop().restart().start();
        // The result arrives while the activity is stopped, and resume comes only after it, which
        // is the order Android uses.
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        controller.resume();
        // Still on VideoFragment: coming back did not reopen the push's request.
        assertTrue(current() instanceof VideoFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fr_video_review_ll).getVisibility());

        click(R.id.fr_video_play_btn);
        assertTrue(current() instanceof VideoReviewFragment);
        // The review fragment gets the recorded file's path in its EXTRA_MEDIA argument.
        assertEquals(output.getPath(), current().getArguments().getString("EXTRA_MEDIA"));
        back();
        assertTrue(current() instanceof VideoFragment);

        ((EditText) activity.findViewById(R.id.fr_video_caption_et)).setText("Loud band");
        click(R.id.fr_video_send_btn);
        TestSupport.waitFor(() -> current() instanceof SuccessfulFragmentWithoutListView);
        assertEquals("7", text(R.id.fr_success_without_list_view_sent_out_to_number));
        IcResponseGet answer = answerOf(ri);
        assertEquals("Loud band", answer.Caption);
        assertEquals(VIDEO, answer.Media.Type);
        // The stored answer's media URL ends in .mp4.
        assertTrue(answer.Media.url.endsWith(".mp4"));
    }

    /** The camera app answers with an address of its own, whose provider gives no file path: the video is reviewed. */
    @Test
    public void aVideoAtTheCameraAppsOwnAddressIsReviewed() {
        String ri = sendRequest(VIDEO, 2);
        TestSupport.signInFreshUser("Helper");
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // CameraFiles answers under the camera.files authority that the result URI below points
        // at.
        Robolectric.setupContentProvider(CameraFiles.class, "camera.files");
        startFromPush(ri);
        click(R.id.fr_incoming_request_lets_btn);
        TestSupport.waitFor(() -> current() instanceof VideoFragment);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // The result carries a content URI of that provider instead of the EXTRA_OUTPUT path.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://camera.files/video/1")));
        assertTrue(current() instanceof VideoFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fr_video_review_ll).getVisibility());
    }

    /** A camera app's files, as its own provider lists them: a name and a size, no file path. */
    public static class CameraFiles extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query gets the same single row, name "VID_1.mp4" and size 12, whatever the
            // projection or selection.
            MatrixCursor files = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            files.addRow(new Object[]{"VID_1.mp4", 12});
            return files;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The tests only read from this provider, so writes are no-ops that change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void requestImageIsReported() {
        String ri = sendRequest(PHOTO, 2);
        TestSupport.signInFreshUser("Helper");
        startFromPush(ri);
        click(R.id.fr_incoming_request_iv_request_image);
        click(R.id.fr_request_image_report_btn);
        assertTrue(current() instanceof ImageReportFragment);

        // Sending an empty report shows a toast and the user stays on the report screen.
        click(R.id.fr_report_send_btn);
        assertEquals(AppUtil.getStringRes(R.string.message_cannot_be_blank), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.fr_report_et)).setText("Not a bridge");
        click(R.id.fr_report_send_btn);
        // After a report is sent, the app goes back to the image with a confirmation toast.
        TestSupport.waitFor(() -> current() instanceof ImageFragment);
        assertEquals(AppUtil.getStringRes(R.string.fr_report_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void successScreenOffersChatInviteHistoryAndDone() {
        String ri = sendRequest(PHOTO, 2);
        TestSupport.signInFreshUser("Helper");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openSuccess(ri);
        // The message is the asker's name followed by the wants-picture text.
        assertEquals("Asker " + AppUtil.getStringRes(R.string.fr_incoming_request_wants_picture_tv),
                text(R.id.fr_success_without_list_view_message));

        // The letter menu item opens ChatFragment; back returns to the success screen.
        shadowOf(activity).clickMenuItem(R.id.request_received_letter);
        idle();
        assertTrue(current() instanceof ChatFragment);
        back();

        shadowOf(activity).clickMenuItem(R.id.request_received_add_icon);
        // The invite is the latest dialog. Its positive button leads to SuccessfulFragment, whose
        // history list fills in some time later.
        AlertDialog invite = (AlertDialog) ShadowDialog.getLatestDialog();
        invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> current() instanceof SuccessfulFragment);
        assertEquals("Asker", text(R.id.act_profile_name_tv));
        ListView history = (ListView) activity.findViewById(R.id.fr_successful_list_view);
        TestSupport.waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() > 0);

        click(R.id.fr_successful_done_btn);
        assertTrue(current() instanceof HomeFragment);
    }

    @Test
    public void successScreenForAUserAloneIsTheResponseCase() {
        TestSupport.signInFreshUser("Helper");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        InUserGet asker = new InUserGet();
        asker.T = askerToken;
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_user_short_info", (UserShortInfo) Web.getInstance().request(
                url(R.string.url_user_get), asker, UserShortInfo.class));
        // Fragment 21 opened with only the asker's short info shows the transferred text instead
        // of the request details.
        HelperFragments.openFragment(activity, 21, bundle);
        idle();
        assertEquals("Asker", text(R.id.act_profile_name_tv));
        assertEquals(AppUtil.getStringRes(R.string.fr_successfully_sent_out_to_transferred),
                text(R.id.fr_success_without_list_view_sent_out_to_given));
    }

    @Test
    public void rateDialogComesOnTheFifthSendAndLaterResetsTheCount() {
        String ri = sendRequest(PHOTO, 2);
        TestSupport.signInFreshUser("Helper");
        RateAppObject rate = new RateAppObject();
        // The counter starts at 3: the first done below brings no rate dialog, the second one
        // does.
        rate.sentMediaCounter = 3;
        Preferences.setRateAppObject(rate);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        openSuccess(ri);
        click(R.id.fr_success_without_list_view_done_btn);
        assertTrue(current() instanceof HomeFragment);
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogRateApp);

        openSuccess(ri);
        click(R.id.fr_success_without_list_view_done_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogRateApp && dialog.isShowing());
        // Choosing later sets sentMediaCounter back to 0 and returns home.
        dialog.findViewById(R.id.dialog_rate_later_btn).performClick();
        idle();
        assertTrue(current() instanceof HomeFragment);
        assertEquals(0, Preferences.getRateAppObject().sentMediaCounter);
    }

    /** The asker sends a request with an image, near SW Broadway in Portland, for 7 karma. */
    private String sendRequest(int type, int competes) {
        // The current token is saved and put back at the end, so the signed-in helper's token
        // survives the asker's request.
        String own = Preferences.getT();
        Preferences.setT(askerToken);
        RequestInfo request = new RequestInfo();
        request.Message = "Is the bridge open?";
        request.Type = type;
        request.Karma = 7;
        request.Competes = competes;
        request.address = new FullAddress("SW Broadway", "Portland", "SW Broadway, Portland");
        // The request's image is an 8 by 8 bitmap, encoded with HelperImage.
        request.RequestImage = HelperImage.encodeTobase64(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        OutRequestSend out = (OutRequestSend) Web.getInstance().request(url(R.string.url_request_send),
                new InRequestSend(request, new LocationFullInfo(45.5189, -122.6793, 500), "Portland", "SW Broadway"),
                OutRequestSend.class);
        Preferences.setT(own);
        // The server's request id, as a string for intents and lookups.
        return String.valueOf(out.RI);
    }

    /** The asker's waiting answer to the request. */
    private IcResponseGet answerOf(String ri) {
        String own = Preferences.getT();
        Preferences.setT(askerToken);
        // The In is built while the asker's token is stored, and the caller's token is put back
        // before the list request is sent.
        In in = new In();
        Preferences.setT(own);
        for (IcResponseGet response : ((OutResponseList) Web.getInstance().request(url(R.string.url_response_list),
                in, OutResponseList.class)).responses) {
            // Answers are matched on the request id. If none matches, the loop ends and
            // AssertionError is thrown.
            if (ri.equals(response.Request.RI)) {
                return response;
            }
        }
        throw new AssertionError("no answer to " + ri);
    }

    /** A push of type 0 starts the app on the request (RequestReceivedFragment, 16). */
    private void startFromPush(String ri) {
        // Push type "0" with the request id as extra_push_id.
        Intent intent = new Intent(AppUtil.getContext(), MainActivity.class)
                .putExtra("extra_push_type", "0").putExtra("extra_push_id", ri);
        // The controller is kept in the field so later steps can drive the lifecycle.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The fetched request arrives after setup, so the method returns only once it is shown.
        waitForRequest();
    }

    /** Until the fetched request is on the screen (its buttons work from then on). */
    private void waitForRequest() {
        TestSupport.waitFor(() -> {
            View message = activity.findViewById(R.id.fr_incoming_request_message_tv);
            // The message view exists and is not empty.
            return message != null && ((TextView) message).length() > 0;
        });
    }

    /** As a tapped marker does. */
    private void openReceived(RequestFullInfo request) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_request_full_info", request);
        // 16 opens RequestReceivedFragment with the request in the bundle.
        HelperFragments.openFragment(activity, 16, bundle);
        idle();
    }

    /** As ParentMediaFragment.openSuccessfulFragment does after a send of 7 karma. */
    private void openSuccess(String ri) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_request_full_info", (RequestFullInfo) Web.getInstance().request(
                url(R.string.url_request_get), new InRequestGet(ri), RequestFullInfo.class));
        // Successful type 0 and 7 karma, the same values the app passes after a send.
        bundle.putInt("EXTRA_SUCCESSFUL_TYPE", 0);
        bundle.putInt("extra_karma", 7);
        HelperFragments.openFragment(activity, 21, bundle);
        idle();
    }

    /**
     * A phone with a back camera (flash off/on/auto, zoom to 10, continuous focus) and a front one
     * without flash. Robolectric keeps each camera's parameters, so the app opens these.
     */
    private static Camera.Parameters cameras() {
        Camera.Parameters back = null;
        // Ids 0 and 1. facing equals the id, so 0 is Android's back camera and 1 the front one.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            parameters.set("focus-mode-values", "auto,continuous-picture");
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "10");
            parameters.set("zoom", "0");
            if (id == 0) {
                parameters.set("flash-mode-values", "off,on,auto");
                parameters.set("flash-mode", "off");
                back = parameters;
            } else {
                // The front camera has no flash keys, so the app finds no flash on it.
                parameters.remove("flash-mode-values");
                parameters.remove("flash-mode");
            }
            // Each camera is released after setup, so the app can open it again.
            camera.release();
        }
        return back;
    }

    /** The camera hardware's picture: Robolectric's own camera hands over no bytes. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @RealObject
        private Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Hands a 320 by 240 JPEG at quality 90 to the jpeg callback; the shutter and raw
            // callbacks are never called.
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }


    /** Another app holds the camera: opening it fails, as the framework's Camera.open does then. */
    @Implements(Camera.class)
    public static class HeldCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Both open overloads throw, so every way the app opens a camera fails.
            throw new RuntimeException("Fail to connect to camera service");
        }

        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    private static String url(int res) {
        // Joins url_server with the given path resource.
        return AppUtil.getStringRes(R.string.url_server) + AppUtil.getStringRes(res);
    }

    private Fragment current() {
        // Drains the looper first, so pending fragment transactions are committed before the
        // lookup in content_frame.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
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
        // Runs every task queued on the main looper; click, back and current call it after each
        // action.
        ShadowLooper.idleMainLooper();
    }
}
