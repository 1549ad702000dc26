/*
 * Shows the same confirmation screen without a history list, adding how much extra karma was given
 * or transferred. For a request it also shows the request's message, quote and timing. The type
 * field picks between the request and response wording, and getExtras sets both type and
 * extraKarma from the arguments. Done always opens the requests-near-me screen. The options menu
 * adds chat and invite items, and a successful invite reopens FRAGMENT_SUCCESSFUL for the same
 * user.
 */
package com.ic.fragment;

import android.app.ProgressDialog;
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
import android.widget.TextView;

import com.ic.R;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperRequest;
import com.ic.helper.HelperTime;
import com.ic.objects.RequestFullInfo;
import com.ic.objects.UserShortInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;

public class SuccessfulFragmentWithoutListView extends ParentSuccessFragment {
	
	private View rootView;
	private UserShortInfo user;
	private RequestFullInfo requestFullInfo;
	private ProgressDialog progressDialog;
	private FragmentActivity activity;
	/**
	 * Defaults to 0, which equals TYPE_SUCCESSFUL_REQUEST, and getInt also returns 0 when
	 * EXTRA_SUCCESSFUL_TYPE is absent.
	 */
	private int type;
	public static final int TYPE_SUCCESSFUL_REQUEST = 0;
	public static final int TYPE_SUCCESSFUL_RESPONSE = 1;

