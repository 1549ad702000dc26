// Stand-in for the Facebook Android SDK's FacebookRequestError (the stand-in's GraphResponse never holds
// one). Not the real SDK.
package com.facebook;

public final class FacebookRequestError {
    private final String errorUserMessage;

    FacebookRequestError(String errorUserMessage) {
        this.errorUserMessage = errorUserMessage;
    }

    public String getErrorUserMessage() {
        return errorUserMessage;
    }
}
