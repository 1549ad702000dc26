/*
 * Backs a pager whose two page fragments are created once in the constructor and returned again on
 * every call. getCount follows the length of tabItems, while only positions 0 and 1 map to a
 * fragment. Any other position logs an error and returns null.
 */
package com.ic.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ic.fragment.MyRequestsFragment;
import com.ic.fragment.RequestsNearMeFragment;
import com.ic.util.L;

public class ViewPagerAdapter extends FragmentPagerAdapter {

	/**
	 * The same two instances are returned for the adapter's whole life, so their state lasts
	 * across page switches.
	 */
	public ViewPagerAdapter(FragmentManager fm, String[] tabItems) {
		super(fm);
		this.tabItems = tabItems;
		
		nearMe = new RequestsNearMeFragment();
		myRequests = new MyRequestsFragment();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
		case 0:
			fragment = nearMe;
			break;
		case 1: 
			fragment = myRequests;
			break;
		default:
			L.e("Unknown ViewPager Position");
			break;
		}

		return fragment;
	}

	@Override
	public int getCount() {
		return tabItems.length;
	}

	private RequestsNearMeFragment nearMe;
	private MyRequestsFragment myRequests;
	
	private String[] tabItems;

}
