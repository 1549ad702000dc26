/*
 * Shows the user's friends inside MainActivity and offers a menu item for adding more.
 * onCreateView loads the list; when the response is valid, FriendsAdapter fills the rows, and the
 * empty text stands in when there are none. The menu comes from R.menu.friends, and its add item
 * opens the add-friends fragment through HelperFragments.
 */
package com.ic.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ic.R;
import com.ic.adapter.FriendsAdapter;
import com.ic.gui.MainActivity;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperRequest;
import com.ic.objects.Out;
import com.ic.objects.OutFriendList;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.web.Requester;
import com.ic.web.Web;

/**
 * Drawer row 3: the user's friends (a row's letter button opens the chat). The menu item opens
 * the screen for adding friends (code 9).
 */
public class FriendsFragment extends Fragment {

    private MainActivity mainActivity;
    private View rootView;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_friends, container, false);
        mainActivity = (MainActivity) getActivity();
        mainActivity.initActionBar(true, mainActivity.getString(R.string.fr_friends_title), this, true, true);

        listView = (ListView) rootView.findViewById(R.id.fr_friends_lv);
        loadFriends();
        return rootView;
    }

    private void loadFriends() {
        Requester.friendList(AppUtil.getProgressDialog(mainActivity, R.string.loading_),
                new Web.RequestTaskCompleteListener<OutFriendList>() {
                    @Override
                    public void onTaskComplete(Out result) {
                        if (HelperRequest.isResponseValid(result, mainActivity, null)) {
                            // The empty view is attached only after a valid response, so the
                            // no-friends text does not flash while loading or stay after a
                            // failure.
                            listView.setEmptyView(rootView.findViewById(R.id.fr_friends_empty_tv));
                            listView.setAdapter(new FriendsAdapter(mainActivity, ((OutFriendList) result).friends));
                        }
                    }
                });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.friends, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add item is handled here; every other item falls through to the default
        // handling.
        if (item.getItemId() == R.id.menu_friends_add) {
            // No arguments are passed to the add-friends screen.
            HelperFragments.openFragment(mainActivity, Constants.FRAGMENT_ADD_FRIENDS, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
