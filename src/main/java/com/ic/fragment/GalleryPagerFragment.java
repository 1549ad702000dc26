/*
 * Pages full-size through a list of media items inside MainActivity. onCreateView reads the list
 * and the start position, sets the title, and builds a pager whose pages are MediaFragments held
 * by this fragment's child manager. Each page change updates the title and calls
 * restoreAddressVision on the newly shown page. The share item opens the current page's dialog,
 * and getViewPager exposes the pager to code that holds this fragment.
 */
package com.ic.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ic.R;
import com.ic.adapter.FullSizePhotoFragmentPagerAdapter;
import com.ic.gui.MainActivity;
import com.ic.gui.widgets.DisableSwipe;
import com.ic.objects.MediaObject;
import com.ic.util.AppUtil;
import com.ic.util.Constants;

import java.util.ArrayList;

/**
 * Full-size pages over the gallery list passed under "EXTRA_MEDIA_LIST", starting at
 * "EXTRA_IMAGE_POSITION". Each page is a MediaFragment; the share menu acts on the current page.
 */
public class GalleryPagerFragment extends Fragment {

    private MainActivity mainActivity;
    private DisableSwipe viewPager;
    private FullSizePhotoFragmentPagerAdapter adapter;
    private ArrayList<MediaObject> mediaList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fr_gallery_pager, container, false);
        mainActivity = (MainActivity) getActivity();
        // The start position must be a valid index into this list, since it is used right away to
        // pick the first title.
        mediaList = getArguments().getParcelableArrayList(Constants.EXTRA_MEDIA_LIST);
        int position = getArguments().getInt(Constants.EXTRA_IMAGE_POSITION);

        // The title for the starting page is set here because the page listener is added only
        // after setCurrentItem.
        mainActivity.initActionBar(true, getTitle(mediaList.get(position)), this, false, false);

        viewPager = (DisableSwipe) rootView.findViewById(R.id.fr_gallery_pager_vp);
        // Pages are children of this fragment, so they go and come back with its view.
        adapter = new FullSizePhotoFragmentPagerAdapter(getChildFragmentManager(), mediaList, mainActivity, this);
        viewPager.setAdapter(adapter);
        // Because the listener is attached afterwards, this jump does not fire onPageSelected, so
        // the title set above stays.
        viewPager.setCurrentItem(position);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mainActivity.setTitle(getTitle(mediaList.get(position)));
                getCurrentPage().restoreAddressVision();
            }
        });
        return rootView;
    }

    private String getTitle(MediaObject media) {
        // A media item with userName "sam" gives the from_ prefix followed by "sam"; an empty
        // userName falls back to the gallery title.
        return !AppUtil.isEmpty(media.userName) ? AppUtil.getStringRes(R.string.from_) + media.userName
                : AppUtil.getStringRes(R.string.fr_gallery_title);
    }

    /**
     * The page fragment the pager holds for the current position.
     */
    private MediaFragment getCurrentPage() {
        // The cast assumes every page the adapter creates is a MediaFragment.
        return (MediaFragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
    }

    public DisableSwipe getViewPager() {
        return viewPager;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.gallery, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share_image) {
            // Sharing always acts on the page currently on screen.
            getCurrentPage().openDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
