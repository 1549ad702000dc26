// Stand-in for Google Play services' LocationRequest, not the real SDK. Defaults are the real ones.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_LOW_POWER = 104;

    long interval = 3600000;
    long fastestInterval = 600000;
    int priority = 102;
    float smallestDisplacement;

    public LocationRequest() {
    }

    /**
     * Unlike the real setter, this leaves fastestInterval alone instead of setting it to interval
     * / 6.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float smallestDisplacementMeters) {
        smallestDisplacement = smallestDisplacementMeters;
        return this;
    }
}
