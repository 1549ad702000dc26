package com.ic.gui;

import android.app.ActionBar;
import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.ic.R;
import com.ic.util.AppUtil;

/**
 * Base of the plain (non-fragment) activities. Like ParentFragmentActivity it reports a Flurry
 * session while the activity is visible.
 */
public class ParentActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, AppUtil.getStringRes(R.string.flurry_api_key));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    protected void hideActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
