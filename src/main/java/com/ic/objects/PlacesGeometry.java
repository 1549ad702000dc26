package com.ic.objects;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlacesGeometry {

	public PlacesLocation location;
	public LocationBounds viewport;
	
	/**
	 * Needs viewport with both corners set; a missing one throws NullPointerException.
	 */
	public LatLngBounds createBounds()
	{
		LatLng ss = this.viewport.southwest.createLatLng();
		LatLng nn = this.viewport.northeast.createLatLng();
		return new LatLngBounds(ss,nn);
	}
	
}
