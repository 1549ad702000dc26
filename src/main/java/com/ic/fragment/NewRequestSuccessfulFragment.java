/*
 * Shows a map after a request is created, with either the new request alone or the requests near
 * the user's location fetched from the server. onCreateView reads the arguments and then calls
 * initMap. If the map is available, initMap sets up marker clicks, sizes the bounds box, wires the
 * done button and calls sendNearMeRequest. That method fills the shared requests list, and then
 * addRequestMarkers builds the markers map that animateCameraToMarkers and the click listener
 * read. Between resume and pause the fragment registers itself with the host as the active
 * no-back-pressed fragment.
 */
package com.ic.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ic.R;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperRequest;
import com.ic.objects.InRequestNearest;
import com.ic.objects.LocationFullInfo;
import com.ic.objects.Out;
import com.ic.objects.OutRequestNearest;
import com.ic.objects.RequestFullInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.util.Preferences;
import com.ic.web.Requester;
import com.ic.web.Web;

import java.util.ArrayList;
import java.util.HashMap;

public class NewRequestSuccessfulFragment extends ParentConfirmFragment {

    private MapView mapView;
    private GoogleMap googleMap;
    private View rootView;

    private View walkthrough;
    private View walkthroughBack;

    /**
     * Either holds the single new request or is replaced wholesale by the server's nearby list.
     */
    private ArrayList<RequestFullInfo> requests = new ArrayList<RequestFullInfo>();
    /**
     * Lookup from each marker on the map to the request it shows, rebuilt by addRequestMarkers and
     * read by onMarkerClickListener.
     */
    private HashMap<Marker, RequestFullInfo> markers = new HashMap<Marker, RequestFullInfo>();

    /**
     * Shortest screen side in pixels, used as both the width and height of the bounds box; for
     * example, a 1080 by 1920 display gives 1080.
     */
    private int boundsBoxSide;

