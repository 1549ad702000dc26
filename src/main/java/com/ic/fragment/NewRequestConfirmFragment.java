/*
 * Shows a request's details over a map centred on its location and, unless the request is the
 * user's own, lets the user send it to the server. onCreateView reads the location, request and
 * address from the arguments, then builds the map, views and field values, which all read that
 * request. The proceed listener turns any attached bitmap into a base64 string and sends the
 * request behind a progress dialog. After a valid response it opens the success screen with the
 * same location and request, then logs an analytics event.
 */
package com.ic.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.ic.R;
import com.ic.flurry.objects.EventRequestSent;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperRequest;
import com.ic.helper.HelperTime;
import com.ic.objects.FullAddress;
import com.ic.objects.InRequestSend;
import com.ic.objects.LocationFullInfo;
import com.ic.objects.Out;
import com.ic.objects.OutRequestSend;
import com.ic.objects.RequestFullInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.web.Requester;
import com.ic.web.Web;

/**
 * Displays the details of a request in Confirm mode
 */
public class NewRequestConfirmFragment extends WalkthroughtFragment {
	private View rootView;
	private MapView mapView;
	
	private ProgressDialog progressDialog;
	private AQuery aQuery;
	
	private TextView typeTv;
	private TextView timeTv;
	private TextView karmaTv;
	private TextView messageTv;
	private TextView tvAddress;
	private ImageView ivAttachPicture;
	private TextView tvAttachPictureNo;
	
	private LocationFullInfo locationFullInfo;
	private RequestFullInfo requestInfo;
	private FullAddress fullAddress;
	
	/**
	 * Set once in onCreateView; true hides the proceed button and switches the action bar title to
	 * the plain details label.
	 */
	private boolean isMyRequest;

	/**
	 * Sends the shown request; fullAddress must have come in the arguments, since its city and
	 * street are read here.
	 */
	View.OnClickListener onProceedClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// convert image to base64
			if (requestInfo.getRequestImageBitmap() != null) {
				// After encoding, the bitmap is cleared, so the requestInfo later put into the
				// success bundle carries the base64 string only; a second tap finds no bitmap and
				// reuses the string already set.
				requestInfo.RequestImage = HelperImage
						.encodeTobase64(requestInfo.getRequestImageBitmap());
				requestInfo.setRequestImageBitmap(null);
			}
			
			final InRequestSend inRequest = new InRequestSend(requestInfo,
					locationFullInfo, fullAddress.city, fullAddress.street);

