// Stand-in for the Google Play services maps SDK's Circle, not the real SDK (nothing is drawn).
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final Collection<Circle> circlesOnMap;
    private final LatLng center;
    private final double radius;

    /**
     * Stand-in only: GoogleMap.addCircle makes circles, passing the map's own circle list, which
     * remove() leaves.
     */
    public Circle(CircleOptions options, Collection<Circle> circlesOnMap) {
        this.circlesOnMap = circlesOnMap;
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    /**
     * In metres.
     */
    public double getRadius() {
        return radius;
    }

    public void remove() {
        circlesOnMap.remove(this);
    }
}
