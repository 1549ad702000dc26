package com.ic.social;

/**
 * Social network a login or link came from.
 */
public enum SocialType {
    FACEBOOK("Facebook"), TWITTER("Twitter"), GOOGLE_PLUS("Google+");

    private final String name;

    SocialType(String name) {
        this.name = name;
    }

    /**
     * Display name, e.g. for "Successfully connected to Google+".
     */
    public String getName() {
        return name;
    }
}
