/*
 * A response record that Android can pass between components inside a Parcel. writeToParcel writes
 * SI, When, the three nested parcelables and Caption in that order. The private Parcel constructor
 * used by CREATOR must read them back in exactly that order, or every later field is read from the
 * wrong position.
 */
package com.ic.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class IcResponseGet implements Parcelable{
	// Response ID
	public int SI;
	// The date string in this format 2014-11-21T14:09:23.42+00:00
	public String When;
	public RequestFullInfo Request;
	public UserShortInfo Completer;
	public MediaShortInfo Media;
	public String Caption;

	public IcResponseGet() {}
	
	public static final Parcelable.Creator<IcResponseGet> CREATOR
	= new Parcelable.Creator<IcResponseGet>() {
		public IcResponseGet createFromParcel(Parcel in) {
			return new IcResponseGet(in);
		}

		public IcResponseGet[] newArray(int size) {
			return new IcResponseGet[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(SI);
		dest.writeString(When);
		// writeParcelable also stores each nested object's class name, so every read needs a class
		// loader that can find that class.
		dest.writeParcelable(Request, 0);
		dest.writeParcelable(Completer, 0);
		dest.writeParcelable(Media, 0);
		dest.writeString(Caption);
	}

	private IcResponseGet(Parcel parcel) {
		SI = parcel.readInt();
		When = parcel.readString();
		Request = parcel.readParcelable(RequestFullInfo.class.getClassLoader());
		Completer = parcel.readParcelable(UserShortInfo.class.getClassLoader());
		Media = parcel.readParcelable(MediaShortInfo.class.getClassLoader());
		Caption = parcel.readString();
	}
}
