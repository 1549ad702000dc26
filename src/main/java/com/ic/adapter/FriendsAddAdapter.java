/*
 * Shows a filterable list of users to invite, where each row's button acts by friend type:
 * Facebook rows get no button, Twitter opens a direct-message dialog, Google+ goes to
 * UtilGooglePlus, and contacts open the SMS client. The Twitter message and the contacts SMS both
 * end in sendInviteSuccessful, which flags the user as invited, redraws the rows and sends the
 * social invite request. For Twitter, cacheInBackground fetches one page of friends at
 * twitterCursor on a background thread, and appendCachedData adds them to baseList and rebuilds
 * the shown rows. setFriendsType, and for Twitter setTwitterObject, must be called before loading
 * or clicks.
 */
package com.ic.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ic.R;
import com.ic.fragment.FriendsAddFragment;
import com.ic.gui.MainActivity;
import com.ic.helper.HelperCommon;
import com.ic.objects.InFreindInviteSocial;
import com.ic.objects.UserShortInfo;
import com.ic.social.UtilGooglePlus;
import com.ic.social.UtilTwitter;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.util.L;
import com.ic.web.Requester;

import java.util.ArrayList;
import java.util.List;

import twitter4j.PagableResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * Rows come from filteredList. baseList is the full list that notifyDataSetChanged(true) copies
 * back into filteredList. invitedList holds one flag per user of baseList, by its index there.
 */
public class FriendsAddAdapter extends BaseAdapter implements Filterable {

    /**
     * Holds the row's child views so that a recycled row is bound again without another
     * findViewById.
     */
    private static class ViewHolder {

        public ImageView avatar;
        public TextView name;
        public TextView address;
        public ImageButton addFriend;
    }

    /**
     * Owner fragment, used for the load-more layout and to cache the Twitter screen name in
     * idTwitter.
     */
    private FriendsAddFragment fragment;

    /**
     * Context for inflating rows, building dialogs, starting the SMS client and loading images.
     */
    private MainActivity mainActivity;

    private List<UserShortInfo> filteredList = new ArrayList<UserShortInfo>();

    /**
     * Index-aligned with baseList, so a flag stays with its user whatever the filter shows. Only
     * notifyDataSetChanged changes its size: it pads with false, or clears when baseList is empty.
     */
    private List<Boolean> invitedList = new ArrayList<Boolean>();

    /**
     * Created on the first getFilter call and reused after that.
     */
    private Filter filter;

    /**
     * The same list object the caller passed in, so Twitter pages appended here also grow the
     * caller's list.
     */
    private ArrayList<UserShortInfo> baseList;

    /**
     * The last page of Twitter friends fetched, read by appendCachedData and by the load-more
     * decision in onPostExecute.
     */
    private PagableResponseList<User> twitterFriends;

    private Twitter twitter;

    private LayoutInflater inflater;

    /**
     * Stays -1 until setFriendsType is called; with -1 no click case matches and avatars are
     * loaded from URLs.
     */
    private int friendsType = -1;

