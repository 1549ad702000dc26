/*
 * A latitude/longitude point with an area-of-interest radius in km that can travel inside a
 * Parcel. writeToParcel writes Lat, Lon and radius as doubles, and the private Parcel constructor
 * reads them back in that same order.
 */
package com.ic.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationFullInfo extends LocationShortInfo implements Parcelable{
	// AOI Radius in kms
	public double radius;

	public LocationFullInfo(double Lat, double Lon, double Radius) {
		super(Lat, Lon);
		radius = Radius;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<LocationFullInfo> CREATOR
	= new Parcelable.Creator<LocationFullInfo>() {
		public LocationFullInfo createFromParcel(Parcel in) {
			return new LocationFullInfo(in);
		}

		public LocationFullInfo[] newArray(int size) {
			return new LocationFullInfo[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(Lat);
		dest.writeDouble(Lon);
		dest.writeDouble(radius);
	}

	/**
	 * The implicit super() call needs LocationShortInfo to have a no-argument constructor; Lat and
	 * Lon are then set directly from the parcel.
	 */
	private LocationFullInfo(Parcel parcel) {
		Lat = parcel.readDouble();
		Lon = parcel.readDouble();
		radius = parcel.readDouble();
	}
}
