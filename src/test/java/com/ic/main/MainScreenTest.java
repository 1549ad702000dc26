/*
 * Drives the main screen under Robolectric with native graphics, against the test server started
 * before each test. Each test first builds a scene through Scene (users, requests and the device
 * placed around a fresh location), then starts the app and inspects the drawer, dialogs and map.
 * The tests cover the drawer's rows, avatar, near-me counter and Back navigation; the prompt
 * offered when location is off; and a session with no user signed in. animate advances the main
 * looper while drawing the window, row inflates one drawer row and reads a text view from it, and
 * centre samples an avatar pixel.
 */
package com.ic.main;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.ic.R;
import com.ic.TestSupport;
import com.ic.fragment.HomeFragment;
import com.ic.fragment.ProfileFragment;
import com.ic.gui.MainActivity;
import com.ic.gui.SocialSignUpActivity;
import com.ic.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @Test
    public void drawerShowsTheUserTheRowsAndTheNearMeCounter() {
        double[] place = Scene.freshPlace();
        // Names carry System.nanoTime() so every run creates new accounts on the server.
        String bea = Scene.userAt("Bea" + System.nanoTime(), place[0] + 0.001, place[1] + 0.001);
        Scene.requestAt(bea, "Is it crowded?", place[0] + 0.002, place[1]);
        String me = "Mia" + System.nanoTime();
        String mine = Scene.userAt(me, place[0], place[1]);
        // The signed-in user's own request sits nearby too, yet must not count toward the drawer
        // counter.
        Scene.requestAt(mine, "How long is the queue?", place[0] - 0.002, place[1]);
        Preferences.setT(mine);
        Scene.laterLaunchAt(place[0], place[1]);

        MainActivity main = Scene.startApp();
        ListView rows = (ListView) main.findViewById(R.id.left_drawer);
        String[] titles = main.getResources().getStringArray(R.array.menu_items);
        // The adapter holds six rows, each titled from the menu_items array in order.
        assertEquals(6, rows.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], row(rows, i, R.id.drawer_list_item_name));
        }
        assertEquals(me, ((TextView) main.findViewById(R.id.drawer_avatar_name)).getText().toString());
        // The avatar is the user's own picture (red), drawn round.
        ImageView avatar = (ImageView) main.findViewById(R.id.drawer_avatar);
        // A range is tested rather than exact red, because the round drawing can shift the sampled
        // pixel's value.
        TestSupport.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
                && Color.red(centre(avatar)) > 200 && Color.green(centre(avatar)) < 60);
        // Only the other user's request near by is counted.
        TestSupport.waitFor(() -> "1".equals(row(rows, 0, R.id.drawer_list_item_counter)));

        // Home opens the drawer, Back closes it; a row opens its screen, Back returns home, then leaves.
        assertEquals(main.getString(R.string.home), main.getActionBar().getTitle().toString());
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View drawerFrame = main.findViewById(R.id.drawer_frame);
        // A menu item with the home id acts as a tap on the action-bar home button.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The drawer only reaches its open state once frames are drawn, so checking right away
        // would fail.
        animate(main);
        assertTrue(drawer.isDrawerOpen(drawerFrame));
        main.onBackPressed();
        animate(main);
        assertFalse(drawer.isDrawerOpen(drawerFrame));
        // Row 2 opens the profile screen; the click needs no row view.
        rows.performItemClick(null, 2, 0);
        TestSupport.waitFor(() -> Scene.top(main) instanceof ProfileFragment);
        assertEquals(main.getString(R.string.profile), main.getActionBar().getTitle().toString());
        main.onBackPressed();
        TestSupport.waitFor(() -> Scene.top(main) instanceof HomeFragment);
        assertEquals(main.getString(R.string.home), main.getActionBar().getTitle().toString());
        // On the home screen Back no longer goes to an earlier screen; it finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void locationOffOffersTheLocationSettings() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Both providers are off, so the main screen should show its location-disabled dialog on
        // start.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        TestSupport.signInFreshUser("Mia" + System.nanoTime());

        MainActivity main = Scene.startApp();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.location_disabled), shadowOf(dialog).getMessage().toString());
        assertEquals(main.getString(R.string.settings), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click handler run and start the settings activity.
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void demoModeShowsRequestsWithoutUsersAndOtherRowsSignUp() {
        double[] place = Scene.freshPlace();
        String bea = Scene.userAt("Bea" + System.nanoTime(), place[0] + 0.001, place[1] + 0.001);
        Scene.requestAt(bea, "Is it crowded?", place[0] + 0.002, place[1]);
        // No token is stored here, so the app starts with no one signed in.
        Scene.deviceAt(place[0], place[1]);

        MainActivity main = Scene.startApp();
        assertEquals(View.GONE, main.findViewById(R.id.walkthrough_ll_main).getVisibility());
        Scene.runStartedLocationService(main);
        GoogleMap map = Scene.mapView(main).getMap();
        // At least two markers must appear before settling; after settling there must be exactly
        // two.
        TestSupport.waitFor(() -> Scene.visibleMarkers(map) >= 2);
        Scene.settle();
        Scene.markerAt(map, place[0] + 0.002, place[1]);
        assertEquals(2, Scene.visibleMarkers(map));

        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 1, 0);
        assertEquals(SocialSignUpActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** Frames for a second: the drawer slides as its window is drawn. */
    private static void animate(MainActivity main) {
        View window = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Sixty 16 ms steps add up to 960 ms, and each step draws the window so the slide
        // advances.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(new Canvas(bitmap));
        }
    }

    private static String row(ListView rows, int position, int textId) {
        // Passing a null convert view makes the adapter build a fresh row for the position.
        View row = rows.getAdapter().getView(position, null, rows);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    private static int centre(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
