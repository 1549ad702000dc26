// Stand-in for the Google Play services maps SDK's CameraUpdateFactory, not the real SDK.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(map -> cameraPosition);
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(map -> CameraPosition.fromLatLngZoom(latLng, map.getCameraPosition().zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(map -> CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    public static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate(map -> CameraPosition.fromLatLngZoom(map.getCameraPosition().target,
                map.getCameraPosition().zoom + amount));
    }

    /**
     * Fits the bounds into the map's own size (less its padding); before layout the stand-in map
     * takes the display size.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> fit(bounds, map.viewportWidth(), map.viewportHeight(), padding, map.density()));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
            final int padding) {
        return new CameraUpdate(map -> fit(bounds, width, height, padding, map.density()));
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit inside width x height less
     * the padding on each side. The map then clamps the zoom to its range.
     */
    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double lngSpan = (bounds.northeast.longitude - bounds.southwest.longitude + 360.0) % 360.0 / 360.0;
        double top = Projection.y(bounds.northeast.latitude);
        double bottom = Projection.y(bounds.southwest.latitude);
        double tile = Projection.TILE_SIZE * density;
        double zoomX = log2(Math.max(1, width - 2 * padding) / (tile * lngSpan));
        double zoomY = log2(Math.max(1, height - 2 * padding) / (tile * (bottom - top)));
        LatLng center = new LatLng(Projection.latitude((top + bottom) / 2), bounds.getCenter().longitude);
        return CameraPosition.fromLatLngZoom(center, (float) Math.min(zoomX, zoomY));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
