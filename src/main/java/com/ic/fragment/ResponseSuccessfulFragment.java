/*
 * Confirms a rating by showing how much karma went to the completer, that user's profile card and
 * the rated request's text. onCreateView reads the completer and the awarded amount from its
 * arguments, then fills the profile block and the bottom block. Done may first show the inherited
 * rate-app dialog when isTimeForRateApp allows; otherwise it calls onDoneButtonClick, which moves
 * to the next response or to the main activity. The options menu adds chat and invite actions for
 * the same user.
 */
package com.ic.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ic.R;
import com.ic.gui.ResponseActivity;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperRequest;
import com.ic.helper.HelperTime;
import com.ic.objects.RequestFullInfo;
import com.ic.objects.UserShortInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;

/**
 * After rating a response (ResponseActivity code 2): the karma awarded and the completer's card,
 * with chat and invite in the menu. Done shows the next response or the main screen. It uses the
 * layout of SuccessfulFragmentWithoutListView, whose response case it mirrors.
 */
public class ResponseSuccessfulFragment extends ParentSuccessFragment {

    private View rootView;
    private ResponseActivity activity;
    private UserShortInfo user;
    private int extraKarma;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_success_without_list_view, container, false);
        activity = (ResponseActivity) getActivity();
        HelperCommon.initSuccessfulActionBar(activity, this, activity.getString(R.string.fr_response_successful_title));
        progressDialog = AppUtil.getProgressDialog(activity, R.string.loading_);
        user = getArguments().getParcelable(Constants.EXTRA_USER_SHORT_INFO);
        // Bundle.getInt yields 0 when the karma extra is absent, so the texts would then read 0.
        extraKarma = getArguments().getInt(Constants.EXTRA_KARMA);
        initProfileInfo();
        initBottomUI();
        return rootView;
    }

    private void initProfileInfo() {
        ImageView photo = (ImageView) rootView.findViewById(R.id.act_profile_photo_iv);
        // The avatar here is half the display width, twice the size used on the response screen,
        // for example 540 px on a 1080 px display.
        HelperImage.setRoundImageWithKarma(photo, user.avatar, user.Fulfilled, user.Rating, false,
                activity.getWindowManager().getDefaultDisplay().getWidth() / 2, false, null,
                AppUtil.getColorRes(R.color.circle_karma_background_blue));
        ((TextView) rootView.findViewById(R.id.act_profile_name_tv)).setText(user.Username);
        ((TextView) rootView.findViewById(R.id.act_profile_location_tv)).setText(HelperCommon.setStringOrEmpty(user.Address));
        ((TextView) rootView.findViewById(R.id.act_profile_member_sinse_date_tv)).setText("Member since "
                + HelperTime.getIntervalFormatted(HelperTime.parseServerDate(user.Registered)));
        ((TextView) rootView.findViewById(R.id.act_profile_karma_number_tv)).setText(user.Karma + "");
        ((TextView) rootView.findViewById(R.id.act_profile_green_number_tv)).setText(user.Fulfilled + "");
        // The profile block's background is built from the same avatar as the round photo.
        HelperImage.setBackground(rootView.findViewById(R.id.act_profile_root_rl), user.avatar, activity);
    }

    private void initBottomUI() {
        ((TextView) rootView.findViewById(R.id.fr_success_without_list_view_sent_out_to_number)).setText(extraKarma + "");
        ((TextView) rootView.findViewById(R.id.fr_success_without_list_view_sent_out_to_given))
                .setText(R.string.fr_successfully_sent_out_to_transferred);
        ((TextView) rootView.findViewById(R.id.fr_success_without_list_view_message))
                .setText(String.format(AppUtil.getStringRes(R.string.fr_success_message), extraKarma));
        // The response is still the activity's last one until Done removes it.
        RequestFullInfo request = activity.getLastResponse().Request;
        ((TextView) rootView.findViewById(R.id.fr_success_without_list_view_quote)).setText("\"" + request.Message + "\"");
        ((TextView) rootView.findViewById(R.id.fr_success_without_list_view_when))
                .setText(HelperCommon.composeWhenKarmaTvText(request.Start, request.Karma));

        rootView.findViewById(R.id.fr_success_without_list_view_done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TYPE_RATE is the parent's constant passed to isTimeForRateApp; when it returns
                // true the dialog is shown and onDoneButtonClick is not called from this listener.
                if (isTimeForRateApp(TYPE_RATE)) {
                    showRateAppDialog();
                } else {
                    onDoneButtonClick();
                }
            }
        });
    }

    @Override
    protected void onDoneButtonClick() {
        // The choice is made on each call, so a new ResponseFragment is built from whatever the
        // activity holds after this check.
        if (activity.hasMoreResponsesAfterRemoveLast()) {
            HelperFragments.openFragment(activity, Constants.FRAGMENT_RESPONSE, null);
        } else {
            activity.openMainActivity();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu reuses the received-request menu resource, so its item ids carry the
        // request_received prefix.
        inflater.inflate(R.menu.request_received, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.request_received_letter:
                Bundle args = new Bundle();
                args.putParcelable(Constants.EXTRA_USER_SHORT_INFO, user);
                // Chat opens with the completer as its user.
                HelperFragments.openFragment(activity, Constants.FRAGMENT_CHAT, args);
                break;
            case R.id.request_received_add_icon:
                // After a successful invite, 20 is opened for the same user.
                HelperRequest.openInviteDialog(user, activity, progressDialog,
                        new HelperRequest.OnInviteSuccessfulListener() {
                            @Override
                            public void onInvited() {
                                Bundle args = new Bundle();
                                args.putParcelable(Constants.EXTRA_USER_SHORT_INFO, user);
                                // The same completer is passed on, so the invite screen shows the
                                // user just invited.
                                HelperFragments.openFragment(activity, Constants.FRAGMENT_SUCCESSFUL, args);
                            }
                        });
                break;
        }
        // Both handled cases also fall through to the superclass, so the method returns whatever
        // the parent returns rather than true.
        return super.onOptionsItemSelected(item);
    }
}
