/*
 * Carries a location with a radius in km, plus the token; the three-number constructor wraps the
 * values in LocationFullInfo.
 */
package com.ic.objects;

public class InUserNearest extends In{
	public LocationFullInfo location;

	public InUserNearest(final double Lat, final double Lon, final double Radius) {
		this(new LocationFullInfo(Lat, Lon, Radius));
	}

	public InUserNearest(LocationFullInfo l) {
		location = l;
	}
}
