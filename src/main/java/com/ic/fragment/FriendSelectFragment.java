/*
 * Lists the user's friends as targets for one media item. The item is read from the arguments
 * before the list loads and is handed, with the loaded friends, to FriendSelectAdapter, so every
 * row sends the same item. The host may be MainActivity or ResponseActivity, and both are used
 * through their common ParentFragmentActivity type.
 */
package com.ic.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ic.R;
import com.ic.adapter.FriendSelectAdapter;
import com.ic.gui.MainActivity;
import com.ic.gui.ParentFragmentActivity;
import com.ic.gui.ResponseActivity;
import com.ic.helper.HelperRequest;
import com.ic.objects.MediaObject;
import com.ic.objects.Out;
import com.ic.objects.OutFriendList;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.web.Requester;
import com.ic.web.Web;

/**
 * Friends list whose rows send the media passed under "EXTRA_MEDIA" (FriendSelectAdapter does the
 * sending). Opened from MainActivity and ResponseActivity.
 */
public class FriendSelectFragment extends Fragment {

    private ParentFragmentActivity activity;
    private View rootView;
    private ListView listView;
    private MediaObject media;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_friends, container, false);
        activity = (ParentFragmentActivity) getActivity();
        // Read before loadFriends runs, because the adapter built in its callback needs it.
        media = getArguments().getParcelable(Constants.EXTRA_MEDIA);
        initActionBar();

        listView = (ListView) rootView.findViewById(R.id.fr_friends_lv);
        loadFriends();
        return rootView;
    }

    private void initActionBar() {
        String title = activity.getString(R.string.fr_friend_select_title);
        // Only ResponseActivity receives this fragment for home-button routing; MainActivity gets
        // null and handles home itself.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).initActionBar(true, title, null, false, false);
        } else {
            ((ResponseActivity) activity).initActionBar(true, title, this, true);
        }
    }

    private void loadFriends() {
        // A fresh dialog is made for each load and handed to the request.
        ProgressDialog progressDialog = AppUtil.getProgressDialog(activity, R.string.loading_);
        Requester.friendList(progressDialog, new Web.RequestTaskCompleteListener<OutFriendList>() {
            @Override
            public void onTaskComplete(Out result) {
                if (HelperRequest.isResponseValid(result, activity, null)) {
                    // The empty view is attached only after a valid response, so the no-friends
                    // text neither shows while loading nor after a failed request.
                    listView.setEmptyView(rootView.findViewById(R.id.fr_friends_empty_tv));
                    listView.setAdapter(new FriendSelectAdapter(activity, ((OutFriendList) result).friends, media));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only ResponseActivity hands the home button to its fragments; MainActivity handles it.
        if (item.getItemId() == android.R.id.home) {
            // Home pops this screen and returns to wherever the media was chosen.
            activity.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
