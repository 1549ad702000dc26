package com.ic.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Address of a request or media item: street, city and the full formatted line. Filled by Gson
 * from server replies or built from a geocoding result, and passed between screens in a Bundle.
 */
public class FullAddress implements Parcelable {

	public String street, city, full;

	public FullAddress() {
	}

	public FullAddress(String street, String city, String full) {
		this.street = street;
		this.city = city;
		this.full = full;
	}

	public static final Creator<FullAddress> CREATOR = new Creator<FullAddress>() {
		@Override
		public FullAddress createFromParcel(Parcel in) {
			return new FullAddress(in.readString(), in.readString(), in.readString());
		}

		@Override
		public FullAddress[] newArray(int size) {
			return new FullAddress[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the constructor arguments that CREATOR reads them into.
		dest.writeString(street);
		dest.writeString(city);
		dest.writeString(full);
	}
}
