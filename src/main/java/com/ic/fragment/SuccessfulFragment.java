/*
 * Shows a confirmation screen for one user after something was sent to them. onCreateView reads
 * the user, or a request together with its creator, from the fragment arguments, fills the profile
 * header, and then wires the Done button. Only when no request object was passed does it load that
 * user's history into the list. getExtras must run before initProfileInfo and initBottomUI,
 * because both read user, and initBottomUI also checks requestFullInfo. The options menu adds a
 * letter item that opens a chat with the same user.
 */
package com.ic.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ic.R;
import com.ic.adapter.ProfileAdapter;
import com.ic.gui.MainActivity;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperRequest;
import com.ic.helper.HelperTime;
import com.ic.objects.InUserHistory;
import com.ic.objects.Out;
import com.ic.objects.OutUserHistory;
import com.ic.objects.RequestFullInfo;
import com.ic.objects.UserShortInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.web.Requester;
import com.ic.web.Web;

public class SuccessfulFragment extends ParentSuccessFragment {

    /**
     * Inflated layout; every view lookup in this fragment goes through it.
     */
    private View rootView;

    private FragmentActivity activity;

    /**
     * Profile shown on screen, taken either directly from the arguments or from the request's
     * creator.
     */
    private UserShortInfo user;

    // Profile views
    private ImageView photo;
    private TextView username;
    private TextView location;
    private TextView memberSinceDate;
    private TextView karmaNumber;
    private TextView greenNumber;

    // Bottom UI views
    private Button btnDone;
    private ListView lvHistory;

    /**
     * Stays null unless the arguments carried a request; that null is what turns the history list
     * on.
     */
    private RequestFullInfo requestFullInfo;

