/*
 * Media item or media folder built from server media info and passed between components as a
 * Parcel. The folder fields decide which user identifier getUserUI reports.
 */
package com.ic.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.ic.util.AppUtil;

public class MediaObject implements Parcelable {

	/**
	 * folderType value that marks a friend folder, which isFriendFolder and getUserUI check.
	 */
	public static final String TYPE_FRIEND = "friend";

	public int MI, Type;
	public String url, previewUrl, timestamp, time;
	public FullAddress address;

	public int folderID;
	private int userUI;
	private int userID;

	public String folderType, userName;
	public boolean active;
	public LocationShortInfo2 location;
	public int competes;
	public int count;

	/**
	 * AuthorID must be non-null, since the username is copied from it. MI must be numeric text.
	 */
	public MediaObject(MediaFullInfo media) {
		this.MI = Integer.parseInt(media.MI);
		this.Type = media.Type;
		this.url = media.url;
		this.previewUrl = media.previewUrl;
		this.timestamp = media.timestamp;
		this.address = media.address;
		this.userName = media.AuthorID.Username;
	}

	/**
	 * Copies the shared fields only; userName, the folder fields and location keep their defaults.
	 */
	public MediaObject(MediaShortInfo media) {
		this.MI = Integer.parseInt(media.MI);
		this.Type = media.Type;
		this.url = media.url;
		this.previewUrl = media.previewUrl;
		this.timestamp = media.timestamp;
		this.address = media.address;
	}

	public static final Creator<MediaObject> CREATOR = new Creator<MediaObject>() {
		@Override
		public MediaObject createFromParcel(Parcel in) {
			return new MediaObject(in);
		}

		@Override
		public MediaObject[] newArray(int size) {
			return new MediaObject[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Sixteen values in a fixed order. The private constructor reads them back one for one, so any
	 * field added must go into both at the same position.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(MI);
		dest.writeInt(Type);
		dest.writeString(url);
		dest.writeString(previewUrl);
		dest.writeString(timestamp);
		dest.writeString(time);
		dest.writeParcelable(address, 0);
		dest.writeInt(folderID);
		dest.writeInt(userUI);
		dest.writeInt(userID);
		dest.writeString(userName);
		dest.writeInt(active ? 1 : 0);
		dest.writeParcelable(location, 0);
		dest.writeInt(competes);
		dest.writeInt(count);
		dest.writeString(folderType);
	}

	/**
	 * Uses the FullAddress and LocationShortInfo2 class loaders so readParcelable can recreate
	 * those nested objects.
	 */
	private MediaObject(Parcel parcel) {
		MI = parcel.readInt();
		Type = parcel.readInt();
		url = parcel.readString();
		previewUrl = parcel.readString();
		timestamp = parcel.readString();
		time = parcel.readString();

		address = parcel.readParcelable(FullAddress.class.getClassLoader());
		folderID = parcel.readInt();
		userUI = parcel.readInt();

		userID = parcel.readInt();
		userName = parcel.readString();

		active = parcel.readInt() == 1;
		location = parcel.readParcelable(LocationShortInfo2.class.getClassLoader());
		competes = parcel.readInt();
		count = parcel.readInt();
		folderType = parcel.readString();
	}

	public boolean isFolder() {
		return !AppUtil.isEmpty(folderType);
	}

	/**
	 * isFolder runs first, so equals runs only once AppUtil.isEmpty has rejected folderType as
	 * empty.
	 */
	public boolean isFriendFolder() {
		return isFolder() && folderType.equals(TYPE_FRIEND);
	}

	/**
	 * Identity is MI alone; o is cast without a check, so o must be a MediaObject.
	 */
	@Override
	public boolean equals(Object o) {
		return MI == ((MediaObject) o).MI;
	}

	/**
	 * Takes the first positive value among userUI and userID, then folderID for friend folders,
	 * else 0. For example, userUI 0, userID 0, folderType "friend" and folderID 12 give 12.
	 */
	public int getUserUI() {
		return userUI > 0 ? userUI : userID > 0 ? userID : isFriendFolder() ? folderID : 0;
	}

}
