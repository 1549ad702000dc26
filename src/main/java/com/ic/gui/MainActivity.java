/*
 * Main screen of the app, hosting a left navigation drawer and swapping fragments into its content
 * area through HelperFragments. Drawer clicks, action-bar taps, push extras and activity results
 * all end in a fragment being opened or in a local broadcast that a fragment listens for.
 * Fragments register themselves through the setters so that onBackPressed and onActivityResult can
 * reach them. Lifecycle callbacks pair up: onStart registers the push and clear-cache receivers
 * and onStop unregisters them. onResume reprocesses push extras from the launching intent each
 * time.
 */
package com.ic.gui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ic.R;
import com.ic.adapter.DrawerAdapter;
import com.ic.flurry.objects.EventAppLaunched;
import com.ic.flurry.objects.EventRequestSelected;
import com.ic.fragment.FriendsAddFragment;
import com.ic.fragment.GalleryFragment;
import com.ic.fragment.NewRequestAdvancedFragment;
import com.ic.fragment.ParentConfirmFragment;
import com.ic.fragment.ProfileEditFragment;
import com.ic.fragment.RequestsNearMeFragment;
import com.ic.fragment.VideoFragment;
import com.ic.gcm.PushMessageReceiver;
import com.ic.helper.ClearCacheService;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperRequest;
import com.ic.location.AppStartLocationService;
import com.ic.location.LocationMonitorService;
import com.ic.location.LocationService;
import com.ic.objects.InMediaGet;
import com.ic.objects.MediaFullInfo;
import com.ic.objects.MediaObject;
import com.ic.objects.Out;
import com.ic.objects.OutMediaGet;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Main activity contain sliding menu and replace fragment.
 */
public class MainActivity extends ParentFragmentActivity {
    private FriendsAddFragment friendsAddFragment;
    private ImageView avatar;
    private DrawerLayout drawerLayout;

    private DrawerAdapter drawerAdapter;
    private ProfileEditFragment profileEditCallbackFragment;
    private FrameLayout drawerLeft;
    private ActionBarDrawerToggle drawerToggle;
    private ListView drawerList;
    /**
     * Replaced by a new instance on every onStart and unregistered in onStop.
     */
    private PushMessageReceiver pushReceiver;
    private VideoFragment videoFragment;
    private ParentConfirmFragment parentConfirmFragment;
    private TextView userTextView;
    private GalleryFragment galleryFragment;
    /**
     * When set, this fragment gets the first chance to consume a back press once the drawer is
     * closed.
     */
    private RequestsNearMeFragment requestsNearMeFragment;
    /**
     * While non-null, every back press that reaches this fragment's step is ignored, so neither
     * the back stack nor the activity is touched.
     */
    private Fragment noBackPressedFragment;

    /**
     * Used only to broadcast Google+ invite results to the invite screen.
     */
    private LocalBroadcastManager gPInviteBroadcaster;
    /**
     * Registered for ClearCacheService.CLEAR_CACHE_TIME only between onStart and onStop, so
     * cache-clear broadcasts sent while stopped do not refresh the avatar.
     */
    private BroadcastReceiver clearCacheReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.v("onCreate");
        setContentView(R.layout.act_main);
        startService(new Intent(this, LocationService.class));
        startService(new Intent(this, LocationMonitorService.class));
        // The image loader is set up before the UI and avatar code below runs.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        initUI();
        // Only shows a prompt; the drawer and default fragment are still set up whether or not
        // location is enabled.
        checkLocationSettings();
        addDefaultFragment();
        loadAvatar();

        // Kept for onActivityResult, which sends the Google+ invite broadcast through it.
        gPInviteBroadcaster = LocalBroadcastManager
                .getInstance(MainActivity.this);

