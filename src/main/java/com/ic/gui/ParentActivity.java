/*
 * Base for plain activities that reports an analytics session from onStart to onStop and offers
 * helpers for sign-in screens. sendRequestAuth sends the auth data through Requester. A valid
 * reply with a token stores that token in Preferences and then loads the user and opens the main
 * screen, reusing the same progress dialog.
 */
package com.ic.gui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;

import com.flurry.android.FlurryAgent;
import com.ic.R;
import com.ic.helper.HelperRequest;
import com.ic.objects.InAuth;
import com.ic.objects.Out;
import com.ic.objects.OutT;
import com.ic.util.AppUtil;
import com.ic.util.Preferences;
import com.ic.web.Requester;
import com.ic.web.Web;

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

    protected boolean isValidAuthData(InAuth inAuth) {
        // Data with FI empty always passes; otherwise an e-mail is needed, e.g. FI "x" with e-mail
        // "" gives false.
        return AppUtil.isEmpty(inAuth.FI) || !AppUtil.isEmpty(inAuth.email);
    }

    protected void sendRequestAuth(InAuth inAuth, final ProgressDialog progressDialog) {
        Requester.auth(inAuth, progressDialog, new Web.RequestTaskCompleteListener<OutT>() {

            @Override
            public void onTaskComplete(Out result) {
                if (HelperRequest.isResponseValid(result, ParentActivity.this, null)) {
                    OutT outT = (OutT) result;
                    // An empty token stops the flow here, so nothing is stored and no screen
                    // opens.
                    if (!AppUtil.isEmpty(outT.T)) {
                        Preferences.setT(outT.T);
                        // Runs after the token is stored, so this request goes out with the new
                        // token.
                        HelperRequest.getUserRequestAndStartMainActivity(ParentActivity.this, progressDialog);
                    }
                }
            }
        });
    }
}
