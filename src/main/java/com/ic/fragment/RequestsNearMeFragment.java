/*
 * Shows a map of open requests and users around the saved location, and lets the user pick someone
 * there and send them a question. After a location fix or on resume, findNearRequests runs and
 * FindRequests draws the request markers and the own-location marker, then starts the first user
 * search. Later camera moves are debounced and trigger on-screen user searches, whose FindUsers
 * callbacks refresh the user markers and may move the camera or fall back to a one-user search
 * around an invisible stub marker. Tapping a user marker records activeUser and fetches its
 * address, and sendRequest and createBundle then need both. A walkthrough mode reuses the same
 * views with extra overlays and a prefilled message.
 */
package com.ic.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ic.R;
import com.ic.adapter.PlacesAutoCompleteAdapter;
import com.ic.adapter.TrendingAdapter;
import com.ic.flurry.objects.EventRequestSent;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperRequest;
import com.ic.helper.HelperTime;
import com.ic.location.LocationService;
import com.ic.objects.FullAddress;
import com.ic.objects.InRequestNearest;
import com.ic.objects.InRequestSend;
import com.ic.objects.InUserNearCounter;
import com.ic.objects.InUserNearest;
import com.ic.objects.LocationFullInfo;
import com.ic.objects.LocationShortInfo;
import com.ic.objects.MarkerInfo;
import com.ic.objects.Out;
import com.ic.objects.OutGoogle;
import com.ic.objects.OutPlacesAddress;
import com.ic.objects.OutPlacesDetails;
import com.ic.objects.OutRequestNearest;
import com.ic.objects.OutRequestSend;
import com.ic.objects.OutUserNearest;
import com.ic.objects.PlacesGeometry;
import com.ic.objects.PlacesResult;
import com.ic.objects.RequestFullInfo;
import com.ic.objects.UserFullInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.util.L;
import com.ic.util.Preferences;
import com.ic.web.Requester;
import com.ic.web.Web;
import com.ic.web.WebGoogle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map screen that keeps two marker maps (requests and users) in step with server results and
 * routes marker taps, search-box input and walkthrough steps into the new-request flow.
 */
public class RequestsNearMeFragment extends ParentConfirmFragment {



    /**
     * Shows the home-as-up arrow only when the host has an action bar, because getActionBar can
     * return null.
     */
    @Override
    public void initActionBar() {
		host.initActionBar(true, host.getString(R.string.home), this, true, true);
        if (host.getActionBar() != null) {
            host.getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The map is set up before the search box and the overlays, so the views and listeners those
     * steps wire up can reach googleMap and mapView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fr_requests_near_me, container, false);
        initMap(root, savedInstanceState);
        initPlacesAutoComplete(root);
        initInstructionsBox(root);
        initWalkThrough(root);
        return root;
    }

