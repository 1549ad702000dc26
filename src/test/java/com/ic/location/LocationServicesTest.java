/*
 * Tests the app's location services against the test server: which services the main screen and
 * boot start, and what each does with a fix. Robolectric only records service starts, so each test
 * takes the recorded intents and builds and starts the services itself. setUp starts the server
 * and counts every LOCATION_RECEIVED broadcast in announced. place feeds a GPS fix to the shadow
 * LocationManager. located asks the server for the account's stored place. startedServices and
 * find pick intents out of the started-service queue.
 */
package com.ic.location;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.ic.R;
import com.ic.TestSupport;
import com.ic.gui.MainActivity;
import com.ic.objects.InUserGet;
import com.ic.objects.LocationShortInfo;
import com.ic.objects.UserShortInfo;
import com.ic.util.AppUtil;
import com.ic.util.Preferences;
import com.ic.web.Web;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The location services: started by the main screen and at boot, storing, sending and announcing the fix. */
@RunWith(RobolectricTestRunner.class)
public class LocationServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test starts counting broadcasts from
     * zero.
     */
    private final AtomicInteger announced = new AtomicInteger();

    @Before
    public void setUp() {
        TestSupport.startServer();
        // Registered before any service runs, so even the first announcement is counted.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.incrementAndGet();
            }
        }, new IntentFilter(LocationService.LOCATION_RECEIVED));
    }

    @Test
    public void theMainScreensLocationServiceStoresSendsAndAnnouncesTheFirstFix() {
        String token = TestSupport.signInFreshUser("Walker");
        // The fix is set before the screen starts, so the service finds it as soon as it connects.
        place(45.5231, -122.6765);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The queue is drained once, so both services must be looked up in this one list; a second
        // drain would no longer hold them.
        List<Intent> started = startedServices();
        assertNotNull(find(started, LocationMonitorService.class));
        Robolectric.buildService(LocationService.class, find(started, LocationService.class)).create().startCommand(0, 1);

        // The post reaches the server asynchronously, so the test polls before reading the stored
        // place.
        TestSupport.waitFor(() -> located(token) != null);
        // The server's value is checked to 1e-6, the stored preferences to 1e-4.
        assertEquals(45.5231, located(token).Lat, 1e-6);
        assertEquals(45.5231, Preferences.getLat(), 1e-4);
        assertEquals(-122.6765, Preferences.getLon(), 1e-4);
        assertEquals(1, announced.get());

        // A move soon after is stored, but neither sent again (10 s between posts) nor announced.
        place(45.5300, -122.6600);
        // Idling the main looper delivers the simulated move to the running service.
        ShadowLooper.idleMainLooper();
        assertEquals(45.53, Preferences.getLat(), 1e-4);
        // The server still holds 45.5231, not 45.53, because the second fix was not posted.
        assertEquals(45.5231, located(token).Lat, 1e-6);
        assertEquals(1, announced.get());
    }

    @Test
    public void everyReturnToTheMainScreenTakesOneFixSendsItAndAnnouncesIt() {
        String token = TestSupport.signInFreshUser("Returner");
        // The old place is preset, so reading 45.512 afterwards proves the service stored the new
        // fix.
        Preferences.setLat(45.50);
        Preferences.setLon(-122.60);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Setup starts it once; this drain clears that start so the next lookup sees only the
        // start caused by the resume.
        assertNotNull(find(startedServices(), AppStartLocationService.class));
        place(45.5120, -122.6587);
        // Pausing and resuming is the return to the main screen that should start the service
        // again.
        main.pause().resume();
        Intent start = find(startedServices(), AppStartLocationService.class);

        ServiceController<AppStartLocationService> service =
                Robolectric.buildService(AppStartLocationService.class, start).create().startCommand(0, 1);
        // The service stops itself after its single fix, which marks the point to check what it
        // stored and announced.
        TestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(45.512, Preferences.getLat(), 1e-4);
        assertEquals(1, announced.get());
        TestSupport.waitFor(() -> located(token) != null);
        assertEquals(-122.6587, located(token).Lon, 1e-6);
    }

    @Test
    public void afterBootTheMonitorRestartsTheLocationServiceWhenItIsNotRunning() {
        // The boot broadcast should start both LocationService and the monitor, read from the same
        // drained list.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        List<Intent> started = startedServices();
        assertNotNull(find(started, LocationService.class));
        ServiceController<LocationMonitorService> monitor = Robolectric
                .buildService(LocationMonitorService.class, find(started, LocationMonitorService.class))
                .create().startCommand(0, 1);

        // What the monitor's half-hourly timer does (its task only posts to this handler).
        Handler tick = ReflectionHelpers.getField(monitor.get(), "handler");
        // With no running services reported, the tick must start LocationService again.
        tick.sendEmptyMessage(0);
        ShadowLooper.idleMainLooper();
        assertNotNull(find(startedServices(), LocationService.class));

        // Reporting LocationService as running through the ActivityManager shadow makes the next
        // tick start nothing.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocationService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        tick.sendEmptyMessage(0);
        ShadowLooper.idleMainLooper();
        assertNull(find(startedServices(), LocationService.class));
    }

    @Test
    public void aRepeatedStartKeepsOneConnectionAndDestroyingTheServiceStopsItsUpdates() {
        place(45.5231, -122.6765);
        // Built without an intent, as a plain start would create it.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // The client is read by reflection to compare it across two start commands.
        GoogleApiClient first = ReflectionHelpers.getField(service.get(), "mGoogleApiClient");
        // The main screen, boot and the monitor each start it again.
        service.startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        GoogleApiClient client = ReflectionHelpers.getField(service.get(), "mGoogleApiClient");
        // Either the same client is reused or the first one is disconnected, so at most one
        // connection stays live.
        assertTrue(client == first || !first.isConnected());

        service.destroy();
        assertFalse(client.isConnected());
        place(45.5300, -122.6600);
        ShadowLooper.idleMainLooper();
        // After destroy the new fix is not stored; the latitude stays at the first fix, 45.5231.
        assertEquals(45.5231, Preferences.getLat(), 1e-4);
    }

    /** Where the phone is now, as its GPS reports it (the fused-location stand-in reads this). */
    private void place(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Stamping the fix with the current time keeps it from looking stale to the code that
        // reads it.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Both the last known location and a live update are set, so code that asks once and code
        // that listens both see the fix.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(manager).simulateLocation(location);
    }

    /** The place the server keeps for the account of this token, or null. */
    private static LocationShortInfo located(String token) {
        InUserGet in = new InUserGet();
        in.T = token;
        // The server's user record for this token carries the place in its located field.
        return ((UserShortInfo) Web.getInstance().request(AppUtil.getStringRes(R.string.url_server)
                + AppUtil.getStringRes(R.string.url_user_get), in, UserShortInfo.class)).located;
    }

    /** The services started since the last call. */
    private List<Intent> startedServices() {
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        return started;
    }

    /**
     * Returns the first intent whose component is the given service class, or null when none
     * matches.
     */
    private static Intent find(List<Intent> started, Class<?> service) {
        for (Intent intent : started) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
