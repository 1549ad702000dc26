package com.ic.gui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.ic.R;
import com.ic.adapter.WelcomeActivityViewPagerAdapter;
import com.ic.flurry.objects.EventAppLaunched;
import com.ic.helper.HelperRequest;
import com.ic.util.AppUtil;
import com.ic.util.Preferences;

/**
 * The launcher. On the first launch it shows the welcome pages until Proceed is pressed; then it
 * routes: without a stored token to MainActivity (demo mode), else it checks the token with the
 * server and opens the main, response or sign-up screen.
 */
public class WelcomeActivity extends ParentFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.logEvent(EventAppLaunched.EVENT_NAME, EventAppLaunched.getArticleParams(EventAppLaunched.TYPE_MANUAL));
        if (!Preferences.isFirstLaunch()) {
            route();
            return;
        }
        setContentView(R.layout.act_welcome);
        hideActionBar();
        ViewPager pager = (ViewPager) findViewById(R.id.act_welcome_pager);
        pager.setAdapter(new WelcomeActivityViewPagerAdapter(getSupportFragmentManager()));
        findViewById(R.id.act_welcome_proceed_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.setFirstLaunch(false);
                route();
            }
        });
    }

    private void route() {
        if (HelperRequest.isUserEmpty()) {
            HelperRequest.openMainActivity(this);
        } else {
            HelperRequest.getUserRequestAndStartMainOrSignUpActivity(this,
                    AppUtil.getProgressDialog(this, R.string.loading_));
        }
    }
}
