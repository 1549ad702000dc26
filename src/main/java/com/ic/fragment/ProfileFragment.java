/*
 * Shows the signed-in user's profile. Cached user data fills the header at once, then the server
 * is asked for fresh user data, which is saved and shown, and on success a second request loads
 * history rows into a linear layout. The Facebook, Twitter and Google+ buttons start account
 * linking through the social helpers; the resulting ids come back through onGetInfo, are sent to
 * the server, stored in Preferences, and their buttons disabled. Scroll callbacks pin the header
 * card, shrink it towards a minimum height, grow it back, and fade its contents.
 */
package com.ic.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ic.R;
import com.ic.adapter.ProfileAdapter;
import com.ic.gui.MainActivity;
import com.ic.gui.widgets.ObservableScrollView;
import com.ic.helper.CustomPopupWindow;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperRequest;
import com.ic.helper.HelperTime;
import com.ic.helper.HelperImage.MyMetrics;
import com.ic.objects.InAuth;
import com.ic.objects.InEditUserInfo;
import com.ic.objects.InUserGet;
import com.ic.objects.InUserHistory;
import com.ic.objects.Out;
import com.ic.objects.OutUserGet;
import com.ic.objects.OutUserHistory;
import com.ic.objects.UserShortInfo;
import com.ic.social.OnSocialInfoListener;
import com.ic.social.OnTwitterLoadingFinishedListener;
import com.ic.social.SocialType;
import com.ic.social.UtilFacebook;
import com.ic.social.UtilGooglePlus;
import com.ic.social.UtilTwitter;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.util.L;
import com.ic.util.Preferences;
import com.ic.util.TakePhotoUtils;
import com.ic.web.Requester;
import com.ic.web.Web;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import twitter4j.Twitter;

/**
 * Acts as the listener for the social helpers, the Google API client and the scroll view, so their
 * results and callbacks all arrive on this fragment.
 */
public class ProfileFragment extends Fragment implements OnSocialInfoListener, OnTwitterLoadingFinishedListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ObservableScrollView.Callbacks {
    /**
     * Lower bound, in layout pixels, for shrinking the card while scrolling down; shrinking stops
     * only once the height is no longer above this, so the last step can undershoot it.
     */
    private static final int MINIMUM_PROFILE_HEIGHT = 200;
    private View rootView;
    private MainActivity mainActivity;
    private LinearLayout profileLL;
    private RelativeLayout profileCard;

    private TextView username;
    private TextView location;
    private TextView memberSinceDate;
    private TextView karmaNumber;
    private TextView greenNumber;
    private ImageView photo;
    private ProfileAdapter profileAdapter;

    private ProgressDialog progressDialog;
    private ImageButton facebook;
    private ImageButton twitter;
    private ImageButton googlePlus;
    /**
     * Profile as cached by HelperRequest; it is reloaded from there after a valid server response.
     */
    private OutUserGet userInfo;

    private UtilFacebook utilFacebook;
    /**
     * Set only when the Google+ button is clicked; the connection callbacks below delegate to it.
     */
    private UtilGooglePlus utilGooglePlus;

