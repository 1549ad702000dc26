/*
 * Shows one media item as a standalone screen rather than a gallery page, with an action bar
 * titled by the sender's name and a share menu item that opens the inherited share dialog.
 */
package com.ic.fragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.androidquery.AQuery;
import com.ic.R;
import com.ic.gui.MainActivity;
import com.ic.util.AppUtil;
import com.ic.util.Constants;

public class MediaSingleFragment extends MediaFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Filling mediaObject before onCreateView makes the parent skip its restore block, so
        // galleryPagerFragment stays null and no pager is bound; the action bar is set up here
        // because its title needs the media's userName.
        mediaObject = getArguments().getParcelable(Constants.EXTRA_MEDIA);
        activity = (MainActivity) getActivity();
        listAq = new AQuery(activity);
        initActionBar();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.gallery, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void initActionBar() {
        String title = AppUtil.getStringRes(R.string.from_) + mediaObject.userName;
        activity.initActionBar(true, title, this, false, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Only the share item is handled here; every item is also passed on to super.
            case R.id.menu_share_image:
                openDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
