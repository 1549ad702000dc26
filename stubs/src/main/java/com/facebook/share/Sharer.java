// Stand-in for the Facebook Android SDK's Sharer; only its Result type is used. Not the real SDK.
package com.facebook.share;

public interface Sharer {
    final class Result {
        public Result() {
        }
    }
}
