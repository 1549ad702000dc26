/*
 * Shows a list of people the user can invite, taken from one of four tabs: Facebook friends,
 * Twitter (paged through the adapter), Google+ people, or phone-book contacts with a mobile
 * number. onCreateView inflates the layout, then init reads the stored ids, wires the views,
 * builds the adapter with a load-more footer and opens the first tab whose id is stored. Each
 * source runs asynchronously and ends in a callback here (onGetFacebookFriends, onLoaded,
 * googleLoadPeopleListener, or the AsyncTask's onPostExecute). Most of these callbacks clear the
 * shared friendsList in place and notify friendsAdapter; the Twitter one instead binds a new
 * adapter over that same list. A debounced text watcher filters the adapter, and a local broadcast
 * receiver, live between onStart and onStop, marks Google+ invites as sent.
 */
package com.ic.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.ic.R;
import com.ic.adapter.FriendsAddAdapter;
import com.ic.gui.MainActivity;
import com.ic.helper.HelperCommon;
import com.ic.objects.UserShortInfo;
import com.ic.social.FacebookProfile;
import com.ic.social.OnFacebookGetFriendsListener;
import com.ic.social.OnTwitterLoadingFinishedListener;
import com.ic.social.UtilFacebook;
import com.ic.social.UtilGooglePlus;
import com.ic.social.UtilTwitter;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.util.L;
import com.ic.util.Preferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import twitter4j.Twitter;

/**
 * The fragment is its own tab click listener and its own Twitter, Google API and Facebook
 * callback, so every network's result comes back to this object.
 */
public class FriendsAddFragment extends Fragment implements View.OnClickListener, OnTwitterLoadingFinishedListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnFacebookGetFriendsListener {

    /**
     * Intent extra read by gPInviteReceiver; if the extra is absent, -1 is passed on to the
     * adapter.
     */
    public static final String FRIEND_INVITE_POSITION = "FRIEND_INVITE_POSITION";

    // gui
    private ImageView facebookTabIv, twitterTabIv, googleTabIv, contactsTabIv;
    /**
     * Indicator images under the four tabs; setVisibility shows exactly one of them at a time.
     */
    private ImageView facebookTabCursorIv, twitterTabCursorIv, googleTabCursorIv, contactsTabCursorIv;
    private View rootView;
    private ArrayList<ImageView> cursors = new ArrayList<ImageView>();
    private MainActivity mainActivity;
    private FriendsAddAdapter friendsAdapter;
    private ProgressDialog progressDialog;
    /**
     * Single shared instance handed out by instance(); its fields live across view recreations of
     * the same object.
     */
    private static FriendsAddFragment fragment;
    /**
     * Empty values mean the account is not linked, which makes the tab show the link dialog
     * instead of loading.
     */
    private String idFacebook, idGooglePlus;
    public String idTwitter;
    private ListView listView;
    /**
     * The adapter is built over this list object, so loaders change its contents with clear/addAll
     * instead of assigning a new list; only initFriendsList replaces it, right before creating the
     * adapter.
     */
    private List<UserShortInfo> friendsList = new ArrayList<UserShortInfo>();
    public EditText etFilter;
    private ImageButton ibSearchCancel;
    /**
     * Views inside the list footer: the whole footer row, its loading state and its add row.
     */
    private View rlLoadMore, rlLoadMoreLoading, rlLoadMoreAdd;
    private TextView tvLoadMoreText;
    private BroadcastReceiver gPInviteReceiver;
    private UtilFacebook utilFacebook;
    private UtilGooglePlus utilGooglePlus;