    public FriendsAddAdapter(MainActivity activity, List<UserShortInfo> users, FriendsAddFragment fragment) {
        this.mainActivity = activity;
        this.fragment = fragment;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The caller must pass an ArrayList, or this cast throws ClassCastException.
        baseList = (ArrayList<UserShortInfo>)users;
        filteredList = new ArrayList<UserShortInfo>();
        filteredList.addAll(users);
        // listAq is a final field declared further down, so it has to be assigned here.
        listAq = new AQuery(activity);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fr_friends_add_list_item, null);
            holder = new ViewHolder();
            holder.avatar = (ImageView)convertView.findViewById(R.id.fr_friends_add_list_item_avatar);
            holder.name = (TextView)convertView.findViewById(R.id.fr_friends_add_list_item_name);
            holder.address = (TextView)convertView.findViewById(R.id.fr_friends_add_list_item_address);
            holder.addFriend = (ImageButton)convertView.findViewById(R.id.fr_friends_add_list_item_add_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Stores the row's position on the button so the click handler reads the position of the
        // row that was clicked.
        holder.addFriend.setTag(position);
        if (friendsType == Constants.TYPE_FACEBOOK) {
            holder.addFriend.setImageResource(android.R.color.transparent);
            holder.addFriend.setEnabled(false);
        } else if (!invitedList.isEmpty() && invitedList.get(baseList.indexOf(filteredList.get(position)))) {
            holder.addFriend.setImageResource(R.drawable.icon_check);
            holder.addFriend.setEnabled(false);
        } else {
            holder.addFriend.setImageResource(R.drawable.icon_plus_pressed);
            holder.addFriend.setEnabled(true);
        }

        // Contacts carry a local bitmap and fall back to the launcher icon; every other type loads
        // its avatar from a URL.
        if (friendsType == Constants.TYPE_CONTACTS) {
            if (filteredList.get(position).avatarBitmap != null) {
                holder.avatar.setImageBitmap(filteredList.get(position).avatarBitmap);
            } else {
                holder.avatar.setImageResource(R.drawable.ic_launcher);
            }
        } else {
            // Binds the shared AQuery to this recycled row and loads the avatar with memory
            // caching on, file caching off and a target width of SIZE_100.
            AQuery aQuery = listAq.recycle(convertView);
            aQuery.id(holder.avatar).image(filteredList.get(position).avatar, true, false, Constants.SIZE_100, 0);
        }

        holder.name.setText(filteredList.get(position).Username);

        holder.addFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = (Integer)v.getTag();
                final UserShortInfo clickedUser = filteredList.get(position);

                // Facebook has no case here; its button is already disabled above.
                switch (friendsType) {
                    case Constants.TYPE_TWITTER:
                        openTwitterMessageDialog(position);
                        break;

                    case Constants.TYPE_GOOGLE_PLUS:
                        UtilGooglePlus.openGooglePlusMessageDialog(position, FriendsAddAdapter.this, mainActivity);
                        break;

                    case Constants.TYPE_CONTACTS:
                        // Uses the same invite text as the Twitter dialog's default message, sent
                        // to the contact's phone number.
                        AppUtil.showSmsClient(mainActivity, AppUtil.getStringRes(R.string.come_to_ucic_1) + " " + HelperCommon.sharedLink()
                                + " ." + AppUtil.getStringRes(R.string.come_to_ucic_2), clickedUser.phone);
                        // mark as invited after a short delay, once the SMS client has been opened
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // Waits 2000 ms off the UI thread, so onPostExecute marks the
                                // invite on the UI thread two seconds later. An interruption only
                                // ends the wait early.
                                try { Thread.sleep(2000); } catch (InterruptedException e) { }
                                return null;
                            }
                            @Override
                            protected void onPostExecute(Void result) {
                                sendInviteSuccessful(position);
                                super.onPostExecute(result);
                            }
                        }.execute();

