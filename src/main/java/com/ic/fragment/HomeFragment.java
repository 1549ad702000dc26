package com.ic.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ic.R;
import com.ic.adapter.ViewPagerAdapter;
import com.ic.gui.widgets.DisableSwipe;
import com.ic.util.Constants;

/**
 * Drawer row 0: requests near me and the user's own requests as two pages, opened on the page
 * given under Constants.EXTRA_HOME. Swiping is off so that drags move the map, not the page.
 */
public class HomeFragment extends Fragment {

    private DisableSwipe viewPager;
    private TextView[] tabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fr_home, container, false);
        String[] tabItems = getResources().getStringArray(R.array.home_tabs);
        tabs = new TextView[]{(TextView) rootView.findViewById(R.id.fr_home_tab_near_me),
                (TextView) rootView.findViewById(R.id.fr_home_tab_my_requests)};
        for (int i = 0; i < tabs.length; i++) {
            final int position = i;
            tabs[i].setText(tabItems[i]);
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
        }

        viewPager = (DisableSwipe) rootView.findViewById(R.id.fr_home_pager);
        viewPager.enableSwipe(false);
        // Pages are children of this fragment, so they go and come back with its view.
        viewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager(), tabItems));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        viewPager.setCurrentItem(getArguments().getInt(Constants.EXTRA_HOME));
        selectTab(viewPager.getCurrentItem());
        return rootView;
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == position);
        }
    }
}