    /**
     * Creates the fragment on the first call; every later call returns that same object, including
     * whatever state its previous view left in the fields.
     */
    public static FriendsAddFragment instance() {
        if (fragment == null) {
            fragment = new FriendsAddFragment();
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fr_friends_add, container, false);
        // The cast requires the hosting activity to be a MainActivity, otherwise it throws
        // ClassCastException.
        mainActivity = (MainActivity) getActivity();
        mainActivity.initActionBar(true, mainActivity.getString(R.string.invite_friend), this, false, false);
        HelperCommon.setActionBarIcon(mainActivity, AppUtil.getDrawableRes(R.drawable.ic_launcher_reverse));
        progressDialog = AppUtil.getProgressDialog(mainActivity, R.string.loading_);
        // Created before init, so it already exists when onStart registers it. friendsAdapter is
        // set in init, which also runs before onStart.
        gPInviteReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                friendsAdapter.sendInviteSuccessful(intent.getIntExtra(FRIEND_INVITE_POSITION, -1));
            }
        };
        // Must run after rootView is inflated, because every lookup in initUI searches rootView.
        init();
        return rootView;
    }

    /**
     * Initialize the data
     */
    private void init() {
        // Ids are read again on each view creation, so a link made while away is picked up.
        idFacebook = Preferences.getFI();
        idTwitter = Preferences.getTI();
        idGooglePlus = Preferences.getGI();
        // Order matters: the cursor fields must be found before fillCursorsList, and the adapter
        // and footer must exist before checkSocialLoginToken, because handleSocialClick uses both.
        initUI();
        fillCursorsList();
        initFriendsList();
        checkSocialLoginToken();
    }

    /**
     * Initialize the user interface
     */
    private void initUI() {
        facebookTabIv = (ImageView) rootView.findViewById(R.id.fr_friends_add_facebook_iv);
        twitterTabIv = (ImageView) rootView.findViewById(R.id.fr_friends_add_twitter_iv);
        googleTabIv = (ImageView) rootView.findViewById(R.id.fr_friends_add_google_iv);
        contactsTabIv = (ImageView) rootView.findViewById(R.id.fr_friends_add_contact_iv);
        facebookTabCursorIv = (ImageView) rootView.findViewById(R.id.fr_friends_add_facebook_cursor_iv);
        twitterTabCursorIv = (ImageView) rootView.findViewById(R.id.fr_friends_add_twitter_cursor_iv);
        googleTabCursorIv = (ImageView) rootView.findViewById(R.id.fr_friends_add_google_cursor_iv);
        contactsTabCursorIv = (ImageView) rootView.findViewById(R.id.fr_friends_add_contacts_cursor_iv);
        listView = (ListView) rootView.findViewById(R.id.fr_friends_add_lv);
        etFilter = (EditText) rootView.findViewById(R.id.fr_friends_add_et_search);
        ibSearchCancel = (ImageButton) rootView.findViewById(R.id.fr_friends_add_ib_search_cancel);
        // The cancel button and the text watcher share clearSearch and filterList to keep the
        // button in sync with the filter text.
        ibSearchCancel.setOnClickListener(onFilterClickListener);
        etFilter.addTextChangedListener(textWatcher);

        // All four tabs go to onClick, which tells them apart by view id.
        facebookTabIv.setOnClickListener(this);
        twitterTabIv.setOnClickListener(this);
        googleTabIv.setOnClickListener(this);
        contactsTabIv.setOnClickListener(this);
    }

    /**
     * Clean the search filter
     */
    private void clearSearch() {
        // Setting empty text fires textWatcher, which re-filters with "" after its delay.
        etFilter.setText("");
        ibSearchCancel.setVisibility(View.GONE);
    }

    /**
     * Implementation of OnClickListener
     */
    @Override
    public void onClick(View v) {
        // Old entries are removed and shown as gone before the new tab starts loading, so one
        // network's people never show under another's tab.
        friendsList.clear();
        friendsAdapter.notifyDataSetChanged(true);
        handleSocialClick(v);
    }

    /**
     * Handle the click depending of social network
     */
    private void handleSocialClick(View v) {
        // Every tab switch hides the footer and resets the filter; a Twitter list brings the
        // footer back through initLoadMoreLayout.
        initLoadMoreLayout(false, false);
        clearSearch();
        // Each network tab highlights its cursor, then either offers to link the account or loads
        // straight away. The contacts tab always loads.
        switch (v.getId()) {
            case R.id.fr_friends_add_facebook_iv:
                setVisibility(facebookTabCursorIv.getId());
                if (AppUtil.isEmpty(idFacebook)) {
                    showAlertDialog(Constants.TYPE_FACEBOOK);
                } else {
                    loadFacebookFriends();
                }
                break;

            case R.id.fr_friends_add_twitter_iv:
                setVisibility(twitterTabCursorIv.getId());
                if (AppUtil.isEmpty(idTwitter)) {
                    showAlertDialog(Constants.TYPE_TWITTER);
                } else {
                    loadTwitterFriends();
                }
                break;

            case R.id.fr_friends_add_google_iv:
                setVisibility(googleTabCursorIv.getId());
                if (AppUtil.isEmpty(idGooglePlus)) {
                    showAlertDialog(Constants.TYPE_GOOGLE_PLUS);
                } else {
                    loadGoogleFriends();
                }
                break;

            case R.id.fr_friends_add_contact_iv:
                setVisibility(contactsTabCursorIv.getId());
                // Shown here because loadPhoneBook's onPostExecute is what dismisses it.
                AppUtil.showProgressDialog(progressDialog);
                loadPhoneBook();
                break;

            default:
                break;
        }
    }

    /**
     * Set visibility of search tab cursor
     */
    private void setVisibility(int id) {
        // Cursors are matched by view id; INVISIBLE rather than GONE keeps each cursor's space, so
        // the tab row does not shift.
        for (ImageView cursor : cursors) {
            if (cursor.getId() == id) {
                cursor.setVisibility(View.VISIBLE);
            } else {
                cursor.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows alert dialog
     *
     * @see AlertDialog
     */
    private void showAlertDialog(int index) {
        // For a type with no case in getPositiveButtonListener this is null, and the positive
        // button then just closes the dialog.
        DialogInterface.OnClickListener listener = getPositiveButtonListener(index);
        TextView messageTv = new TextView(mainActivity);
        // Html.fromHtml lets the string resource carry markup.
        messageTv.setText(Html.fromHtml(getString(R.string.fr_friends_account_is_absent)));
        messageTv.setPadding(10, 10, 10, 10);
        messageTv.setTextSize(18);
        messageTv.setGravity(Gravity.CENTER);
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity).setNegativeButton(
                R.string.fr_friends_negative_btn_text, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.fr_friends_positive_btn_text, listener).setView(messageTv);
        builder.show();
    }

    /**
     * Return positive button listener of AlertDialog depending on socialnetwork
     *
     * @return DialogInterface.OnClickListener
     */
    private DialogInterface.OnClickListener getPositiveButtonListener(int index) {
        // Facebook and Twitter check for a network connection first and show a toast without one;
        // the Google+ listener starts loading with no such check.
        DialogInterface.OnClickListener listener = null;
        switch (index) {
            case Constants.TYPE_FACEBOOK:
                listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!AppUtil.hasInternetConnection()) {
                            AppUtil.showShortToast(R.string.no_internet_connection);
                        } else {
                            loadFacebookFriends();
                        }
                    }
                };
                break;

            case Constants.TYPE_TWITTER:
                listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!AppUtil.hasInternetConnection()) {
                            AppUtil.showShortToast(R.string.no_internet_connection);
                        } else {
                            // When login succeeds the result arrives in onLoaded, which builds the
                            // Twitter adapter.
                            UtilTwitter.loginOrAuthorize(mainActivity, FriendsAddFragment.this, progressDialog);
                        }
                    }
                };
                break;

            case Constants.TYPE_GOOGLE_PLUS:
                listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadGoogleFriends();
                    }
                };
                break;

            default:
                break;
        }
        return listener;
    }

    /**
     * Loads Facebook friends
     */
    private void loadFacebookFriends() {
        // A new helper on each load is kept in the field because onGetFacebookFriends uses that
        // same helper to build avatar URLs.
        utilFacebook = new UtilFacebook(mainActivity, this, progressDialog);
        mainActivity.initFacebook(utilFacebook);
        utilFacebook.getFriends();
    }

    @Override
    public void onGetFacebookFriends(ArrayList<FacebookProfile> facebookFriends) {
        List<UserShortInfo> facebookFriendsList = new ArrayList<UserShortInfo>();
        UserShortInfo friendInfo;
        for (FacebookProfile facebookFriend : facebookFriends) {
            friendInfo = new UserShortInfo();
            friendInfo.UI = facebookFriend.id;
            friendInfo.FI = friendInfo.UI;
            friendInfo.Username = facebookFriend.name;
            friendInfo.avatar = utilFacebook.getImageUrl(facebookFriend.id);
            facebookFriendsList.add(friendInfo);
            Collections.sort(facebookFriendsList);
            L.d("uid: " + friendInfo.UI);
            L.d("name: " + friendInfo.Username);
            L.d("pic_big: " + friendInfo.avatar);
        }

        // Contents are replaced in place, because friendsAdapter holds a reference to friendsList
        // itself.
        friendsList.clear();
        friendsList.addAll(facebookFriendsList);
        friendsAdapter.notifyDataSetChanged(true);
        friendsAdapter.setFriendsType(Constants.TYPE_FACEBOOK);
    }

    /**
     * Same entry point as the link dialog; the result also comes back through onLoaded.
     */
    private void loadTwitterFriends() {
        UtilTwitter.loginOrAuthorize(mainActivity, this, progressDialog);
    }

    /**
     * Loads Google plus friends
     */
    private void loadGoogleFriends() {
        L.d("loadGoogleFriends");
        // Shown here and dismissed by googleLoadPeopleListener. The people request is made in
        // onConnected once the API client connects.
        AppUtil.showProgressDialog(progressDialog);
        utilGooglePlus = new UtilGooglePlus(mainActivity, this);
        mainActivity.initGooglePlus(utilGooglePlus);
    }

    /**
     * Loads Phon book contacts
     */
    private void loadPhoneBook() {
        // Final so the background task can query contacts off the UI thread.
        final ContentResolver cr = mainActivity.getContentResolver();

        // The queries run in doInBackground. The shared list and adapter are only touched in
        // onPostExecute, on the UI thread.
        AsyncTask<Void, Void, List<UserShortInfo>> task = new AsyncTask<Void, Void, List<UserShortInfo>>() {
            @Override
            protected List<UserShortInfo> doInBackground(Void... params) {
                List<UserShortInfo> contactList = new ArrayList<UserShortInfo>();
                String name, phone;
                Bitmap avatar;
                // All contacts with all columns; each one is then checked for a phone number.
                Cursor cur = cr.query(Contacts.CONTENT_URI, null, null, null, null);
                if (cur.getCount() > 0) {
                    while (cur.moveToNext()) {
                        String id = cur.getString(cur.getColumnIndex(Contacts._ID));
                        name = cur.getString(cur.getColumnIndex(Contacts.DISPLAY_NAME));
                        // HAS_PHONE_NUMBER is read as text and parsed; "0" skips the contact
                        // without a phone query.
                        if (Integer.parseInt(cur.getString(cur.getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0) {
                            L.d("name : " + name + ", ID : " + id);
                            // One phone query per contact, bound to the contact id through a
                            // selection argument.
                            Cursor pCur = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?",
                                    new String[]{id}, null);
                            while (pCur.moveToNext()) {
                                // Only mobile numbers produce entries. A contact with two mobile
                                // numbers and one home number gives two entries, each with its own
                                // photo decode.
                                if (pCur.getInt(pCur.getColumnIndex(Phone.TYPE)) == Phone.TYPE_MOBILE) {
                                    phone = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
                                    avatar = loadContactPhoto(cr, Long.parseLong(id));
                                    UserShortInfo user = new UserShortInfo();
                                    user.avatarBitmap = avatar;
                                    user.Username = name;
                                    user.phone = phone;
                                    contactList.add(user);
                                }
                            }
                            pCur.close();
                        }
                    }
                }
                cur.close();
                // Sorted once after all contacts are read, unlike the network lists, which are
                // sorted inside their loops.
                Collections.sort(contactList);
                return contactList;
            }

            @Override
            protected void onPostExecute(List<UserShortInfo> result) {
                // The type is set before notifying, so the adapter knows it holds contacts when it
                // redraws.
                friendsList.clear();
                friendsAdapter.setFriendsType(Constants.TYPE_CONTACTS);
                friendsList.addAll(result);
                friendsAdapter.notifyDataSetChanged(true);
                AppUtil.dismissProgressDialog(progressDialog);
                super.onPostExecute(result);
            }
        };
        task.execute();
    }

    /**
     * Returns null when the contact has no photo stream, which leaves avatarBitmap null for that
     * entry.
     */
    private Bitmap loadContactPhoto(ContentResolver cr, long id) {
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
        InputStream input = Contacts.openContactPhotoInputStream(cr, uri);
        if (input == null) {
            return null;
        }
        Bitmap photo = BitmapFactory.decodeStream(input);
        try {
            // A close failure is caught, so the photo already decoded is still returned.
            input.close();
        } catch (IOException e) {
            L.e(e);
        }
        return photo;
    }

    /**
     * Fills the list of cursors that indicate of current pointed social network
     * in search social tab
     */
    private void fillCursorsList() {
        // The list outlives the view, so the cursors of an earlier view are dropped first.
        cursors.clear();
        cursors.add(facebookTabCursorIv);
        cursors.add(twitterTabCursorIv);
        cursors.add(googleTabCursorIv);
        cursors.add(contactsTabCursorIv);
    }

    /**
     * Checks SocialLogin auth token on first fragment creation
     */
    private void checkSocialLoginToken() {
        // Opens the first linked network in the order Facebook, Twitter, Google+. With none linked
        // it opens the Facebook tab, whose empty id brings up the link dialog.
        if (!AppUtil.isEmpty(idFacebook)) {
            handleSocialClick(facebookTabIv);
        } else if (!AppUtil.isEmpty(idTwitter)) {
            handleSocialClick(twitterTabIv);
        } else if (!AppUtil.isEmpty(idGooglePlus)) {
            handleSocialClick(googleTabIv);
        } else {
            handleSocialClick(facebookTabIv);
        }
    }

    /**
     * Initializes the list of friends with adapter
     */
    private void initFriendsList() {
        // A fresh list for each new view, bound to a fresh adapter, so no entries carry over from
        // an earlier view of the shared instance.
        friendsList = new ArrayList<UserShortInfo>();
        friendsAdapter = new FriendsAddAdapter(mainActivity, friendsList, this);
        listView.setAdapter(friendsAdapter);

        LayoutInflater mInflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, because addFooterView attaches it to the list.
        View layoutLoadMore = mInflater.inflate(R.layout.lv_item_infinity_scrolling, null, false);
        listView.addFooterView(layoutLoadMore);
        rlLoadMore = layoutLoadMore.findViewById(R.id.lv_item_more_rl);
        rlLoadMoreLoading = layoutLoadMore.findViewById(R.id.lv_item_more_rl_loading);
        rlLoadMoreAdd = layoutLoadMore.findViewById(R.id.lv_item_more_rl_add);
        tvLoadMoreText = (TextView) layoutLoadMore.findViewById(R.id.lv_item_more_tv_text);

        // Tapping the add row asks the adapter to fetch its next batch.
        rlLoadMoreAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                friendsAdapter.cacheInBackground();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Home acts like back; the result of the superclass is still returned.
                mainActivity.onBackPressed();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoaded(Twitter twitter) {
        setTwitterAdapter(twitter);
    }

    /**
     * Twitter gets a new adapter over the same friendsList, carrying the Twitter object.
     * cacheInBackground starts the first fetch at once. The filter and the invite receiver read
     * the field, so they follow the new adapter.
     */
    private void setTwitterAdapter(Twitter twitter) {
        friendsAdapter = new FriendsAddAdapter(mainActivity, friendsList, this);
        friendsAdapter.setTwitterObject(twitter);
        friendsAdapter.setFriendsType(Constants.TYPE_TWITTER);
        listView.setAdapter(friendsAdapter);
        friendsAdapter.cacheInBackground();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Forwards to the helper set in loadGoogleFriends, which runs before the client can call
        // back.
        utilGooglePlus.onConnectionFailed(result);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Requests people with googleLoadPeopleListener as the callback, then stores the helper's
        // id so the tab counts as linked.
        utilGooglePlus.getFriends(googleLoadPeopleListener);
        idGooglePlus = utilGooglePlus.getId();
    }

    ResultCallback<People.LoadPeopleResult> googleLoadPeopleListener = new ResultCallback<People.LoadPeopleResult>() {

        @Override
        public void onResult(People.LoadPeopleResult peopleData) {
            List<UserShortInfo> googleFriends = new ArrayList<UserShortInfo>();
            // On a non-success status googleFriends stays empty, so the list is still cleared and
            // the dialog still dismissed.
            if (peopleData.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) {
                PersonBuffer personBuffer = peopleData.getPersonBuffer();
                try {
                    int count = personBuffer.getCount();
                    L.d("G+ friends count = " + count);
                    for (int i = 0; i < count; i++) {
                        UserShortInfo user = new UserShortInfo();
                        // The image URL goes through UtilGooglePlus.scaleImageUrl; UI and GI both
                        // hold the Google+ id.
                        user.avatar = UtilGooglePlus.scaleImageUrl(personBuffer.get(i).getImage().getUrl());
                        user.UI = personBuffer.get(i).getId();
                        user.GI = user.UI;
                        user.Username = personBuffer.get(i).getDisplayName();
                        googleFriends.add(user);
                        Collections.sort(googleFriends);
                        L.d("uid: " + user.UI);
                        L.d("Display name: " + user.Username);
                        L.d("image url: " + user.avatar);
                    }
                } finally {
                    // Closed in finally, so the buffer is released even if reading a person
                    // throws.
                    personBuffer.close();
                }
            } else {
                L.e("Error requesting visible circles: " + peopleData.getStatus());
            }
            friendsList.clear();
            friendsList.addAll(googleFriends);
            friendsAdapter.notifyDataSetChanged(true);
            friendsAdapter.setFriendsType(Constants.TYPE_GOOGLE_PLUS);
            AppUtil.dismissProgressDialog(progressDialog);
        }
    };

    @Override
    public void onConnectionSuspended(int cause) {
        utilGooglePlus.onConnectionSuspended(cause);
    }

    /**
     * Initialize load more linear layout for ListView
     */
    public void initLoadMoreLayout(boolean isTwitterList, boolean isLoading) {
        // The footer shows only for Twitter lists; isLoading chooses between the loading row and
        // the add row.
        if (!isTwitterList) {
            rlLoadMore.setVisibility(View.GONE);
        } else {
            rlLoadMore.setVisibility(View.VISIBLE);
            if (isLoading) {
                rlLoadMoreLoading.setVisibility(View.VISIBLE);
                rlLoadMoreAdd.setVisibility(View.GONE);
            } else {
                rlLoadMoreLoading.setVisibility(View.GONE);
                rlLoadMoreAdd.setVisibility(View.VISIBLE);
                setLoadMoreText();
            }
        }
    }

    private void setLoadMoreText() {
        // The text changes only while the adapter reports one view type. A non-empty filter
        // appends the second string to the load-more text.
        if (friendsAdapter.getViewTypeCount() == 1) {
            if (AppUtil.isEmpty(etFilter.getText().toString())) {
                tvLoadMoreText.setText(R.string.load_more);
            } else {
                tvLoadMoreText.setText(AppUtil.getStringRes(R.string.load_more)
                        + AppUtil.getStringRes(R.string._current_filter_will_be_dismissed_));
            }
        }
    }

    View.OnClickListener onFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearSearch();
        }
    };

    /**
     * Debounces the search: each edit drops the pending message and posts a new one 300 ms later.
     * Typing "abc" quickly gives one filter call with "abc", 300 ms after the last key. The
     * Handler binds to the looper of the thread that builds the fragment.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        private final static long SEARCH_TRIGGER_DELAY_IN_MS = 300;
        private final static int TRIGGER_SERACH = 1;

        private String searchText;
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == TRIGGER_SERACH) {
                    filterList(searchText);
                }
            }
        };

        @Override
        public void afterTextChanged(Editable s) {
            searchText = s.toString();
            handler.removeMessages(TRIGGER_SERACH);
            handler.sendEmptyMessageDelayed(TRIGGER_SERACH, SEARCH_TRIGGER_DELAY_IN_MS);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        private void filterList(String filterText) {
            // The cancel button shows only while there is filter text.
            ibSearchCancel.setVisibility(AppUtil.isEmpty(filterText) ? View.GONE : View.VISIBLE);
            // Guards against a filter message arriving before an adapter exists.
            if (friendsAdapter != null) {
                friendsAdapter.getFilter().filter(filterText);
                setLoadMoreText();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registered only from onStart to onStop, so invite broadcasts from LocalBroadcastManager
        // reach the fragment only while it is started.
        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(gPInviteReceiver,
                new IntentFilter(UtilGooglePlus.GOOGLE_PLUS_INVITE));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(gPInviteReceiver);
        super.onStop();
    }
}
