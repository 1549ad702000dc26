/*
 * Holds a box given by its southwest and northeast corner points.
 */
package com.ic.objects;

public class LocationBounds {
    public PlacesLocation southwest;
    public PlacesLocation northeast;
    public LocationBounds(){}
}
