package com.ic.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ic.gui.MainActivity;
import com.ic.helper.HelperFragments;
import com.ic.objects.RequestFullInfo;
import com.ic.util.Preferences;

public class ParentMediaFragment extends Fragment {
    public MainActivity mainActivity;
    public RequestFullInfo requestFullInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the hosting activity is a MainActivity.
        mainActivity = (MainActivity) getActivity();
        getExtras();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void getExtras() {
        if (getArguments() != null) {
            requestFullInfo = getArguments().getParcelable("extra_request_full_info");
        }
    }

    /**
     * Adds the karma to the stored total before navigating, for example 10 stored plus 5 gives 15.
     * The request, the karma and success type 0 are passed to the next screen.
     */
    public void openSuccessfulFragment(int karma) {
        Preferences.setKarma(Preferences.getKarma() + karma);
        Bundle successfulArgs = new Bundle();
        successfulArgs.putParcelable("extra_request_full_info", requestFullInfo);
        successfulArgs.putInt("EXTRA_SUCCESSFUL_TYPE", 0);
        successfulArgs.putInt("extra_karma", karma);
        HelperFragments.openFragment(mainActivity, 21, successfulArgs);
    }
}
