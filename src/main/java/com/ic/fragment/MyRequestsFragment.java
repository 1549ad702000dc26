/*
 * Lists the signed-in user's own requests, fetched from the server each time the view is created.
 * The response is sorted, handed to MyRequestsAdapter, which also handles item clicks, and its
 * count is pushed to the activity's counter. The walkthrough hook disables the side menu and
 * action bar for a logged-in user while the walkthrough shows.
 */
package com.ic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.MapView;
import com.ic.R;
import com.ic.adapter.MyRequestsAdapter;
import com.ic.gui.MainActivity;
import com.ic.helper.HelperRequest;
import com.ic.objects.IcRequestMy;
import com.ic.objects.Out;
import com.ic.objects.OutRequestMy;
import com.ic.util.AppUtil;
import com.ic.util.Preferences;
import com.ic.web.Requester;
import com.ic.web.Web;

import java.util.ArrayList;
import java.util.Collections;

public class MyRequestsFragment extends ParentConfirmFragment {
    private MainActivity mainActivity;
    private ListView listView;
    private View rootView;
    private ArrayList<IcRequestMy> requests = new ArrayList<>();
    private MyRequestsAdapter myRequestsAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_my_requests, container, false);
        mainActivity = ((MainActivity) getActivity());
        initActionBar();
        initUI();
        sendMyrequestsRequest();
        return rootView;
    }

    private void initUI() {
        listView = (ListView) rootView.findViewById(R.id.fr_my_requests_lv);
    }

    private void sendMyrequestsRequest() {
        // With no stored value from Preferences.getT() no request is sent, and the list keeps no
        // adapter.
        if (!AppUtil.isEmpty(Preferences.getT())) {
            Requester.requestMy(null, new Web.RequestTaskCompleteListener<OutRequestMy>() {
                @Override
                public void onTaskComplete(Out result) {
                    if (HelperRequest.isResponseValid(result, mainActivity, null)) {
                        requests.clear();
                        // The server list replaces the old one and is sorted by IcRequestMy's
                        // natural ordering before the adapter is built.
                        requests = ((OutRequestMy) result).requests;
                        Collections.sort(requests);
                        myRequestsAdapter = new MyRequestsAdapter(mainActivity, requests, MyRequestsFragment.this);
                        listView.setAdapter(myRequestsAdapter);
                        listView.setOnItemClickListener(myRequestsAdapter);
                        // The empty view is attached only after a valid response, then the counter
                        // gets the number of requests.
                        listView.setEmptyView(rootView.findViewById(android.R.id.empty));
                        mainActivity.updateCounterMyRequests(requests.size());
                    }
                }
            });
        }
    }


    @Override
    public void initActionBar() {
        mainActivity.initActionBar(true, mainActivity.getString(R.string.home), null, true, true);
    }

    @Override
    protected MapView getMapView() {
        // This screen has no map.
        return null;
    }

    @Override
    protected void showWalkthrough(boolean show) {
        boolean notDemo = Preferences.isLogin();
        // Menus are locked only when the walkthrough is shown and the user is logged in; e.g.
        // show=true while not logged in leaves both enabled.
        notDemo = show & notDemo;
        mainActivity.enableSideMenu(!notDemo);
        enableActionBar(!notDemo);
    }
}
