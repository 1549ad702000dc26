/*
 * Lets the user write the message for a new request at a location passed in the arguments, with a
 * map marker on that spot. The send button and the advanced menu item both refuse an empty
 * message; otherwise they build one bundle holding the location, the address and a new request
 * filled with resource defaults. Send opens the confirm screen and registers this fragment with
 * the host as its parent, while the menu item opens the advanced screen. While the walkthrough is
 * showing, the message box holds a sample text and menu items are ignored.
 */
package com.ic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ic.R;
import com.ic.flurry.objects.EventCancelRequest;
import com.ic.gui.MainActivity;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperTime;
import com.ic.objects.FullAddress;
import com.ic.objects.LocationFullInfo;
import com.ic.objects.RequestFullInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.util.Preferences;

public class NewRequestFragment extends ParentConfirmFragment {
	private View rootView;
	private MapView mapView;
	private GoogleMap googleMap;
	/**
	 * Cast from getActivity in onCreateView, so the hosting activity must be a MainActivity.
	 */
	private MainActivity host;
	private LocationFullInfo newRequestLocation;
	private FullAddress fullAddress;
	private EditText messageEt;
	private View walkthrough;
	private View walkthroughBack;
	
	/**
	 * Zoom used when the camera centres on the request's marker.
	 */
	private static final int MAP_ZOOM = 18;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fr_new_request, container, false);
		host = (MainActivity) getActivity();

		initActionBar();

		initMap(savedInstanceState);
		initUI();
		initWalkthrough(rootView);
		getExtras();

		return rootView;
	}

	private void initMap(Bundle savedInstanceState) {
		mapView = (MapView) rootView.findViewById(R.id.map_new_request);
		mapView.onCreate(savedInstanceState);

		googleMap = mapView.getMap();

		// Initialised before onResume moves the camera with CameraUpdateFactory.
		MapsInitializer.initialize(AppUtil.getContext());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The location is read from the arguments and drawn only when the map is usable;
		// newRequestLocation is set only here.
		if (HelperCommon.isMapInitialized(googleMap)) 
			getNewRequestLocationAndShowOnMap();
	}
	
	private void getNewRequestLocationAndShowOnMap() {
		if (getArguments() != null) {
			newRequestLocation = getArguments().getParcelable(Constants.EXTRA_LOCATION_FULL_INFO);
			LatLng latLng = new LatLng(newRequestLocation.Lat, newRequestLocation.Lon);
			googleMap.addMarker(new MarkerOptions().position(latLng));
			
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, MAP_ZOOM));
		}
	}

	private void initUI() {
		messageEt = (EditText) rootView.findViewById(R.id.fr_new_request_et);
		View btn = rootView.findViewById(R.id.fr_new_request_btn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtil.hideKeyboard(messageEt);
				// The keyboard is hidden first; an empty message shows a toast and nothing opens.
				if (AppUtil.isEmpty(messageEt.getText().toString()))
					AppUtil.showLongToast(R.string.please_write_your_message);
				else {
					HelperFragments.openFragment(host,
							Constants.FRAGMENT_NEW_REQUEST_CONFIRM, createBundle());
					// Registered with the host after the confirm screen is opened, only on this
					// path and not for the advanced screen.
					host.setParentConfirmFragment(NewRequestFragment.this);
				}
			}
		});
	}

	private void initWalkthrough(View rootView) {
		walkthrough = rootView.findViewById(R.id.walkthrough);
		walkthroughBack = rootView.findViewById(R.id.walkthrough_back);
	}

	@Override
	protected void showWalkthrough(boolean show) {
		walkthrough.setVisibility(show ? View.VISIBLE : View.GONE);
		walkthroughBack.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) {
			// Showing the walkthrough fills in a sample message; hiding it clears the box,
			// including any text the user typed.
			messageEt.setText(host.getString(R.string.first_request_msg));
		} else 
			messageEt.setText("");
			
	}

	/**
	 * Builds the request from the typed message and resource defaults. End is the current time
	 * plus the default-time resource in minutes, so with a value of 30 and a start of 10:00 UTC
	 * the end is 10:30 UTC.
	 */
	private Bundle createBundle() {

		Bundle bundle = new Bundle();
		bundle.putParcelable(Constants.EXTRA_LOCATION_FULL_INFO, newRequestLocation);
		RequestFullInfo reqFullInfo = new RequestFullInfo();
		reqFullInfo.location = newRequestLocation;
		reqFullInfo.Message = messageEt.getText().toString();
		reqFullInfo.address = fullAddress;
		// fullAddress must have come in the arguments, since its full text is read here.
		reqFullInfo.Address = fullAddress.full;
		reqFullInfo.Competes = AppUtil
				.getIntegerRes(R.integer.default_request_completes);
		// Start and end each call getCurrentDate separately, so they can differ by slightly more
		// than the set minutes.
		reqFullInfo.Start = HelperTime.convertDateToUTCString(HelperTime
				.getCurrentDate());
		reqFullInfo.End = HelperTime.convertDateToUTCString(HelperTime
				.addMinutes(HelperTime.getCurrentDate(),
						AppUtil.getIntegerRes(R.integer.default_request_time)));
		reqFullInfo.Karma = AppUtil
				.getIntegerRes(R.integer.default_request_karma);
		// This bundle was just created and holds no rating, so the default rating resource is what
		// gets stored.
		reqFullInfo.Rating = bundle.getInt(Constants.EXTRA_RATING,
				AppUtil.getIntegerRes(R.integer.default_request_rating));
		
		bundle.putParcelable(Constants.EXTRA_REQUEST_FULL_INFO, reqFullInfo);
		bundle.putParcelable(Constants.EXTRA_FULL_ADDRESS, fullAddress);
		return bundle;
	}

	private void getExtras() {
		if (getArguments() != null) {
			fullAddress = getArguments().getParcelable(Constants.EXTRA_FULL_ADDRESS);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.new_request, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While the walkthrough is needed, every menu item is ignored and super is not called.
		boolean isFirstLaunch = Preferences.needWalkthrough();
		if (isFirstLaunch)
			return false;
		switch (item.getItemId()) {
		case android.R.id.home:
			host.onBackPressed();
			// The cancel event is logged after going back, using the address's full text.
			logFlurryEventCancel();
			break;
		case R.id.menu_new_req_adv:
			AppUtil.hideKeyboard(messageEt);
			if (AppUtil.isEmpty(messageEt.getText().toString()))
				AppUtil.showLongToast(R.string.please_write_your_message);
			else {
				// Gets a bundle built the same way as for the confirm screen.
				HelperFragments.openFragment(host, Constants.FRAGMENT_NEW_REQUEST_ADVANCED,
						createBundle());
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void initActionBar() {
		host.initActionBar(true, host.getString(R.string.new_request), this,
				false, false);
	}

	@Override
	protected MapView getMapView() {
		return mapView;
	}
	
	private void logFlurryEventCancel() {
		FlurryAgent.logEvent("Cancel_Request_Selected",
				new EventCancelRequest(fullAddress.full).getArticleParams());
	}
}