                        break;
                }
            }
        });

        return convertView;
    }

    /**
     * The flag is set first so the refresh draws the check icon. Passing false keeps filteredList
     * as the filter left it, so pos still names the invited user for the request.
     */
    public void sendInviteSuccessful(int pos) {
        invitedList.set(baseList.indexOf(getUserInfoByPosition(pos)), true);
        notifyDataSetChanged(false);
        // Passes no listeners, so the outcome of the request is not observed here.
        sendInviteSocialRequest(getUserInfoByPosition(pos));
    }

    public UserShortInfo getUserInfoByPosition(int pos) {
        return filteredList.get(pos);
    }

    private void sendInviteSocialRequest(UserShortInfo userInfoByPosition) {
        // Sends only when the user has at least one of FI, TI, GI or Email. A contact with only a
        // phone number sends no request.
        if (!AppUtil.isEmpty(userInfoByPosition.FI) || !AppUtil.isEmpty(userInfoByPosition.TI)
                || !AppUtil.isEmpty(userInfoByPosition.GI) || !AppUtil.isEmpty(userInfoByPosition.Email)) {
            Requester.friendInviteSocial(new InFreindInviteSocial(userInfoByPosition.FI, userInfoByPosition.TI,
                    userInfoByPosition.GI, userInfoByPosition.Email), null, null);
        }
    }

    public void setFriendsType(int type) {
        friendsType = type;
    }

    public int getFriendsType() {
        return friendsType;
    }

    /**
     * Twitter's paging cursor: -1 asks for the first page, and appendCachedData moves it to the
     * next cursor after each page.
     */
    public long twitterCursor = -1;

    public void cacheInBackground() {
        // Called with (true, true) before loading starts; onPostExecute calls it again with false
        // as the second argument.
        fragment.initLoadMoreLayout(true, true);
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                switch (friendsType) {
                    case Constants.TYPE_TWITTER:
                        // The screen name is fetched only once and cached on the fragment. A
                        // failure is logged and the friends page is still fetched.
                        if (AppUtil.isEmpty(fragment.idTwitter)) {
                            try {
                                fragment.idTwitter = twitter.showUser(twitter.getId()).getScreenName();
                            } catch (IllegalStateException e) {
                                L.e(e);
                            } catch (TwitterException e) {
                                L.e(e);
                            }
                        }
                        twitterFriends = UtilTwitter.getFriends(twitter, twitterCursor);
                        // Counts as success only when a non-empty page came back; a null or empty
                        // page ends loading.
                        return twitterFriends != null && !twitterFriends.isEmpty();
                }

                // Every type other than Twitter loads nothing here, so the load-more layout is
                // turned off.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    appendCachedData();
                    // A page as long as UtilTwitter.COUNT may have more after it, so load-more
                    // stays on. A shorter page is taken as the last one.
                    fragment.initLoadMoreLayout(twitterFriends.size() == UtilTwitter.COUNT, false);
                } else {
                    fragment.initLoadMoreLayout(false, false);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    protected void appendCachedData() {
        if (twitterFriends != null && twitterFriends.size() > 0) {
            baseList.addAll(createUsersFromTwitterFriends());
            // The cursor is advanced only after the page is added, so the next cacheInBackground
            // asks for the page after this one.
            twitterCursor = twitterFriends.getNextCursor();
            // Passing true rebuilds filteredList from baseList, which drops any active filter, and
            // pads invitedList with false for the new users.
            notifyDataSetChanged(true);
        }
    }

    private ArrayList<UserShortInfo> createUsersFromTwitterFriends() {
        ArrayList<UserShortInfo> tempList = new ArrayList<UserShortInfo>();
        UserShortInfo tempUser;
        for (User u : twitterFriends) {
            tempUser = new UserShortInfo();
            // UI and TI both hold the numeric Twitter id as a string. openTwitterMessageDialog
            // turns UI back into a long with Long.parseLong.
            tempUser.UI = "" + u.getId();
            tempUser.TI = tempUser.UI;
            tempUser.Username = u.getName();
            tempUser.avatar = u.getOriginalProfileImageURL();
            tempList.add(tempUser);
        }

        return tempList;
    }

    public void setTwitterObject(Twitter twitter) {
        this.twitter = twitter;
    }

    /**
     * The dialog is prefilled with the invite text and the shared link. Sending empty text shows a
     * toast and sends nothing.
     */
    protected void openTwitterMessageDialog(final int pos) {

        final UserShortInfo clickedUser = getUserInfoByPosition(pos);

        AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);

        alert.setTitle("Send message to " + clickedUser.Username);

        final EditText input = new EditText(mainActivity);
        alert.setView(input);
        input.setHint(R.string.fr_new_request_your_message);
        input.setText(AppUtil.getStringRes(R.string.come_to_ucic_1) + " " + HelperCommon.sharedLink()
                + " ." + AppUtil.getStringRes(R.string.come_to_ucic_2));
        alert.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                if (value.isEmpty()) {
                    AppUtil.showLongToast(R.string.message_cannot_be_blank);
                } else {
                    // Sends the text as a direct message to the user's numeric id. An empty error
                    // in the callback counts as success and flags the row that was clicked when
                    // the dialog opened.
                    UtilTwitter.sendMessage(mainActivity, twitter, Long.parseLong(clickedUser.UI), input.getText().toString(),
                            new UtilTwitter.OnMessageSendListener() {

                        @Override
                        public void onSend(String error) {
                            if (AppUtil.isEmpty(error)) {
                                sendInviteSuccessful(pos);
                            } else {
                                AppUtil.showLongToast(error);
                            }
                        }
                    });
                }
            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * With invalidate true, filteredList becomes a copy of baseList; with false, it stays as the
     * filter left it. Invite flags follow the users of baseList, not the rows shown.
     */
    public void notifyDataSetChanged(boolean invalidate) {
        if (invalidate) {
            filteredList.clear();
            filteredList.addAll(baseList);
        }
        if (baseList.isEmpty()) {
            invitedList.clear();
        } else if (baseList.size() > invitedList.size()) {
            // Adds one false flag for each new user. For example, with 5 users and 3 flags, false
            // is added at indexes 3 and 4.
            for (int i = invitedList.size(); i < baseList.size(); i++) {
                invitedList.add(false);
            }
        }
        // Makes the list view redraw its rows through getView, which reads the updated flags.
        super.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new UserShortInfoNameFilter();
        }
        return filter;
    }

    @Override
    public int getCount() {
        return filteredList.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private final AQuery listAq;

    private class UserShortInfoNameFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            // Both sides are lower-cased, so the match ignores case and finds the text anywhere in
            // the name. For example, "an" matches "Joanna". Filter runs this method on a worker
            // thread.
            String prefixString = prefix.toString().toLowerCase();

            FilterResults results = new FilterResults();

            if (prefixString == null) {
                synchronized (this) {
                    results.values = baseList;
                    results.count = baseList.size();
                }
            } else {
                // A list of its own: the shown filteredList changes only in publishResults.
                ArrayList<UserShortInfo> newValues = new ArrayList<UserShortInfo>();
                int count = baseList.size();
                for (int i = 0; i < count; i++) {
                    UserShortInfo original = baseList.get(i);
                    // Users whose Username is null never match.
                    if (original.Username != null && original.Username.toLowerCase().contains(prefixString)) {
                        newValues.add(original);
                    }
                }
                L.v(newValues.toString());
                L.v(baseList.toString());
                results.count = newValues.size();
                results.values = newValues;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread and replaces the filteredList reference with the matched list.
            // Passing false to notifyDataSetChanged keeps that list instead of copying baseList
            // back.
            filteredList = (ArrayList<UserShortInfo>)results.values;
            notifyDataSetChanged(false);
        }
    }
}
