/*
 * Drives the main screen's map of nearby requests and users with Robolectric, against a server
 * started before each test. Scene registers users and sends requests for other accounts, puts the
 * device at a place, starts the app through its launcher and reads markers off the map. Each test
 * picks a random place and timestamped names, so data from other runs is not nearby. The tests
 * cover tapping markers, sending a quick request to a chosen user, address search through
 * geocoding, and the first-use walkthrough.
 */
package com.ic.main;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ic.R;
import com.ic.TestSupport;
import com.ic.fragment.HomeFragment;
import com.ic.fragment.NewRequestSuccessfulFragment;
import com.ic.fragment.RequestReceivedFragment;
import com.ic.gui.MainActivity;
import com.ic.objects.InRequestNearest;
import com.ic.objects.OutRequestNearest;
import com.ic.objects.RequestFullInfo;
import com.ic.util.Preferences;
import com.ic.web.Web;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RequestsNearMeTest {

    @Before
    public void setUp() {
        // Each test registers, signs in or queries through Web, so the server must be running
        // first.
        TestSupport.startServer();
    }

    @Test
    public void mapShowsRequestsAndUsersNearAndOpensAnothersRequest() {
        // Offsets of 0.001 to 0.002 degrees (about 110 to 220 m of latitude) keep Bea and both
        // requests well inside the area the map shows.
        double[] place = Scene.freshPlace();
        String bea = Scene.userAt("Bea" + System.nanoTime(), place[0] + 0.001, place[1] + 0.001);
        Scene.requestAt(bea, "Is it crowded?", place[0] + 0.002, place[1]);
        // Scene.userAt puts back the token that was there before, so the token left after this
        // line is Wil's, and it is the one used for the request below.
        String mine = TestSupport.signInFreshUser("Wil" + System.nanoTime());
        Scene.requestAt(mine, "How long is the queue?", place[0] - 0.002, place[1]);
        // The walkthrough is marked done and the place is stored, so the app opens straight onto
        // the map centred there.
        Scene.laterLaunchAt(place[0], place[1]);

        MainActivity main = Scene.startApp();
        GoogleMap map = Scene.mapView(main).getMap();
        // The four markers are the own place, the two requests and Bea. Polling waits for the
        // replies, and settle lets late ones arrive so that an extra marker breaks the exact count
        // below.
        TestSupport.waitFor(() -> Scene.visibleMarkers(map) >= 4);
        Scene.settle();
        // The map is centred on the user's place, with the own place, both requests and the user near by.
        assertEquals(place[0], map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(place[1], map.getCameraPosition().target.longitude, 1e-4);
        assertEquals(4, Scene.visibleMarkers(map));
        // markerAt fails when there is no visible marker at the spot or more than one, so each of
        // these lines is also an assertion.
        Scene.markerAt(map, Preferences.getLat(), Preferences.getLon());
        Marker own = Scene.markerAt(map, place[0] - 0.002, place[1]);
        Marker anothers = Scene.markerAt(map, place[0] + 0.002, place[1]);
        Scene.markerAt(map, place[0] + 0.001, place[1] + 0.001);

        // Zoomed in, a tap on the own request opens nothing; a tap on another's opens it to answer.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(place[0], place[1]), 16));
        // Scene.tap turns the marker's position into a screen point and sends a down and an up 50
        // ms apart. The zoom set just above keeps markers 0.002 degrees apart from landing on the
        // same point.
        Scene.tap(Scene.mapView(main), own);
        // Idling runs anything the tap posted, so a wrongly opened screen would already be on top.
        ShadowLooper.idleMainLooper();
        assertTrue(Scene.top(main) instanceof HomeFragment);
        Scene.tap(Scene.mapView(main), anothers);
        TestSupport.waitFor(() -> Scene.top(main) instanceof RequestReceivedFragment);
        // The opened screen gets the request as a Parcelable argument. Its message is Bea's, which
        // shows that the tapped marker led to her request and not to the own one.
        RequestFullInfo opened = Scene.top(main).getArguments().getParcelable("extra_request_full_info");
        assertEquals("Is it crowded?", opened.Message);

        main.onBackPressed();
        TestSupport.waitFor(() -> Scene.top(main) instanceof HomeFragment);
        // Back pops the request screen and sets the action bar title to the home string again.
        assertEquals(main.getString(R.string.home), main.getActionBar().getTitle().toString());
    }

    @Test
    public void quickRequestGoesToTheChosenUser() {
        // The place is within 0.1 degree of central Berlin, so the reverse-geocoded address below
        // ends in "Berlin, Germany".
        double[] place = Scene.freshPlaceIn(52.52, 13.40);
        String bea = "Bea" + System.nanoTime();
        Scene.userAt(bea, place[0] + 0.001, place[1] + 0.001);
        TestSupport.signInFreshUser("Wil" + System.nanoTime());
        Scene.laterLaunchAt(place[0], place[1]);
        MainActivity main = Scene.startApp();
        GoogleMap map = Scene.mapView(main).getMap();
        // Only two markers are expected here, the own place and Bea, because no requests were
        // sent.
        TestSupport.waitFor(() -> Scene.visibleMarkers(map) >= 2);

        // A tap on the user shows who it is and offers to ask.
        Marker user = Scene.markerAt(map, place[0] + 0.001, place[1] + 0.001);
        Scene.tap(Scene.mapView(main), user);
        // Its address comes from reverse geocoding while a loading dialog waits.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((TextView) main.findViewById(R.id.location_address)).getText().toString().endsWith("Berlin, Germany"));
        assertTrue(user.isInfoWindowShown());
        assertEquals(bea, ((TextView) Scene.infoWindowAdapter(map).getInfoWindow(user)
                .findViewById(R.id.marker_near_me_name_tv)).getText().toString());
        // This opens the new-request box with the chosen user as target.
        main.findViewById(R.id.fr_requests_near_me_rl_instrucions_box_ask_question).performClick();

        // Typing filters the trending phrases; Back first closes them; a phrase fills the box.
        EditText message = (EditText) main.findViewById(R.id.fr_new_request_et);
        View trending = main.findViewById(R.id.trending_ll);
        ListView phrases = (ListView) main.findViewById(R.id.trending_lv);
        message.setText("queue");
        assertEquals(View.VISIBLE, trending.getVisibility());
        // "queue" leaves exactly one trending phrase, the one that fills the box below.
        assertEquals(1, phrases.getAdapter().getCount());
        // The first Back only hides the phrase list, and the test stays on HomeFragment, as the
        // check after the phrase tap confirms.
        main.onBackPressed();
        assertEquals(View.GONE, trending.getVisibility());
        // Typing again brings the list back, so the first item can be tapped.
        message.setText("queue");
        phrases.performItemClick(null, 0, 0);
        assertEquals("How long is the queue?", message.getText().toString());
        assertTrue(Scene.top(main) instanceof HomeFragment);

        // An empty message is refused; a written one goes to the user's place.
        View send = main.findViewById(R.id.fr_new_request_btn);
        message.setText("");
        send.performClick();
        // No request is sent for an empty message. Only the toast shows.
        assertEquals(main.getString(R.string.please_write_your_message), ShadowToast.getTextOfLatestToast());
        message.setText("How long is the queue?");
        send.performClick();
        TestSupport.waitFor(() -> Scene.top(main) instanceof NewRequestSuccessfulFragment);
        // This asks the server directly for the requests nearest Bea's spot. At a fresh place the
        // only one should be this request, with the signed-in user as creator.
        OutRequestNearest near = (OutRequestNearest) Web.getInstance().request(
                main.getString(R.string.url_server) + main.getString(R.string.url_request_nearest),
                new InRequestNearest(place[0] + 0.001, place[1] + 0.001, 10), OutRequestNearest.class);
        assertEquals(1, near.requests.size());
        assertEquals("How long is the queue?", near.requests.get(0).Message);
        assertEquals(Preferences.getUI(), near.requests.get(0).CreatorUI);
    }

    @Test
    public void addressSearchSuggestsPlacesAndMovesTheMap() {
        // Here the place only matters as the camera's start. Nobody else is put there.
        double[] place = Scene.freshPlace();
        TestSupport.signInFreshUser("Wil" + System.nanoTime());
        Scene.laterLaunchAt(place[0], place[1]);
        MainActivity main = Scene.startApp();
        GoogleMap map = Scene.mapView(main).getMap();
        // The own-place marker shows that the map is ready.
        TestSupport.waitFor(() -> Scene.visibleMarkers(map) >= 1);
        AutoCompleteTextView search = (AutoCompleteTextView) main.findViewById(R.id.location_address);

        // A place the geocoding does not know gives no suggestion, and the search key then does nothing.
        search.setText("Atlantis");
        // settle waits 1.5 s, so a delayed suggestion search would have finished before the count
        // is checked.
        Scene.settle();
        assertEquals(0, search.getAdapter().getCount());
        LatLng shown = map.getCameraPosition().target;
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Scene.settle();
        // LatLng equality compares values, so any camera move on the search key fails this check.
        assertEquals(shown, map.getCameraPosition().target);

        // Suggestions come from the geocoding; the search key takes the first and shows that place.
        search.setText("baker");
        TestSupport.waitFor(() -> search.getAdapter().getCount() > 0);
        assertEquals("Baker Street, London, UK", search.getAdapter().getItem(0));
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The tolerance of 1e-3 degree is roughly 100 m, enough to tell the right place from a
        // different match.
        TestSupport.waitFor(() -> Math.abs(map.getCameraPosition().target.latitude - 51.5226) < 1e-3);
        assertEquals(-0.1571, map.getCameraPosition().target.longitude, 1e-3);

        // A corner's address holds an ampersand: the map shows that corner, not the first street named.
        search.setText("castro");
        TestSupport.waitFor(() -> search.getAdapter().getCount() > 0);
        assertEquals("Market Street & Castro Street, San Francisco, CA, USA", search.getAdapter().getItem(0));
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The expected spot is the Market and Castro corner. Landing anywhere else along Market
        // Street misses the 1e-3 tolerance.
        TestSupport.waitFor(() -> Math.abs(map.getCameraPosition().target.latitude - 37.7625) < 1e-3);
        assertEquals(-122.4351, map.getCameraPosition().target.longitude, 1e-3);
    }

    @Test
    public void firstUseWalksThroughToTheNearestUser() {
        double[] place = Scene.freshPlace();
        // The device's place is set but neither the stored place nor walkthrough-done is, so the
        // app starts as on first use.
        Scene.deviceAt(place[0], place[1]);
        String bea = "Bea" + System.nanoTime();
        Scene.userAt(bea, place[0] + 0.001, place[1] + 0.001);
        TestSupport.signInFreshUser("Wil" + System.nanoTime());

        MainActivity main = Scene.startApp();
        assertEquals(View.VISIBLE, main.findViewById(R.id.walkthrough_ll_main).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
        // During the walkthrough the drawer is locked closed and address search is disabled.
        assertFalse(main.findViewById(R.id.location_address).isEnabled());

        // The first fix: the map shows the user's own place once and jumps to the nearest user.
        Scene.runStartedLocationService(main);
        GoogleMap map = Scene.mapView(main).getMap();
        // The wait lasts until the camera has moved to Bea's latitude as well, not only until the
        // markers are up.
        TestSupport.waitFor(() -> Scene.visibleMarkers(map) >= 2
                && Math.abs(map.getCameraPosition().target.latitude - (place[0] + 0.001)) < 1e-4);
        Scene.settle();
        Marker user = Scene.markerAt(map, place[0] + 0.001, place[1] + 0.001);
        Scene.markerAt(map, Preferences.getLat(), Preferences.getLon());
        // Exactly two markers after settle means the own place was drawn once, not again after
        // each update.
        assertEquals(2, Scene.visibleMarkers(map));

        // A tap in the middle picks that user and asks for the question.
        main.findViewById(R.id.walkthrough_tv_empty_in_center).performClick();
        assertTrue(user.isInfoWindowShown());
        assertEquals(bea, ((TextView) Scene.infoWindowAdapter(map).getInfoWindow(user)
                .findViewById(R.id.marker_near_me_name_tv)).getText().toString());
        assertEquals(main.getString(R.string.you_now_need_to_type_in_your_question),
                ((TextView) main.findViewById(R.id.walkthrough_tv_center_text)).getText().toString());
        main.findViewById(R.id.fr_requests_near_me_rl_instrucions_box_ask_question).performClick();
        // On first use the message box is filled with a ready-made first request.
        assertEquals(main.getString(R.string.first_request_msg),
                ((EditText) main.findViewById(R.id.fr_new_request_et)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.walkthrough_message).getVisibility());

        // Skipping ends the walkthrough for good and reopens the screen without it.
        main.findViewById(R.id.skip_tutorial).performClick();
        // The screen is rebuilt after skipping, so the view can be missing for a moment. The null
        // check keeps the poll from failing on it.
        TestSupport.waitFor(() -> main.findViewById(R.id.walkthrough_ll_main) != null
                && main.findViewById(R.id.walkthrough_ll_main).getVisibility() == View.GONE);
        // The stored flag shows the skip lasts beyond this screen, and the drawer is unlocked
        // again.
        assertFalse(Preferences.needWalkthrough());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED,
                ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
    }
}
