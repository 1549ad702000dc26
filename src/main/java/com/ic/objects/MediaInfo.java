/*
 * Media record that Gson can fill from JSON and that can be passed as a Parcel. Lists of these
 * sort newest-first by their numeric MI.
 */
package com.ic.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MediaInfo implements Parcelable, Comparable<MediaInfo> {

	public String MI, url;
	
	/**
	 * Gson maps the JSON keys mediaType, AuthorID and UserName onto these differently named
	 * fields.
	 */
	@SerializedName("mediaType")
	public int type;
	
	@SerializedName("AuthorID")
	public String authorID;
	
	@SerializedName("UserName")
	public String userName;
	
	public boolean Active;
	public String timestamp, address;

	public MediaInfo() {

	}

	public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
		@Override
		public MediaInfo createFromParcel(Parcel in) {
			return new MediaInfo(in);
		}

		@Override
		public MediaInfo[] newArray(int size) {
			return new MediaInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Only MI, url, Active, timestamp and address are written, in this order; the private
	 * constructor must read them back in the same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(MI);
		dest.writeString(url);
		dest.writeInt(Active ? 1 : 0);
		dest.writeString(timestamp);
		dest.writeString(address);
	}

	private MediaInfo(Parcel parcel) {
		MI = parcel.readString();
		url = parcel.readString();
		Active = parcel.readInt() == 1;
		timestamp = parcel.readString();
		address = parcel.readString();
	}

	@Override
	public int compareTo(MediaInfo another) {
		// MI must parse as an int or NumberFormatException is thrown. The order is descending:
		// with this MI "5" and another's "9" the result is 4, so the higher MI sorts first.
		return Integer.parseInt(another.MI) - Integer.parseInt(MI); 
	}
}
