// Stand-in for the Google+ SDK's Person (Google Play services), not the real SDK.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getId();

    String getDisplayName();

    String getCurrentLocation();

    Image getImage();

    interface Image {
        String getUrl();
    }
}
