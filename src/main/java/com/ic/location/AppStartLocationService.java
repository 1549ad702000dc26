/*
 * Control runs from onStartCommand, which builds and connects one GoogleApiClient, to onConnected,
 * which asks for updates, to onLocationChanged, which handles the first fix and calls stopSelf,
 * and finally to onDestroy, which unregisters and disconnects. The client in mGoogleApiClient is
 * the only state and is shared by all callbacks. A failed connection or a throwing request also
 * ends the service, with no stored fix and no broadcast.
 */
package com.ic.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.ic.objects.InGeo;
import com.ic.objects.LocationShortInfo;
import com.ic.objects.Out;
import com.ic.util.L;
import com.ic.util.Preferences;
import com.ic.web.Requester;
import com.ic.web.Web;

/**
 * Started by MainActivity on every resume: takes one fresh fix, stores it as LocationService does,
 * broadcasts LOCATION_RECEIVED and stops.
 */
public class AppStartLocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
	private GoogleApiClient mGoogleApiClient;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start while the fix is still awaited waits for that same fix.
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
			mGoogleApiClient.connect();
		}
		// If the process is killed while the fix is still awaited, the system does not recreate
		// the service, so that fix is skipped until the next start.
		return START_NOT_STICKY;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		try {
			// A default LocationRequest is enough, because the first update stops the service.
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, new LocationRequest(), this);
		} catch (Exception e) {
			L.e(e);
			stopSelf();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Preferences.setLat(location.getLatitude());
		Preferences.setLon(location.getLongitude());
		if (Preferences.isLogin()) {
			// No progress dialog is passed, since no screen is attached. The last update time is
			// stored only in the completion callback.
			Requester.geo(new InGeo(new LocationShortInfo(location.getLatitude(), location.getLongitude())), null, new Web.RequestTaskCompleteListener<Out>() {
				@Override
				public void onTaskComplete(Out result) {
					Preferences.setLastTimeGeoUpdate(System.currentTimeMillis());
				}
			});
		}
		sendBroadcast(new Intent(LocationService.LOCATION_RECEIVED));
		// Leads to onDestroy, which removes this listener, so no further fixes are handled.
		stopSelf();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		L.e("location error:" + result.getErrorCode());
		stopSelf();
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onDestroy() {
		// Updates can be removed only while connected. disconnect runs in every case, which also
		// ends a connection still in progress.
		if (mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		}
		mGoogleApiClient.disconnect();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