	/**
	 * Number shown in the sent-out counter and inserted into the response message.
	 */
	private int extraKarma;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fr_success_without_list_view,
				container, false);
		activity = getActivity();
		HelperCommon.initSuccessfulActionBar(activity, this,
                activity.getString(R.string.successfully_sent_out_to));
		// The title is set again on the framework action bar only when one exists, which avoids a
		// null dereference.
		if (activity.getActionBar() != null)
			activity.getActionBar().setTitle(
					getString(R.string.successfully_sent_out_to));
		getExtras();
		initProfileInfo();
		initBottomUI();
		return rootView;
	}

	private void initBottomUI() {
		TextView tvExtraKarmaNumber = (TextView) rootView
				.findViewById(R.id.fr_success_without_list_view_sent_out_to_number);
		TextView tvGivenOrTransferred = (TextView) rootView
				.findViewById(R.id.fr_success_without_list_view_sent_out_to_given);
		TextView tvMessage = (TextView) rootView
				.findViewById(R.id.fr_success_without_list_view_message);
		TextView tvQuote = (TextView) rootView
				.findViewById(R.id.fr_success_without_list_view_quote);
		TextView tvWhen = (TextView) rootView
				.findViewById(R.id.fr_success_without_list_view_when);

		tvExtraKarmaNumber.setText(extraKarma+"");

		// Picks the "given" label for requests and the "transferred" label for every other type
		// value.
		tvGivenOrTransferred.setText((type == TYPE_SUCCESSFUL_REQUEST) ? AppUtil
				.getStringRes(R.string.fr_successfully_sent_out_to_given)
				: AppUtil
						.getStringRes(R.string.fr_successfully_sent_out_to_transferred));
		// The request branch reads requestFullInfo; it is only reachable on the request-info path,
		// because the user-only path forces TYPE_SUCCESSFUL_RESPONSE.
		if (type == TYPE_SUCCESSFUL_REQUEST) {
			// Only PHOTO and VIDEO requests fill the message, quote and when texts; any other
			// request type leaves them as the layout provides.
			if (requestFullInfo.Type == Constants.PHOTO) {
				tvMessage.setText(user.Username
						+ " "
						+ AppUtil
								.getStringRes(R.string.fr_incoming_request_wants_picture_tv));
				tvQuote.setText("\"" + requestFullInfo.Message + "\"");
				tvWhen.setText(HelperCommon.composeWhenKarmaTvText(
						requestFullInfo.Start, requestFullInfo.Karma));
			}
			if (Constants.VIDEO == requestFullInfo.Type) {
				tvMessage.setText(user.Username
						+ " "
						+ AppUtil
								.getStringRes(R.string.fr_incoming_request_wants_video_tv));
				tvQuote.setText("\"" + requestFullInfo.Message + "\"");
				tvWhen.setText(HelperCommon.composeWhenKarmaTvText(
						requestFullInfo.Start, requestFullInfo.Karma));
			}
		} else {
			// extraKarma is formatted into the string resource, so with extraKarma 5 its
			// placeholder receives 5.
			tvMessage.setText(String.format(AppUtil
					.getStringRes(R.string.fr_success_message), extraKarma));
		}
	}

	private void getExtras() {
		Bundle extras = getArguments();
		if (extras != null) {
			if (extras.containsKey(Constants.EXTRA_USER_SHORT_INFO)) {
				user = extras.getParcelable(Constants.EXTRA_USER_SHORT_INFO);
				// Without a request there is nothing asked to show, so this is the response case.
				type = TYPE_SUCCESSFUL_RESPONSE;
			} else if (extras.containsKey(Constants.EXTRA_REQUEST_FULL_INFO)) {
				// As in SuccessfulFragment, the user key takes precedence when both keys are
				// present.
				requestFullInfo = extras.getParcelable(Constants.EXTRA_REQUEST_FULL_INFO);
				user = requestFullInfo.Creator;
				// type and extraKarma are read only on the request-info path; otherwise extraKarma
				// stays 0.
				type = extras.getInt(Constants.EXTRA_SUCCESSFUL_TYPE);
				extraKarma = extras.getInt(Constants.EXTRA_KARMA);
			}
		}
	}

	private void initProfileInfo() {
		progressDialog = AppUtil.getProgressDialog(activity, R.string.loading_);
		// The Done button is wired here rather than in initBottomUI; the layout is already
		// inflated by this point.
		Button btnDone = (Button) rootView
				.findViewById(R.id.fr_success_without_list_view_done_btn);
		 btnDone.setOnClickListener(new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
		 // Uses TYPE_SEND, unlike SuccessfulFragment's TYPE_RATE, when asking the parent whether
		 // to show the rating dialog.
		 if (isTimeForRateApp(TYPE_SEND)) {
		 showRateAppDialog();
		 } else {
		 onDoneButtonClick();
		 }
		
		 }
		 });

		ImageView photo = (ImageView) rootView
				.findViewById(R.id.act_profile_photo_iv);

		// The avatar is drawn at half the display width, matching SuccessfulFragment.
		HelperImage.setRoundImageWithKarma(photo, user.avatar,
				user.Fulfilled, user.Rating, false, activity
						.getWindowManager().getDefaultDisplay().getWidth() / 2,
				false, null,
				AppUtil.getColorRes(R.color.circle_karma_background_blue));
		TextView username = (TextView) rootView
				.findViewById(R.id.act_profile_name_tv);
		TextView location = (TextView) rootView
				.findViewById(R.id.act_profile_location_tv);
		TextView memberSinceDate = (TextView) rootView
				.findViewById(R.id.act_profile_member_sinse_date_tv);

		TextView karmaNumber = (TextView) rootView
				.findViewById(R.id.act_profile_karma_number_tv);
		TextView greenNumber = (TextView) rootView
				.findViewById(R.id.act_profile_green_number_tv);

		username.setText(user.Username);
		location.setText(HelperCommon.setStringOrEmpty(user.Address));
		memberSinceDate.setText("Member since "
				+ HelperTime.getIntervalFormatted(HelperTime
						.parseServerDate(user.Registered)));

		karmaNumber.setText(user.Karma + "");
		greenNumber.setText(user.Fulfilled + "");

		HelperImage.setBackground(
				rootView.findViewById(R.id.act_profile_root_rl), user.avatar,
				activity);
	}

	@Override
	protected void onDoneButtonClick() {
		// Unlike SuccessfulFragment, this always swaps fragments inside the current activity,
		// whatever the host is.
		HelperFragments.openFragment(activity, Constants.MENU_ITEM_REQUESTS_NEAR_ME, null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Uses the request_received menu, which provides both the letter item and the add icon
		// handled below.
		inflater.inflate(R.menu.request_received, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.request_received_letter:
			Bundle args = new Bundle();
			args.putParcelable(Constants.EXTRA_USER_SHORT_INFO, user);
			HelperFragments.openFragment(activity, Constants.FRAGMENT_CHAT, args);
			break;
		case R.id.request_received_add_icon:
			// The invite dialog reuses the progress dialog created in initProfileInfo.
			HelperRequest.openInviteDialog(user, activity, progressDialog,
					new HelperRequest.OnInviteSuccessfulListener() {
						@Override
						public void onInvited() {
							// A fresh bundle with only the user makes the reopened screen take the
							// response path in getExtras.
							Bundle args = new Bundle();
							args.putParcelable(
									Constants.EXTRA_USER_SHORT_INFO, user);
							HelperFragments.openFragment(activity,
									Constants.FRAGMENT_SUCCESSFUL,
									args);
						}
					});
			break;
		}
		// The parent's result is returned even after an item was handled here.
		return super.onOptionsItemSelected(item);
	}
}
