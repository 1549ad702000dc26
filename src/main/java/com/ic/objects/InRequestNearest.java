/*
 * Carries a location with a radius in km, plus the token; the three-number constructor wraps the
 * values in a LocationFullInfo and delegates.
 */
package com.ic.objects;

public class InRequestNearest extends In{
	public LocationFullInfo location;

	public InRequestNearest(final double Lat, final double Lon, final double Radius) {
		this(new LocationFullInfo(Lat, Lon, Radius));
	}

	public InRequestNearest(LocationFullInfo l) {
		location = l;
	}
}