    /**
     * Both fields stay null when the fragment gets no arguments, and sendNearMeRequest uses one of
     * them on either branch.
     */
    private LocationFullInfo locationFullInfo;
    private RequestFullInfo requestInfo;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_new_request_successful,
                container, false);
        HelperCommon.initSuccessfulActionBar(host, this, AppUtil.getStringRes(R.string.request_sent_successfully));
        getExtras();
        // The walkthrough flag is read once here and captured by the done button, so the
        // walkthrough is marked done on exit only if it was needed when the screen was created.
        boolean isFirstTimeWalkthrough = Preferences.needWalkthrough();
        initMap(savedInstanceState, isFirstTimeWalkthrough);
        initWalkthrough(rootView);
        return rootView;
    }

    private void getExtras() {
        Bundle args = getArguments();
        if(args != null) {
            locationFullInfo = args.getParcelable(Constants.EXTRA_LOCATION_FULL_INFO);
            requestInfo = args.getParcelable(Constants.EXTRA_REQUEST_FULL_INFO);
        }
    }

    /**
     * needWalkthrough is only forwarded to initUI; markers and the network call happen only when
     * the map check passes, so googleMap is usable in the marker methods.
     */
    private void initMap(Bundle savedInstanceState, final boolean needWalkthrough) {
        mapView = (MapView) rootView.findViewById(R.id.map_new_request_successful);
        mapView.onCreate(savedInstanceState);
        // Gets to GoogleMap from the MapView and does initialization stuff
        mapView.onResume();
        googleMap = mapView.getMap();

        // Needs to call MapsInitializer before doing any CameraUpdateFactory calls
        MapsInitializer.initialize(AppUtil.getContext());

        // Check that the map is available
        if (!HelperCommon.isMapInitialized(googleMap)) {
            HelperCommon.showSimpleDialog(host,
                    AppUtil.getStringRes(R.string.error),
                    AppUtil.getStringRes(R.string.google_play_services_is_not_available),
                    false,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog's click leaves this screen through the host's back
                            // handling, because nothing can be shown without a map.
                            host.onBackPressed();
                        }
                    }, 0, 0);
        } else {
            showZoomControls(mapView, false);
            googleMap.setOnMarkerClickListener(onMarkerClickListener);

            Display display = host.getWindowManager().getDefaultDisplay();
            int height = display.getHeight();
            int width = display.getWidth();
            // Taking the minimum keeps the square box inside the screen in either orientation.
            boundsBoxSide = Math.min(height, width);

            initUI(needWalkthrough);
            sendNearMeRequest();
        }
    }

    private void initWalkthrough(View root) {
        walkthrough = root.findViewById(R.id.walkthrough);
        walkthroughBack = root.findViewById(R.id.walkthrough_back);
    }

    @Override
    protected void showWalkthrough(boolean value) {
        int vis = value ? View.VISIBLE : View.GONE;
        walkthrough.setVisibility(vis);
        walkthroughBack.setVisibility(vis);
    }

    private void sendNearMeRequest() {
        // With no stored location, or with location services off, only the newly created request
        // is plotted, stamped with the current user's UI value as its creator.
        if (HelperCommon.isLocationEmpty() || !AppUtil.isLocationEnabled()) {
            requestInfo.CreatorUI = Preferences.getUI();
            requests.add(requestInfo);
            // adding a marker
            addRequestMarkers();
            animateCameraToMarkers();
        } else {
            // A fixed search radius of 500 is written into the shared location object before it is
            // wrapped into the query.
            locationFullInfo.radius = 500;
            Requester.findNearRequests(new InRequestNearest(locationFullInfo),
                    AppUtil.getProgressDialog(host, getString(R.string.dialog_please_wait)),
                    new Web.RequestTaskCompleteListener<OutRequestNearest>() {

                @Override
                public void onTaskComplete(Out result) {
                    // Markers are added only for a valid response, so on an invalid one the map
                    // stays without markers.
                    if(HelperRequest.isResponseValid(result, host, null)) {
                        requests = ((OutRequestNearest) result).requests;
                        // adding markers
                        addRequestMarkers();
                        animateCameraToMarkers();
                    }
                }
            });
        }
    }

    /**
     * Each request gets one marker at its Lat/Lon with an icon picked by checkMarkerIcon, and the
     * lookup is cleared first so it holds only the current requests.
     */
    protected void addRequestMarkers() {
        markers.clear();
        for (RequestFullInfo req : requests) {
            Marker marker = googleMap.addMarker(new MarkerOptions()
                            .icon(checkMarkerIcon(req))
                            .position(new LatLng(req.location.Lat, req.location.Lon))
            );
            markers.put(marker, req);
        }
    }

    protected void animateCameraToMarkers() {
        // With no markers the camera is left where it is.
        if (markers.isEmpty())
            return;
        // a single marker or markers too close together: zoom to the marker position
        if (markers.size() == 1 || HelperCommon.areMarkersTooClose(markers.keySet(), false)) {
            // The camera moves with no animation to each entry in turn at zoom 15, so it ends on
            // whichever marker the HashMap iterates last.
            for (HashMap.Entry<Marker, RequestFullInfo> entry : markers.entrySet()) {
                googleMap.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(entry.getKey().getPosition(), 15));
            }
        // otherwise fit all markers into the bounds
        } else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (HashMap.Entry<Marker, RequestFullInfo> entry : markers.entrySet()) {
                builder.include(entry.getKey().getPosition());
            }
            LatLngBounds bounds = builder.build();
            // The bounds are fitted into a square of boundsBoxSide pixels with 50 pixels of
            // padding; for example, a box side of 1080 leaves 980 pixels for the markers.
            googleMap.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(bounds, boundsBoxSide, boundsBoxSide, 50));
        }
    }

    private void initUI(final boolean needWalkthrough) {
        View btnDone = rootView.findViewById(R.id.fr_new_request_successful_btn);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (needWalkthrough)
                    Preferences.setWalkthroughtDone();
                // Leaves for the requests-near-me screen with no arguments.
                HelperFragments.openFragment(host, Constants.MENU_ITEM_REQUESTS_NEAR_ME, null);
            }
        });
    }

    @Override
    protected MapView getMapView() {
        return mapView;
    }

    @Override
    public void initActionBar() {
        /** empty case */
    }

    @Override
    public void onResume() {
        // Registration happens before super.onResume and is undone in onPause, so it lasts only
        // while the fragment is resumed.
        host.setNoBackPressedFragmentActive(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        host.setNoBackPressedFragmentActive(null);
        super.onPause();
    }

    GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // This can be null for a marker not in the lookup, and that null is passed on as is.
            RequestFullInfo request = markers.get(marker);
            onRequestClick(marker, request, NewRequestSuccessfulFragment.this);
            // Returning true consumes the click, so the map skips its default marker behaviour.
            return true;
        }
    };
}
