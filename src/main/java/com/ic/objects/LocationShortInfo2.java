package com.ic.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Location of a media item or folder. Unlike LocationShortInfo (Lat/Lon) the server sends these
 * keys in lower case.
 */
public class LocationShortInfo2 implements Parcelable {

	public double lat, lon;

	public static final Creator<LocationShortInfo2> CREATOR = new Creator<LocationShortInfo2>() {
		@Override
		public LocationShortInfo2 createFromParcel(Parcel in) {
			LocationShortInfo2 location = new LocationShortInfo2();
			location.lat = in.readDouble();
			location.lon = in.readDouble();
			return location;
		}

		@Override
		public LocationShortInfo2[] newArray(int size) {
			return new LocationShortInfo2[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(lat);
		dest.writeDouble(lon);
	}
}
