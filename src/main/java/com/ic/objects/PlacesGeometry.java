/*
 * Places geometry: a point location plus a viewport that converts into Maps LatLngBounds.
 */
package com.ic.objects;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlacesGeometry {

	public PlacesLocation location;
	public LocationBounds viewport;
	
	/**
	 * viewport and both of its corners must be non-null. LatLngBounds rejects a southwest latitude
	 * above the northeast one.
	 */
	public LatLngBounds createBounds()
	{
		LatLng southwest = this.viewport.southwest.createLatLng();
		LatLng northeast = this.viewport.northeast.createLatLng();
		return new LatLngBounds(southwest, northeast);
	}
	
}
