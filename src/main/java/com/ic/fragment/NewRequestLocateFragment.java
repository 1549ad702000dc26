/*
 * Lets the user pick a point and a radius on a map for a new request, shows nearby users as
 * markers, and passes the chosen location and its address to the next fragment. onCreateView
 * builds the controls, the map and the walkthrough views. onResume positions the camera from the
 * arguments or the stored location. It then either loads users around the camera or, during the
 * walkthrough, clears the map and asks the server for the nearest user. Map clicks, user-marker
 * clicks and nearest-user results all go through showRequestLocation, which moves newRequestPoint,
 * redraws the marker and circle, and starts a reverse geocode that fills locationAddress. The seek
 * bar changes circleRadius. Proceed opens the request form only when a known user lies inside the
 * circle, or during the walkthrough.
 */
package com.ic.fragment;

import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperRequest;
import com.ic.objects.FullAddress;
import com.ic.objects.InUserNearCounter;
import com.ic.objects.InUserNearest;
import com.ic.objects.LocationFullInfo;
import com.ic.objects.LocationShortInfo;
import com.ic.objects.Out;
import com.ic.objects.OutGoogle;
import com.ic.objects.OutPlacesAddress;
import com.ic.objects.OutUserNearest;
import com.ic.objects.PlacesResult;
import com.ic.objects.UserFullInfo;
import com.ic.objects.UserShortInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.util.Preferences;
import com.ic.web.Requester;
import com.ic.web.Web;
import com.ic.web.WebGoogle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The base class supplies host and getVisibleRadius; this class overrides its getMapView and
 * showWalkthrough hooks.
 */
public class NewRequestLocateFragment extends WalkthroughtFragment {

	/**
	 * Stroke colour and width of the request circle drawn by createSearchArea.
	 */
	private static final int SEARCH_AREA_COLOR = 0xFF33B5E4;
	private static final String km = "km";
	private static final int SEARCH_AREA_WIDTH = 2;
	private MapView mapView;
	private GoogleMap googleMap;

	private FullAddress locationAddress;

	private View walkthrough, walkthroughBack;

	/**
	 * Every user fetched so far, including the one found by findNearestUser, which gets no marker
	 * of its own until addNearestUsers runs again.
	 */
	private ArrayList<UserFullInfo> nearestUsers = new ArrayList<UserFullInfo>();
	/**
	 * Maps each drawn user marker to its user; addNearestUsers uses containsValue to skip users
	 * already drawn, so that check relies on UserFullInfo equality.
	 */
	private HashMap<Marker, UserFullInfo> nearestMarkers = new HashMap<Marker, UserFullInfo>();

	private Marker newRequestMarker;
	private Circle requestArea;
	/**
	 * Centre of the request circle; clearMarkers resets it to the stored location, so
	 * openNewRequestFragment has a point even before any tap.
	 */
	private LatLng newRequestPoint;
	/**
	 * Circle radius in metres, as CircleOptions.radius takes it; the default 500 equals the seek
	 * bar maximum and the "0.5km" label.
	 */
	private double circleRadius = 500;
	/**
	 * Smaller screen dimension in pixels, used as the width and height of bounds camera updates;
	 * it stays 0 when the map failed to initialise.
	 */
	private int boundsBoxSide;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		host.initActionBar(true,
				AppUtil.getStringRes(R.string.new_request), this, false, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.new_request_locate, container,
				false);
		initUI(root);
		initMap(root, savedInstanceState);
		initWalkthrough(root);

