package com.ic.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.ic.R;
import com.ic.gui.MainActivity;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.location.AppStartLocationService;
import com.ic.location.LocationService;
import com.ic.objects.MarkerInfo;
import com.ic.objects.RequestFullInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.util.Preferences;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * Base of the map screens: holds the host activity, forwards the MapView lifecycle, shows or hides
 * the walkthrough on every resume and gives the shared map and marker helpers.
 */
public abstract class WalkthroughtFragment extends Fragment {
    /**
     * Room kept free at the top and bottom of the map for the views laid over it, in dp.
     */
    private static final int MAP_PADDING_DP = 56;
    /**
     * Size of the avatar asked from the server for a user marker, in px.
     */
    private static final int MARKER_AVATAR_SIZE = 200;

    protected MainActivity host;
    private BroadcastReceiver locationReceiver;

    /**
     * @return the screen's map, or null when the screen has none
     */
    protected abstract MapView getMapView();

    protected abstract void showWalkthrough(boolean show);

    /**
     * Called once the fix asked for by loadUserLocation has been stored.
     */
    protected void onLocationGet() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (MainActivity) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getMapView() != null) {
            getMapView().onResume();
        }
        showWalkthrough(Preferences.needWalkthrough());
    }

    @Override
    public void onPause() {
        super.onPause();
        stopLoadingUserLocation();
        if (getMapView() != null) {
            getMapView().onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getMapView() != null) {
            getMapView().onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (getMapView() != null) {
            getMapView().onLowMemory();
        }
    }

    /**
     * Asks for a fresh fix; onLocationGet is called when it is stored. Listening stops in onPause.
     */
    protected void loadUserLocation() {
        if (locationReceiver == null) {
            locationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    stopLoadingUserLocation();
                    onLocationGet();
                }
            };
            host.registerReceiver(locationReceiver, new IntentFilter(LocationService.LOCATION_RECEIVED));
        }
        host.startService(new Intent(host, AppStartLocationService.class));
    }

    private void stopLoadingUserLocation() {
        if (locationReceiver != null) {
            host.unregisterReceiver(locationReceiver);
            locationReceiver = null;
        }
    }

    protected GoogleMap getMap() {
        return getMapView() != null ? getMapView().getMap() : null;
    }

    /**
     * Distance in metres from the centre of the visible map region to its corner.
     */
    protected double getVisibleRadius() {
        LatLngBounds bounds = getMap().getProjection().getVisibleRegion().latLngBounds;
        LatLng center = bounds.getCenter();
        float[] distance = new float[1];
        Location.distanceBetween(center.latitude, center.longitude, bounds.northeast.latitude, bounds.northeast.longitude, distance);
        return distance[0];
    }

    protected void initMap(MapView mapView) {
        UiSettings uiSettings = mapView.getMap().getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        // Does not allow open Google Maps application
        uiSettings.setMapToolbarEnabled(false);
    }

    protected void showZoomControls(MapView mapView, boolean show) {
        mapView.getMap().getUiSettings().setZoomControlsEnabled(show);
    }

    /**
     * Keeps the map's centre between the views laid over its top and bottom. The map may be null
     * when Play services are missing.
     */
    protected void setDefaultMapPadding(GoogleMap map) {
        if (map != null) {
            int padding = (int) (MAP_PADDING_DP * AppUtil.getDisplayMetrics().density);
            map.setPadding(0, padding, 0, padding);
        }
    }

    /**
     * The walkthrough overlay covers the whole map, so its centre is the screen's centre.
     */
    protected void setWalkThroughMapPadding(GoogleMap map) {
        if (map != null) {
            map.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Shows the empty user marker until the user's avatar is loaded and drawn into it.
     */
    protected void setMarkerAvatar(final Marker marker, final MarkerInfo info) {
        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_empty_user));
        if (AppUtil.isEmpty(info.getAvatar())) {
            return;
        }
        String url = AppUtil.getStringRes(R.string.url_avatar_base)
                + String.format(AppUtil.getStringRes(R.string.url_resize_img), info.getAvatar(), MARKER_AVATAR_SIZE, MARKER_AVATAR_SIZE);
        HelperImage.getImageLoader().loadImage(url, HelperImage.getImageLoaderOptions(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Bitmap icon = HelperImage.drawMarkerUser(info, AppUtil.getColorRes(R.color.circle_karma_background_gray), loadedImage);
                try {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                } catch (IllegalArgumentException e) {
                    // The marker was removed from the map while its avatar loaded.
                }
            }
        });
    }

    protected BitmapDescriptor checkMarkerIcon(RequestFullInfo request) {
        return BitmapDescriptorFactory.fromResource(HelperCommon.getMarkerByTypeMap(request.Type));
    }

    /**
     * True when the marker is a request of the signed-in user; a null marker info is not.
     */
    protected boolean isMyRequest(MarkerInfo info) {
        return info != null && info.getUI() != null && info.getUI().equals(Preferences.getUI());
    }

    /**
     * Opens the request's details: the user's own request in the confirm screen (12), any other
     * in the received-request screen (16). Back then restores the given fragment's action bar.
     */
    protected void onRequestClick(Marker marker, RequestFullInfo request, ParentConfirmFragment parentFragment) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(Constants.EXTRA_REQUEST_FULL_INFO, request);
        HelperFragments.openFragment(host, isMyRequest(request) ? Constants.FRAGMENT_NEW_REQUEST_CONFIRM : Constants.FRAGMENT_REQUEST_RECEIVED, bundle);
        host.setParentConfirmFragment(parentFragment);
    }

    protected void enableActionBar(boolean enable) {
        host.setActionBarEnable(enable);
    }
}
