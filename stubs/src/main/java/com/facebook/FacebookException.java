// Stand-in for the Facebook Android SDK's FacebookException. Not the real SDK.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(Throwable throwable) {
        super(throwable);
    }
}