		return root;

	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is read on each resume, so the camera, markers and request point are rebuilt
		// every time the fragment comes back.
		boolean needWalkthrough = Preferences.needWalkthrough();
		setPosition(needWalkthrough);

	}

	private void initUI(View root) {
		TextView maxRad = (TextView) root.findViewById(R.id.max_radius_tv);

		maxRad.setText("0.5" + km);

		View proceedButton = root.findViewById(R.id.proceed_btn);
		proceedButton.setOnClickListener(onProceedClickListener);

		initZoomBar(root);
	}
	
	View.OnClickListener onProceedClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// With no geocoded address yet, a placeholder is sent so the next fragment always gets
			// a non-null address.
			if (locationAddress == null
					|| AppUtil.isEmpty(locationAddress.full)) {
				locationAddress = new FullAddress("Unknown", "Unknown", "Unknown");
			}

			// If no known user is inside the circle, the request is not sent yet. Outside the
			// walkthrough, a dialog appears and the nearest user's location becomes the new
			// request point. The user must then press Proceed again.
			boolean needSearchUser = !isAnyUserInCircle();
			if (needSearchUser) {
				boolean needShowWalkthrough = Preferences.needWalkthrough();
				if (needShowWalkthrough) {
					newRequestPoint = Preferences.getLatLng();
					openNewRequestFragment();
				} else {
					HelperCommon.showSimpleDialog(host, host.getString(R.string.send_your_request_to_other));
					findNearestUser();
				}
			} else {
				openNewRequestFragment();
			}
		}

	};

	/**
	 * Linear scan that stops at the first user strictly closer than circleRadius. For example,
	 * radius 500 and a user 320 away gives true, while a user at exactly 500 gives false. An empty
	 * list gives false.
	 */
	private boolean isAnyUserInCircle() {
		boolean anyInCircle = false;

		if (!nearestUsers.isEmpty()) {
			for (UserFullInfo user : nearestUsers) {
				float distanceBetween = HelperCommon.distanceBetween(
						newRequestPoint, user.located);
				anyInCircle = distanceBetween < circleRadius;
				if (anyInCircle)
					break;
			}
		}

		return anyInCircle;
	}

	/**
	 * The point and radius travel as one parcel and the address as another; newRequestPoint must
	 * not be null here.
	 */
	private void openNewRequestFragment() {
		LocationFullInfo locationFullInfo = new LocationFullInfo(
				newRequestPoint.latitude, newRequestPoint.longitude,
				circleRadius);

		Bundle bundle = new Bundle();
		bundle.putParcelable(Constants.EXTRA_LOCATION_FULL_INFO,
				locationFullInfo);
		bundle.putParcelable(Constants.EXTRA_FULL_ADDRESS, locationAddress);
		HelperFragments.openFragment(host, Constants.FRAGMENT_NEW_REQUEST, bundle);
	}

	/**
	 * Walkthrough searches start from the stored location, others from the request point. If both
	 * are missing, the camera target is used, and the stored location is the fallback if reading
	 * the camera throws.
	 */
	private void findNearestUser() {
		LatLng searchFromPoint = null;

		if (Preferences.needWalkthrough()) {
			searchFromPoint = Preferences.getLatLng();
		} else {
			searchFromPoint = newRequestPoint;
		}

		if (searchFromPoint == null) {
			try {
				searchFromPoint = googleMap.getCameraPosition().target;
			} catch (Exception e) {
				searchFromPoint = Preferences.getLatLng();
			}
		}

		// Unlike InUserNearest, this request carries only the point and no radius.
		InUserNearCounter in = new InUserNearCounter(searchFromPoint.latitude,
				searchFromPoint.longitude);
		Requester.userNearest(in, new FindUser());
	}

	private void onNearestUserFound(LatLng userLocation) {
		setNewRequest(userLocation);
	}

	/**
	 * Takes the first returned user as the nearest, so it relies on the server's ordering. An
	 * empty list moves the request to the stored location, and a null list shows an error and
	 * leaves the screen.
	 */
	private class FindUser extends FindUsersCallback {

		@Override
		void onUsersGet(List<UserFullInfo> users) {
			if (users == null) {
				Toast.makeText(host, R.string.server_error, Toast.LENGTH_LONG)
						.show();
				host.getSupportFragmentManager().popBackStack();
			} else {
				if (!users.isEmpty()) {
					UserFullInfo nearest = users.get(0);
					nearestUsers.add(nearest);
					LocationShortInfo location = nearest.located;
					LatLng userLocation = new LatLng(location.Lat, location.Lon);
					onNearestUserFound(userLocation);
				} else {
					onNearestUserFound(Preferences.getLatLng());
				}
			}
		}
	}

	private void setNewRequest(LatLng point) {
		setNewRequest(point, true, true);
	}

	private void setNewRequest(LatLng point, boolean showMarker,
			boolean centerMapOnArea) {
		showRequestLocation(point, showMarker, centerMapOnArea);
	}

	/**
	 * The address is cleared and re-fetched under a progress dialog on each call. Any old request
	 * marker is removed first, so with showMarker false no request marker remains; marker clicks
	 * rely on this because the tapped user marker marks the spot.
	 */
	protected void showRequestLocation(LatLng point, boolean showMarker, boolean centerMapOnArea) {
		newRequestPoint = point;
		// The point's address comes from reverse geocoding; until it does, Proceed takes it as unknown.
		locationAddress = null;
		Requester.getPlaceAddress(point,
				AppUtil.getProgressDialog(host, R.string.loading_), onAddressGet);

		boolean mapInitialized = HelperCommon.isMapInitialized(googleMap);
		if (mapInitialized) {
			if (newRequestMarker != null) {
				newRequestMarker.remove();
				newRequestMarker = null;
			}

			MarkerOptions params = new MarkerOptions();

			params = params.position(newRequestPoint);

			if (showMarker)
				newRequestMarker = googleMap.addMarker(params);

			showRequestArea(centerMapOnArea);
		}
	}

	/**
	 * Only the first result is used; a failed or empty lookup leaves the address unset.
	 */
	WebGoogle.GoogleRequestTaskCompleteListener<OutPlacesAddress> onAddressGet = new WebGoogle.GoogleRequestTaskCompleteListener<OutPlacesAddress>() {

		@Override
		public void onTaskComplete(OutGoogle result) {
			if (result != null && "OK".equals(result.status)
					&& !((OutPlacesAddress) result).results.isEmpty()) {
				PlacesResult placesResult = ((OutPlacesAddress) result).results.get(0);
				String[] cityStreet = PlacesResult.getCityStreet(placesResult);
				locationAddress = new FullAddress(cityStreet[1], cityStreet[0],
						placesResult.formatted_address);
			}
		}
	};

	private void showRequestArea() {
		showRequestArea(true);
	}

	/**
	 * Removing the old circle first keeps exactly one circle on the map; a negative radius is
	 * clamped to zero before drawing.
	 */
	private void showRequestArea(boolean centerMapOnArea) {
		if (requestArea != null) {
			requestArea.remove();
		}

		double radius = circleRadius < 0.0 ? 0.0 : circleRadius;
		CircleOptions searchArea = createSearchArea(radius);
		requestArea = googleMap.addCircle(searchArea);

		if (centerMapOnArea) {
			centerMapOnArea();
		}
	}

	private CircleOptions createSearchArea(double radius) {
		return new CircleOptions().center(newRequestPoint).radius(radius)
				.strokeColor(SEARCH_AREA_COLOR).strokeWidth(SEARCH_AREA_WIDTH);
	}

	/**
	 * The bounds span twice the radius on each axis, so the whole circle fits. For example, radius
	 * 500 gives a 1000 by 1000 box, framed in a boundsBoxSide square with 5 px padding.
	 */
	private void centerMapOnArea() {
		LatLngBounds bounds = HelperCommon.boundsWithCenterAndLatLngDistance(
				requestArea.getCenter(),
				(float) (requestArea.getRadius() * 2.0),
				(float) (requestArea.getRadius() * 2.0));

		googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
				boundsBoxSide, boundsBoxSide, 5));
	}

	private void centerMapAtPlace(LatLngBounds city) {
		GoogleMap map = getMap();
		CameraUpdate position = CameraUpdateFactory.newLatLngBounds(city, 5);
		map.moveCamera(position);
	}

	/**
	 * mapView.onCreate must get the saved state before getMap. Listeners and boundsBoxSide are set
	 * only when the map is ready; otherwise taps and camera moves do nothing.
	 */
	private void initMap(View root, Bundle savedInstanceState) {
		mapView = (MapView) root.findViewById(R.id.map_locate);
		mapView.onCreate(savedInstanceState);
		googleMap = mapView.getMap();
		MapsInitializer.initialize(AppUtil.getContext());
		boolean mapInitialized = HelperCommon.isMapInitialized(googleMap);
		if (mapInitialized) {
			initMap(mapView);
			googleMap.setOnMapClickListener(onMapClickListener);
			googleMap.setOnMarkerClickListener(onMarkerClickListener);
			googleMap.setOnCameraChangeListener(onCameraChangeListener);
			googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
			googleMap.setOnInfoWindowClickListener(onInfoWindowClickListener);

			Display display = host.getWindowManager().getDefaultDisplay();
			int height = display.getHeight();
			int width = display.getWidth();
			boundsBoxSide = Math.min(height, width);

		}

	}

	GoogleMap.OnMapClickListener onMapClickListener = new GoogleMap.OnMapClickListener() {

		@Override
		public void onMapClick(LatLng point) {
			setNewRequest(point);
		}

	};

	GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(Marker marker) {
			// Clicks on the request marker are ignored. Returning true consumes every click, so
			// the map's default centring and info window never run. Only non-anonymous users get
			// their window shown, and in both branches the request point moves onto the tapped
			// user without adding a request marker.
			if (!marker.equals(newRequestMarker)) {

				if (HelperCommon.isUserAnonymous(nearestMarkers.get(marker))) {
					moveCamera(marker);
					newRequestPoint = marker.getPosition();
					setNewRequest(newRequestPoint, false, true);

				} else {

					moveCamera(marker);
					marker.showInfoWindow();
					newRequestPoint = marker.getPosition();
					setNewRequest(newRequestPoint, false, true);
				}

			}
			return true;
		}

	};

	private void moveCamera(Marker marker) {
		LatLng pos = marker.getPosition();
		CameraUpdate camUpdate = CameraUpdateFactory.newLatLng(pos);
		googleMap.moveCamera(camUpdate);
	}

	/**
	 * Maps renders an info window once as a static image, so view changes made after getInfoWindow
	 * returns are not visible until the window is shown again.
	 */
	private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		/**
		 * The window view last handed to the map. Only an avatar that loads after its window was
		 * handed over redraws it; one set from the cache during getInfoWindow is drawn already.
		 */
		private View shownWindow;

		@Override
		public View getInfoContents(final Marker marker) {
			// Hiding and re-showing an open window makes the map call getInfoWindow again and
			// re-render it with the loaded avatar. Returning null leaves the custom window from
			// getInfoWindow in charge.
			if (marker != null && marker.isInfoWindowShown()) {
				marker.hideInfoWindow();
				marker.showInfoWindow();
			}

			return null;
		}

		@Override
		public View getInfoWindow(final Marker marker) {
			final View view = host.getLayoutInflater().inflate(
					R.layout.layout_marker_near_me, null);
			ImageView avatar = (ImageView) view
					.findViewById(R.id.marker_near_me_iv);
			TextView name = (TextView) view
					.findViewById(R.id.marker_near_me_name_tv);
			TextView addressDistance = (TextView) view
					.findViewById(R.id.marker_near_me_address_tv);
			TextView karma = (TextView) view
					.findViewById(R.id.marker_near_me_karma_number);

			// Only user markers reach here, because onMarkerClick shows windows just for markers
			// other than the request marker.
			UserFullInfo currentUser = nearestMarkers.get(marker);
			String url = currentUser.avatar;

			name.setText(currentUser.Username);
			addressDistance.setText(currentUser.Address);
			karma.setText(currentUser.Karma + "");

			// The string "null" and the empty string both count as no avatar, leaving the layout's
			// default image.
			if (url != null && !url.equalsIgnoreCase("null")
					&& !url.equalsIgnoreCase("")) {
				// 70 dp converted to pixels for the round avatar.
				int size = (int) (70 * AppUtil.getDisplayMetrics().density);
				HelperImage.setRoundImageWithKarma(avatar, url,
						currentUser.Fulfilled, currentUser.Rating, true, size,
						false, new HelperImage.OnRoundImageSetCompliteListener() {

							@Override
							public void onRoundImageSetComplite() {
								if (shownWindow == view)
									getInfoContents(marker);
							}
						}, AppUtil.getColorRes(R.color.circle_karma_background_gray));
			}

			shownWindow = view;
			return view;
		}

	}

	GoogleMap.OnCameraChangeListener onCameraChangeListener = new GoogleMap.OnCameraChangeListener() {

		CameraPosition oldPosition;

		@Override
		public void onCameraChange(CameraPosition position) {
			// The first camera event only sets the anchor. Later, users are reloaded once the
			// camera has moved farther from the anchor than the visible radius; for example,
			// radius 800 and a 1000 move reload and reset the anchor. Smaller moves keep adding up
			// against the same anchor.
			if (oldPosition == null) {
				oldPosition = position;
			} else {
				final double distanceBetween = HelperCommon.distanceBetween(oldPosition,
						position);
				final double radius = getVisibleRadius();
				boolean haveToAddRes = distanceBetween > radius;
				if (haveToAddRes) {
					findNearestsUsers(position);
					oldPosition = position;
				}
			}
		}
	};

	private void findNearestsUsers(CameraPosition position) {
		final double radius = getVisibleRadius();
		findNearestsUsers(position, radius, new FindUsersCallback() {
			
			@Override
			void onUsersGet(List<UserFullInfo> users) {
				// Users already listed stay once; addNearestUsers marks only those without a marker.
				users.removeAll(nearestUsers);
				nearestUsers.addAll(users);
				NewRequestLocateFragment.this.addNearestUsers();
			}
		});
	}

	private void findNearestsUsers(CameraPosition position, final double radius,
			FindUsersCallback callback) {
		final double lat = position.target.latitude;
		final double lon = position.target.longitude;
		InUserNearest in = new InUserNearest(lat, lon, radius);
		Requester.userNearest(in, callback);
	}

	/**
	 * Any invalid response shows an error and pops the back stack, so a failed user lookup closes
	 * this screen.
	 */
	private abstract class FindUsersCallback implements
			Web.RequestTaskCompleteListener<OutUserNearest> {

		@Override
		public void onTaskComplete(Out result) {
			boolean responseValid = HelperRequest.isResponseValid(result, host,
					null);
			if (!responseValid) {
				Toast.makeText(host, R.string.server_error, Toast.LENGTH_LONG)
						.show();
				host.getSupportFragmentManager().popBackStack();
			} else {
				List<UserFullInfo> users = ((OutUserNearest) result).users;
				onUsersGet(users);
			}
		}

		abstract void onUsersGet(List<UserFullInfo> users);
	}

	private void addNearestUsers(List<UserFullInfo> users) {
		nearestUsers.addAll(users);
		addNearestUsers();
	}

	/**
	 * Draws a marker only for users without one, with the composed avatar if its bitmap is loaded
	 * or the empty placeholder otherwise. setMarkerAvatar then handles the marker's avatar.
	 */
	protected void addNearestUsers() {
		for (UserFullInfo user : nearestUsers) {
			if (nearestMarkers.containsValue(user))
				continue;
			MarkerOptions param = createUserMarker(user);
			Marker marker = googleMap.addMarker(param);
			nearestMarkers.put(marker, user);
			setMarkerAvatar(marker, user);
		}
	}
	
	private MarkerOptions createUserMarker(UserFullInfo user) {
		LatLng pos = new LatLng(user.located.Lat, user.located.Lon);
		BitmapDescriptor avatar = getMarkerAvatar(user);
		
		MarkerOptions marker = new MarkerOptions();
		
		marker.position(pos).icon(avatar);
		
		return marker;
	}
	
	private BitmapDescriptor getMarkerAvatar(UserShortInfo user) {
		BitmapDescriptor bd;
		if (user.avatarBitmap != null) {
			bd = BitmapDescriptorFactory.fromBitmap(HelperImage
					.drawMarkerUser(
							user,
							AppUtil.getColorRes(R.color.circle_karma_background_gray)));
		} else {
			bd = BitmapDescriptorFactory
					.fromResource(R.drawable.marker_empty_user);
		}
		
		return bd;
	}
	
	private void setPosition(boolean needWalkthrough) {
		Bundle bundle = getArguments();
		setOldPosition(bundle, needWalkthrough);
	}

	/**
	 * Arguments carrying both a camera position and a visible radius restore that view. Otherwise
	 * the camera frames a 1000 by 1000 box around the stored location with radius 500. Walkthrough
	 * mode skips the radius search and asks for the single nearest user instead.
	 */
	private void setOldPosition(Bundle bundle, boolean needWalkthrough) {
		CameraPosition pos;
		double visibleRadius;

		if (bundle != null && bundle.containsKey(Constants.CAMERA_POSITION)
				&& bundle.containsKey(Constants.VISIBLE_RADIUS)) {
			pos = (CameraPosition) bundle.get(Constants.CAMERA_POSITION);
			visibleRadius = bundle.getDouble(Constants.VISIBLE_RADIUS);
			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
		} else {
			moveCamera(Preferences.getLatLng());
			pos = new CameraPosition.Builder().target(Preferences.getLatLng()).build();
			visibleRadius = 500.0;
		}

		if (!needWalkthrough) {
			initMarkers(pos, visibleRadius);
		} else {
			clearMarkers();
			findNearestUser();
		}
	}

	private void moveCamera(LatLng position) {
		LatLngBounds bounds = HelperCommon.boundsWithCenterAndLatLngDistance(
				position, 1000, 1000);
		googleMap
				.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
						boundsBoxSide, boundsBoxSide, 5));
	}

	/**
	 * Starts from an empty map, then places the request at the camera target without recentring,
	 * after the users arrive.
	 */
	private void initMarkers(final CameraPosition pos, final double visibleRadius) {
		clearMarkers();
		findNearestsUsers(pos, visibleRadius, new FindUsersCallback() {

			@Override
			void onUsersGet(List<UserFullInfo> users) {
				NewRequestLocateFragment.this.addNearestUsers(users);
				setDefaultRequest(pos);
			}
		});
	}

	private void clearMarkers() {
		// clear removes every marker and the circle at once, so the user lists and marker map are
		// emptied to match, and the request state returns to the stored location.
		googleMap.clear();
		nearestUsers.clear();
		nearestMarkers.clear();
		newRequestPoint = Preferences.getLatLng();
		newRequestMarker = null;
		locationAddress = null;
	}

	private void initWalkthrough(View root) {
		walkthrough = root.findViewById(R.id.walkthrough);
		walkthroughBack = root.findViewById(R.id.walkthrough_back);
	}

	@Override
	protected void showWalkthrough(boolean show) {
		int visibility = show ? View.VISIBLE : View.GONE;
		walkthrough.setVisibility(visibility);
		walkthroughBack.setVisibility(visibility);
	}

	private void initZoomBar(View rootView) {
		SeekBar zoomBar = (SeekBar) rootView
				.findViewById(R.id.request_locate_seekbar);
		int start = 0;
		int end = 500;
		int position = start + (int) circleRadius;
		// The maximum is set before the progress so 500 is not clamped to the default maximum.
		// With start 0, progress equals the radius in metres. The listener is attached last, so
		// this initial value does not redraw the circle.
		zoomBar.setMax(end);
		zoomBar.setProgress(position);

		zoomBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
	}

	@Override
	protected MapView getMapView() {
		return mapView;
	}

	private class SeekBarChangeListener implements
				SeekBar.OnSeekBarChangeListener {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
	
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
			
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Each step redraws the circle and recentres the camera on it.
			circleRadius = progress;
			showRequestArea();
		
		}
	
	
	}

	private void setDefaultRequest(CameraPosition position) {
		setNewRequest(position.target, true, false);
	}

	GoogleMap.OnInfoWindowClickListener onInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {

		@Override
		public void onInfoWindowClick(Marker marker) {

			Bundle bundle = new Bundle();
			// The UserFullInfo behind the marker is passed under the short-info key to the profile
			// fragment.
			bundle.putParcelable(Constants.EXTRA_USER_SHORT_INFO, nearestMarkers.get(marker));
			HelperFragments.openFragment(host, Constants.FRAGMENT_PROFILE_USER, bundle);

		}

	};

}
