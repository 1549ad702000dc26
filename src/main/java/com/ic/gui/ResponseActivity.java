/*
 * Shows incoming responses in a fragment, taking the list from the launching intent or, failing
 * that, from the server, and goes to the main screen when there is nothing to show.
 * getLastResponse reads the end of the list and hasMoreResponsesAfterRemoveLast removes it, so the
 * list is consumed like a stack from the back. Between onStart and onStop the screen listens for
 * push broadcasts and marks itself as started in a shared static flag. Successful Google+ and
 * Facebook sign-in results are forwarded to the inherited helpers.
 */
package com.ic.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.flurry.android.FlurryAgent;
import com.ic.R;
import com.ic.flurry.objects.EventAppLaunched;
import com.ic.fragment.ResponseSuccessfulFragment;
import com.ic.gcm.PushMessageReceiver;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperRequest;
import com.ic.objects.IcResponseGet;
import com.ic.objects.Out;
import com.ic.objects.OutResponseList;
import com.ic.social.UtilFacebook;
import com.ic.social.UtilGooglePlus;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.web.Requester;
import com.ic.web.Web;

import java.util.ArrayList;

public class ResponseActivity extends ParentFragmentActivity {

    private ArrayList<IcResponseGet> responses = new ArrayList<IcResponseGet>();
    private PushMessageReceiver pushReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_incoming_image);

        initActionBar();

        getExtras();
    }

    private void getExtras() {
        Intent intent = getIntent();
        // Responses passed in the intent skip the network request; otherwise the list is fetched
        // behind a please-wait dialog.
        if (intent != null && intent.getParcelableArrayListExtra(Constants.EXTRA_RESPONSES) != null) {
            responses = intent.getParcelableArrayListExtra(Constants.EXTRA_RESPONSES);
            openResponseFragment();
        } else {
            Requester.responseList(AppUtil.getProgressDialog(this, getString(R.string.dialog_please_wait)), new Web.RequestTaskCompleteListener<OutResponseList>() {

                @Override
                public void onTaskComplete(Out result) {
                    if (!HelperRequest.isResponseValid(result, ResponseActivity.this, null)) {

                        // An invalid or failed response sends the user to the main screen and
                        // closes this one.
                        HelperRequest.openMainActivity(ResponseActivity.this);
                        finish();
                    } else {
                        responses = ((OutResponseList) result).responses;
                        // An empty list also opens the main screen instead of a response fragment.
                        if (responses.size() > 0) {
                            openResponseFragment();
                        } else {
                            HelperRequest.openMainActivity(ResponseActivity.this);
                        }
                    }
                }
            });
        }
        // Runs after either branch above: any launch carrying the push ID extra logs an app-launch
        // event of push type.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(Constants.EXTRA_PUSH_ID)) {
            logFlurryEventAppLaunch();
        }
    }

    private void initActionBar() {
        getActionBar().setIcon(AppUtil.getDrawableRes(R.drawable.ic_launcher));
    }

    private void openResponseFragment() {
        HelperFragments.openFragment(this, Constants.FRAGMENT_RESPONSE, null);
    }

    public IcResponseGet getLastResponse() {
        // Reads the end of the list without removing it, and returns null when the list is empty.
        return !responses.isEmpty() ? responses.get(responses.size() - 1) : null;
    }

    public boolean hasMoreResponses() {
        return responses.size() > 0;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUtil.setLastActivity(this);
        setPushListener();
    }

    @Override
    protected void onStop() {
        // unregisterReceiver throws if no receiver is registered, so the exception is swallowed.
        try {
            unregisterReceiver(pushReceiver);
        } catch (Exception e) {
        }
        Constants.IS_INCOMING_IMAGE_ACTIVITY_STARTED = false;
        super.onStop();
    }

    private void setPushListener() {
        pushReceiver = new PushMessageReceiver(this);
        // The flag is set true here and reset in onStop, so it reflects whether this screen is
        // between onStart and onStop.
        Constants.IS_INCOMING_IMAGE_ACTIVITY_STARTED = true;
        registerReceiver(pushReceiver, new IntentFilter(Constants.PUSH_RECEIVED));
    }

    public void initActionBar(boolean isShow, String title, Fragment fragmentWithMenu, boolean hasBackButton) {
        HelperCommon.setActionBarIcon(this, AppUtil.getDrawableRes(R.drawable.ic_launcher_bw));
        getActionBar().setBackgroundDrawable(AppUtil.getDrawableRes(R.drawable.ab_blue));
        // With a back button, the back-arrow icon is set. Without one, the icon becomes a
        // transparent drawable so nothing shows, and in both cases up navigation and the home
        // button follow hasBackButton. When the bar is hidden, only the icon and background set
        // above apply.
        if (isShow) {
            getActionBar().show();
            setTitle(title);
            if(hasBackButton) {
                HelperCommon.setupBackButton(this, R.drawable.back_up_white);
            }
            else{
                getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            }
            // Passing a fragment lets it contribute its own options menu; null leaves menus
            // unchanged.
            if (fragmentWithMenu != null) {
                fragmentWithMenu.setHasOptionsMenu(true);
            }
            getActionBar().setDisplayHomeAsUpEnabled(hasBackButton);
            getActionBar().setHomeButtonEnabled(hasBackButton);
        } else {
            getActionBar().hide();
        }
    }

    public boolean hasMoreResponsesAfterRemoveLast() {
        boolean hasMore=false;
        // For example, with three responses the last is removed and true is returned because two
        // remain. With one response it is removed and false is returned, and an empty list returns
        // false without removing anything.
        if(!responses.isEmpty()){
            responses.remove(responses.size()-1);
            hasMore=hasMoreResponses();
        }
        return hasMore;

    }

    @Override
    public void onBackPressed() {
        // The success screen (2) follows a rating the server has already applied, so Back stays on
        // it, as on MainActivity's success screen; Done moves on.
        if (!(getSupportFragmentManager().findFragmentById(R.id.act_response_root_fl) instanceof ResponseSuccessfulFragment)) {
            super.onBackPressed();
        }
    }

    public void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes this screen, so Back from the main screen does not return here.
        finish();
    }

    private void logFlurryEventAppLaunch() {
        FlurryAgent.logEvent(EventAppLaunched.EVENT_NAME, EventAppLaunched.getArticleParams(EventAppLaunched.TYPE_PUSH));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are forwarded; cancelled or failed sign-ins are ignored here.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Google+ sign-in request
                case UtilGooglePlus.GOOGLE_PLUS_REQUEST_CODE:
                    utilGooglePlus.handleActivityResult(requestCode,resultCode,data);
                    break;
                // Facebook login request
                case UtilFacebook.FACEBOOK_REQUEST_CODE:
                    utilFacebook.onActivityResult(requestCode,resultCode,data);
                    break;
                default:
                    break;
            }
        }
    }
}
