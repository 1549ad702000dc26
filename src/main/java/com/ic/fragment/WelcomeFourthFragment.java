/*
 * Inflates fr_welcome_fourth without attaching it to the container, since the pager's fragment
 * manager adds the returned view; the fragment keeps no state.
 */
package com.ic.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ic.R;

/**
 * A static page of the welcome pager.
 */
public class WelcomeFourthFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_welcome_fourth, container, false);
    }
}
