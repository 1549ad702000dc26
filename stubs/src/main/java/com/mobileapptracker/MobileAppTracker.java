// Stand-in for the MobileAppTracker (TUNE) attribution SDK: keeps what it is told in memory and sends
// nothing. Not the real SDK.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

public class MobileAppTracker {
    private static MobileAppTracker instance;

    /**
     * These public fields exist only in this stub, so code can read back what it set; the SDK
     * exposes no such fields.
     */
    public volatile String advertiserId;
    public volatile String conversionKey;
    public volatile boolean existingUser;
    public volatile String referralSource;
    public volatile String googleAdvertisingId;
    public volatile boolean limitAdTrackingEnabled;
    public volatile String androidId;
    public volatile int sessionsMeasured;

    private MobileAppTracker() {
    }

    public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        if (instance == null) {
            instance = new MobileAppTracker();
        }
        instance.advertiserId = advertiserId;
        instance.conversionKey = conversionKey;
        return instance;
    }

    public static synchronized MobileAppTracker getInstance() {
        return instance;
    }

    public void setExistingUser(boolean existingUser) {
        this.existingUser = existingUser;
    }

    public void setReferralSources(Activity activity) {
        referralSource = activity.getCallingPackage();
    }

    public void measureSession() {
        sessionsMeasured++;
    }

    public void setGoogleAdvertisingId(String adId, boolean isLATEnabled) {
        googleAdvertisingId = adId;
        limitAdTrackingEnabled = isLATEnabled;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }
}
