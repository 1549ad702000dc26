package com.ic.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.ic.R;
import com.ic.TestSupport;
import com.ic.gui.MainActivity;
import com.ic.gui.WelcomeActivity;
import com.ic.location.AppStartLocationService;
import com.ic.objects.FullAddress;
import com.ic.objects.InAuth;
import com.ic.objects.InGeo;
import com.ic.objects.InRequestSend;
import com.ic.objects.LocationFullInfo;
import com.ic.objects.LocationShortInfo;
import com.ic.objects.Out;
import com.ic.objects.OutRequestSend;
import com.ic.objects.OutT;
import com.ic.objects.RequestFullInfo;
import com.ic.util.AppUtil;
import com.ic.util.Preferences;
import com.ic.web.Web;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the main-screen tests set up and look at: the device's place, users and requests there, the
 * app's start, and the stand-in map's markers.
 */
final class Scene {
    private static final Random RANDOM = new Random();

    private Scene() {
    }

    /** A random spot, {lat, lon}, so that what earlier runs left on the server is not near. */
    static double[] freshPlace() {
        return new double[]{-50 + 100 * RANDOM.nextDouble(), -170 + 340 * RANDOM.nextDouble()};
    }

    /** A random spot within some kilometres of the given one. */
    static double[] freshPlaceIn(double lat, double lon) {
        return new double[]{lat - 0.1 + 0.2 * RANDOM.nextDouble(), lon - 0.1 + 0.2 * RANDOM.nextDouble()};
    }

    /** Puts the device at the place, with GPS on. */
    static void deviceAt(double lat, double lon) {
        ShadowLocationManager manager = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        manager.simulateLocation(location);
    }

    /** A solid square picture as the app sends avatars: base64 of a JPEG. */
    static String picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP);
    }

    /** Registers a user with an avatar (red), standing at the place; returns the token. */
    static String userAt(String name, double lat, double lon) {
        String mine = Preferences.getT();
        OutT out = (OutT) Web.getInstance().request(url(R.string.url_user_auth), new InAuth(null, null, null, "secret1",
                name, name, "Berlin", TestSupport.uniqueEmail(name), picture(0xffcc0000), "jpg"), OutT.class);
        Preferences.setT(out.T);
        Web.getInstance().request(url(R.string.url_user_geo), new InGeo(new LocationShortInfo(lat, lon)), Out.class);
        Preferences.setT(mine);
        return out.T;
    }

    /** A request sent by the token's user at the place. */
    static void requestAt(String token, String message, double lat, double lon) {
        String mine = Preferences.getT();
        Preferences.setT(token);
        RequestFullInfo request = new RequestFullInfo();
        request.Message = message;
        request.Karma = 1;
        request.Competes = 1;
        request.address = new FullAddress("Street", "City", "Street, City");
        Out out = Web.getInstance().request(url(R.string.url_request_send),
                new InRequestSend(request, new LocationFullInfo(lat, lon, 500), "City", "Street"), OutRequestSend.class);
        Preferences.setT(mine);
        if (out == null || out.status == null || out.status.Code != 0) {
            throw new AssertionError("request not sent");
        }
    }

    /** A launch after earlier ones: the walkthrough done and the device's place stored by an earlier fix. */
    static void laterLaunchAt(double lat, double lon) {
        deviceAt(lat, lon);
        Preferences.setWalkthroughtDone();
        Preferences.setLat(lat);
        Preferences.setLon(lon);
    }

    /** The screen on top of the main screen's content. */
    static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Launches the app as the launcher does (not the first launch) and returns the main screen it opens. */
    static MainActivity startApp() {
        Preferences.setFirstLaunch(false);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(welcome);
        TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        if (!MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("started " + next);
        }
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Runs the one-fix location service the app started (Robolectric only records started services). */
    static void runStartedLocationService(MainActivity activity) {
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            started |= AppStartLocationService.class.getName().equals(intent.getComponent().getClassName());
        }
        if (!started) {
            throw new AssertionError("the app started no AppStartLocationService");
        }
        Robolectric.buildService(AppStartLocationService.class).create().startCommand(0, 1);
    }

    /** Lets the app's pending background replies and delayed searches come in. */
    static void settle() {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(20);
        }
    }

    static MapView mapView(MainActivity activity) {
        return (MapView) activity.findViewById(R.id.fr_requests_near_me_map);
    }

    /** The markers on the stand-in map (it keeps them in a private list). */
    @SuppressWarnings("unchecked")
    static List<Marker> markers(GoogleMap map) {
        return (List<Marker>) field(map, "markers");
    }

    static int visibleMarkers(GoogleMap map) {
        int count = 0;
        for (Marker marker : markers(map)) {
            if (marker.isVisible()) {
                count++;
            }
        }
        return count;
    }

    /** The info window adapter the app set on the stand-in map. */
    static GoogleMap.InfoWindowAdapter infoWindowAdapter(GoogleMap map) {
        return (GoogleMap.InfoWindowAdapter) field(map, "infoWindowAdapter");
    }

    private static Object field(GoogleMap map, String name) {
        try {
            Field field = GoogleMap.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The visible marker at the place, failing when there is none or more than one. */
    static Marker markerAt(GoogleMap map, double lat, double lon) {
        Marker found = null;
        for (Marker marker : markers(map)) {
            if (marker.isVisible() && Math.abs(marker.getPosition().latitude - lat) < 1e-6
                    && Math.abs(marker.getPosition().longitude - lon) < 1e-6) {
                if (found != null) {
                    throw new AssertionError("two markers at " + lat + "," + lon);
                }
                found = marker;
            }
        }
        if (found == null) {
            throw new AssertionError("no marker at " + lat + "," + lon + " among " + markers(map).size());
        }
        return found;
    }

    /** A finger's tap on the marker, as the user makes it. */
    static void tap(MapView view, Marker marker) {
        Point point = view.getMap().getProjection().toScreenLocation(marker.getPosition());
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
    }

    private static String url(int path) {
        return AppUtil.getStringRes(R.string.url_server) + AppUtil.getStringRes(path);
    }
}
