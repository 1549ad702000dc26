/*
 * Holds a short user record that can be flattened into an Android Parcel, sorted by username and
 * read back through the MarkerInfo getters. The Parcel is written by writeToParcel and read back
 * by the private constructor, which is reached through CREATOR. Both must keep the same field
 * order and types. phone and avatarBitmap are never written, so a restored copy has null for both.
 */
package com.ic.objects;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class UserShortInfo extends Out implements Parcelable, Comparable<UserShortInfo>, MarkerInfo {

    public String UI;
    public String FI;
    public String TI;
    public String GI;
    public String Username;
    public String Login;
    public String Email;
    public String phone;
    public int Karma;

    public LocationShortInfo located;
    public String Address;
    public int Fulfilled;
    public double Rating;
    public String Registered;
    public String avatar;
    public Bitmap avatarBitmap;

    public UserShortInfo() {
    }

    /**
     * 0 declares that none of the flattened fields are file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Appends a newline to the name; a null Username gives the text "null\n" through string
     * concatenation.
     */
    @Override
    public String toString() {
        return Username + "\n";
    }

    /**
     * The order here is the wire format: the Parcel constructor reads the same fields in the same
     * order, so adding or moving a field means changing both places together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(UI);
        dest.writeString(FI);
        dest.writeString(TI);
        dest.writeString(GI);
        dest.writeString(Username);
        dest.writeString(Login);
        dest.writeString(Email);
        dest.writeInt(Karma);
        // A null located is allowed here and comes back as null from readParcelable.
        dest.writeParcelable(located, 0);
        dest.writeString(Address);
        dest.writeInt(Fulfilled);
        dest.writeDouble(Rating);
        dest.writeString(Registered);
        dest.writeString(avatar);
    }

    /**
     * Android looks up this static field by name to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<UserShortInfo> CREATOR = new Creator<UserShortInfo>() {
        @Override
        public UserShortInfo createFromParcel(Parcel in) {
            return new UserShortInfo(in);
        }

        @Override
        public UserShortInfo[] newArray(int size) {
            return new UserShortInfo[size];
        }
    };

    private UserShortInfo(Parcel parcel) {
        UI = parcel.readString();
        FI = parcel.readString();
        TI = parcel.readString();
        GI = parcel.readString();
        Username = parcel.readString();
        Login = parcel.readString();
        Email = parcel.readString();
        Karma = parcel.readInt();
        // LocationShortInfo's class loader is passed so readParcelable can find that class's
        // CREATOR.
        located = parcel.readParcelable(LocationShortInfo.class.getClassLoader());
        Address = parcel.readString();
        Fulfilled = parcel.readInt();
        Rating = parcel.readDouble();
        Registered = parcel.readString();
        avatar = parcel.readString();
    }

    /**
     * Orders by username regardless of case, so "alice" sorts before "Bob". The other object's
     * Username must be non-null, since compareToIgnoreCase throws on a null argument.
     */
    @Override
    public int compareTo(UserShortInfo another) {
        return Username.compareToIgnoreCase(another.Username);
    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    @Override
    public String getAddress() {
        return Address;
    }

    /**
     * Always the constant -1, because this type stores no distance.
     */
    @Override
    public double getDistance() {
        return -1;
    }

    @Override
    public String getUsername() {
        return Username;
    }

    @Override
    public int getKarma() {
        return Karma;
    }

    @Override
    public int getFulfilled() {
        return Fulfilled;
    }

    @Override
    public double getRating() {
        return Rating;
    }

    @Override
    public String getUI() {
        return UI;
    }

    @Override
    public LocationShortInfo getLocationInfo() {
        return located;
    }

}
