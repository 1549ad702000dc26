/*
 * Request as shown to others: the base request fields plus the creator's UserShortInfo, distance
 * and city. It implements MarkerInfo by reading partly from itself and partly from the creator,
 * and can be passed as a Parcel.
 */
package com.ic.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class RequestFullInfo extends RequestInfo implements Parcelable, MarkerInfo {

	public double distance;
	/**
	 * The field named Creator does not clash with the Parcelable Creator type, because Java
	 * resolves type names and field names separately. Most MarkerInfo getters and toString
	 * dereference it, so it must be non-null.
	 */
	public UserShortInfo Creator;
	public String City;

	public RequestFullInfo() {
		
	}

	/**
	 * Needs Creator non-null, since it returns the creator's username.
	 */
	@Override
	public String toString() {
		return Creator.Username;
	}

	public static final Creator<RequestFullInfo> CREATOR = new Creator<RequestFullInfo>() {
		@Override
		public RequestFullInfo createFromParcel(Parcel in) {
			return new RequestFullInfo(in);
		}

		@Override
		public RequestFullInfo[] newArray(int size) {
			return new RequestFullInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes its own layout without calling super: Creator and distance follow Message, and City
	 * comes last, with no bitmap. Parcels from RequestInfo.writeToParcel therefore cannot be read
	 * here, and the reverse also fails.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(RI);
		dest.writeString(CreatorUI);

		dest.writeParcelable(location, 0);

		dest.writeInt(Type);
		dest.writeString(Start);
		dest.writeString(End);
		dest.writeDouble(Rating);
		dest.writeInt(Karma);
		dest.writeInt(Competes);
		dest.writeString(Message);
		dest.writeParcelable(Creator, 0);
		dest.writeDouble(distance);
		dest.writeParcelable(address, 0);
		dest.writeString(RequestImage);
		dest.writeString(City);
	}

	/**
	 * Reads in exactly the order writeToParcel writes; the class loaders let readParcelable
	 * rebuild the nested LocationShortInfo, UserShortInfo and FullAddress.
	 */
	private RequestFullInfo(Parcel parcel) {
		RI = parcel.readString();
		CreatorUI = parcel.readString();
		location = parcel.readParcelable(LocationShortInfo.class.getClassLoader());

		Type = parcel.readInt();
		Start = parcel.readString();
		End = parcel.readString();
		Rating = parcel.readDouble();
		Karma = parcel.readInt();
		Competes = parcel.readInt();
		Message = parcel.readString();
		Creator = parcel.readParcelable(UserShortInfo.class.getClassLoader());

		distance = parcel.readDouble();

		address = parcel.readParcelable(FullAddress.class.getClassLoader());
		
		RequestImage = parcel.readString();
		
		City = parcel.readString();
	}

	@Override
	public String getAvatar() {
		return Creator.avatar;
	}

	/**
	 * Returns the string field Address, not the FullAddress field address.
	 */
	@Override
	public String getAddress() {
		return Address;
	}

	@Override
	public double getDistance() {
		return distance;
	}

	@Override
	public String getUsername() {
		return Creator.Username;
	}

	/**
	 * Karma comes from the request itself, while getRating and getFulfilled come from the creator.
	 */
	@Override
	public int getKarma() {
		return Karma;
	}

	@Override
	public int getFulfilled() {
		return Creator.Fulfilled;
	}

	@Override
	public double getRating() {
		return Creator.Rating;
	}

	@Override
	public String getUI() {
		return CreatorUI;
	}

	@Override
	public LocationShortInfo getLocationInfo() {
		return location;
	}

}