    /**
     * The marker maps are created here, before onCreateView, because map and location callbacks
     * read them as soon as the view exists.
     */
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        requestsMarkers = new HashMap<>();
        usersMarkers = new LinkedHashMap<>();
    }

    /**
     * The advanced-request item starts hidden; the message box's text watcher shows it once the
     * message is not empty.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.new_request, menu);
        advancedRequest = menu.findItem(R.id.menu_new_req_adv);
        advancedRequest.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * While the walkthrough is pending every menu item is ignored and false is returned, so
     * neither home nor advanced request can leave the tutorial.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Preferences.needWalkthrough()) {
            return false;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                host.onBackPressed();
                break;

            // The advanced screen gets its bundle from createBundle, which dereferences activeUser
            // and locationAddress, so a user marker must have been tapped before a message can be
            // typed here.
            case R.id.menu_new_req_adv:
                AppUtil.hideKeyboard(messageEt);
                if (AppUtil.isEmpty(messageEt.getText().toString())) {
                    AppUtil.showLongToast(R.string.please_write_your_message);
                } else {
                    HelperFragments.openFragment(host, Constants.FRAGMENT_NEW_REQUEST_ADVANCED, createBundle());
                }
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With no stored location the parent asks for one and onLocationGet follows later; otherwise
     * markers are rebuilt from scratch and the action bar is reset.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Either branch leads to findNearRequests: directly through setMarkers, or later through
        // onLocationGet or the location broadcast.
        if (HelperCommon.isLocationEmpty()) {
            loadUserLocation();
        } else {
            setMarkers();
            initActionBar();
        }
    }

    @Override
    protected void onLocationGet() {
        // The receiver registered in onStart hears the same fix and may have searched already.
        if (!nearMeRequestHasBeenAlreadySent) {
            setMarkers();
        }
    }

    /**
     * The receiver registered here is unregistered in onStop, so registrations stay paired across
     * start and stop cycles.
     */
    @Override
    public void onStart() {
        super.onStart();
        host.setRequestsNearMeFragment(this);
        host.registerReceiver(locationReceiver, new IntentFilter(LocationService.LOCATION_RECEIVED));
        // Demo mode is recomputed at each start from the login state; it turns off the walkthrough
        // and all user searches.
        isDemoMode = !Preferences.isLogin();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStop() {
        super.onStop();
        host.setRequestsNearMeFragment(null);
        host.unregisterReceiver(locationReceiver);
    }

    /**
     * Swaps the ask-question box for the message editor and wires the trending suggestions list,
     * its filter and the send button. The rootView given must be the fragment's root, since every
     * view is looked up from it.
     */
    protected void openTextBox(View rootView) {
        rlInstructionsAskQuestion.setVisibility(View.GONE);
        rlNewRequestText.setVisibility(View.VISIBLE);

        // The trending list is shown while the message box has focus and hidden when it loses it
        // or when a suggestion is picked.
        llTrending = rootView.findViewById(R.id.trending_ll);
        lvTrending = (ListView) rootView.findViewById(R.id.trending_lv);

        final TrendingAdapter trendingAdapter = new TrendingAdapter(getActivity(), getResources().getStringArray(R.array.trending), llTrending);

        // Picking a suggestion copies it into the message, closes the list and hides the keyboard,
        // leaving the user one tap from sending.
        lvTrending.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("Requests", "item click");
                messageEt.setText(trendingAdapter.getItem(position));
                trendingAdapter.dismiss();
                Log.d("Requests", "set visibility");

                AppUtil.hideKeyboard(messageEt);
                llTrending.setVisibility(View.INVISIBLE);
            }
        });

        lvTrending.setAdapter(trendingAdapter);

        messageEt = (EditText) rootView.findViewById(R.id.fr_new_request_et);
        messageEt.setText("");
        // Focus toggles the trending list only outside the walkthrough, so the tutorial overlays
        // are not covered by it.
        messageEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("Requests", "focus change");
                if (!Preferences.needWalkthrough()) {
                    if (hasFocus) {
                        Log.d("Requests", "has focus");
                        llTrending.setVisibility(View.VISIBLE);
                    } else {
                        Log.d("Requests", "not has focus");
                        llTrending.setVisibility(View.GONE);
                    }
                }
            }
        });


        // In walkthrough mode no text watcher is attached, so the prefilled first message neither
        // filters the trending list nor shows the advanced menu item.
        if (!Preferences.needWalkthrough()) {
            messageEt.addTextChangedListener(new TextWatcher() {

                @Override

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override

                public void afterTextChanged(Editable s) {
                    Log.d("Requests", "text change");
                    trendingAdapter.filter(s.toString());
                    trendingAdapter.show();

                    // The advanced menu item follows the message length: any character shows it,
                    // and clearing the box hides it again.
                    if (s.length() > 0) {
                        if (advancedRequest != null) {
                            advancedRequest.setVisible(true);
                        }
                    } else {
                        if (advancedRequest != null) {
                            advancedRequest.setVisible(false);
                        }
                    }
                }
            });
        }


        // With isAfterAskQuestion true only the walkthrough branch runs, and only while the
        // walkthrough is pending; it hides the pointers and prefills the message set just above.
        walkthroughInitUi(true, true);

        View sendButton = rootView.findViewById(R.id.fr_new_request_btn);
        // Sending needs a non-empty message; sendRequest also reads activeUser and
        // locationAddress, which a user-marker tap sets.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.hideKeyboard(messageEt);
                if (AppUtil.isEmpty(messageEt.getText().toString())) {
                    AppUtil.showLongToast(R.string.please_write_your_message);
                } else {
                    sendRequest();
                }
            }
        });
    }



    /**
     * Zoom used when no users come back and the camera falls back to the saved location.
     */
    private static final int MAP_ZOOM = 18;
    /**
     * One radius serves as the request search radius, the circle drawn around a picked user and
     * the radius of every new request built here.
     */
    private static final int NEAR_REQUESTS_RADIUS = 500;
    /**
     * Cap on user markers held at once; refreshNearestUsers trims the oldest markers beyond it.
     */
    private static final int NEAREST_USERS_COUNT = 999999999;
    private static final String OK = "OK";
    /**
     * Longitude span, in degrees, above which a searched place is centred on instead of fitted to
     * the screen.
     */
    private static final int ALMOST_ALL_LONGTITUDE = 350;
    private MapView mapView;
    private GoogleMap googleMap;
    private AutoCompleteTextView actvLocationSearch;
    private View llTrending;
    private ListView lvTrending;
    private Button clearTextButton;
    private PlacesAutoCompleteAdapter placesAutoCompleteAdapter;
    /**
     * Invisible marker placed at the centre of a searched address or of the saved location; its
     * position is the centre for the one-user fallback searches.
     */
    private Marker stubMarker;
    private TextView tvInstructionsSelectUser;
    private View rlInstructionsAskQuestion;
    private View rlNewRequestText;
    private EditText messageEt;
    private CustomInfoWindowAdapter infoWindowAdapter;
    /**
     * Start time of the latest camera change; each debounce thread compares its own start time
     * with it to tell whether a newer change came in.
     */
    long startTimeCameraChanged;
    private FullAddress locationAddress;
    private Circle circle;
    /**
     * Insertion order is kept so the excess trim in refreshNearestUsers removes the oldest user
     * markers first.
     */
    private LinkedHashMap<Marker, MarkerInfo> usersMarkers;
    /**
     * Maps each request marker to its request; cleared and rebuilt on each request search.
     */
    private HashMap<Marker, MarkerInfo> requestsMarkers;
    private static final int SEARCH_AREA_WIDTH = 4;
    private static final int SEARCH_AREA_COLOR = 0xff00aeef;
    private static final int SEARCH_AREA_FILL_COLOR = 0x4c00aeef;
    /**
     * Set in findNearRequests so the location broadcast and onLocationGet skip a search once one
     * has started.
     */
    private boolean nearMeRequestHasBeenAlreadySent;
    /**
     * True from a successful place search until the next user-search result or the next superseded
     * camera change; while true, an empty on-screen search falls back to the nearest single user.
     */
    private boolean isAddressWasEnteredRecently;
    /**
     * User behind the last tapped user marker; the new-request paths read its location.
     */
    private MarkerInfo activeUser;
    private MenuItem advancedRequest;
    private boolean isFirstLaunch = false;
    private ProgressDialog progressDialog;
    /**
     * Side in pixels of the square that camera bounds are fitted into: the shorter display side,
     * for example 1080 on a 1080 by 1920 screen.
     */
    private int boundsBoxSide;
    /**
     * Bounds of the last searched place, or of the saved location after an empty first search;
     * zoomMapToOneUser widens it to take in a found user.
     */
    LatLngBounds visibleBounds;
    LatLng southwest;
    LatLng northeast;
    /**
     * Token of the newest user search; FindUsers applies a response only when its own start time
     * still equals it, so late answers to older searches are dropped.
     */
    private long lastUserSearchStart;
    private static final long WAIT_TIME = 1000;
    /**
     * Returns true for the search action so the keyboard does not handle it as well; with no
     * connection only a toast is shown.
     */
    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean isActionHandled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!AppUtil.hasInternetConnection()) {
                    AppUtil.showLongToast(R.string.no_internet_connection);
                } else {
                    getFirstPositionAndSearch();
                }
                isActionHandled = true;
            }
            return isActionHandled;
        }

    };
    /**
     * Choosing a suggestion runs the place search for that row.
     */
    private AdapterView.OnItemClickListener onAutoCompleteItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            searchLocation(position);
        }
    };
    // Searches users on screen only after the camera has stayed still for WAIT_TIME
    GoogleMap.OnCameraChangeListener onCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        // Every camera change starts a thread that waits WAIT_TIME and then, on the UI thread,
        // searches only if no later change replaced startTimeCameraChanged. For example changes at
        // 0 and 400 ms leave the first thread finding a newer time at 1000 ms and doing nothing,
        // while the second searches at 1400 ms.
        @Override
        public void onCameraChange(final CameraPosition position) {
            L.d("camera change");
            // isFirstLaunch makes exactly one camera change be ignored; initMap sets it just
            // before its own immediate search so the camera event that follows is not searched
            // twice.
            if (isFirstLaunch) {
                isFirstLaunch = false;
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        final long startNewCameraChanged = System.currentTimeMillis();
                        startTimeCameraChanged = startNewCameraChanged;
                        try {
                            // Object.wait must be called while holding the monitor of the object
                            // waited on, here the thread itself.
                            synchronized (this) {
                                wait(WAIT_TIME);
                            }
                            host.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A superseded change also clears
                                        // isAddressWasEnteredRecently, so only the search for the
                                        // settled camera can use the searched-address fallback.
                                        if (startTimeCameraChanged != startNewCameraChanged) {
                                            isAddressWasEnteredRecently = false;
                                        } else {
                                            calculateMapBoundsOnScreen(position);
                                        }
                                    } catch (Exception e) {
                                        L.e(e);
                                    }
                                }
                            });
                        } catch (InterruptedException e) {
                        }
                    }
                }.start();
            }
        }
    };
    private View vWalkThroughEmptyForSearchBar;
    private View rlWalkThroughRlBottom;
    private View llWalkThroughSendMessage;
    private View tvWalkThroughLabel1;
    private View tvWalkThroughLabel2;
    private View ivWalkThroughDown;
    private View ivWalkThroughUp;
    private TextView tvWalkThroughCenter;
    private View tvWalkThroughContinue;
    private TextView tvSkipTutorial;
    private View tvWalkThroughStart;
    private View llWalkThroughMain;
    /**
     * Set from the login state in onStart; when true, no user search runs and the walkthrough
     * stays hidden.
     */
    private boolean isDemoMode;


    /**
     * Handles the near-requests answer: draws request markers, adds the own-location marker,
     * updates the host's counter with requests that are not the user's own, then starts the first
     * user search.
     */
    private class FindRequests implements Web.RequestTaskCompleteListener<OutRequestNearest> {

        @Override
        public void onTaskComplete(Out result) {
            if (HelperRequest.isResponseValid(result, host, null)) {
                OutRequestNearest res = (OutRequestNearest) result;
                final List<RequestFullInfo> requests = res.requests;
                setRequestsMarkers(requests);
                // Added after setRequestsMarkers because isMyLocation identifies this marker
                // through the mapView tag set here.
                addMyLocationMarker();
                host.updateCounterRequestsNearMe(countNotOwnRequests(requests));
                findNearestUsersFirstTime();
            }
        }
    }

    protected void setRequestsMarkers(List<RequestFullInfo> requests) {
        requestsMarkers.clear();
        addRequestsMarkers(requests);
    }

    /**
     * Adds one marker per request with the icon checkMarkerIcon picks for it, without clearing;
     * setRequestsMarkers clears first.
     */
    protected void addRequestsMarkers(List<RequestFullInfo> requests) {
        for (RequestFullInfo request : requests) {
            BitmapDescriptor markerIcon = checkMarkerIcon(request);
            LatLng position = new LatLng(request.location.Lat, request.location.Lon);

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions = markerOptions.icon(markerIcon).position(position);
            final Marker marker = googleMap.addMarker(markerOptions);
            requestsMarkers.put(marker, request);
        }
    }

    /**
     * The marker is stored as the mapView tag, which is how isMyLocation recognises taps on it;
     * clearMarkers resets the tag.
     */
    private void addMyLocationMarker() {
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.my_location_marker);
        LatLng pos = Preferences.getLatLng();
        MarkerOptions myLoc = new MarkerOptions();
        myLoc = myLoc.icon(icon).position(pos);
        final Marker myLocMarker = googleMap.addMarker(myLoc);
        mapView.setTag(myLocMarker);
    }


    /**
     * Skipped in demo mode. Outside the walkthrough the current screen is searched; in the
     * walkthrough one nearest user is asked for around the saved location, and FindUsers then
     * centres the camera on that user.
     */
    private void findNearestUsersFirstTime() {
        // Both branches end by hiding the ask-question box and the circle, since no user is
        // selected after a fresh search.
        if (!isDemoMode) {
            if (!Preferences.needWalkthrough()) {
                final CameraPosition cameraPosition = googleMap.getCameraPosition();
                calculateMapBoundsOnScreen(cameraPosition);
            } else {
                findNearestUsers(
                        Preferences.getLatLng(),
                        1, false, false);
            }
            hideInstructionsAndCircle();
        }
    }

    /**
     * Searches for a fixed number of nearest users around a point, stamping the search with the
     * current time so only the newest response is applied.
     */
    private void findNearestUsers(LatLng location, final int usersCount, boolean isAnimateToMarkers, boolean isFirstRequest) {
        final InUserNearCounter in = new InUserNearCounter(location.latitude, location.longitude, usersCount);
        lastUserSearchStart = System.currentTimeMillis();
        final long userSearchStart = lastUserSearchStart;
        Requester.userNearest(in, new FindUsers(userSearchStart, isAnimateToMarkers, usersCount, isFirstRequest));
    }

    /**
     * Callback for one user search; it remembers its start time and the search kind so the
     * response can pick the camera behaviour. A usersCount of -1 marks an on-screen search and 1 a
     * single-nearest-user search.
     */
    private class FindUsers implements Web.RequestTaskCompleteListener<OutUserNearest> {
        private long userSearchStart;
        private boolean isAnimateToMarkers;
        private int usersCount;
        public boolean isFirstRequest;

        public FindUsers(long userSearchStart, boolean isAnimateToMarkers, int usersCount, boolean isFirstRequest) {

            L.e("" + usersCount);
            this.userSearchStart = userSearchStart;
            this.isAnimateToMarkers = isAnimateToMarkers;
            this.usersCount = usersCount;
            this.isFirstRequest = isFirstRequest;
        }


        @Override
        public void onTaskComplete(Out result) {
            // isFirstLaunch takes the request's first flag before the branches so a camera move
            // made here can be skipped by the debounced listener.
            isFirstLaunch = isFirstRequest;
            // Only the newest search's response is applied; a stale or invalid one just clears the
            // searched-address flag.
            if (userSearchStart == lastUserSearchStart && HelperRequest.isResponseValid(result, host, null)) {
                ArrayList<UserFullInfo> users = ((OutUserNearest) result).users;
                L.v(users.size() + ":" + usersCount);
                L.v(users.size() + ":" + usersCount);
                // Markers are refreshed before the branches, so by the time isNoNearUserSituation
                // runs usersMarkers holds the new users plus any marker whose removal failed.
                refreshNearestUsers(users);

                L.v(users.size() + ":" + usersCount);

                // Branch order decides the outcome. Walkthrough with count 1 centres on the user;
                // an empty on-screen search after an address search asks for one user around the
                // stub; a one-user result with a stub zooms to fit that user; an animated search
                // fits all users; an empty first search places the stub at the saved location and
                // asks for one user.
                if (Preferences.needWalkthrough() && usersCount == 1) {
                    L.e("WALKTHROUGH");
                    if (users.isEmpty()) return;
                    moveCamera(users.get(0).getLocationInfo().getLatLng(), false);
                } else if (isNoNearUserSituation(users.isEmpty(), usersCount)) {
                    L.e("NO USERS");
                    // Asks for the nearest user around the searched address; its response then
                    // takes the one-user branch below.
                    findNearestUsers(stubMarker.getPosition(), 1, false, false);
                } else if (stubMarker != null && usersCount == 1 && !users.isEmpty()) {
                    L.e("ONE USER");
                    // Fits the camera to the stub area plus this user so the nearest user becomes
                    // visible.
                    zoomMapToOneUser(users.get(0));
                } else if (isAnimateToMarkers) {
                    L.e("FIRST LAUNCH" + users.size());
                    animateCameraToUsersMarkers(users);
                } else if (users.isEmpty() && isFirstRequest) {
                    // A bounds holding one point puts the stub exactly at the saved location.
                    visibleBounds = LatLngBounds.builder().include(Preferences.getLatLng()).build();
                    addStubMarkerAtPosition(visibleBounds.getCenter());
                    findNearestUsers(stubMarker.getPosition(), 1, false, false);
                }

                // Reset after any applied response, so the searched-address fallback runs at most
                // once per address search.
                isAddressWasEnteredRecently = false;
                isFirstRequest = false;
                isFirstLaunch = false;
            } else {
                isAddressWasEnteredRecently = false;
            }
        }
    }

    /**
     * Filters users outside the visible region in place. Count 1 searches are left untouched, and
     * unless an address was just searched the loop stops once one user remains, so at least one
     * user is kept in that case.
     */
    public void removeNotVisibleUsers(ArrayList<UserFullInfo> users, int userCount) {
        L.e("remove not visible");
        if (userCount == 1) return;
        LatLngBounds visibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        for (Iterator<UserFullInfo> iterator = users.iterator(); iterator.hasNext() && (users.size() != 1 || isAddressWasEnteredRecently); ) {
            UserFullInfo next = iterator.next();
            final LatLng latLng = next.getLocationInfo().getLatLng();
            if (!visibleBounds.contains(latLng)) iterator.remove();
        }
    }

    /**
     * Synchronized because stale network callbacks and UI events may both reach it; new users get
     * markers, missing ones lose theirs, and unchanged users keep their existing markers.
     */
    protected synchronized void refreshNearestUsers(ArrayList<UserFullInfo> nearestUsers) {

        // The returned list is the same list with already-shown users removed, so nearestUsers is
        // changed by this call too.
        ArrayList<UserFullInfo> newUsers = deleteUnnecessaryMarkers(nearestUsers);
        Log.d("Users", ""+nearestUsers.size());
        for (MarkerInfo user : newUsers) {
            MarkerOptions newMarkerOptions = new MarkerOptions();
            newMarkerOptions.position(user.getLocationInfo().getLatLng());
            final Marker localMarker = googleMap.addMarker(newMarkerOptions);
            setMarkerAvatar(localMarker, user);
            usersMarkers.put(localMarker, user);

        }

        // Trims the oldest markers beyond the cap. With a cap of 3 and 5 markers, excess is 2 and
        // the first two inserted are removed.
        int excess = usersMarkers.size() - NEAREST_USERS_COUNT;
        if (excess > 0) {
            Log.e("my", "before excess:" + usersMarkers.size());
            Iterator<Map.Entry<Marker, MarkerInfo>> iteratorUserMarkers = usersMarkers.entrySet().iterator();
            while (iteratorUserMarkers.hasNext()) {
                Map.Entry<Marker, MarkerInfo> entryUserMarkers = iteratorUserMarkers.next();
                removeMarkerSafe(entryUserMarkers.getKey(), entryUserMarkers.getValue());
                iteratorUserMarkers.remove();
                if (--excess == 0) {
                    break;
                }
            }
            Log.e("my", "after excess:" + usersMarkers.size());
        }
    }

    /**
     * Matches old markers against the new list by equals: an old user missing from the list loses
     * its marker, and a present one is taken out of the list. Old {A, B} and new [B, C] remove A's
     * marker and return [C].
     */
    private ArrayList<UserFullInfo> deleteUnnecessaryMarkers(ArrayList<UserFullInfo> newUsers) {
        Iterator<Map.Entry<Marker, MarkerInfo>> iteratorUserMarkers = usersMarkers.entrySet().iterator();
        while (iteratorUserMarkers.hasNext()) {
            Map.Entry<Marker, MarkerInfo> oldUser = iteratorUserMarkers.next();
            // A marker whose removal throws stays in usersMarkers.
            if (!newUsers.contains(oldUser.getValue())) {
                if (removeMarkerSafe(oldUser.getKey(), oldUser.getValue())) {
                    iteratorUserMarkers.remove();
                }
            } else {
                // List.remove takes out one equal entry, so a user listed twice in the response
                // still gets one new marker.
                newUsers.remove(oldUser.getValue());
            }
        }
        return newUsers;
    }


    /**
     * Returns whether Marker.remove finished without throwing, so callers can keep the map entry
     * when it did not.
     */
    private boolean removeMarkerSafe(Marker marker, MarkerInfo markerInfo) {
        boolean success = false;
        try {
            marker.remove();
            success = true;
        } catch (Exception e) {
            L.e(markerInfo.getUI() + ":" + markerInfo.getUsername());
            L.e("Tried to delete marker from map,which does not exist there:" + marker);
        }
        return success;
    }

    public void hideInstructionsAndCircle() {
        setInstructionsActive(false);
        removeCircle();
    }

    /**
     * True only when an on-screen search after an address search found nobody, a stub exists, and
     * none of the held user markers lies in the visible region; any visible marker returns false.
     */
    private boolean isNoNearUserSituation(boolean isEmptyUsers, int userCount) {

        if (isEmptyUsers && stubMarker != null && userCount == -1 && isAddressWasEnteredRecently) {
            final LatLngBounds visibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            for (final Iterator<Map.Entry<Marker, MarkerInfo>> iteratorUserMarkers = usersMarkers.entrySet().iterator(); iteratorUserMarkers.hasNext(); ) {
                final Map.Entry<Marker, MarkerInfo> oldUser = iteratorUserMarkers.next();
                LatLng latLng = oldUser.getKey().getPosition();
                L.e("!");
                if (visibleBounds.contains(latLng)) {
                    L.e("&");
                    return false;
                }

            }


            return true;
        }
        return false;
    }


    /**
     * Precondition: stubMarker is non-null. fakeLat mirrors the user's latitude through the
     * stub's; stub 60 and user 20 give 100, past the pole, so bounds are built from the two points
     * alone. Stub 10 and user 20 give 0, so the searched place's visibleBounds is widened to
     * include the user.
     */
    public void zoomMapToOneUser(UserFullInfo userFullInfo) {

        LatLng userLatLng = new LatLng(userFullInfo.getLocationInfo().Lat, userFullInfo.getLocationInfo().Lon);

        LatLngBounds bounds;
        double fakeLat = stubMarker.getPosition().latitude * 2 - userLatLng.latitude;
        if (Math.abs(fakeLat) > 90) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(userLatLng);
            builder.include(stubMarker.getPosition());
            bounds = builder.build();
        } else {
            // This branch reads visibleBounds, which a place search or an empty first search sets
            // before stubMarker exists.
            bounds = visibleBounds.including(userLatLng);
        }
        L.e("" + bounds);
        // The padding comes from a dimension resource so the user's marker is not drawn against
        // the screen edge.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) AppUtil.getDimenRes(R.dimen.map_zoom_one_user_padding)));

    }

    /**
     * With no users the camera snaps to the saved location at MAP_ZOOM. Otherwise it fits at most
     * default_users_in_bounds users plus the saved location; isAdded guards getResources, which
     * needs an attached fragment.
     */
    private void animateCameraToUsersMarkers(List<UserFullInfo> users) {

        if (users.isEmpty()) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Preferences.getLat(), Preferences.getLon()), MAP_ZOOM));
        } else if (isAdded()) {
            final int usersInBounds = getResources().getInteger(R.integer.default_users_in_bounds);
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0; i < Math.min(users.size(), usersInBounds); i++) {
                LocationShortInfo location = users.get(i).located;
                final LatLng position = new LatLng(location.Lat, location.Lon);
                builder.include(position);
            }
            // Including the saved location keeps the user's own position on screen after the fit.
            builder.include(new LatLng(Preferences.getLat(), Preferences.getLon()));
            final LatLngBounds bounds = builder.build();
            // Bounds are fitted into a boundsBoxSide square with no padding, so the fit does not
            // wait for the map layout size.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, boundsBoxSide, boundsBoxSide, 0));
        }
    }

    /**
     * Counts requests for which isMyRequest is false; the host shows this number as the near-me
     * counter.
     */
    private int countNotOwnRequests(List<RequestFullInfo> requests) {
        int count = 0;
        for (RequestFullInfo request : requests)
            if (!isMyRequest(request)) {
                count++;
            }
        return count;
    }


    @Override
    protected MapView getMapView() {
        return mapView;
    }

    /**
     * Sets up the map. If the map cannot initialise an error dialog leaves the screen; otherwise
     * padding, marker clicks, the start zoom and the square fit size are prepared.
     */
    private void initMap(View root, Bundle savedInstanceState) {
        infoWindowAdapter = new CustomInfoWindowAdapter();
        mapView = (MapView) root.findViewById(R.id.fr_requests_near_me_map);
        mapView.onCreate(savedInstanceState);
        googleMap = mapView.getMap();
        // Initialising the maps library makes factories such as BitmapDescriptorFactory and
        // CameraUpdateFactory usable before they are called.
        MapsInitializer.initialize(AppUtil.getContext());
        if (!HelperCommon.isMapInitialized(googleMap)) {
            showErrorDialog();
        } else {
            initMap(mapView);
            setDefaultMapPadding(googleMap);
            googleMap.setOnMarkerClickListener(onMarkerClickListener);
            if (!Preferences.needWalkthrough()) {
                // Zooms in step by step until the visible radius is small enough, then switches to the regular listener
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {

                        L.d("radius = " + getVisibleRadius());
                        // Each zoomBy of 0.1 fires another camera change, so this listener keeps
                        // zooming in until getVisibleRadius falls to 30000 or below.
                        if (getVisibleRadius() > 30000.0) {
                            googleMap.moveCamera(CameraUpdateFactory.zoomBy(0.1f));
                        } else {
                            // From here camera changes go through the debounced listener;
                            // isFirstLaunch makes it skip the event this switch leads to, since
                            // the search runs right here.
                            googleMap.setOnCameraChangeListener(onCameraChangeListener);
                            isFirstLaunch = true;
                            calculateMapBoundsOnScreen(cameraPosition);
                        }
                    }
                });

                // Starting at zoom 9 on the saved location gives the zoom-in listener its first
                // camera change.
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(Preferences.getLatLng(), 9.0f)));
            }

            Display display = host.getWindowManager().getDefaultDisplay();
            int height = display.getHeight();
            int width = display.getWidth();
            // Display sizes are in pixels; the shorter side is used so a square fit works in both
            // orientations.
            boundsBoxSide = Math.min(height, width);
        }
    }

    /**
     * The dialog's button leaves the screen through back navigation, since nothing else works
     * without the map.
     */
    private void showErrorDialog() {
        String title = AppUtil.getStringRes(R.string.error);
        final String msg = AppUtil.getStringRes(R.string.google_play_services_is_not_available);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                host.onBackPressed();
            }
        };
        HelperCommon.showSimpleDialog(host, title, msg, false, listener);
    }


    /**
     * Packs the camera position and visible radius so the next screen can open on the same view.
     */
    public Bundle saveCurrentPosition(GoogleMap map) {

        Bundle bundle = new Bundle();
        bundle.putParcelable(Constants.CAMERA_POSITION, map.getCameraPosition());
        bundle.putDouble(Constants.VISIBLE_RADIUS, getVisibleRadius());
        return bundle;
    }

    /**
     * Clears first so the fresh requests and users are not drawn on top of stale markers.
     */
    private void setMarkers() {
        clearMarkers();
        findNearRequests();
    }

    private void clearMarkers() {
        try {
            // GoogleMap.clear removes every marker, the circle and the stub from the map, while
            // the fields naming them are left as they are.
            googleMap.clear();
        } catch (Exception e) {
            L.e(e);
        }
        // The tag held the own-location marker, which clear has just removed.
        mapView.setTag(null);
        usersMarkers.clear();
        requestsMarkers.clear();
        setLocationText("");
    }


    /**
     * Without an address yet, the "Unknown" default is used so the next screen always gets one;
     * without a tapped user only a toast is shown.
     */
    protected void openNewRequestFragment() {
        if (locationAddress == null || AppUtil.isEmpty(locationAddress.full)) {
            setDefaultAddress();
        }
        if (activeUser == null) {
            AppUtil.showLongToast("No user selected!");
        } else {
            LocationFullInfo locationFullInfo = new LocationFullInfo(activeUser.getLocationInfo().Lat, activeUser.getLocationInfo().Lon, NEAR_REQUESTS_RADIUS);
            final Bundle bundle = new Bundle();
            bundle.putParcelable(Constants.EXTRA_LOCATION_FULL_INFO, locationFullInfo);
            bundle.putParcelable(Constants.EXTRA_FULL_ADDRESS, locationAddress);
            HelperFragments.openFragment(host, Constants.FRAGMENT_NEW_REQUEST, bundle);
        }
    }

    private void findNearRequests() {
        // Set before any work so a location broadcast arriving mid-request does not start a second
        // search.
        nearMeRequestHasBeenAlreadySent = true;
        // Without a usable location the request search is skipped and only users are searched.
        if (HelperCommon.isLocationEmpty() || !AppUtil.isLocationEnabled()) {
            findNearestUsersFirstTime();
        } else {
            // Requests are searched within NEAR_REQUESTS_RADIUS of the saved location, with a
            // please-wait dialog shown during the call.
            InRequestNearest inRequest = new InRequestNearest(Preferences.getLat(), Preferences.getLon(), NEAR_REQUESTS_RADIUS);
            Requester.findNearRequests(inRequest, AppUtil.getProgressDialog(host, getString(R.string.dialog_please_wait)), new FindRequests());
        }
    }


    /**
     * Reacts to location fixes from the location service while started, starting the near-requests
     * search once.
     */
    BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!nearMeRequestHasBeenAlreadySent) {
                findNearRequests();
            }
        }
    };

    GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {

        @Override
        public boolean onMarkerClick(Marker marker) {
            onMarkerClickHandler(marker);
            // Returning true consumes the tap, so the map does not run its own camera move or
            // default info window.
            return true;
        }
    };


    /**
     * The own-location marker clears the info adapter; a tap on an own request or an unknown
     * marker is passed to the nearest user marker; any other marker centres the camera and shows
     * the custom window before user or request handling.
     */
    private void onMarkerClickHandler(final Marker marker) {
        if (isMyLocation(marker)) {
            googleMap.setInfoWindowAdapter(null);
            L.e("Other click");
        } else if (isMyRequest(requestsMarkers.get(marker)) || (requestsMarkers.get(marker) == null && usersMarkers.get(marker) == null)) {
            // Markers found in neither map, such as the own-location one already handled above,
            // take this path too.
            onOtherRequestClick(marker);
        } else {
            moveCamera(marker.getPosition(), true);
            googleMap.setInfoWindowAdapter(infoWindowAdapter);
            if (usersMarkers.containsKey(marker)) {
                onUserClick(marker);
            } else if (requestsMarkers.containsKey(marker)) {
                onRequestClick(marker, (RequestFullInfo) requestsMarkers.get(marker), this);
            }
        }
    }

    /**
     * Compares with the marker stored as the mapView tag; once the tag is cleared no marker
     * matches.
     */
    private boolean isMyLocation(final Marker marker) {
        final Object myLoc = mapView.getTag();
        return marker.equals(myLoc);
    }

    /**
     * Selecting a user shows the ask-question box, fetches the address for the spot, shows the
     * window, draws the radius circle, drops the stub and records activeUser for the request
     * builders.
     */
    private void onUserClick(Marker marker) {
        setInstructionsActive(true);
        getAddressByCoordinates(marker.getPosition());
        marker.showInfoWindow();
        addCircle(marker.getPosition());
        removeStubMarker();
        activeUser = usersMarkers.get(marker);
    }

    /**
     * Picks the user marker nearest the tapped one and selects it when it lies within a twentieth
     * of the visible radius; with a radius of 2000 the limit is 100. With no user markers nothing
     * happens.
     */
    private void onOtherRequestClick(Marker marker) {
        L.e("My request");
        float[] results = new float[1];

        Marker userMarker = null;
        float minDist = -1;
        for (Marker m : usersMarkers.keySet()) {
            Location.distanceBetween(marker.getPosition().latitude, marker.getPosition().longitude, m.getPosition().latitude, m.getPosition().longitude, results);
            if (minDist == -1 || results[0] < minDist) {
                minDist = results[0];
                userMarker = m;
            }
        }
        // userMarker stays null when usersMarkers is empty, so the null test covers that case.
        if (userMarker != null && minDist < getVisibleRadius() / 20) {
            performClickOnUserMarker(userMarker);
        }
    }

    /**
     * Does the same as a direct tap on a user marker, for taps routed from another marker.
     */
    private void performClickOnUserMarker(final Marker marker) {
        moveCamera(marker.getPosition(), true);
        googleMap.setInfoWindowAdapter(infoWindowAdapter);
        onUserClick(marker);
    }

    /**
     * Centres on a box 1000 each way around the position, fitted into the boundsBoxSide square,
     * animated or instant as asked.
     */
    private void moveCamera(LatLng position, boolean isAnimation) {
        final LatLngBounds bounds = HelperCommon.boundsWithCenterAndLatLngDistance(position, 1000, 1000);
        final CameraUpdate newLatLngBounds = CameraUpdateFactory.newLatLngBounds(bounds, boundsBoxSide, boundsBoxSide, 0);
        if (isAnimation)
            googleMap.animateCamera(newLatLngBounds);
        else
            googleMap.moveCamera(newLatLngBounds);
    }


    /**
     * Replaces any existing circle so only one search area is drawn.
     */
    private void addCircle(final LatLng center) {
        removeCircle();
        circle = googleMap.addCircle(new CircleOptions()
                .center(center)
                .radius(NEAR_REQUESTS_RADIUS)
                .strokeColor(SEARCH_AREA_COLOR)
                .strokeWidth(SEARCH_AREA_WIDTH)
                .fillColor(SEARCH_AREA_FILL_COLOR));
    }

    private void removeCircle() {
        if (circle != null)
            circle.remove();
    }


    private void initPlacesAutoComplete(View root) {
        // Hides the soft keyboard on entry so the search box does not grab it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        actvLocationSearch = (AutoCompleteTextView) root.findViewById(R.id.location_address);
        clearTextButton = (Button) root.findViewById(R.id.clear);
        placesAutoCompleteAdapter = new PlacesAutoCompleteAdapter(host, R.layout.list_item, R.id.text);
        actvLocationSearch.setAdapter(placesAutoCompleteAdapter);

        actvLocationSearch.setOnEditorActionListener(onEditorActionListener);
        actvLocationSearch.setOnItemClickListener(onAutoCompleteItemClickListener);

        // Links the clear button to the search box's text.
        AppUtil.setClearableListeners(actvLocationSearch, clearTextButton);
    }

    /**
     * The search action uses the first suggestion; with no suggestions it does nothing.
     */
    private void getFirstPositionAndSearch() {
        if (actvLocationSearch.getAdapter().getCount() > 0) {
            searchLocation(0);
        }
    }

    /**
     * Resolves the chosen suggestion to a place. On an OK status it fits the camera to the place's
     * bounds, puts the stub at their centre, marks the address as just entered and hides the user
     * selection.
     */
    private void searchLocation(int position) {
        AppUtil.hideKeyboard(actvLocationSearch);
        final String address = placesAutoCompleteAdapter.getItem(position);
        Requester.getPlaceDetails(address, new WebGoogle.GoogleRequestTaskCompleteListener<OutPlacesDetails>() {

            @Override
            public void onTaskComplete(OutGoogle result) {
                // Any status but OK, or a null result, leaves map and state unchanged.
                if (result == null || !OK.equals(result.status)) {
                    return;
                }
                isAddressWasEnteredRecently = true;
                OutPlacesDetails placesDetails = (OutPlacesDetails) result;
                // Only the first result's geometry is used; an OK status is taken to carry at
                // least one result.
                final PlacesGeometry geometry = placesDetails.results[0].geometry;
                visibleBounds = geometry.createBounds();
                moveCameraToBounds(visibleBounds);
                // The stub centre becomes the point for the one-user fallback when the debounced
                // search after this camera move finds nobody on screen.
                addStubMarkerAtPosition(visibleBounds.getCenter());
                hideInstructionsAndCircle();
            }
        });
    }

    /**
     * Bounds spanning -179 to 179 degrees of longitude give 358, over ALMOST_ALL_LONGTITUDE, so
     * the camera only centres on them instead of fitting a nearly world-wide box.
     */
    private void moveCameraToBounds(LatLngBounds bounds) {
        CameraUpdate position = CameraUpdateFactory.newLatLngBounds(bounds, 0);
        L.e("" + bounds);
        if (Math.abs(bounds.northeast.longitude - bounds.southwest.longitude)>ALMOST_ALL_LONGTITUDE) {
            position = CameraUpdateFactory.newLatLng(bounds.getCenter());
        }
        googleMap.moveCamera(position);
    }

    /**
     * Any previous stub is removed first so at most one stub exists; visible(false) keeps it from
     * being drawn or tapped.
     */
    private void addStubMarkerAtPosition(LatLng point) {
        removeStubMarker();
        stubMarker = googleMap.addMarker(new MarkerOptions().position(point).visible(false));
    }

    private void removeStubMarker() {
        if (stubMarker != null) {
            stubMarker.remove();
            stubMarker = null;
        }
    }

    /**
     * Reverse-geocodes the tapped point with a loading dialog; the result goes to onAddressGet.
     */
    private void getAddressByCoordinates(LatLng point) {
        final ProgressDialog progress = AppUtil.getProgressDialog(host, R.string.loading_);
        final GetAddressCallback callback = new GetAddressCallback();
        Requester.getPlaceAddress(point, progress, callback);

    }

    private class GetAddressCallback implements WebGoogle.GoogleRequestTaskCompleteListener<OutPlacesAddress> {

        @Override
        public void onTaskComplete(OutGoogle result) {
            // A failed lookup and an empty result are handled alike: the default address is set
            // and the search box is emptied.
            if (result == null || !OK.equals(result.status)) {
                onAddressGet(null);
                actvLocationSearch.setText("");
                return;
            }
            OutPlacesAddress placesAddress = (OutPlacesAddress) result;
            ArrayList<PlacesResult> results = placesAddress.results;
            if (results.isEmpty()) {
                onAddressGet(null);
                actvLocationSearch.setText("");
            } else {
                onAddressGet(results);
            }
        }
    }

    /**
     * Takes the first result's city and street plus its formatted address; with no results the
     * "Unknown" default is used. Either way the search box shows the full address.
     */
    private void onAddressGet(List<PlacesResult> results) {
        if (results == null || results.isEmpty()) {
            setDefaultAddress();
        } else {
            PlacesResult placesResult = results.get(0);
            String[] cityStreet = PlacesResult.getCityStreet(placesResult);
            final String city = cityStreet[0];
            final String street = cityStreet[1];
            locationAddress = new FullAddress(street, city, placesResult.formatted_address);
        }
        setLocationText(locationAddress.full);
    }

    private void setDefaultAddress() {
        locationAddress = new FullAddress("Unknown", "Unknown", "Unknown");
    }

    /**
     * The adapter is detached while the text is set so the programmatic text does not trigger a
     * suggestion lookup, then reattached for typing.
     */
    private void setLocationText(String text) {
        actvLocationSearch.setAdapter(null);
        actvLocationSearch.setText(text);
        actvLocationSearch.setAdapter(placesAutoCompleteAdapter);
    }

    /**
     * Builds marker windows from request or user data; shownWindow lets late avatar loads redraw
     * the window that is still shown.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        /**
         * The window view last handed to the map. Only an avatar that loads after its window was
         * handed over redraws it; one set from the cache during getInfoWindow is drawn already.
         */
        private View shownWindow;

        public CustomInfoWindowAdapter() {
            host.getLayoutInflater().inflate(R.layout.layout_marker_near_me, null);

        }


        @Override
        public View getInfoContents(Marker marker) {
            // Info windows are drawn once as a static image, so hiding and reshowing a shown
            // window redraws it. The avatar callbacks call this when the image loads after the
            // window was drawn.
            // getInfoWindow always returns a view, so the map does not display what this returns.
            if (marker != null && marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
                marker.showInfoWindow();
            }
            return null;
        }

        /**
         * A fresh view is inflated per call, with requests looked up before users; a marker in
         * neither map gets its window hidden.
         */
        @Override
        public View getInfoWindow(final Marker marker) {
            final View view = host.getLayoutInflater().inflate(R.layout.layout_marker_near_me, null);
            ImageView avatar = (ImageView) view.findViewById(R.id.marker_near_me_iv);
            TextView name = (TextView) view.findViewById(R.id.marker_near_me_name_tv);
            TextView address = (TextView) view.findViewById(R.id.marker_near_me_address_tv);
            TextView karma = (TextView) view.findViewById(R.id.marker_near_me_karma_number);

            MarkerInfo currentRequest = requestsMarkers.get(marker);
            if (currentRequest == null)
                currentRequest = usersMarkers.get(marker);
            if (currentRequest == null) {
                marker.hideInfoWindow();
            } else {
                // Anonymous users get the anonymous name and an empty-url avatar with zero counts;
                // others show name, address and karma.
                if (HelperCommon.isUserAnonymous(currentRequest)) {
                    name.setText(getString(R.string.anonymous_user));
                    // The avatar side is 70 density-independent pixels; at density 2 that is 140
                    // pixels.
                    HelperImage.setRoundImageWithKarma(avatar, "", 0, 0, true, (int) (70 * AppUtil.getDisplayMetrics().density), false, new HelperImage.OnRoundImageSetCompliteListener() {
                        @Override
                        public void onRoundImageSetComplite() {
                            if (shownWindow == view)
                                getInfoContents(marker);
                        }
                    }, AppUtil.getColorRes(R.color.circle_karma_background_gray));
                } else {
                    String url = currentRequest.getAvatar();


                    name.setText(currentRequest.getUsername());
                    address.setText(currentRequest.getAddress());
                    karma.setText("" + currentRequest.getKarma());

                    // Avatars load only for non-empty URLs that are not the text "null"; otherwise
                    // the layout's default image stays.
                    if (url != null && !url.equalsIgnoreCase("null") && !url.equalsIgnoreCase("")) {
                        HelperImage.setRoundImageWithKarma(avatar, url, currentRequest.getFulfilled(), currentRequest.getRating(), true, (int) (70 * AppUtil.getDisplayMetrics().density), false, new HelperImage.OnRoundImageSetCompliteListener() {
                            @Override
                            public void onRoundImageSetComplite() {
                                if (shownWindow == view)
                                    getInfoContents(marker);
                            }
                        }, AppUtil.getColorRes(R.color.circle_karma_background_gray));
                    }
                }
            }
            // Assigned after the avatar calls, so a callback that fires during them still sees the
            // previous window and does not redraw.
            shownWindow = view;
            return view;
        }
    }

    /**
     * Searches around the camera target with a radius that reaches the screen's corners.
     */
    private void calculateMapBoundsOnScreen(CameraPosition position) {
        findUsersOnScreen(new LocationFullInfo(position.target.latitude, position.target.longitude, getScreenRadius()));
    }

    /**
     * Takes the larger of the distances from the northeast and southwest corners to the centre, so
     * the circle covers the whole visible region.
     */
    private double getScreenRadius() {
        final LatLngBounds visibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        final double radius1 = HelperCommon.distanceBetween(visibleBounds.northeast.latitude, visibleBounds.northeast.longitude, visibleBounds.getCenter().latitude, visibleBounds.getCenter().longitude);
        final double radius2 = HelperCommon.distanceBetween(visibleBounds.southwest.latitude, visibleBounds.southwest.longitude, visibleBounds.getCenter().latitude, visibleBounds.getCenter().longitude);

        return Math.max(radius1, radius2);
    }

    /**
     * An empty centre skips the search. Count -1 marks an on-screen search, and isFirstLaunch is
     * passed as its first-request flag.
     */
    private void findUsersOnScreen(LocationFullInfo locationFullInfo) {
        if (!HelperCommon.isLocationEmpty(locationFullInfo.getLatLng())) {
            InUserNearest in = new InUserNearest(locationFullInfo);
            lastUserSearchStart = System.currentTimeMillis();
            final long userSearchStart = lastUserSearchStart;
            Requester.userNearest(in, new FindUsers(userSearchStart, false, -1, isFirstLaunch));
        }
    }

    /**
     * Closes the trending list first and reports the press as handled; with the list closed it
     * returns false.
     */
    public boolean onBackPressed() {
        if (llTrending != null && llTrending.getVisibility() == View.VISIBLE) {
            llTrending.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private void initInstructionsBox(final View root) {
        tvInstructionsSelectUser = (TextView) root.findViewById(R.id.fr_requests_near_me_tv_instrucions_box_select_user);
        // With no user picked, the request can go to a place and radius chosen on the locate
        // screen, which starts from this map's camera.
        tvInstructionsSelectUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelperFragments.openFragment(host, 11, saveCurrentPosition(googleMap));
            }
        });
        rlInstructionsAskQuestion = root.findViewById(R.id.fr_requests_near_me_rl_instrucions_box_ask_question);
        rlNewRequestText = root.findViewById(R.id.new_request_rl);
        // The message editor starts hidden; the ask-question box opens it through openTextBox.
        rlNewRequestText.setVisibility(View.GONE);

        rlInstructionsAskQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTextBox(root);
            }
        });
    }

    /**
     * Precondition: activeUser and locationAddress are set by a user-marker tap. The request is
     * centred on the picked user with NEAR_REQUESTS_RADIUS, runs from now for default_request_time
     * minutes and uses default resources for the other numbers.
     */
    private void sendRequest() {
        final LocationFullInfo locationFullInfo = new LocationFullInfo(activeUser.getLocationInfo().Lat, activeUser.getLocationInfo().Lon, NEAR_REQUESTS_RADIUS);

        Bundle bundle = new Bundle();
        bundle.putParcelable(Constants.EXTRA_LOCATION_FULL_INFO, locationFullInfo);
        final RequestFullInfo requestInfo = new RequestFullInfo();
        requestInfo.location = locationFullInfo;
        requestInfo.Message = messageEt.getText().toString();
        requestInfo.address = locationAddress;
        requestInfo.Address = locationAddress.full;
        requestInfo.Competes = AppUtil.getIntegerRes(R.integer.default_request_completes);
        requestInfo.Start = HelperTime.convertDateToUTCString(HelperTime.getCurrentDate());
        requestInfo.End = HelperTime.convertDateToUTCString(HelperTime.addMinutes(HelperTime.getCurrentDate(), AppUtil.getIntegerRes(R.integer.default_request_time)));
        requestInfo.Karma = AppUtil.getIntegerRes(R.integer.default_request_karma);
        // The bundle has just been created, so Rating takes the default rating resource.
        requestInfo.Rating = bundle.getInt(Constants.EXTRA_RATING, AppUtil.getIntegerRes(R.integer.default_request_rating));

        // Any attached bitmap is sent as base64 and then dropped from the request object.
        if (requestInfo.getRequestImageBitmap() != null) {
            requestInfo.RequestImage = HelperImage.encodeTobase64(requestInfo.getRequestImageBitmap());
            requestInfo.setRequestImageBitmap(null);
        }

        final InRequestSend inRequest = new InRequestSend(requestInfo, locationFullInfo, locationAddress.city, locationAddress.street);
        progressDialog = AppUtil.getProgressDialog(host, getString(R.string.loading_));
        Requester.requestSend(inRequest, progressDialog,
                new Web.RequestTaskCompleteListener<OutRequestSend>() {

                    @Override
                    public void onTaskComplete(Out result) {
                        // Only a valid response opens the success screen and logs the analytics
                        // event, in that order.
                        if (HelperRequest.isResponseValid(result, host, null)) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelable(Constants.EXTRA_LOCATION_FULL_INFO, locationFullInfo);
                            bundle.putParcelable(Constants.EXTRA_REQUEST_FULL_INFO, requestInfo);
                            HelperFragments.openFragment(host, Constants.FRAGMENT_NEW_REQUEST_SUCCESSFUL, bundle);
                            logFlurryEventRequestSent(inRequest);
                        }
                    }
                }
        );
    }

    /**
     * Sends the request's parameters as a "Request_Sent" analytics event.
     */
    private void logFlurryEventRequestSent(InRequestSend inRequest) {
        FlurryAgent.logEvent("Request_Sent", new EventRequestSent(inRequest).getArticleParams());
    }

    /**
     * Builds the same request as sendRequest, without the image step, and also puts the request
     * and address in the bundle for the advanced screen; it needs activeUser and locationAddress
     * too.
     */
    private Bundle createBundle() {
        final LocationFullInfo locationFullInfo = new LocationFullInfo(activeUser.getLocationInfo().Lat, activeUser.getLocationInfo().Lon, NEAR_REQUESTS_RADIUS);

        Bundle bundle = new Bundle();
        bundle.putParcelable(Constants.EXTRA_LOCATION_FULL_INFO, locationFullInfo);
        final RequestFullInfo requestInfo = new RequestFullInfo();
        requestInfo.location = locationFullInfo;
        requestInfo.Message = messageEt.getText().toString();
        requestInfo.address = locationAddress;
        requestInfo.Address = locationAddress.full;
        requestInfo.Competes = AppUtil.getIntegerRes(R.integer.default_request_completes);
        requestInfo.Start = HelperTime.convertDateToUTCString(HelperTime.getCurrentDate());
        requestInfo.End = HelperTime.convertDateToUTCString(HelperTime.addMinutes(HelperTime.getCurrentDate(), AppUtil.getIntegerRes(R.integer.default_request_time)));
        requestInfo.Karma = AppUtil.getIntegerRes(R.integer.default_request_karma);
        requestInfo.Rating = bundle.getInt(Constants.EXTRA_RATING, AppUtil.getIntegerRes(R.integer.default_request_rating));

        bundle.putParcelable(Constants.EXTRA_REQUEST_FULL_INFO, requestInfo);
        bundle.putParcelable(Constants.EXTRA_FULL_ADDRESS, locationAddress);
        return bundle;
    }

    /**
     * Active means a user is picked: the ask-question box replaces the select-user prompt. Both
     * states hide the message editor and the advanced item.
     */
    private void setInstructionsActive(boolean isActive) {
        tvInstructionsSelectUser.setVisibility(isActive ? View.GONE : View.VISIBLE);
        rlInstructionsAskQuestion.setVisibility(isActive ? View.VISIBLE : View.GONE);
        rlNewRequestText.setVisibility(View.GONE);
        if (advancedRequest != null) {
            advancedRequest.setVisible(false);
        }
    }

    private void initWalkThrough(View root) {
        llWalkThroughMain = root.findViewById(R.id.walkthrough_ll_main);
        vWalkThroughEmptyForSearchBar = root.findViewById(R.id.fr_requests_near_me_v_empty_for_search);
        rlWalkThroughRlBottom = root.findViewById(R.id.walkthrough_round_center);
        llWalkThroughSendMessage = root.findViewById(R.id.walkthrough_message);
        tvWalkThroughLabel1 = root.findViewById(R.id.walkthrough_label_1);
        tvWalkThroughLabel2 = root.findViewById(R.id.walkthrough_label_2);
        ivWalkThroughDown = root.findViewById(R.id.walkthrough_iv_pointer_down);
        ivWalkThroughUp = root.findViewById(R.id.walkthrough_iv_pointer_up);
        tvWalkThroughCenter = (TextView) root.findViewById(R.id.walkthrough_tv_center_text);
        tvWalkThroughContinue = root.findViewById(R.id.walkthrough_tv_continue);
        tvWalkThroughStart = root.findViewById(R.id.walkthrough_tv_start);

        // Skipping marks the walkthrough done and reopens this screen through its menu entry, so
        // it starts again without the tutorial.
        tvSkipTutorial = (TextView) root.findViewById(R.id.skip_tutorial);
        if (tvSkipTutorial != null) {
            tvSkipTutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Preferences.setWalkthroughtDone();
                    HelperFragments.openFragment(getActivity(), Constants.MENU_ITEM_REQUESTS_NEAR_ME, null);
                }
            });
        }


        // The centre tap selects the first user marker; the loop only moves on to the next marker
        // if handling one throws.
        root.findViewById(R.id.walkthrough_tv_empty_in_center).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!usersMarkers.isEmpty()) {
                    Iterator<Map.Entry<Marker, MarkerInfo>> iteratorUserMarkers = usersMarkers.entrySet().iterator();
                    while (iteratorUserMarkers.hasNext()) {
                        final Map.Entry<Marker, MarkerInfo> entryUserMarkers = iteratorUserMarkers.next();
                        try {
                            walkthroughInitUi(true, false);
                            onMarkerClickHandler(entryUserMarkers.getKey());
                            return;
                        } catch (Exception e) {
                            L.w("Tried to delete marker from map,which does not exist there:" + entryUserMarkers.getValue());
                        }
                    }
                }
            }
        });
    }

    /**
     * isAfterAskQuestion true prefills the message during the walkthrough; otherwise
     * isAfterMarkerTap picks the step: false shows labels, the up pointer, start and the round
     * backdrop with walkthrough padding, true shows the down pointer, continue and a plain
     * backdrop with default padding.
     */
    private void walkthroughInitUi(boolean isAfterMarkerTap, boolean isAfterAskQuestion) {
        if (!isAfterAskQuestion) {
            if (isAfterMarkerTap) {
                setDefaultMapPadding(googleMap);
            } else {
                setWalkThroughMapPadding(googleMap);
            }
            if (tvSkipTutorial != null) {
                tvSkipTutorial.setVisibility(View.VISIBLE);
            }

            llWalkThroughSendMessage.setVisibility(View.GONE);
            tvWalkThroughLabel1.setVisibility(isAfterMarkerTap ? View.INVISIBLE : View.VISIBLE);
            tvWalkThroughLabel2.setVisibility(isAfterMarkerTap ? View.INVISIBLE : View.VISIBLE);
            ivWalkThroughDown.setVisibility(isAfterMarkerTap ? View.VISIBLE : View.GONE);
            ivWalkThroughUp.setVisibility(isAfterMarkerTap ? View.GONE : View.VISIBLE);
            tvWalkThroughStart.setVisibility(isAfterMarkerTap ? View.GONE : View.VISIBLE);
            tvWalkThroughContinue.setVisibility(isAfterMarkerTap ? View.VISIBLE : View.GONE);
            tvWalkThroughCenter.setText(isAfterMarkerTap ? R.string.you_now_need_to_type_in_your_question : R.string.we_have_selected_a_user_for_you);
            if (isAfterMarkerTap) {
                rlWalkThroughRlBottom.setBackgroundColor(AppUtil.getColorRes(R.color.walkthrough_background));
            } else {
                HelperImage.setBackgroundDrawable(rlWalkThroughRlBottom, AppUtil.getDrawableRes(R.drawable.walkthrough_round));
            }
        } else {
            if (Preferences.needWalkthrough()) {

                ivWalkThroughDown.setVisibility(View.GONE);
                tvWalkThroughContinue.setVisibility(View.GONE);
                tvWalkThroughCenter.setVisibility(View.GONE);
                llWalkThroughSendMessage.setVisibility(View.VISIBLE);
                messageEt.setText(getString(R.string.first_request_msg));
            }
        }
    }

    /**
     * The walkthrough is never shown in demo mode; while shown, the side menu, action bar and
     * location search are disabled so only its own controls respond.
     */
    @Override
    protected void showWalkthrough(final boolean show) {
        // The non-short-circuit & still yields true only when show is true and demo mode is off.
        boolean showWalkhrough = show & !isDemoMode;
        host.enableSideMenu(!showWalkhrough);
        host.setActionBarEnable(!showWalkhrough);
        llWalkThroughMain.setVisibility(showWalkhrough ? View.VISIBLE : View.GONE);
        vWalkThroughEmptyForSearchBar.setVisibility(showWalkhrough ? View.VISIBLE : View.GONE);
        tvWalkThroughLabel1.setVisibility(showWalkhrough ? View.VISIBLE : View.GONE);
        tvWalkThroughLabel2.setVisibility(showWalkhrough ? View.VISIBLE : View.GONE);
        tvWalkThroughCenter.setVisibility(showWalkhrough ? View.VISIBLE : View.GONE);
        actvLocationSearch.setEnabled(!showWalkhrough);
        if (showWalkhrough) {
            walkthroughInitUi(false, false);
        }
    }
}
