/*
 * Compact media record, with MI kept as text, that can be passed as a Parcel. MediaObject parses
 * it into its int form.
 */
package com.ic.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaShortInfo implements Parcelable {

	public String MI, url;
	public int Type;
	public String previewUrl;
	public String timestamp;
	public FullAddress address;

	public MediaShortInfo() {

	}

	public static final Creator<MediaShortInfo> CREATOR = new Creator<MediaShortInfo>() {
		@Override
		public MediaShortInfo createFromParcel(Parcel in) {
			return new MediaShortInfo(in);
		}

		@Override
		public MediaShortInfo[] newArray(int size) {
			return new MediaShortInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Order: MI, url, Type, previewUrl, timestamp, address. The private constructor must match it
	 * exactly.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(MI);
		dest.writeString(url);
		dest.writeInt(Type);
		dest.writeString(previewUrl);
		dest.writeString(timestamp);
		dest.writeParcelable(address, 0);
	}

	/**
	 * The FullAddress class loader lets readParcelable rebuild the nested address.
	 */
	private MediaShortInfo(Parcel parcel) {
		MI = parcel.readString();
		url = parcel.readString();
		Type = parcel.readInt();
		previewUrl = parcel.readString();
		timestamp = parcel.readString();
		address = parcel.readParcelable(FullAddress.class.getClassLoader());
	}

}
