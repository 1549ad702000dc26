/*
 * Drives the request flow through MainActivity against the test server: the place-and-radius map,
 * the message, advanced settings with camera or gallery pictures, confirm and success screens, and
 * the My requests tab. Results are read back from the server with myRequests(). Each test gets a
 * random spot, here, and a point about 220 m north of it, near. placeUser registers neighbours
 * there and leaves its own token in Preferences, so it must run before signIn, which puts the
 * asker's token in its place. The navigation helpers build on one another: openLocate, then
 * writeMessage, then openAdvanced. Each waits for its fragment before the next click. Map markers
 * are read by reflection.
 */
package com.ic.requests;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ic.R;
import com.ic.MediaScanner;
import com.ic.TestSupport;
import com.ic.fragment.HomeFragment;
import com.ic.fragment.NewRequestAdvancedFragment;
import com.ic.fragment.NewRequestConfirmFragment;
import com.ic.fragment.NewRequestFragment;
import com.ic.fragment.NewRequestLocateFragment;
import com.ic.fragment.NewRequestSuccessfulFragment;
import com.ic.fragment.ProfileUserFragment;
import com.ic.gui.MainActivity;
import com.ic.helper.HelperRequest;
import com.ic.helper.HelperTime;
import com.ic.objects.FullAddress;
import com.ic.objects.IcRequestMy;
import com.ic.objects.In;
import com.ic.objects.InGeo;
import com.ic.objects.InRequestSend;
import com.ic.objects.InUserGet;
import com.ic.objects.LocationFullInfo;
import com.ic.objects.LocationShortInfo;
import com.ic.objects.Out;
import com.ic.objects.OutRequestMy;
import com.ic.objects.RequestFullInfo;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sending a request: the place and radius, the message, the advanced settings, confirm and send,
 * and the user's own requests, from the near-me screen as the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class NewRequestTest {

    /**
     * This test's own position, chosen in setUp; tests may overwrite it before placing users.
     */
    private LatLng here;
    /**
     * A point 0.002 degrees of latitude north of here, within the radii the tests use.
     */
    private LatLng near;
    /**
     * Set only by start(), so helpers that touch views or the cache directory need start() first.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.startServer();
        // Registers MediaScanner under the MediaStore authority, so media URIs have a provider to
        // answer them in these tests.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Preferences.setFirstLaunch(false);
        // A spot of this test's own, so users of other tests stay out of reach.
        Random random = new Random();
        // Latitude falls in [-40, 40) and longitude in [-150, 150), which makes it unlikely that
        // two tests share a neighbourhood.
        here = new LatLng(-40 + 80 * random.nextDouble(), -150 + 300 * random.nextDouble());
        near = new LatLng(here.latitude + 0.002, here.longitude);
    }

    @Test
    public void locateShowsUsersInReachAndOpensTheirProfile() {
        // Placed before the asker signs in, because placeUser leaves the neighbour's token in
        // Preferences.
        String neighbour = placeUser("Neighbour", near);
        startSignedIn("Asker");
        GoogleMap map = openLocate();

        // A 300 m radius: the map frames the circle, and the neighbour, 220 m off, can be tapped.
        ((SeekBar) activity.findViewById(R.id.request_locate_seekbar)).setProgress(300);
        MapView mapView = (MapView) activity.findViewById(R.id.map_locate);
        // Screen points come from the map's projection, so taps land on the marker wherever the
        // camera is.
        tap(mapView, map.getProjection().toScreenLocation(near));
        // The map centres on the tapped user and opens their info window; a tap on it opens the profile.
        Point pin = map.getProjection().toScreenLocation(near);
        tap(mapView, new Point(pin.x, pin.y - dp(80)));

        TestSupport.waitFor(() -> top() instanceof ProfileUserFragment);
        assertEquals(neighbour, text(R.id.act_profile_name_tv));
    }

    @Test
    public void aReloadAfterTheMapMovesAwayKeepsOneMarkerAUser() {
        placeUser("Neighbour", near);
        startSignedIn("Asker");
        GoogleMap map = openLocate();

        // Past the visible radius: the users around the new camera position are loaded and marked.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(here.latitude + 0.5, here.longitude)));
        ShadowLooper.idleMainLooper();
        AtomicBoolean loaded = new AtomicBoolean();
        // Work queued on the serial executor runs only after the earlier tasks, so the flag turns
        // true once the reload task is done; idling the looper then runs its main-thread result.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded.set(true));
        TestSupport.waitFor(loaded::get);
        ShadowLooper.idleMainLooper();
        // The neighbour must have exactly one marker after the reload, not one per load.
        assertEquals(1, markers(map).stream().filter(m -> m.getPosition().latitude == near.latitude).count());
    }

    @Test
    public void proceedWithNoUserInReachMovesTheRequestOntoTheNearestUser() {
        // 0.05 degrees north, about 5.5 km, so nobody is within reach of the asker.
        LatLng far = new LatLng(here.latitude + 0.05, here.longitude);
        placeUser("Farmer", far);
        startSignedIn("Asker");
        GoogleMap map = openLocate();

        activity.findViewById(R.id.proceed_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send your request to others", shadowOf(dialog).getMessage().toString());
        // The neutral button keeps the user on the locate screen and starts the nearest-user
        // lookup.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(top() instanceof NewRequestLocateFragment);

        // The nearest user is looked up and the request marker moved onto them (a map reload may
        // stack a second user marker there too); proceed now goes on.
        TestSupport.waitFor(() -> markers(map).stream().filter(m -> m.getPosition().latitude == far.latitude).count() >= 2);
        activity.findViewById(R.id.proceed_btn).performClick();
        TestSupport.waitFor(() -> top() instanceof NewRequestFragment);
        LocationFullInfo place = top().getArguments().getParcelable("extra_location_full_info");
        // The request's place is now the far user's latitude, with the radius the code sets, 500.
        assertEquals(far.latitude, place.Lat, 1e-6);
        assertEquals(500, place.radius, 0.0);
    }

    @Test
    public void newRequestRefusesAnEmptyMessageThenConfirmShowsIt() {
        placeUser("Neighbour", near);
        startSignedIn("Asker");
        openLocate();
        activity.findViewById(R.id.proceed_btn).performClick();
        TestSupport.waitFor(() -> top() instanceof NewRequestFragment);

        // An empty message is refused with a toast, and the screen does not advance.
        activity.findViewById(R.id.fr_new_request_btn).performClick();
        assertEquals("Please write your message", ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof NewRequestFragment);

        ((EditText) activity.findViewById(R.id.fr_new_request_et)).setText("Is the market open?");
        activity.findViewById(R.id.fr_new_request_btn).performClick();
        TestSupport.waitFor(() -> top() instanceof NewRequestConfirmFragment);
        assertEquals("Confirm your request", activity.getActionBar().getTitle().toString());
        assertEquals("Is the market open?", text(R.id.fr_new_request_confirm_message_tv));
        // These are the defaults when advanced settings were never opened.
        assertEquals("REQUEST TYPE: PHOTO", text(R.id.fr_new_request_confirm_type_tv));
        assertEquals("10 KP", text(R.id.fr_new_request_confirm_karma_tv));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fr_new_request_confirm_proceed_btn).getVisibility());
    }

    @Test
    public void theFirstRequestWalkthroughRunsThroughToSentAndEnds() {
        placeUser("Neighbour", near);
        // Signs in without signIn(), so the walkthrough is not marked done and the location has to
        // be set by hand.
        TestSupport.signInFreshUser(unique("Learner"));
        Preferences.setLat(here.latitude);
        Preferences.setLon(here.longitude);
        start();
        activity.findViewById(R.id.fr_requests_near_me_tv_instrucions_box_select_user).performClick();
        TestSupport.waitFor(() -> top() instanceof NewRequestLocateFragment);

        activity.findViewById(R.id.proceed_btn).performClick();
        TestSupport.waitFor(() -> top() instanceof NewRequestFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.walkthrough).getVisibility());
        // The walkthrough fills in the message, so the send below needs no typing.
        assertEquals("What does it look like there right now?", text(R.id.fr_new_request_et));
        activity.findViewById(R.id.fr_new_request_btn).performClick();
        TestSupport.waitFor(() -> top() instanceof NewRequestConfirmFragment);
        activity.findViewById(R.id.fr_new_request_confirm_proceed_btn).performClick();
        TestSupport.waitFor(() -> top() instanceof NewRequestSuccessfulFragment);

        activity.findViewById(R.id.fr_new_request_successful_btn).performClick();
        // Leaving the success screen ends the walkthrough; the flag is already cleared when the
        // click returns.
        assertFalse(Preferences.needWalkthrough());
        TestSupport.waitFor(() -> top() instanceof HomeFragment);
        // Requests come back latest first, so index 0 is the one just sent.
        assertEquals("What does it look like there right now?", myRequests().requests.get(0).request.Message);
    }

    @Test
    public void aRefusedSendStaysAndARetrySendsThePicture() throws Exception {
        placeUser("Neighbour", near);
        startSignedIn("Asker");
        openAdvanced("Show me the queue");
        chooseAttachItem(1);
        // Answers the gallery pick with a file URI to a PNG written by picture().
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture("gallery.png"))));
        TestSupport.waitFor(() -> "Picture attached".equals(text(R.id.fr_new_request_advanced_attach_tv)));

        String token = Preferences.getT();
        // A token the server does not know makes the send fail on the server side.
        Preferences.setT("expired");
        activity.findViewById(R.id.fr_new_request_advanced_proceed_btn).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A failed send shows a toast starting with "Error: " and stays on the advanced screen.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        assertTrue(top() instanceof NewRequestAdvancedFragment);

        // With the real token back, the retry also carries the picture attached before the
        // failure.
        Preferences.setT(token);
        activity.findViewById(R.id.fr_new_request_advanced_proceed_btn).performClick();
        TestSupport.waitFor(() -> top() instanceof NewRequestSuccessfulFragment);
        assertFalse(AppUtil.isEmpty(myRequests().requests.get(0).request.RequestImage));
    }

    @Test
    public void leftAdvancedSettingsNoLongerListenForPictures() {
        placeUser("Neighbour", near);
        startSignedIn("Asker");
        openAdvanced("Show me the queue");
        // Leaves the advanced screen before any picture arrives.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(top() instanceof NewRequestFragment);

        Intent picked = new Intent(NewRequestAdvancedFragment.PHOTO_RECEIVED_ACTION)
                .putExtra(NewRequestAdvancedFragment.PHOTO_RECEIVED_FROM_GALLERY, true)
                .putExtra(NewRequestAdvancedFragment.DATA_FROM_GALLERY, "content://media/external/images/media/1");
        // sendBroadcast returns false when no receiver matches, so the fragment that was left must
        // have unregistered.
        assertFalse(LocalBroadcastManager.getInstance(activity).sendBroadcast(picked));
    }

    @Test
    public void advancedSettingsWithAGalleryPictureAreSent() throws Exception {
        placeUser("Neighbour", near);
        startSignedIn("Asker");
        openAdvanced("Show me the queue");

        ((SeekBar) activity.findViewById(R.id.fr_new_request_advanced_active_for_sb)).setProgress(45);
        ((SeekBar) activity.findViewById(R.id.fr_new_request_advanced_karma_sb)).setProgress(20);
        ((RatingBar) activity.findViewById(R.id.fr_new_request_advanced_rating_sb)).setRating(3);
        activity.findViewById(R.id.fr_new_request_advanced_video_tv).performClick();
        assertEquals("45 min", text(R.id.fr_new_request_advanced_active_for_tv));
        assertEquals("20 KP", text(R.id.fr_new_request_advanced_karma_tv));
        assertEquals("3 Stars", text(R.id.fr_new_request_advanced_rating_tv));

        chooseAttachItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The user's own pictures, on the phone's shared storage.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // Answers the pick with a file, as the gallery app would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture("gallery.png"))));
        TestSupport.waitFor(() -> "Picture attached".equals(text(R.id.fr_new_request_advanced_attach_tv)));

        activity.findViewById(R.id.fr_new_request_advanced_proceed_btn).performClick();
        TestSupport.waitFor(() -> top() instanceof NewRequestSuccessfulFragment);
        RequestFullInfo sent = myRequests().requests.get(0).request;
        assertEquals("Show me the queue", sent.Message);
        assertEquals(1, sent.Type);
        assertEquals(20, sent.Karma);
        assertEquals(3.0, sent.Rating, 0.0);
        // The sent start and end are 45 minutes apart, matching the active-for bar.
        assertEquals(45, HelperTime.getDiffMinutes(HelperTime.parseServerDate(sent.Start), HelperTime.parseServerDate(sent.End)));
        assertFalse(AppUtil.isEmpty(sent.RequestImage));
        // Far from every place the geocoder knows.
        assertEquals("Unknown", sent.address.city);
    }

    @Test
    public void confirmSendsTheRequestAndTheSuccessMapLeadsBackToNearMe() {
        // By Wall Street, which the replacement geocoder knows.
        here = new LatLng(40.7060 + 0.001 * new Random().nextDouble(), -74.0088);
        near = new LatLng(here.latitude + 0.002, here.longitude);
        placeUser("Neighbour", near);
        startSignedIn("Asker");
        writeMessage("Is the market open?");
        activity.findViewById(R.id.fr_new_request_btn).performClick();
        TestSupport.waitFor(() -> top() instanceof NewRequestConfirmFragment);

        activity.findViewById(R.id.fr_new_request_confirm_proceed_btn).performClick();
        TestSupport.waitFor(() -> top() instanceof NewRequestSuccessfulFragment);
        assertEquals("Request sent successfully", activity.getActionBar().getTitle().toString());
        GoogleMap map = ((MapView) activity.findViewById(R.id.map_new_request_successful)).getMap();
        // One marker, the request's own, on the success map.
        TestSupport.waitFor(() -> markers(map).size() == 1);
        RequestFullInfo sent = myRequests().requests.get(0).request;
        assertEquals("Is the market open?", sent.Message);
        assertEquals("Wall Street", sent.address.street);
        assertEquals("New York", sent.address.city);
        // That marker sits on the location the server stored for the request.
        assertEquals(sent.location.Lat, markers(map).get(0).getPosition().latitude, 1e-6);

        activity.findViewById(R.id.fr_new_request_successful_btn).performClick();
        TestSupport.waitFor(() -> top() instanceof HomeFragment);
        // Returning home clears every screen of the flow from the back stack.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void myRequestsTabListsOwnRequestsAndOpensTheirDetails() {
        // Signs in without starting the activity, so the request sent next is already on the
        // server when the app opens.
        signIn("Asker");
        sendRequest("Any free tables?");
        start();
        activity.findViewById(R.id.fr_home_tab_my_requests).performClick();

        ListView list = (ListView) activity.findViewById(R.id.fr_my_requests_lv);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // The row's name is the address that sendRequest stored, "Unknown".
        assertEquals("Unknown", ((TextView) row.findViewById(R.id.fr_my_requests_name_tv)).getText().toString());
        // Karma 10, as sendRequest set it.
        assertEquals("10", ((TextView) row.findViewById(R.id.fr_my_requests_karma_number)).getText().toString());
        // Time left is shown as a number over "min", on two lines.
        assertTrue(((TextView) row.findViewById(R.id.fr_my_requests_timecirlce_value)).getText().toString().endsWith("\nmin"));
        // No responders yet: the request type's icon instead of the responders.
        assertEquals(View.GONE, row.findViewById(R.id.fr_my_requests_responses_btn).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.fr_my_requests_responses_iv).getVisibility());
        assertEquals(1, Preferences.getCountMyRequests());

        list.performItemClick(row, 0, 0);
        TestSupport.waitFor(() -> top() instanceof NewRequestConfirmFragment);
        assertEquals("Request Details", activity.getActionBar().getTitle().toString());
        assertEquals("Any free tables?", text(R.id.fr_new_request_confirm_message_tv));
        // Opened from the list, the confirm screen shows details only, with no proceed button.
        assertEquals(View.GONE, activity.findViewById(R.id.fr_new_request_confirm_proceed_btn).getVisibility());
    }

    @Test
    public void aCameraPictureIsAttachedFromTheFileTheCameraWrote() throws Exception {
        // Mounted external storage with free space lets the camera path hand the camera a file to
        // write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        placeUser("Neighbour", near);
        startSignedIn("Asker");
        openAdvanced("What is on stage?");

        chooseAttachItem(0);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera app writes the photo where it is told, then answers with no data.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is simulated by writing the PNG to the path given in EXTRA_OUTPUT before
        // answering.
        copy(picture("camera.png"), new File(output.getPath()));
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The camera file is read as the result comes in, so no wait is needed, unlike the gallery
        // cases.
        assertEquals("Picture attached", text(R.id.fr_new_request_advanced_attach_tv));

        activity.findViewById(R.id.fr_new_request_advanced_proceed_btn).performClick();
        TestSupport.waitFor(() -> top() instanceof NewRequestSuccessfulFragment);
        assertFalse(AppUtil.isEmpty(myRequests().requests.get(0).request.RequestImage));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a real decoder, which finds no picture in an empty file
    public void aCameraThatWroteNoPictureSendsTheRequestWithoutOne() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        placeUser("Neighbour", near);
        startSignedIn("Asker");
        openAdvanced("What is on stage?");

        // The camera app answers OK but leaves the file it was given empty.
        chooseAttachItem(0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        activity.findViewById(R.id.fr_new_request_advanced_proceed_btn).performClick();
        TestSupport.waitFor(() -> top() instanceof NewRequestSuccessfulFragment);
        // An empty file yields no picture, and the request is still sent.
        assertTrue(AppUtil.isEmpty(myRequests().requests.get(0).request.RequestImage));
        activity.findViewById(R.id.fr_new_request_successful_btn).performClick();
        TestSupport.waitFor(() -> top() instanceof HomeFragment);
    }

    /** My requests sort by start, the latest first; two of the same start are equal. */
    @Test
    public void myRequestsOfOneStartCompareEqual() {
        IcRequestMy early = mine("2024-05-01 10:00:00");
        IcRequestMy late = mine("2024-05-01 11:00:00");
        IcRequestMy alsoLate = mine("2024-05-01 11:00:00");
        // Later starts sort first, so the later request compares below the earlier one.
        assertTrue(late.compareTo(early) < 0);
        assertTrue(early.compareTo(late) > 0);
        // Equal starts must compare 0 both ways.
        assertEquals(0, late.compareTo(alsoLate));
        assertEquals(0, alsoLate.compareTo(late));
    }

    @Test
    public void withoutMountedStorageTheCameraResultTurnsIntoAGalleryPick() throws Exception {
        placeUser("Neighbour", near);
        startSignedIn("Asker");
        openAdvanced("What is on stage?");

        // Storage is left unmounted in this test, unlike the camera tests above.
        chooseAttachItem(0);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // Instead of reading a camera file, the app starts a gallery pick, answered below like a
        // normal pick.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture("gallery.png"))));
        TestSupport.waitFor(() -> "Picture attached".equals(text(R.id.fr_new_request_advanced_attach_tv)));
    }

    // ---- the way there ----

    private void startSignedIn(String name) {
        // signIn comes first so preferences and location are in place when the activity starts.
        signIn(name);
        start();
    }

    /** Signs in and keeps the user as the app's start does; the first-request walkthrough is done. */
    private void signIn(String name) {
        // Marks the walkthrough done so the normal, non-walkthrough screens appear.
        Preferences.setWalkthroughtDone();
        TestSupport.signInFreshUser(unique(name));
        // Fetches the signed-in user's own record with no UI and stores it, as the app's start
        // would.
        HelperRequest.saveUserToPrefs((UserShortInfo) Web.getInstance().request(AppUtil.getStringRes(R.string.url_server)
                + AppUtil.getStringRes(R.string.url_user_get), new InUserGet(), UserShortInfo.class));
        // The app's location becomes this test's spot, so the near-me screen centres there.
        Preferences.setLat(here.latitude);
        Preferences.setLon(here.longitude);
    }

    private void start() {
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the place-and-radius screen from the near-me instructions box, once its users are on the map. */
    private GoogleMap openLocate() {
        activity.findViewById(R.id.fr_requests_near_me_tv_instrucions_box_select_user).performClick();
        TestSupport.waitFor(() -> top() instanceof NewRequestLocateFragment);
        // The same MapView whose markers the tests read with markers().
        GoogleMap map = ((MapView) activity.findViewById(R.id.map_locate)).getMap();
        // The neighbour and the request marker, then the address of the request's point.
        TestSupport.waitFor(() -> markers(map).size() == 2);
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return map;
    }

    private void writeMessage(String message) {
        // Goes through the locate screen and proceed; the message is typed but not sent.
        openLocate();
        activity.findViewById(R.id.proceed_btn).performClick();
        TestSupport.waitFor(() -> top() instanceof NewRequestFragment);
        ((EditText) activity.findViewById(R.id.fr_new_request_et)).setText(message);
    }

    private void openAdvanced(String message) {
        writeMessage(message);
        // The advanced settings are opened from the menu while the message screen is showing.
        shadowOf(activity).clickMenuItem(R.id.menu_new_req_adv);
        TestSupport.waitFor(() -> top() instanceof NewRequestAdvancedFragment);
    }

    /** Opens the attach menu and picks its item (0 camera, 1 gallery, 2 cancel). */
    private void chooseAttachItem(int position) {
        // Opens the attach menu as an AlertDialog with a list of items.
        activity.findViewById(R.id.fr_new_request_advanced_attach_layout).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // Clicks through the list's child view, so the item must already be laid out in the
        // dialog's list.
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
    }

    // ---- the server and the stand-ins ----

    /** Registers a user of a name of their own and puts them at the given place on the server. */
    private static String placeUser(String name, LatLng at) {
        // Names must be unique because they double as server logins.
        name = unique(name);
        String token = TestSupport.register(name, TestSupport.uniqueEmail(name), "secret1");
        // The neighbour's token stays in Preferences; later callers sign in again to replace it.
        Preferences.setT(token);
        // Sent with the neighbour's token, so it is the neighbour who is put at the given place.
        Web.getInstance().request(AppUtil.getStringRes(R.string.url_server) + AppUtil.getStringRes(R.string.url_user_geo),
                new InGeo(new LocationShortInfo(at.latitude, at.longitude)), Out.class);
        return name;
    }

    /** User names are logins on the server, which keeps its users for the whole run. */
    private static String unique(String name) {
        // Keeps six digits of nanoTime; for example "Asker" plus 123456 gives "Asker123456".
        return name + System.nanoTime() % 1000000;
    }

    /** Sends a request of the signed-in user here, as the confirm screen does. */
    private void sendRequest(String message) {
        // Radius 500 around here, with karma 10 and "Unknown" for address, street and city,
        // matching what the My requests test reads back.
        LocationFullInfo location = new LocationFullInfo(here.latitude, here.longitude, 500);
        RequestFullInfo request = new RequestFullInfo();
        request.location = location;
        request.Message = message;
        request.address = new FullAddress("Unknown", "Unknown", "Unknown");
        request.Karma = 10;
        Web.getInstance().request(AppUtil.getStringRes(R.string.url_server) + AppUtil.getStringRes(R.string.url_request_send),
                new InRequestSend(request, location, "Unknown", "Unknown"), Out.class);
    }

    private static IcRequestMy mine(String start) {
        // Only the start time is set, which is all compareTo is tested on.
        IcRequestMy mine = new IcRequestMy();
        mine.request = new RequestFullInfo();
        mine.request.Start = start;
        return mine;
    }

    private static OutRequestMy myRequests() {
        // Asks for the signed-in user's requests with the session token.
        return (OutRequestMy) Web.getInstance().request(AppUtil.getStringRes(R.string.url_server)
                + AppUtil.getStringRes(R.string.url_request_my), new In(), OutRequestMy.class);
    }

    private File picture(String name) throws IOException {
        // Written to the activity's cache directory, so start() must have run.
        File file = new File(activity.getCacheDir(), name);
        // A small solid PNG; a whole file is written, so any decoder finds a picture in it.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void copy(File from, File to) throws IOException {
        // REPLACE_EXISTING because the app may already have created the camera's target file
        // empty.
        java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String text(int id) {
        // Works for EditText as well, which is why it can read the walkthrough's prefilled
        // message.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int dp(int value) {
        // Density scaling, truncated; for example 80 dp at density 2 gives 160 px.
        return (int) (value * AppUtil.getDisplayMetrics().density);
    }

    private static void tap(MapView mapView, Point at) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y, 0));
    }


    /** The markers on a stand-in map, which draws none. */
    @SuppressWarnings("unchecked")
    private static List<Marker> markers(GoogleMap map) {
        try {
            // The markers come from the map's private "markers" field, read by reflection.
            Field field = GoogleMap.class.getDeclaredField("markers");
            field.setAccessible(true);
            return (List<Marker>) field.get(map);
        } catch (ReflectiveOperationException e) {
            // Turns a missing or unreadable field into a test failure instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
