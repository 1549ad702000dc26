/*
 * Carries a latitude/longitude pair and the token; LocationService sends it through Requester.geo.
 */
package com.ic.objects;

public class InGeo extends In {
	public LocationShortInfo location;

	public InGeo(LocationShortInfo location) {
		this.location = location;
	}
}
