// Stand-in for the Facebook Android SDK's CallbackManager. The stand-in starts no Facebook activity:
// LoginManager and ShareDialog report to their callbacks directly, so no result arrives through
// onActivityResult. Not the real SDK.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * Returns false: no request of the stand-in is answered through an activity result.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
