package com.ic.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.ic.fragment.GalleryPagerFragment;
import com.ic.fragment.MediaFragment;
import com.ic.gui.MainActivity;
import com.ic.objects.MediaObject;

import java.util.ArrayList;

/**
 * One fragment per page is kept in pages, which is sized from mediasList at construction
 * and made anew on notifyDataSetChanged.
 */
public class FullSizePhotoFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<MediaObject> mediasList;

    private Fragment[] pages;

    public GalleryPagerFragment galleryPagerFragment;

    private MainActivity mainActivity;

    public FullSizePhotoFragmentPagerAdapter(FragmentManager fragmentManager, ArrayList<MediaObject> mediasList,
            MainActivity mainActivity, GalleryPagerFragment galleryPagerFragment) {
        super(fragmentManager);
        this.galleryPagerFragment = galleryPagerFragment;
        this.mediasList = mediasList;
        this.mainActivity = mainActivity;
        this.pages = new Fragment[mediasList.size()];
    }

    @Override
    public Fragment getItem(int position) {
        if (pages[position] == null) {
            pages[position] = MediaFragment.newInstance(mediasList.get(position), mainActivity, galleryPagerFragment);
        }

        return pages[position];
    }

    @Override
    public int getCount() {
        return mediasList.size();
    }

    @Override
    public void notifyDataSetChanged() {
        // The pages are made again for the changed list, so none keeps a removed or shifted media.
        pages = new Fragment[mediasList.size()];
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and re-request every page on notifyDataSetChanged.
        return PagerAdapter.POSITION_NONE;
    }
}
