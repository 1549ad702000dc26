/*
 * Shows another user's profile from the UserShortInfo passed in the fragment arguments, then asks
 * the server for that user's history and appends one row per entry below the header card. The
 * header card scrolls with a parallax effect. initPlaceHolder measures the card once into
 * defaultHeight, and onScrollChanged pins the card with a translation. It shrinks the card toward
 * MINIMUM_PROFILE_HEIGHT or regrows it toward defaultHeight using the change from previousScrollY,
 * and fades the detail views. getExtras must run before initUI and sendHistoryRequest, which
 * dereference user, and initPlaceHolder needs profileCard found by initUI.
 */
package com.ic.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ic.R;
import com.ic.adapter.ProfileAdapter;
import com.ic.gui.MainActivity;
import com.ic.gui.widgets.ObservableScrollView;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperRequest;
import com.ic.helper.HelperTime;
import com.ic.helper.HelperImage.MyMetrics;
import com.ic.objects.InUserHistory;
import com.ic.objects.Out;
import com.ic.objects.OutUserHistory;
import com.ic.objects.UserShortInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.web.Requester;
import com.ic.web.Web;

public class ProfileUserFragment extends Fragment implements
		ObservableScrollView.Callbacks {

	private MainActivity mainActivity;
	private View rootView;
	private ProgressDialog progressDialog;
	private ImageView photo;
	private TextView username;
	private Button settings, edit;
	private ProfileAdapter profileAdapter;
	private LinearLayout profileLL;
	private RelativeLayout profileCard;

	private TextView location;
	private TextView memberSinceDate;
	private TextView karmaNumber;
	private TextView greenNumber;
	/**
	 * Full measured card height from initPlaceHolder. It caps regrowth and is the divisor of the
	 * fade, and stays 0 until initPlaceHolder runs.
	 */
	private int defaultHeight = 0;
	/**
	 * Last scroll position handled by onScrollChanged; subtracting the new one gives the scroll
	 * direction and step.
	 */
	private int previousScrollY = 0;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	
	/**
	 * The shrink branch only runs while the card is taller than this many pixels.
	 */
	private static final int MINIMUM_PROFILE_HEIGHT = 200;
	
	private UserShortInfo user;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fr_profile, container, false);
		mainActivity = (MainActivity) getActivity();
		mainActivity.initActionBar(true,
				mainActivity.getString(R.string.users_profile), this,
				false, false);
		getExtras();
		initUI();
		sendHistoryRequest();
		initPlaceHolder();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Detaches the exact listener instance kept in layoutListener, so later layout passes no
		// longer call onScrollChanged on this destroyed view.
		rootView.findViewById(R.id.act_myprofile_root_ll).getViewTreeObserver()
				.removeGlobalOnLayoutListener(layoutListener);
		super.onDestroyView();
	}

	private void getExtras() {
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey(Constants.EXTRA_USER_SHORT_INFO)) {
			user = bundle.getParcelable(Constants.EXTRA_USER_SHORT_INFO);
		}
	}

	private void initUI() {
		final ObservableScrollView osvScroll = (ObservableScrollView) rootView
				.findViewById(R.id.act_myprofile_root_ll);
		// Routes scroll changes from the scroll view to onScrollChanged below.
		osvScroll.setCallbacks(this);
		// This runs on every layout pass, not just the first. Layout changes, such as history rows
		// being added, re-apply the card's translation and size for the current scroll position.
		// onDestroyView removes it from the window again.
		osvScroll.getViewTreeObserver().addOnGlobalLayoutListener(
				layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						onScrollChanged(osvScroll.getScrollY());
					}
				});

		progressDialog = AppUtil.getProgressDialog(mainActivity,
				R.string.loading_);
		photo = (ImageView) rootView.findViewById(R.id.act_profile_photo_iv);

		// The avatar is drawn at half the display width with the karma ring colour.
		HelperImage
				.setRoundImageWithKarma(
						photo,
						user.avatar,
						user.Fulfilled,
						user.Rating, 
						false,
						mainActivity.getWindowManager().getDefaultDisplay()
								.getWidth() / 2, false, null, AppUtil
								.getColorRes(R.color.circle_karma_background_blue));
		username = (TextView) rootView
				.findViewById(R.id.act_profile_name_tv);
		location = (TextView) rootView
				.findViewById(R.id.act_profile_location_tv);
		memberSinceDate = (TextView) rootView
				.findViewById(R.id.act_profile_member_sinse_date_tv);
		karmaNumber = (TextView) rootView
				.findViewById(R.id.act_profile_karma_number_tv);
		greenNumber = (TextView) rootView
				.findViewById(R.id.act_profile_green_number_tv);
		
		// The social networks row is hidden on this screen.
		rootView.findViewById(R.id.act_profile_social_networks_ll).setVisibility(View.GONE);
		
		profileLL = (LinearLayout) rootView
				.findViewById(R.id.act_myprofile_list_ll);
		profileCard = (RelativeLayout) rootView
				.findViewById(R.id.act_profile_root_rl);
		username.setText(user.Username);
		location.setText(user.Address);

		// Shows the registration date, parsed from the server format, as a formatted interval
		// after the fixed prefix.
		memberSinceDate.setText("Member since "
				+ HelperTime.getIntervalFormatted(HelperTime
						.parseServerDate(user.Registered)));
		// Concatenating with "" passes text to setText; an int argument would pick the resource-id
		// overload instead.
		karmaNumber.setText(user.Karma + "");
		greenNumber.setText(user.Fulfilled + "");

		ImageView coverImage = (ImageView) rootView
				.findViewById(R.id.act_profile_cover_iv);
		HelperImage.setBackground(coverImage, user.avatar, mainActivity);
	}

	private void initPlaceHolder() {
		// The placeholder gets the card's measured height, so the history rows start below the
		// card that is pinned over it; the same value becomes defaultHeight.
		MyMetrics metrics = HelperImage.getMetrics(profileCard);
		View placeholder = rootView.findViewById(R.id.placeholder);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) placeholder
				.getLayoutParams();
		lp.height = metrics.height;
		defaultHeight = metrics.height;
		placeholder.setLayoutParams(lp);
	}

	private void sendHistoryRequest() {
		// The request uses progressDialog; on an invalid response the callback returns and no rows
		// are added.
		Requester.userHistory(new InUserHistory(user.UI), progressDialog,
				new Web.RequestTaskCompleteListener<OutUserHistory>() {
					@Override
					public void onTaskComplete(Out result) {
						if (!HelperRequest.isResponseValid(result, mainActivity, null)) {
							return;
						}
						// The adapter only builds rows: each getView call with a null convertView
						// makes a new view that is appended, and a second response would append a
						// duplicate set.
						profileAdapter = new ProfileAdapter(mainActivity,
								((OutUserHistory) result).history);
						// Dividers are drawn only between rows, not before the first or after the
						// last.
						profileLL.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
						profileLL
								.setDividerDrawable(mainActivity
										.getResources()
										.getDrawable(R.drawable.divider_profile));
						profileLL.setDividerPadding(0);
						for (int i = 0; i < ((OutUserHistory) result).history
								.size(); i++) {
							profileLL.addView(profileAdapter.getView(i, null,
									profileLL));
						}

					}
				});
	}

	/**
	 * Empty bodies required by ObservableScrollView.Callbacks; only scroll position matters here.
	 */
	@Override
	public void onDownMotionEvent() {

	}

	@Override
	public void onUpOrCancelMotionEvent() {

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Reuses the request_received menu, whose chat and invite items are handled below.
		inflater.inflate(R.menu.request_received, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			mainActivity.onBackPressed();
			break;
		case R.id.request_received_letter:
			// The chat screen receives the same user that this profile shows.
			Bundle bundle = new Bundle();
			bundle.putParcelable(Constants.EXTRA_USER_SHORT_INFO, user);
			HelperFragments.openFragment(mainActivity, Constants.FRAGMENT_CHAT, bundle);
			break;
		case R.id.request_received_add_icon:
			// The success screen opens only from the invite listener's onInvited callback.
			HelperRequest.openInviteDialog(user, mainActivity, progressDialog, new HelperRequest.OnInviteSuccessfulListener() {
				
				@Override
				public void onInvited() {
					Bundle bundle = new Bundle();
					bundle.putParcelable(Constants.EXTRA_USER_SHORT_INFO, user);
					HelperFragments.openFragment(mainActivity, Constants.FRAGMENT_SUCCESSFUL, bundle);
				}
			});
			break;
		default:
			break;
		}
		// Returns the superclass result even after one of the cases above handled the item.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each social listener first checks connectivity and shows a toast when offline, then appends
	 * the user's id field to the site's base page.
	 */
	View.OnClickListener onFacebookClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!AppUtil.hasInternetConnection()) {
				AppUtil.showShortToast(R.string.no_internet_connection);
				return;
			}
			HelperCommon.openSocialPage(Constants.SOCIAL_FACEBOOK_PAGE
					+ user.FI, mainActivity);
		}
	};
	View.OnClickListener onTwitterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!AppUtil.hasInternetConnection()) {
				AppUtil.showShortToast(R.string.no_internet_connection);
				return;
			}
			HelperCommon.openSocialPage(Constants.SOCIAL_TWITTER_PAGE + user.TI, mainActivity);
		}
	};
	View.OnClickListener onGooglePlusClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!AppUtil.hasInternetConnection()) {
				AppUtil.showShortToast(R.string.no_internet_connection);
				return;
			}
			HelperCommon.openSocialPage(Constants.SOCIAL_GOOGLE_PAGE + user.GI,
					mainActivity);
		}
	};

	/**
	 * Translating the card by scrollY keeps it fixed at the top while the content scrolls beneath
	 * it.
	 */
	@Override
	public void onScrollChanged(int scrollY) {
		// Set profile card transfers
		profileCard.setTranslationY(scrollY);

		ViewGroup.LayoutParams lp = profileCard.getLayoutParams();

		// A negative height is a MATCH_PARENT or WRAP_CONTENT constant, so it is replaced once
		// with the measured pixel height before the arithmetic below.
		if (lp.height < 0) {
			MyMetrics metrics = HelperImage.getMetrics(profileCard);
			lp.height = metrics.height;
			profileCard.setLayoutParams(lp);
		}

		// Negative when scrolling down, positive when scrolling back up. Example: previous 100,
		// now 130 gives -30, so a 600 px card becomes 570 because 600 > 200 and 130 <= 600.
		int deltaScrollY = previousScrollY - scrollY;
		previousScrollY = scrollY;
		// The height check happens before subtracting, so the last step can end below the minimum:
		// 210 with a delta of -30 gives 180.
		if (deltaScrollY < 0 && lp.height > MINIMUM_PROFILE_HEIGHT && scrollY <= lp.height) {
			lp.height = lp.height + deltaScrollY;
			profileCard.setLayoutParams(lp);
			setTransparentProfileElement(scrollY);
		} else if (deltaScrollY > 0 && lp.height < defaultHeight
				&& scrollY <= lp.height) {
			// Regrowth is clamped to defaultHeight: height 580, delta +40, default 600 gives
			// min(620, 600) = 600.
			lp.height = Math.min(lp.height + deltaScrollY, defaultHeight);
			profileCard.setLayoutParams(lp);
			setTransparentProfileElement(scrollY);
		}

		// At the very top the fade is recomputed even if neither branch ran, so alpha returns to
		// 1.
		if (scrollY == 0) {
			setTransparentProfileElement(scrollY);
		}
	}

	private void setTransparentProfileElement(int scrollY) {
		// Set transparentent elements
		int fadeExponent = 5;
		// alpha = ((defaultHeight - scrollY) / defaultHeight)^5, floored at 0. With defaultHeight
		// 600 and scrollY 300 this gives 0.5^5 ≈ 0.031, and any scrollY of 600 or more gives 0, so
		// the views fade fast early on.
		float alpha = (float) Math.pow(Math.max(0, defaultHeight - scrollY)
				/ (float) defaultHeight, fadeExponent);
		location.setAlpha(alpha);
		memberSinceDate.setAlpha(alpha);
		karmaNumber.setAlpha(alpha);
		greenNumber.setAlpha(alpha);
		rootView.findViewById(R.id.act_profile_karma_round_iv)
				.setAlpha(alpha);
		rootView.findViewById(R.id.act_profile_green_round_iv).setAlpha(alpha);
	}

}