    /**
     * Created in initProfileInfo and handed to the history request, so it must exist before
     * sendHistoryRequest runs.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fr_success, container, false);
        activity = getActivity();
        HelperCommon.initSuccessfulActionBar(activity, this, activity.getString(R.string.successfully_sent_out_to));
        // Order matters: the profile and bottom UI both use the fields that getExtras fills.
        getExtras();
        initProfileInfo();
        initBottomUI();
        return rootView;
    }

    private void initBottomUI() {
        btnDone = (Button) rootView.findViewById(R.id.fr_successful_done_btn);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent class decides from TYPE_RATE whether to prompt for a rating; if it
                // does, the dialog is shown instead of the normal Done navigation.
                if (isTimeForRateApp(TYPE_RATE)) {
                    showRateAppDialog();
                } else {
                    onDoneButtonClick();
                }

            }
        });

        lvHistory = (ListView) rootView.findViewById(R.id.fr_successful_list_view);

        // The history is fetched only when the user arrived without a request, that is, through
        // the EXTRA_USER_SHORT_INFO key.
        if (requestFullInfo == null) {
            lvHistory.setVisibility(View.VISIBLE);
            sendHistoryRequest();
        }
    }

    @Override
    protected void onDoneButtonClick() {
        // Inside MainActivity the fragment is swapped in place; any other host starts the main
        // activity instead.
        if (activity instanceof MainActivity) {
            HelperFragments.openFragment(activity, Constants.MENU_ITEM_REQUESTS_NEAR_ME, null);
        } else {
            HelperRequest.openMainActivity(activity);
        }
    }

    private void getExtras() {
        Bundle extras = getArguments();
        if (extras != null) {
            // If both keys are present, the user key wins and the request is ignored.
            if (extras.containsKey(Constants.EXTRA_USER_SHORT_INFO)) {
                user = extras.getParcelable(Constants.EXTRA_USER_SHORT_INFO);
            } else if (extras.containsKey(Constants.EXTRA_REQUEST_FULL_INFO)) {
                requestFullInfo = extras.getParcelable(Constants.EXTRA_REQUEST_FULL_INFO);
                user = requestFullInfo.Creator;
            }
        }
    }

    private void initProfileInfo() {
        progressDialog = AppUtil.getProgressDialog(activity, R.string.loading_);
        photo = (ImageView) rootView.findViewById(R.id.act_profile_photo_iv);
        // The avatar circle is sized to half the display width, for example 540 px on a 1080 px
        // wide screen.
        HelperImage.setRoundImageWithKarma(photo, user.avatar, user.Fulfilled, user.Rating, false,
                activity.getWindowManager().getDefaultDisplay().getWidth() / 2, false, null,
                AppUtil.getColorRes(R.color.circle_karma_background_blue));
        username = (TextView) rootView.findViewById(R.id.act_profile_name_tv);
        location = (TextView) rootView.findViewById(R.id.act_profile_location_tv);
        memberSinceDate = (TextView) rootView.findViewById(R.id.act_profile_member_sinse_date_tv);

        karmaNumber = (TextView) rootView.findViewById(R.id.act_profile_karma_number_tv);
        greenNumber = (TextView) rootView.findViewById(R.id.act_profile_green_number_tv);

        username.setText(user.Username);
        location.setText(HelperCommon.setStringOrEmpty(user.Address));
        // The server's registration date is parsed first, then formatted as an interval after the
        // "Member since " prefix.
        memberSinceDate.setText("Member since " + HelperTime.getIntervalFormatted(HelperTime.parseServerDate(user.Registered)));

        // Appending "" turns the number into a String, so the text overload of setText is used; a
        // bare int would select the resource-id overload.
        karmaNumber.setText(user.Karma + "");
        greenNumber.setText(user.Fulfilled + "");

        HelperImage.setBackground(rootView.findViewById(R.id.act_profile_root_rl), user.avatar, activity);
    }

    protected void openSocialPage(String page) {
        Uri webPage = Uri.parse("http://" + page);

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, webPage);
        activity.startActivity(browserIntent);
    }

    private void sendHistoryRequest() {
        // The result arrives through the listener; the adapter is set only inside that callback.
        Requester.userHistory(new InUserHistory(user.UI), progressDialog,
                new Web.RequestTaskCompleteListener<OutUserHistory>() {
                    @Override
                    public void onTaskComplete(Out result) {
                        // The response is validated before the cast to OutUserHistory and before
                        // its history is read.
                        if (HelperRequest.isResponseValid(result, activity, null)) {
                            lvHistory.setAdapter(new ProfileAdapter(activity, ((OutUserHistory) result).history));
                        }
                    }
                });
    }

    View.OnClickListener onFacebookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The connection check comes first, so no browser intent is started while offline; a
            // toast is shown instead.
            if (!AppUtil.hasInternetConnection()) {
                AppUtil.showShortToast(R.string.no_internet_connection);
            } else {
                openSocialPage(Constants.SOCIAL_FACEBOOK_PAGE + user.FI);
            }
        }
    };

    View.OnClickListener onTwitterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!AppUtil.hasInternetConnection()) {
                AppUtil.showShortToast(R.string.no_internet_connection);
            } else {
                openSocialPage(Constants.SOCIAL_TWITTER_PAGE + user.TI);
            }
        }
    };

    View.OnClickListener onGooglePlusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!AppUtil.hasInternetConnection()) {
                AppUtil.showShortToast(R.string.no_internet_connection);
            } else {
                openSocialPage(Constants.SOCIAL_GOOGLE_PAGE + user.GI);
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The fragment's own items are inflated before the parent adds its own.
        inflater.inflate(R.menu.friend_request_sent, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the letter item is handled here; every selection still falls through to the
        // parent's result.
        switch (item.getItemId()) {
            case R.id.request_received_letter:
                Bundle args = new Bundle();
                args.putParcelable(Constants.EXTRA_USER_SHORT_INFO, user);
                HelperFragments.openFragment(activity, Constants.FRAGMENT_CHAT, args);
                break;

        }
        return super.onOptionsItemSelected(item);
    }
}
