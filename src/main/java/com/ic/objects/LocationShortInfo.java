/*
 * Holds one latitude/longitude pair that can be passed between Android components as a Parcel and
 * turned into a Maps LatLng when needed.
 */
package com.ic.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class LocationShortInfo implements Parcelable {

	public double Lat,Lon;
	
	public LocationShortInfo(double lat, double lon) {
		super();
		Lat = lat;
		Lon = lon;
	}

	public LocationShortInfo() {
	}

	public static final Creator<LocationShortInfo> CREATOR = new Creator<LocationShortInfo>() {
		@Override
		public LocationShortInfo createFromParcel(Parcel in) {
			return new LocationShortInfo(in);
		}

		@Override
		public LocationShortInfo[] newArray(int size) {
			return new LocationShortInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(Lat);
		dest.writeDouble(Lon);
	}
	
	/**
	 * Reads in the same order writeToParcel writes, Lat first and then Lon; swapping either side
	 * swaps the coordinates.
	 */
	private LocationShortInfo(Parcel parcel){
		Lat = parcel.readDouble();
		Lon = parcel.readDouble();
	}
	
	/**
	 * Builds a new LatLng on each call. LatLng clamps latitude and wraps longitude, so values out
	 * of range come back changed.
	 */
	public LatLng getLatLng(){
		return new LatLng(Lat,Lon);
	}

	@Override
	public String toString() {
		// Gives "lat:lon", for example 10.5:20.25.
		return Lat 
				+ ":" + Lon;
	}
	
	
	
}
