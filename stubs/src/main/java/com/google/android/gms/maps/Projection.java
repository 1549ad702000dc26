// Stand-in for the Google Play services maps SDK's Projection, not the real SDK: Web Mercator, with
// 256 * 2^zoom density-independent pixels for the whole world, the camera target in the middle of
// the map's area inside its padding, and no tilt or bearing.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final int TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition camera;
    private final double worldSize;
    private final int left;
    private final int top;
    private final int width;
    private final int height;

    /**
     * left, top, width and height give the area inside the map's padding, in pixels.
     */
    Projection(CameraPosition camera, float density, int left, int top, int width, int height) {
        this.camera = camera;
        this.worldSize = TILE_SIZE * density * Math.pow(2, camera.zoom);
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreen(left, top);
        LatLng farRight = fromScreen(left + width, top);
        LatLng nearLeft = fromScreen(left, top + height);
        LatLng nearRight = fromScreen(left + width, top + height);
        LatLngBounds bounds;
        if (width >= worldSize) {
            // The whole world is in view across.
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, -180.0),
                    new LatLng(farRight.latitude, Math.nextDown(180.0)));
        } else {
            bounds = new LatLngBounds(nearLeft, farRight);
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - x(camera.target.longitude);
        // The nearest copy of the world is taken.
        dx -= Math.floor(dx + 0.5);
        double dy = y(location.latitude) - y(camera.target.latitude);
        return new Point((int) Math.round(centerX() + dx * worldSize), (int) Math.round(centerY() + dy * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    private LatLng fromScreen(double screenX, double screenY) {
        double wx = x(camera.target.longitude) + (screenX - centerX()) / worldSize;
        double wy = y(camera.target.latitude) + (screenY - centerY()) / worldSize;
        return new LatLng(latitude(Math.max(0.0, Math.min(1.0, wy))), wx * 360.0 - 180.0);
    }

    private double centerX() {
        return left + width / 2.0;
    }

    private double centerY() {
        return top + height / 2.0;
    }

    /**
     * Share of the world's width west of the longitude, 0 to 1.
     */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /**
     * Share of the world's height north of the latitude, 0 to 1.
     */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