    /**
     * Measured card height taken in initPlaceHolder; it caps regrowth while scrolling up and is
     * the denominator of the fade.
     */
    private int defaultHeight = 0;
    /**
     * Last scroll position, kept so each callback can tell the direction and size of the change.
     */
    private int previousScrollY = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_profile, container, false);
        // mainActivity and userInfo must be set before initUI, which reads both.
        mainActivity = (MainActivity) getActivity();
        mainActivity.initActionBar(true, mainActivity.getString(R.string.profile), this, true, true);
        userInfo = HelperRequest.getUserInfo();
        initUI();
        // Cached data is shown first; this request then refreshes it from the server.
        sendProfileRequest();
        return rootView;
    }

    private void initUI() {
        initScrollViews();

        // One dialog is shared by every request and by the social helpers.
        progressDialog = AppUtil.getProgressDialog(mainActivity, R.string.loading_);

        username = (TextView) rootView.findViewById(R.id.act_profile_name_tv);
        location = (TextView) rootView.findViewById(R.id.act_profile_location_tv);
        memberSinceDate = (TextView) rootView.findViewById(R.id.act_profile_member_sinse_date_tv);
        karmaNumber = (TextView) rootView.findViewById(R.id.act_profile_karma_number_tv);
        photo = (ImageView) rootView.findViewById(R.id.act_profile_photo_iv);
        greenNumber = (TextView) rootView.findViewById(R.id.act_profile_green_number_tv);
        profileLL = (LinearLayout) rootView.findViewById(R.id.act_myprofile_list_ll);

        facebook = (ImageButton) rootView.findViewById(R.id.act_profile_facebook_icon_iv);
        twitter = (ImageButton) rootView.findViewById(R.id.act_profile_twitter_icon_iv);
        googlePlus = (ImageButton) rootView.findViewById(R.id.act_profile_google_icon_iv);
        profileCard = (RelativeLayout) rootView.findViewById(R.id.act_profile_root_rl);

        ImageView coverImage = (ImageView) rootView.findViewById(R.id.act_profile_cover_iv);
        setBackground(coverImage);
        setUserImage();
        // Lets a long press on the photo open a context menu.
        registerForContextMenu(photo);

        // Needs profileCard, found above, to measure the card.
        initPlaceHolder();
        initPopupWindow();
        // Runs last because it writes into the text views and buttons found above.
        initData();
    }

    private void initScrollViews() {
        final ObservableScrollView osvScroll = (ObservableScrollView) rootView.findViewById(R.id.act_myprofile_root_ll);
        osvScroll.setCallbacks(this);
        // The listener removes itself on its first call, so it runs once after the first layout
        // and applies onScrollChanged for the current position once sizes exist.
        osvScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                // Below API 16 only the older, deprecated method name exists.
                if (Build.VERSION.SDK_INT < 16) {
                    osvScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    osvScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                onScrollChanged(osvScroll.getScrollY());
            }
        });
    }

    /**
     * Called from initUI with cached data and again after the profile request succeeds.
     */
    private void initData() {
        username.setText(userInfo.Username);
        location.setText(userInfo.Address);
        // The server date string is parsed and shown as a formatted interval.
        memberSinceDate.setText("Member since " + HelperTime.getIntervalFormatted(HelperTime.parseServerDate(userInfo.Registered)));
        // String concatenation turns the value into text before it is shown.
        karmaNumber.setText(userInfo.Karma + "");
        greenNumber.setText(userInfo.Fulfilled + "");
        setSocialIcon();
    }

    /**
     * The flag is cleared before showing, so the hint appears only once per stored preference.
     */
    private void initPopupWindow() {
        if (Preferences.isFirstTimeEditProfile()) {
            Preferences.setFirstTimeEditProfile(false);
            CustomPopupWindow dialog = new CustomPopupWindow(rootView, AppUtil.getStringRes(R.string.popup_window_change_preferences_here));
            dialog.show();
        }
    }

    /**
     * Picks the cover image: a stored cover URI wins; otherwise, if an avatar is stored, a blurred
     * copy of the local user image is used, or the avatar is downloaded and blurred. With neither
     * stored, the cover is left as the layout sets it.
     */
    private void setBackground(ImageView coverImage) {
        if (!Preferences.getCoverImageUri().isEmpty()) {
            HelperImage.getRealPathFromURI(Uri.parse(Preferences.getCoverImageUri()));
            Bitmap coverBm = TakePhotoUtils.getInstance().getBitmap(Uri.parse(Preferences.getCoverImageUri()));
            coverImage.setImageBitmap(coverBm);
        } else if (!Preferences.getAvatar().isEmpty())  {
            // Half the screen width, used as both dimensions of the resized avatar request.
            int imageSize = mainActivity.getWindowManager().getDefaultDisplay().getWidth()/2;	// width of screen/2
            String userImage = Preferences.getUserImageUri();
            Bitmap imageBitmap = TakePhotoUtils.getInstance().getBitmap(Uri.parse(userImage));

            if (imageBitmap != null) {
                Uri bluredAvatar = HelperImage.getBluredImageUri(coverImage, imageBitmap);
                Bitmap bluredAvatarBm = TakePhotoUtils.getInstance().getBitmap(bluredAvatar);
                coverImage.setImageBitmap(bluredAvatarBm);

            } else {
                String url = HelperImage.getRealPathFromURI(Uri.parse(Preferences.getAvatar()));
                // The resize format takes the avatar path, then the size twice, for width and
                // height.
                String destUrl = AppUtil.getStringRes(R.string.url_avatar_base) + String.format(AppUtil.getStringRes(R.string.url_resize_img), url, imageSize, imageSize);

            L.v(destUrl);
            ImageLoader imageLoader = HelperImage.getImageLoader();
            DisplayImageOptions options = HelperImage.getImageLoaderOptions();
            // The download first shows the plain avatar; when loading completes it is replaced by
            // a blurred copy.
            imageLoader.displayImage(destUrl, coverImage, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    Uri bluredAvatar = HelperImage.getBluredImageUri(coverImage, loadedImage);
                    Bitmap bluredAvatarBm = TakePhotoUtils.getInstance().getBitmap(bluredAvatar);
                    coverImage.setImageBitmap(bluredAvatarBm);
                }
            });
        }
    }
    }

    /**
     * With a connection, builds a UtilFacebook that reports to this fragment, registers it with
     * the activity and asks for the id; the result arrives in onGetInfo.
     */
    View.OnClickListener onFacebookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!AppUtil.hasInternetConnection()) {
                AppUtil.showShortToast(R.string.no_internet_connection);
            } else {
                utilFacebook = new UtilFacebook(mainActivity, ProfileFragment.this, progressDialog);
                mainActivity.initFacebook(utilFacebook);
                utilFacebook.getId();
            }
        }
    };

    View.OnClickListener onTwitterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!AppUtil.hasInternetConnection()) {
                AppUtil.showShortToast(R.string.no_internet_connection);
            } else {
                // On success the helper reports back through onLoaded.
                UtilTwitter.loginOrAuthorize(mainActivity, ProfileFragment.this, progressDialog);
            }
        }
    };

    View.OnClickListener onGooglePlusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike the other two buttons, no connectivity check is made here.
            utilGooglePlus = new UtilGooglePlus(mainActivity, ProfileFragment.this);
            // The activity's Google API client calls this fragment, which forwards to
            // utilGooglePlus.
            mainActivity.initGooglePlus(utilGooglePlus);
        }
    };

    /**
     * A button is enabled only while no id for that network is stored, so linked networks cannot
     * be linked again. Called from initData and after a successful link.
     */
    public void setSocialIcon() {
        facebook.setEnabled(AppUtil.isEmpty(Preferences.getFI()));
        twitter.setEnabled(AppUtil.isEmpty(Preferences.getTI()));
        googlePlus.setEnabled(AppUtil.isEmpty(Preferences.getGI()));

        facebook.setOnClickListener(onFacebookClickListener);
        twitter.setOnClickListener(onTwitterClickListener);
        googlePlus.setOnClickListener(onGooglePlusClickListener);
    }

    /**
     * Sets the placeholder to the card's measured height so the list starts below the card, and
     * records that height; for a 600 px card both become 600.
     */
    private void initPlaceHolder() {
        MyMetrics metrics = HelperImage.getMetrics(profileCard);
        View holder = rootView.findViewById(R.id.placeholder);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.getLayoutParams();
        lp.height = metrics.height;
        defaultHeight = metrics.height;
        holder.setLayoutParams(lp);
    }

    /**
     * A decodable local image is rounded using userInfo's Fulfilled and Rating; otherwise the
     * avatar is loaded by URL with the values stored in Preferences.
     */
    private void setUserImage() {

        int imageSize = mainActivity.getWindowManager().getDefaultDisplay().getWidth() / 2;
        String userImage = Preferences.getUserImageUri();
        Bitmap imageBitmap = TakePhotoUtils.getInstance().getBitmap(Uri.parse(userImage));
        if (imageBitmap != null) {
            photo.setImageBitmap(HelperImage.getRoundedShape(imageBitmap, imageSize, userInfo.Fulfilled, userInfo.Rating, false, false, AppUtil.getColorRes(R.color.circle_karma_background_blue)));
        } else {
            HelperImage.setRoundImageWithKarma(photo, Preferences.getAvatar(), Preferences.getFulfilled(), Preferences.getRating(), false, imageSize, false, null, AppUtil.getColorRes(R.color.circle_karma_background_blue));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The edit item opens the profile edit fragment; every item is still passed to the
        // superclass, whose result is returned.
        switch (item.getItemId()) {

            case R.id.profile_image:
                HelperFragments.openFragment(mainActivity, Constants.FRAGMENT_PROFILE_EDIT, null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendProfileRequest() {
        // On a valid response the user is saved to Preferences and re-read through HelperRequest,
        // the same source used in onCreateView, before the header is refreshed. The history
        // request is chained here, so it starts only after this one succeeds.
        Requester.userGet(new InUserGet(), progressDialog, new Web.RequestTaskCompleteListener<UserShortInfo>() {
            @Override
            public void onTaskComplete(Out result) {
                if (HelperRequest.isResponseValid(result, mainActivity, null)) {
                    UserShortInfo user = (UserShortInfo) result;
                    HelperRequest.saveUserToPrefs(user);
                    userInfo = HelperRequest.getUserInfo();
                    initData();
                    sendHistoryRequest();
                }
            }
        });
    }

    private void sendHistoryRequest() {
        // Rows are built by calling the adapter's getView for each item and adding the views
        // straight to the linear layout, so they scroll inside the observable scroll view rather
        // than in a list widget.
        Requester.userHistory(new InUserHistory(Preferences.getUI()), progressDialog, new Web.RequestTaskCompleteListener<OutUserHistory>() {
            @Override
            public void onTaskComplete(Out result) {
                if (HelperRequest.isResponseValid(result, mainActivity, null)) {

                    profileAdapter = new ProfileAdapter(mainActivity, ((OutUserHistory) result).history);
                    // Dividers are drawn only between rows, not before the first or after the
                    // last.
                    profileLL.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                    profileLL.setDividerDrawable(mainActivity.getResources().getDrawable(R.drawable.divider_profile));
                    profileLL.setDividerPadding(0);
                    for (int i = 0; i < ((OutUserHistory) result).history.size(); i++) {
                        profileLL.addView(profileAdapter.getView(i, null, profileLL));
                    }
                }
            }
        });
    }

    @Override
    public void onGetInfo(InAuth inAuth, SocialType socialType) {
        // All three ids from inAuth are sent in one edit request.
        Requester.editUser(new InEditUserInfo(inAuth.FI, inAuth.TI, inAuth.GI), progressDialog,
                new Web.RequestTaskCompleteListener<Out>() {
                    @Override
                    public void onTaskComplete(Out result) {
                        if (HelperRequest.isResponseValid(result, mainActivity, null)) {
                            AppUtil.showLongToast("Successfully connected to " + socialType.getName());
                            // Only non-empty ids are stored, so an already linked network is not
                            // cleared by a reply about another one.
                            if (!AppUtil.isEmpty(inAuth.FI)) {
                                Preferences.setFI(inAuth.FI);
                            }
                            if (!AppUtil.isEmpty(inAuth.TI)) {
                                Preferences.setTI(inAuth.TI);
                            }
                            if (!AppUtil.isEmpty(inAuth.GI)) {
                                Preferences.setGI(inAuth.GI);
                            }
                            // Disables the button of the network just linked.
                            setSocialIcon();
                        }
                    }
                });
    }

    @Override
    public void onLoaded(Twitter twitter) {
        // Once Twitter is ready, the info task reports to this fragment, which ends in onGetInfo.
        UtilTwitter.startGetInfoTask(twitter, mainActivity, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        utilGooglePlus.onConnectionFailed(result);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        utilGooglePlus.createAuth();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        utilGooglePlus.onConnectionSuspended(cause);
    }

    /**
     * Translating the card by the scroll amount keeps it in place while the content moves over it.
     * The direction of the change chooses between shrinking and growing the card.
     */
    @Override
    public void onScrollChanged(int scrollY) {
        profileCard.setTranslationY(scrollY); // Parallax
            ViewGroup.LayoutParams lp = profileCard.getLayoutParams();
            // A negative height is a layout constant such as match or wrap, so it is replaced by
            // the measured pixel height before any arithmetic.
            if (lp.height < 0) {
                MyMetrics metrics = HelperImage.getMetrics(profileCard);
                lp.height = metrics.height;
                profileCard.setLayoutParams(lp);
            }
            // Negative when scrolling down. With a 600 px default, going from 0 to 50 gives a
            // delta of -50; the card is above the minimum and 50 <= 600, so its height becomes
            // 550. Scrolling back to 0 gives +50, and since 550 < 600 it returns to 600.
            int deltaScrollY = previousScrollY - scrollY;
            previousScrollY = scrollY;
            if (deltaScrollY < 0 && lp.height > MINIMUM_PROFILE_HEIGHT && scrollY <= lp.height) {
                lp.height += deltaScrollY;
                profileCard.setLayoutParams(lp);
                setTransparentProfileElement(scrollY);
            } else if (deltaScrollY > 0 && lp.height < defaultHeight && scrollY <= lp.height) {
                lp.height += deltaScrollY;
                profileCard.setLayoutParams(lp);
                setTransparentProfileElement(scrollY);
            }
            // Forces full opacity at the top, even when neither branch above ran.
            if (scrollY == 0) {
                setTransparentProfileElement(scrollY);
            }
    }


    /**
     * Required by the scroll view callbacks; no action is taken.
     */
    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Required by the scroll view callbacks; no action is taken.
     */
    @Override
    public void onUpOrCancelMotionEvent() {

    }

    // Fades the profile card elements out as the card is scrolled away
    private void setTransparentProfileElement(int scrollY) {
        int fadeExponent = 5;
        // Alpha is the unscrolled share of the card raised to the fifth power, clamped at 0 once
        // the scroll passes the card. With a default of 600, scrollY 50 gives about 0.917^5 ≈
        // 0.65, and scrollY 300 gives 0.5^5 ≈ 0.03, so the fade is steep early on.
        float alpha = (float) Math.pow( Math.max(0.0F, defaultHeight - scrollY) / defaultHeight, fadeExponent );
        username.setAlpha(alpha);
        location.setAlpha(alpha);
        memberSinceDate.setAlpha(alpha);
        karmaNumber.setAlpha(alpha);
        greenNumber.setAlpha(alpha);
        // The two round images are not kept in fields, so they are looked up on every call.
        rootView.findViewById(R.id.act_profile_karma_round_iv).setAlpha(alpha);
        rootView.findViewById(R.id.act_profile_green_round_iv).setAlpha(alpha);
        facebook.setAlpha(alpha);
        twitter.setAlpha(alpha);
        googlePlus.setAlpha(alpha);
    }
}
