// Part of the stand-in for Google Play services' fused location, not the real SDK: the fixes come from
// Android's LocationManager (under Robolectric, what ShadowLocationManager is given).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

final class FusedLocationProvider implements FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> forwards =
            new HashMap<LocationListener, android.location.LocationListener>();

    /**
     * The newest last known fix over all providers, or null when there is none.
     */
    @Override
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * Like the real fused provider, a listener first gets the fix already known (posted on the
     * main looper), if there is one. Then it gets the fixes of every provider but the passive one
     * (which repeats the others), on the main looper; the request's fastest interval and smallest
     * displacement become the LocationManager's minimum time and distance between updates. A new
     * request for the same listener replaces the old one.
     */
    @Override
    public synchronized PendingResult<Status> requestLocationUpdates(final GoogleApiClient client,
            LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        final LocationManager manager = locationManager(client);
        final android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        forwards.put(listener, forward);
        for (String provider : manager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                manager.requestLocationUpdates(provider, request.fastestInterval, request.smallestDisplacement,
                        forward, Looper.getMainLooper());
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Location known = getLastLocation(client);
                if (known != null && isCurrent(listener, forward)) {
                    listener.onLocationChanged(known);
                }
            }
        });
        return new PendingResult<Status>(new Status(CommonStatusCodes.SUCCESS));
    }

    @Override
    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
            LocationListener listener) {
        android.location.LocationListener forward = forwards.remove(listener);
        if (forward != null) {
            locationManager(client).removeUpdates(forward);
        }
        return new PendingResult<Status>(new Status(CommonStatusCodes.SUCCESS));
    }

    private synchronized boolean isCurrent(LocationListener listener, android.location.LocationListener forward) {
        return forwards.get(listener) == forward;
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
