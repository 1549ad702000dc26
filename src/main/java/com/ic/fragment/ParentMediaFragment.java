/*
 * Base for media fragments that caches the hosting MainActivity and the request passed in the
 * arguments during onCreateView. Subclasses then finish by crediting karma and opening the success
 * screen with that request.
 */
package com.ic.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ic.gui.MainActivity;
import com.ic.helper.HelperFragments;
import com.ic.objects.RequestFullInfo;
import com.ic.util.Constants;
import com.ic.util.Preferences;

public class ParentMediaFragment extends Fragment {
    public MainActivity mainActivity;
    public RequestFullInfo requestFullInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        getExtras();
        // It adds no view of its own and returns the default from Fragment.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void getExtras() {
        if (getArguments() != null) {
            requestFullInfo = getArguments().getParcelable(Constants.EXTRA_REQUEST_FULL_INFO);
        }
    }

    /**
     * Karma is added to the stored total before navigating; for example, a stored 10 and karma 5
     * leave 15. requestFullInfo is forwarded unchanged, so it is null if there were no arguments.
     */
    public void openSuccessfulFragment(int karma) {
        Preferences.setKarma(Preferences.getKarma() + karma);
        Bundle successfulArgs = new Bundle();
        successfulArgs.putParcelable(Constants.EXTRA_REQUEST_FULL_INFO, requestFullInfo);
        successfulArgs.putInt(Constants.EXTRA_SUCCESSFUL_TYPE, SuccessfulFragmentWithoutListView.TYPE_SUCCESSFUL_REQUEST);
        successfulArgs.putInt(Constants.EXTRA_KARMA, karma);
        HelperFragments.openFragment(mainActivity, Constants.FRAGMENT_SUCCESSFUL_WITHOUT_LIST_VIEW, successfulArgs);
    }
}
