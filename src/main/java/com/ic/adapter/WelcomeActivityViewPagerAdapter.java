/*
 * Supplies the four intro pages, building a new fragment on each getItem call and relying on
 * FragmentStatePagerAdapter to save and restore page state. getCount is fixed at 4 to match cases
 * 0 to 3.
 */
package com.ic.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ic.fragment.WelcomeFirstFragment;
import com.ic.fragment.WelcomeFourthFragment;
import com.ic.fragment.WelcomeSecondFragment;
import com.ic.fragment.WelcomeThirdFragment;

public class WelcomeActivityViewPagerAdapter extends FragmentStatePagerAdapter {
	
	public WelcomeActivityViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment;
		switch (position) {
		case 0:
			fragment = new WelcomeFirstFragment();
			break;
		case 1:
			fragment = new WelcomeSecondFragment();
			break;
		case 2:
			fragment = new WelcomeThirdFragment();
			break;
		case 3:
			fragment = new WelcomeFourthFragment();
			break;
		default:
			// Positions outside 0 to 3 fall back to the first page. With getCount at 4, the pager
			// does not request those positions.
			fragment = new WelcomeFirstFragment();
			break;
		}

		return fragment;
	}

	@Override
	public int getCount() {
		return 4;
	}
	
	
}
