// Stand-in for the Google Play services maps SDK's Marker, not the real SDK. It keeps what its options
// gave; the info window is only a flag (no InfoWindowAdapter is called and nothing is drawn).
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> markersOnMap;
    private final LatLng position;
    private final boolean visible;
    private BitmapDescriptor icon;
    private boolean infoWindowShown;

    /**
     * Stand-in only: GoogleMap.addMarker makes markers, passing the map's own marker list, which
     * remove() leaves.
     */
    public Marker(MarkerOptions options, Collection<Marker> markersOnMap) {
        this.markersOnMap = markersOnMap;
        position = options.position;
        visible = options.visible;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void remove() {
        infoWindowShown = false;
        markersOnMap.remove(this);
    }

    /**
     * As on the real map, at most one info window is open: showing this one hides the others.
     */
    public void showInfoWindow() {
        for (Marker marker : markersOnMap) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = markersOnMap.contains(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