        // Setup receiver
        clearCacheReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Re-reads the stored image URI and avatar so the drawer picture is rebuilt after
                // a cache clear.
                loadAvatar();
            }
        };
    }

    /**
     * Called from every onResume, so the service receives a new start intent each time the screen
     * returns to the foreground.
     */
    private void startUpdateLocationService() {
        startService(new Intent(this, AppStartLocationService.class));
    }

    /**
     * Replace first fragment.
     */
    private void addDefaultFragment() {
        // Opens the same screen as the requests-near-me drawer item, which is also the only item a
        // user who is not logged in may open.
        HelperFragments.openFragment(this, Constants.MENU_ITEM_REQUESTS_NEAR_ME, null);
    }

    /**
     * Init UI before activity start.
     */
    private void initUI() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        drawerLeft = (FrameLayout) findViewById(R.id.drawer_frame);
        avatar = (ImageView) findViewById(R.id.drawer_avatar);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        userTextView = (TextView) findViewById(R.id.drawer_avatar_name);
        String[] fragmentTitles = getResources().getStringArray(R.array.menu_items);
        drawerAdapter = new DrawerAdapter(this, fragmentTitles);
        drawerList.setAdapter(drawerAdapter);
        // onDrawerClickListener is a field initializer, so it is already assigned here even though
        // it is declared further down.
        drawerList.setOnItemClickListener(onDrawerClickListener);

        initActionBar();
        // The toggle must exist before onPostCreate, onConfigurationChanged and
        // onOptionsItemSelected run, because all three use it without a null check.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.drawable.ic_drawer, R.string.drawer_open,
                R.string.drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                // Invalidating the options menu makes the action bar rebuild its items for the new
                // drawer state.
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        setUsername();
    }

    /**
     * Check if location is disabled.
     */
    private void checkLocationSettings() {
        if (!AppUtil.isLocationEnabled()) {
            showLocationSettingsDialog(getString(R.string.location_disabled));
        }
    }

    /**
     * Set username at sliding menu.
     */
    public void setUsername() {
        if (userTextView != null) {
            userTextView.setText(Preferences.getUsername());
        }
    }

    /**
     * Init action bar.
     */
    private void initActionBar() {
        // Only turns on the home button; the five-argument overload below sets icons, background
        // and the drawer indicator.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Changes only the lock mode and leaves the drawer indicator as it is; setDrawerIndicator
     * changes both together.
     */
    public void enableSideMenu(boolean enable) {
        int lockMode;
        if (enable) {
            lockMode = DrawerLayout.LOCK_MODE_UNLOCKED;
        } else {
            lockMode = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        }

        drawerLayout.setDrawerLockMode(lockMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every branch except the last, where the superclass result is returned
        // when the drawer toggle does not handle the item.
        boolean result = true;

        // Setting the flag does not consume the item: since it is not home, it falls through to
        // the drawer toggle and then to super, which passes it on to fragment menus.
        if (item.getItemId() == R.id.menu_new_req_adv) {
            /*
             * This is used to check whether or not new request screen is open
             * from the menu.
             */
            NewRequestAdvancedFragment.isNewRequestAdvansedRunning = true;
        }

        if (item.getItemId() == android.R.id.home
                && NewRequestAdvancedFragment.isNewRequestAdvansedRunning) {
            /*
             * Home pressed while the new request screen is open: clear the
             * flag and go back.
             */
            NewRequestAdvancedFragment.isNewRequestAdvansedRunning = false;
            // Calling super skips the drawer, near-me, gallery and keyboard steps of this class's
            // onBackPressed and goes straight to the default back behaviour.
            super.onBackPressed();

        } else {
            // With the drawer indicator hidden, home shows a back arrow and behaves like the back
            // key, using this class's full back chain. It is consumed here: passed on, it would reach
            // the fragment now on top, and one that also treats home as back would go back again.
            if (!drawerToggle.isDrawerIndicatorEnabled()
                    && item.getItemId() == android.R.id.home) {
                onBackPressed();
            } else {
                if (!drawerToggle.onOptionsItemSelected(item)) {
                    result = super.onOptionsItemSelected(item);
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the activity's state is restored, so the indicator matches whether the drawer
        // is open.
        drawerToggle.syncState();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle reload its resources after rotation or another configuration change.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    private void selectMenuItem(int position) {

        // The logout row is handled before the demo-mode check, so it works whether or not the
        // user is logged in.
        if (position == Constants.MENU_ITEM_LOGOUT) {
            logout();

        } else {
            openFragmentFromDrawer(position);
        }
    }

    private void openFragmentFromDrawer(int position) {
        // Demo mode means no login is stored in preferences.
        boolean isDemoMode = !Preferences.isLogin();

        // In demo mode, any row other than requests near me logs out, which clears preferences and
        // opens the sign-up screen instead of the chosen fragment.
        if (position != Constants.MENU_ITEM_REQUESTS_NEAR_ME && isDemoMode) {
            logout();

        } else {
            HelperFragments.openFragment(this, position, null);

            // Checking the row and closing the drawer happen only when a fragment was actually
            // opened.
            drawerList.setItemChecked(position, true);
            drawerLayout.closeDrawer(drawerLeft);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Only the action bar title changes, since the superclass setTitle is not called.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Setup action bar.
     *
     * @param isShow                Show if true.
     * @param title                 Title.
     * @param fragmentWithMenu      Fragment that have menu.
     * @param isEnabledDrawer       If true show drawer indicator.
     * @param isFirstLevelFragment  If true open menu fragment else back button.
     */
    public void initActionBar(boolean isShow, String title, Fragment fragmentWithMenu, boolean isEnabledDrawer, boolean isFirstLevelFragment) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (fragmentWithMenu != null) {
                // Without this, the fragment's options menu items would not be added to the action
                // bar.
                fragmentWithMenu.setHasOptionsMenu(true);
            }
            HelperCommon.setActionBarIcon(this, AppUtil.getDrawableRes(R.drawable.ic_launcher));
            actionBar.setBackgroundDrawable(AppUtil.getDrawableRes(R.drawable.ab_blue));
            actionBar.setHomeButtonEnabled(true);
            // First-level screens show the drawer icon on the home button; deeper screens show a
            // white back arrow.
            if (isFirstLevelFragment) {
                HelperCommon.setupBackButton(this, R.drawable.ic_drawer);
            } else {
                HelperCommon.setupBackButton(this, R.drawable.back_up_white);
            }
            if (isShow) {
                actionBar.show();
                if (title != null) {
                    setTitle(title);
                }
                // When the bar is hidden, the drawer indicator and lock mode keep their previous
                // state.
                setDrawerIndicator(isEnabledDrawer);
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Set action bar enable or disable.
     *
     * @param enable If true actionbar is enable.
     */
    public void setActionBarEnable(boolean enable) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(enable);
        }
    }

    /**
     * Set drawer indicator visibility.
     *
     * @param isEnabledDrawer If true drawer indicator is shown.
     */
    public void setDrawerIndicator(boolean isEnabledDrawer) {
        if (drawerToggle != null) {
            // With the indicator off, a home tap takes the back branch in onOptionsItemSelected
            // instead of opening the drawer.
            drawerToggle.setDrawerIndicatorEnabled(isEnabledDrawer);
        }
        if (drawerLayout != null) {
            if (isEnabledDrawer) {
                // The lock mode follows the indicator so the drawer cannot be swiped open while
                // the back arrow is shown.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    /**
     * Load avatar in sliding menu.
     */
    public void loadAvatar() {
        // The avatar is 45% of the drawer width, truncated to an int; a 250 px drawer gives 112.5,
        // which becomes 112.
        int size = (int)(AppUtil.getDimenRes(R.dimen.drawer_width)*0.45);
        // A local photo stored by its URI takes priority; if no bitmap can be loaded from it, the
        // stored avatar is drawn instead.
        Bitmap imageBitmap = TakePhotoUtils.getInstance().getBitmap(Uri.parse(Preferences.getUserImageUri()));
        if (imageBitmap != null) {
            avatar.setImageBitmap(HelperImage.getRoundedShape(imageBitmap,
                    size, Preferences.getFulfilled(), Preferences.getRating(),
                    false, false, AppUtil.getColorRes(R.color.circle_karma_background_gray)));
        } else {
            HelperImage.setRoundImageWithKarma(avatar, Preferences.getAvatar(), Preferences.getFulfilled(), Preferences.getRating(), false, size,
                    false, null, AppUtil.getColorRes(R.color.circle_karma_background_gray));
        }
    }

    /**
     * Logout action. Remove all preferences and close all opening session.
     */
    public void logout() {
        // Preferences are wiped first, so isLogin is false from here on and drawer items other
        // than requests near me will log out again.
        AppUtil.removeAllPrefs();
        ImageLoader.getInstance().clearDiscCache();
        ImageLoader.getInstance().clearMemoryCache();
        UtilFacebook.closeSession();
        UtilTwitter.close();
        startActivity(new Intent(this, SocialSignUpActivity.class));
        // Finishing removes the main screen, so back from the sign-up screen does not return here.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Records this activity as the current one for AppUtil.
        AppUtil.setLastActivity(this);
        L.v("");
        setPushListener();

        // Paired with the unregister in onStop; both use the same LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                clearCacheReceiver, new IntentFilter(ClearCacheService.CLEAR_CACHE_TIME));
    }

    @Override
    protected void onResume() {
        // Push handling runs before super.onResume, so fragments opened for a push are requested
        // before the activity is fully resumed.
        checkForPush();
        startUpdateLocationService();
        super.onResume();
    }

    @Override
    protected void onStop() {
        L.v("onStop");
        // Any failure while unregistering is ignored so that the flag is still cleared and the
        // local receiver is still unregistered.
        try {
            this.unregisterReceiver(pushReceiver);
        } catch (Exception e) {
        }
        // Cleared here so that other code sees the main screen as not running until the next
        // onStart.
        Constants.IS_MAIN_ACTIVITY_STARTED = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                clearCacheReceiver);
        super.onStop();
    }

    /**
     * Check if have some push.
     */
    private void checkForPush() {
        // getIntent is the launching intent, so the same push extras are seen again on each
        // resume.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if ((bundle != null) && (bundle.containsKey(Constants.EXTRA_PUSH_TYPE))
                && (bundle.containsKey(Constants.EXTRA_PUSH_ID))) {

            // Message pushes are handled on every resume; any other type is handled only while its
            // id is not yet recorded as opened. For example, a request push with id 42 opens once,
            // after which 42 is stored and later resumes skip it.
            if ((Integer.parseInt(bundle
                    .getString(Constants.EXTRA_PUSH_TYPE)) == Constants.PUSH_TYPE_MESSAGE_RECEIVED)
                    || !Preferences
                    .pushIsOpened(bundle
                            .getString(Constants.EXTRA_PUSH_ID))) {
                // Bundle.getInt returns 0 when the notification id extra is absent.
                onPushReceived(
                        bundle.getString(Constants.EXTRA_PUSH_TYPE),
                        bundle.getString(Constants.EXTRA_PUSH_ID),
                        bundle.getInt(Constants.PUSH_NOTIFICATION_ID));
                // The id is recorded even for message pushes, which are handled again anyway
                // because of the first condition.
                Preferences
                        .addOpenedPushId(bundle
                                .getString(Constants.EXTRA_PUSH_ID));

                /* Flurry Analytics Event */
                logFlurryEventRequestSelected();

                /* Flurry Analytics Event */
                logFlurryEventAppLaunch();

            }
        }
    }

    /**
     * Open the screen that matches a received push.
     *
     * @param pushType       Type of push.
     * @param pushId         Id of the pushed item.
     * @param notificationId Id of the notification to cancel.
     */
    public void onPushReceived(String pushType, String pushId,
                               int notificationId) {
        L.v("onPushReceived:" + pushType + ":" + pushId);
        // Every fragment opened directly from this switch receives the push id under
        // EXTRA_PUSH_ID.
        Bundle bundle = new Bundle();
        bundle.putString(Constants.EXTRA_PUSH_ID, pushId);
        try {
            switch (Integer.parseInt(pushType)) {
                case Constants.PUSH_TYPE_REQUEST_RECEIVED:
                    HelperFragments.openFragment(this,
                            Constants.FRAGMENT_REQUEST_RECEIVED, bundle);
                    break;
                case Constants.PUSH_TYPE_MESSAGE_RECEIVED:
                    HelperFragments.openFragment(this,
                            Constants.FRAGMENT_CHAT, bundle);
                    break;
                case Constants.PUSH_TYPE_INVITATION_RECEIVED:
                    HelperFragments.openFragment(this,
                            Constants.FRAGMENT_FRIEND_REQUEST, bundle);
                    break;
                case Constants.PUSH_TYPE_MEDIA_RECEIVED:
                    // Media pushes first fetch the media from the server; the fragment is opened
                    // from the request callback.
                    getMediaObjectById(pushId);
                    break;
                case Constants.PUSH_TYPE_RESPOND_RECEIVED:
                    // This branch passes no push id; it only shows a please-wait dialog while
                    // HelperRequest picks the activity to start.
                    HelperRequest
                            .startMainOrResponseActivity(
                                    this,
                                    AppUtil.getProgressDialog(this,
                                            AppUtil.getStringRes(R.string.dialog_please_wait)));
                    break;

                default:
                    // An unknown type opens nothing, but its notification is still cancelled
                    // below.
                    break;
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
            // A push type that is not a number returns before cancelling, so its notification
            // stays visible.
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Get media object with id.
     *
     * @param pushId Id of media.
     */
    private void getMediaObjectById(final String pushId) {
        // The push id is parsed again here as the media id, shown with a loading dialog while the
        // request runs.
        Requester.mediaGet(new InMediaGet(Integer.parseInt(pushId)),
                AppUtil.getProgressDialog(this, R.string.loading_),
                new Web.RequestTaskCompleteListener<OutMediaGet>() {

                    @Override
                    public void onTaskComplete(Out result) {
                        // Nothing is opened when isResponseValid rejects the result.
                        if (HelperRequest.isResponseValid(result, MainActivity.this, null)) {
                            MediaFullInfo media = ((OutMediaGet) result).media;
                            Bundle bundle = new Bundle();
                            // The server's MediaFullInfo is wrapped in a MediaObject so it can be
                            // passed as a Parcelable to the single-media fragment.
                            bundle.putParcelable(Constants.EXTRA_MEDIA, new MediaObject(media));
                            HelperFragments.openFragment(MainActivity.this, Constants.FRAGMENT_MEDIA_SINGLE, bundle);
                        }
                    }
                });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass runs first, before any of the routing below.
        super.onActivityResult(requestCode, resultCode, data);
        L.d("onActivityResult resultCode = " + resultCode);
        L.d("onActivityResult requestCode = " + requestCode);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ProfileEditFragment.COVER_PHOTO_FROM_GALLERY:
                    L.v("COVER_PHOTO_FROM_GALLERY");
                    // Results are not handed to the profile fragment directly but sent as local
                    // broadcasts; the gallery cases add the picked URI as a string, while the
                    // camera cases send only the from-gallery flag set to false.
                    Intent coverGalleryIntent = new Intent(ProfileEditFragment.PHOTO_EDIT_ACTION);
                    coverGalleryIntent.putExtra(ProfileEditFragment.PHOTO_EDIT_FROM_GALLERY, true);
                    coverGalleryIntent.putExtra(ProfileEditFragment.DATA_FROM_GALLERY, data.getData().toString());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(coverGalleryIntent);
                    break;
                case ProfileEditFragment.USER_PHOTO_FROM_CAMERA:
                    L.v("USER_PHOTO_FROM_CAMERA");
                    Intent editCameraIntent = new Intent(ProfileEditFragment.PHOTO_EDIT_ACTION);
                    editCameraIntent.putExtra(ProfileEditFragment.PHOTO_EDIT_FROM_GALLERY, false);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(editCameraIntent);
                    break;
                case ProfileEditFragment.USER_PHOTO_FROM_GALLERY:
                    L.v("USER_PHOTO_FROM_GALLERY");
                    Intent editGalleryIntent = new Intent(ProfileEditFragment.PHOTO_EDIT_ACTION);
                    editGalleryIntent.putExtra(ProfileEditFragment.PHOTO_EDIT_FROM_GALLERY, true);
                    editGalleryIntent.putExtra(ProfileEditFragment.DATA_FROM_GALLERY, data.getData().toString());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(editGalleryIntent);
                    break;
                case ProfileEditFragment.COVER_PHOTO_FROM_CAMERA:
                    L.v("COVER_PHOTO_FROM_CAMERA");
                    Intent coverCameraIntent = new Intent(ProfileEditFragment.PHOTO_EDIT_ACTION);
                    coverCameraIntent.putExtra(ProfileEditFragment.PHOTO_EDIT_FROM_GALLERY, false);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(coverCameraIntent);
                    break;
                case NewRequestAdvancedFragment.ATTACH_PHOTO_FROM_CAMERA:
                    L.v("ATTACH_PHOTO_FROM_CAMERA");
                    // Photo attachments for a new request use the same pattern with their own
                    // action and extras.
                    Intent attachCameraIntent = new Intent(NewRequestAdvancedFragment.PHOTO_RECEIVED_ACTION);
                    attachCameraIntent.putExtra(NewRequestAdvancedFragment.PHOTO_RECEIVED_FROM_GALLERY, false);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(attachCameraIntent);
                    break;
                case NewRequestAdvancedFragment.ATTACH_PHOTO_FROM_GALLERY:
                    L.v("ATTACH_PHOTO_FROM_GALLERY");
                    Intent attachGalleryIntent = new Intent(NewRequestAdvancedFragment.PHOTO_RECEIVED_ACTION);
                    attachGalleryIntent.putExtra(NewRequestAdvancedFragment.PHOTO_RECEIVED_FROM_GALLERY, true);
                    attachGalleryIntent.putExtra(NewRequestAdvancedFragment.DATA_FROM_GALLERY, data.getData().toString());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(attachGalleryIntent);
                    break;
                case VideoFragment.REQUEST_VIDEO_CAPTURE:
                    // A missing data intent is passed on as a null URI.
                    videoFragment.reviewVideo(data != null ? data.getData() : null);
                    break;
                case UtilFacebook.FACEBOOK_REQUEST_CODE:
                    utilFacebook.onActivityResult(requestCode, resultCode, data);
                    break;
                case UtilGooglePlus.GOOGLE_PLUS_REQUEST_CODE:
                    utilGooglePlus.handleActivityResult(requestCode, resultCode, data);
                    break;
                default:
                    // Google+ invite request codes start at 9913, offset by friend position
                    if (requestCode >= UtilGooglePlus.GOOGLE_PLUS_INVITE_REQUEST_CODE) {
                        Intent intent = new Intent(
                                UtilGooglePlus.GOOGLE_PLUS_INVITE);
                        intent.putExtra(
                                FriendsAddFragment.FRIEND_INVITE_POSITION,
                                requestCode
                                        - UtilGooglePlus.GOOGLE_PLUS_INVITE_REQUEST_CODE);
                        gPInviteBroadcaster.sendBroadcast(intent);
                    }
                    break;
            }
        }

        // On cancel only video capture and Facebook are handled; cancelled photo picks and Google+
        // invites send nothing.
        if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case VideoFragment.REQUEST_VIDEO_CAPTURE:
                    videoFragment.cancelVideo();
                    break;
                case UtilFacebook.FACEBOOK_REQUEST_CODE:
                    utilFacebook.onActivityResult(requestCode, resultCode, data);
                    break;
                default:
                    break;
            }
        }

    }

    public void setProfileEditCallback(ProfileEditFragment profileEditCallback) {
        this.profileEditCallbackFragment = profileEditCallback;
    }

    /**
     * Update requests near me icon.
     *
     * @param count New icon number.
     */
    public void updateCounterRequestsNearMe(int count) {
        // The preference is written and the drawer redrawn only when the count changes; calling
        // with 3 twice from 0 writes once and refreshes once.
        if (count != Preferences.getCountRequestsNearMe()) {
            Preferences.setCountRequestsNearMe(count);
            if (drawerAdapter != null) {
                drawerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Update my requests icon.
     *
     * @param count New icon number.
     */
    public void updateCounterMyRequests(int count) {
        if (count != Preferences.getCountMyRequests()) {
            Preferences.setCountMyRequests(count);
            if (drawerAdapter != null) {
                drawerAdapter.notifyDataSetChanged();
            }
        }
    }

    private void setPushListener() {
        // A new receiver is made and registered on each onStart; the flag is raised before
        // registering.
        pushReceiver = new PushMessageReceiver(this);
        Constants.IS_MAIN_ACTIVITY_STARTED = true;
        // This receiver is registered on the activity context and not through
        // LocalBroadcastManager, unlike the clear-cache receiver.
        registerReceiver(pushReceiver, new IntentFilter(Constants.PUSH_RECEIVED));
    }

    private void showLocationSettingsDialog(String text) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(text);
        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        adb.setPositiveButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                // Opens the system location settings; nothing here checks the setting again when
                // the user comes back.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        adb.show();
    }

    /**
     * Item click listener for the drawers ListView.
     */
    AdapterView.OnItemClickListener onDrawerClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Both logout and fragment rows go through selectMenuItem.
            selectMenuItem(position);
        }
    };

    public void setVideoFragmentCallback(VideoFragment videoFragment) {
        // Video capture results in onActivityResult go to the fragment stored here.
        this.videoFragment = videoFragment;
    }

    public void setFriendsAddFragment(FriendsAddFragment friendsAddFragment) {
        this.friendsAddFragment = friendsAddFragment;
    }

    @Override
    protected void onDestroy() {
        L.v("onDestroy");

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // 1) NEWS FEED, REQUEST AN ACTION FRAGMENT - CLOSE IF OPEN SLIDE MENU
        if (drawerLayout.isDrawerOpen(drawerLeft)) {
            drawerLayout.closeDrawer(drawerLeft);
        }
        // 2) REQUEST NEARME FRAGMENT - ONBACKPRESSED ACTION
        else if (requestsNearMeFragment != null
                && requestsNearMeFragment.onBackPressed()) {
        }
        // 3) FRAGMENT WITHOUT BUTTON BACK
        else if (noBackPressedFragment != null) {

        }
        else {
            // 4) PARENT CONFIRM FRAGMENT - ACTION BAR FROM FRAGMENT
            if (parentConfirmFragment != null) {
                // Restoring the confirm fragment's action bar does not consume the press; the
                // reference is cleared so it happens only once, and the gallery or default step
                // below still runs.
                parentConfirmFragment.initActionBar();
                parentConfirmFragment = null;
            }
            // 5) GALLERY FRAGMENT - ON BACK PRESSED
            if (galleryFragment != null && galleryFragment.isInFolder) {
                galleryFragment.onBackPressed();
            }
            // OTHER FRAGMENT
            else {
                // Close keyboard if it opened
                AppUtil.hideKeyboard(this);
                // With the keyboard hidden, the default behaviour pops the fragment back stack or
                // finishes the activity.
                super.onBackPressed();
            }
        }
    }

    public void setParentConfirmFragment(
            ParentConfirmFragment parentConfirmFragment) {
        // Read once by the next back press that reaches the default step, then cleared there.
        this.parentConfirmFragment = parentConfirmFragment;
    }

    public void setGalleryFragmentActive(GalleryFragment galleryFragment) {
        // Only consulted on back presses, and only while its isInFolder is true.
        this.galleryFragment = galleryFragment;
    }

    public void setRequestsNearMeFragment(
            RequestsNearMeFragment requestsNearMeFragment) {
        this.requestsNearMeFragment = requestsNearMeFragment;

    }

    public void setNoBackPressedFragmentActive(Fragment noBackPressedFragment) {
        // Passing null re-enables normal back handling.
        this.noBackPressedFragment = noBackPressedFragment;
    }

    /* Log an app launched event in flurry analytics. */
    private void logFlurryEventAppLaunch() {
        // Logged once per push handled in checkForPush.
        FlurryAgent.logEvent(EventAppLaunched.EVENT_NAME, EventAppLaunched.getArticleParams(EventAppLaunched.TYPE_PUSH));
    }

    /* Log a request selected event in flurry analytics. */
    private void logFlurryEventRequestSelected() {
        // Logged for every handled push, whatever its type.
        FlurryAgent.logEvent(EventRequestSelected.EVENT_NAME, EventRequestSelected.getArticleParams(EventRequestSelected.TYPE_PUSH));
    }
}