			Requester.requestSend(inRequest, progressDialog,
					new Web.RequestTaskCompleteListener<OutRequestSend>() {
						@Override
						public void onTaskComplete(Out response) {
							// An invalid response returns early: no navigation and no analytics
							// event.
							if (!HelperRequest.isResponseValid(response, host, null))
								return;

							Bundle bundle = new Bundle();
							bundle.putParcelable(
									Constants.EXTRA_LOCATION_FULL_INFO,
									locationFullInfo);
							bundle.putParcelable(Constants.EXTRA_REQUEST_FULL_INFO, requestInfo);
							HelperFragments.openFragment(host,
									Constants.FRAGMENT_NEW_REQUEST_SUCCESSFUL, bundle);
							// Logged only after a valid response, using the request object that
							// was sent.
							logFlurryEventRequestSent(inRequest);
						}
					});
		}
	};

	private View walkthrough;
	private View walkthroughBack;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fr_new_request_confirm,
                container, false);

		// Must run first: isMyRequest, initMap and initFields all read requestInfo, and initUI
		// reads isMyRequest for the button.
		getExtras();

		isMyRequest = isMyRequest(requestInfo);
		
		host.initActionBar(true, isMyRequest?"Request Details":host.getString(R.string.confirm_your_request),this, false, false); 
		HelperCommon.setupBackButton(host, R.drawable.back_up_white_x);
		initMap(savedInstanceState);
		initUI();
		initFields();
		initWalkthrough(rootView);

		return rootView;
	}

	private void getExtras() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			locationFullInfo = bundle
					.getParcelable(Constants.EXTRA_LOCATION_FULL_INFO);
			requestInfo = bundle
					.getParcelable(Constants.EXTRA_REQUEST_FULL_INFO);
			fullAddress = bundle
					.getParcelable(Constants.EXTRA_FULL_ADDRESS);
		}
	}

	private void initMap(Bundle savedInstanceState) {
		mapView = (MapView) rootView.findViewById(R.id.map_new_request_confirm);
		// MapView needs its onCreate forwarded with the saved state before the map is used.
		mapView.onCreate(savedInstanceState);

		GoogleMap map = mapView.getMap();
		// getMap can give an unusable map, so each map call is guarded by the same check.
		if (HelperCommon.isMapInitialized(map))
			map.getUiSettings().setZoomControlsEnabled(false);

		// Initialised here so CameraUpdateFactory can build the camera move below.
		MapsInitializer.initialize(AppUtil.getContext());

		if (HelperCommon.isMapInitialized(map)) {
			// newLatLng centres on the request's location without changing the zoom.
			map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
					requestInfo.location.Lat, requestInfo.location.Lon)));
		}

	}

	private void initUI() {
		progressDialog = AppUtil.getProgressDialog(host,
				R.string.loading_);
		aQuery = new AQuery(host);
		
		typeTv = (TextView) rootView
				.findViewById(R.id.fr_new_request_confirm_type_tv);
		timeTv = (TextView) rootView
				.findViewById(R.id.fr_new_request_confirm_time_of_request_tv);
		karmaTv = (TextView) rootView
				.findViewById(R.id.fr_new_request_confirm_karma_tv);
		messageTv = (TextView) rootView
				.findViewById(R.id.fr_new_request_confirm_message_tv);
		tvAddress = (TextView) rootView
				.findViewById(R.id.tv_new_req_address);

		View btn = rootView
				.findViewById(R.id.fr_new_request_confirm_proceed_btn);

		// Own requests cannot be sent again, so the button is removed from the layout instead of
		// just disabled.
		btn.setVisibility(isMyRequest ? View.GONE : View.VISIBLE);
		btn.setOnClickListener(onProceedClickListener);
		
		ivAttachPicture = (ImageView) rootView.findViewById(R.id.fr_new_request_confirm_iv_picture);
		tvAttachPictureNo = (TextView) rootView.findViewById(R.id.fr_new_request_confirm_tv_no);
	}

	private void initFields() {
		// Only the PHOTO constant gives the photo label; any other Type value is shown as video.
		typeTv.setText(requestInfo.Type == Constants.PHOTO ? "REQUEST TYPE: PHOTO"
				: "REQUEST TYPE: VIDEO");

		// Both ends are converted from server time to local time before the interval is formatted.
		String dateStart = HelperTime.convertServerDateToLocal(requestInfo.Start);
		String dateEnd = HelperTime.convertServerDateToLocal(requestInfo.End);
		
		timeTv.setText(HelperTime.getTimeIntervalForRequestFormatted(dateStart, dateEnd));
		// The karma number is followed by a unit suffix from resources, for example 10 followed by
		// that suffix.
		karmaTv.setText(requestInfo.Karma + AppUtil.getStringRes(R.string._kp));
		messageTv.setText(requestInfo.Message);
		tvAddress.setText(HelperCommon.setAddressFromFieldOrFromObject(requestInfo));
		
		// A server image name wins over a local bitmap; with neither, the "no picture" text stays
		// visible.
		if (!AppUtil.isEmpty(requestInfo.RequestImage)) {
			setPictureVisible();
			// The image name and a 200 by 200 size fill the resize URL format, which is appended
			// to the avatar base URL.
			String imgUrl = AppUtil.getStringRes(R.string.url_avatar_base)+String.format(AppUtil.getStringRes(R.string.url_resize_img), requestInfo.RequestImage, 200, 200);
			// AQuery loads the URL with memory caching on and file caching off.
			aQuery.id(ivAttachPicture).image(imgUrl, true, false);
		} else if (requestInfo.getRequestImageBitmap() != null){
			setPictureVisible();
			ivAttachPicture.setImageBitmap(requestInfo.getRequestImageBitmap());
		}
	}

	private void initWalkthrough(View rootView) {
		walkthrough = rootView.findViewById(R.id.walkthrough);
		walkthroughBack = rootView.findViewById(R.id.walkthrough_back);
	}

	@Override
	protected void showWalkthrough(boolean show) {
		// Both walkthrough views are always shown or hidden together.
		walkthrough.setVisibility(show ? View.VISIBLE : View.GONE);
		walkthroughBack.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void setPictureVisible() {
		ivAttachPicture.setVisibility(View.VISIBLE);
		tvAttachPictureNo.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// Home acts as back; the call still falls through to super.
			host.onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The helper is given the menu before the super call.
		HelperCommon.removeActionBarMenu(menu, host);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	protected MapView getMapView() {
		// Null until onCreateView has run initMap.
		return mapView;
	}
	
	private void logFlurryEventRequestSent(InRequestSend inRequest) {
		FlurryAgent.logEvent("Request_Sent", new EventRequestSent(inRequest).getArticleParams());
	}
}
