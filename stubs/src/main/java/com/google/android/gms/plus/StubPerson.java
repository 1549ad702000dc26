// Part of the stand-in for the Google+ SDK (Google Play services), not the real SDK: a Person made
// from stub_account.properties or from PlusShare.createPerson.
package com.google.android.gms.plus;

import com.google.android.gms.plus.model.people.Person;

final class StubPerson implements Person {
    private final String id;
    private final String displayName;
    private final String currentLocation;
    private final String imageUrl;

    StubPerson(String id, String displayName, String currentLocation, String imageUrl) {
        this.id = id;
        this.displayName = displayName;
        this.currentLocation = currentLocation;
        this.imageUrl = imageUrl;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Never null; the URL is null when the settings give none.
     */
    @Override
    public Image getImage() {
        return new Image() {
            @Override
            public String getUrl() {
                return imageUrl;
            }
        };
    }
}
