/*
 * Carries a latitude/longitude location and a Counter, plus the token from In; the two-argument
 * constructor sets Counter to 1.
 */
package com.ic.objects;

public class InUserNearCounter extends In {
	public LocationShortInfo location;
	public int Counter;

	public InUserNearCounter(double Lat, double Lon, int Counter) {
		this.location = new LocationShortInfo(Lat, Lon);
		this.Counter = Counter;
	}

	public InUserNearCounter(double Lat, double Lon) {
		this(Lat, Lon, 1);
	}
}
