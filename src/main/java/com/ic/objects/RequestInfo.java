/*
 * Request record that doubles as a server reply through Out, carries an optional decoded image
 * bitmap, and can be passed as a Parcel.
 */
package com.ic.objects;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class RequestInfo extends Out implements Parcelable {

	public String RI, CreatorUI, Start, End, Message, Address, RequestImage;

	public LocationShortInfo location;
	public FullAddress address;

	public int Type;
	public int Karma, Competes;
	public double Rating;

	/**
	 * Owned by this object: replacing it through the setter recycles the old bitmap.
	 */
	private Bitmap requestImageBitmap;

	public Bitmap getRequestImageBitmap() {
		return requestImageBitmap;
	}

	/**
	 * Recycles the current bitmap before storing the new one, so callers must not keep drawing the
	 * old one. Passing the bitmap already held recycles it and then stores it again; null just
	 * clears it.
	 */
	public void setRequestImageBitmap(Bitmap bitmap) {
		if (requestImageBitmap != null && !requestImageBitmap.isRecycled()) {
			requestImageBitmap.recycle();
			requestImageBitmap = null;
		}
		this.requestImageBitmap = bitmap;
	}

	public RequestInfo() {
	}

	public static final Creator<RequestInfo> CREATOR = new Creator<RequestInfo>() {
		@Override
		public RequestInfo createFromParcel(Parcel in) {
			return new RequestInfo(in);
		}

		@Override
		public RequestInfo[] newArray(int size) {
			return new RequestInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Order: identifiers, location, type, start and end, rating, karma, competes, message,
	 * address, image string, then bitmap. The private constructor must match it field for field.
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

		dest.writeParcelable(address, 0);
		dest.writeString(RequestImage);

		// A null bitmap is written as a null marker, and readParcelable then gives back null.
		dest.writeParcelable(requestImageBitmap, 0);
	}

	/**
	 * The class loaders let readParcelable rebuild the nested LocationShortInfo, FullAddress and
	 * Bitmap.
	 */
	private RequestInfo(Parcel parcel) {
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
		
		address = parcel.readParcelable(FullAddress.class.getClassLoader());
		RequestImage = parcel.readString();
		requestImageBitmap = parcel.readParcelable(Bitmap.class.getClassLoader());
	}
}
