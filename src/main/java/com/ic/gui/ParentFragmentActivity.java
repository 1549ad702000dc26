/*
 * Base activity for fragment-hosting screens that wires app-wide tracking into the lifecycle.
 * onCreate sets up the install tracker once, and every onResume reports a session to it. The
 * onStart/onStop pair keeps the cache service and the analytics session running only while the
 * screen is visible. Subclasses get hideActionBar and two social-helper fields, which are set
 * through initFacebook and initGooglePlus and read when sign-in results are forwarded.
 */
package com.ic.gui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ic.R;
import com.ic.helper.ClearCacheService;
import com.ic.social.UtilFacebook;
import com.ic.social.UtilGooglePlus;
import com.ic.util.AppUtil;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;

public class ParentFragmentActivity extends FragmentActivity {

    /**
     * Null until initGooglePlus or initFacebook is called, so any subclass that forwards activity
     * results to these helpers needs that call first.
     */
    protected UtilGooglePlus utilGooglePlus;
    protected UtilFacebook utilFacebook;

    private MobileAppTracker mobileAppTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMobileTracker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Referral sources are set before measureSession so that the session report carries them;
        // this runs on every resume, not only the first.
        mobileAppTracker.setReferralSources(this);
        mobileAppTracker.measureSession();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service is started here and stopped in onStop, so its lifetime matches the visible
        // period of whichever subclass screen is showing.
        startService(new Intent(this, ClearCacheService.class));
        FlurryAgent.onStartSession(this, AppUtil.getStringRes(R.string.flurry_api_key));
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopService(new Intent(this, ClearCacheService.class));
        FlurryAgent.onEndSession(this);
    }

    protected void hideActionBar() {
        // getActionBar returns null for themes without an action bar, hence the check.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public void initFacebook(UtilFacebook util) {
        utilFacebook = util;
    }

    public void initGooglePlus(UtilGooglePlus util) {
        utilGooglePlus = util;
    }

    private void initMobileTracker() {
        String advertiserId = getString(R.string.advertiser_id);
        String conversionKey = getString(R.string.conversion_key);
        MobileAppTracker.init(this.getApplicationContext(), advertiserId, conversionKey);
        mobileAppTracker = MobileAppTracker.getInstance();
        mobileAppTracker.setExistingUser(true);
        // The advertising ID lookup blocks and may not run on the main thread, so it runs on a
        // worker thread. The tracker is already initialised above, so the ID is attached to it
        // afterwards.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(),adInfo.isLimitAdTrackingEnabled());
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | NullPointerException e) {
                    // Fall back to the Android ID when the advertising ID is unavailable.
                    mobileAppTracker.setAndroidId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                }
            }
        });
        thread.start();
    }

}
