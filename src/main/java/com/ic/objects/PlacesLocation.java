/*
 * Places coordinate that converts into a Maps LatLng, keeping its longitude off the ±180 seam.
 */
package com.ic.objects;

import com.google.android.gms.maps.model.LatLng;

public class PlacesLocation {
	public double lat;
	public double lng;

	public LatLng createLatLng()
	{
		// LatLng keeps longitude from -180 inclusive to 180 exclusive, so 180 would flip to -180.
		// The nudge also changes the stored field.
		if(this.lng == 180.0) this.lng = 179.9999;
		if(this.lng == -180.0) this.lng = -179.9999;
		return new LatLng(this.lat, this.lng);
	}


}
