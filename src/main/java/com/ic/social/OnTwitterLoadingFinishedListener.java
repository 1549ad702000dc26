/*
 * Receives a Twitter client once its loading has finished.
 */
package com.ic.social;

import twitter4j.Twitter;

public interface OnTwitterLoadingFinishedListener {
    public void onLoaded(Twitter twitter);
}
