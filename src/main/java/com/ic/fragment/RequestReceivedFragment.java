/*
 * Shows a received request, taken either as a RequestFullInfo from the arguments or fetched by the
 * id carried by a push. It shows a map marker at the request's location, details of the creator,
 * the message and an optional attached image. The accept button sends an accept call if
 * Preferences.getT() is non-empty and logs out otherwise. The response's awarded points are added
 * to the stored karma, then the camera or video screen opens unless the server reports the request
 * was already accepted, which shows a dialog that goes back when dismissed.
 * getRequestLocationAndShowOnMap needs googleMap from initMap, and the embedded map view gets the
 * fragment's resume, pause, destroy and low-memory calls forwarded.
 */
package com.ic.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ic.R;
import com.ic.gui.MainActivity;
import com.ic.gui.widgets.CustomMapView;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperRequest;
import com.ic.helper.HelperTime;
import com.ic.objects.InRequestAccept;
import com.ic.objects.InRequestGet;
import com.ic.objects.Out;
import com.ic.objects.OutRequestAccept;
import com.ic.objects.RequestFullInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.util.L;
import com.ic.util.Preferences;
import com.ic.web.Requester;
import com.ic.web.Web;

public class RequestReceivedFragment extends Fragment {

    private Button letsButton, notNowButton;
    private View rootView;
    private TextView greenNumberTv;
    private TextView karmaNumberTv;
    private TextView usernameTv;
    private TextView addressTv;
    private TextView sinceTv;
    private TextView creatorTypeTv;
    private TextView messageTv;
    private TextView whenKarmaTv;
    private MainActivity mainActivity;
    private RequestFullInfo requestFullInfo;
    private ProgressDialog progressDialog;
    private ImageView avatarIv;
    private CustomMapView mapView;
    private Bundle initBundle;
    private GoogleMap googleMap;
    /**
     * Camera zoom level used when centering on the request's location.
     */
    private static final int MAP_ZOOM = 15;
    private ImageView ivRequestImage;
    private RelativeLayout rlRequestImage;

    private AQuery aQuery;

    private ProgressBar progressBar;

    /**
     * Codes compared with OutRequestAccept.accepted: only ACCEPT_ALREADY_ACCEPTED (1) leads to the
     * denial dialog, while 0 and 2 both continue to the camera.
     */
    protected static final int ACCEPT_ACCEPTED = 0;
    protected static final int ACCEPT_ALREADY_ACCEPTED = 1;
    protected static final int ACCEPT_ALREADY_ACCEPTED_BY_YOU = 2;

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_incoming_request, container, false);

        mainActivity = (MainActivity) getActivity();
        mainActivity.initActionBar(true, mainActivity.getString(R.string.request_received), this, false, false);

        // Turns the up arrow back off after initActionBar, so the user leaves through the buttons
        // or back.
        if (mainActivity.getActionBar() != null) {
            mainActivity.getActionBar().setDisplayHomeAsUpEnabled(false);
            mainActivity.getActionBar().setHomeButtonEnabled(false);
        }

        getExtras();
        // Stored before initMap, which passes it to the map view's onCreate.
        this.initBundle = savedInstanceState;
        initMap();

        // requestFullInfo is still null on the push-id path; the map marker and UI are then filled
        // in the request callback instead.
        if (requestFullInfo != null) {
            getRequestLocationAndShowOnMap();
            initUI();
        }

        return rootView;
    }

    private void getExtras() {
        // Three cases: a full request object, a push id to fetch, or neither, which logs and
        // leaves the screen.
        if (getArguments() != null && getArguments().containsKey(Constants.EXTRA_REQUEST_FULL_INFO)) {
            requestFullInfo = getArguments().getParcelable(Constants.EXTRA_REQUEST_FULL_INFO);
        } else if (getArguments() != null && getArguments().containsKey(Constants.EXTRA_PUSH_ID)) {
            sendRequestInfoById(getArguments().getString(Constants.EXTRA_PUSH_ID));
        } else {
            L.e("Bundle does not contains  \"requestFullInfo\" object or \"Request Id\" from push");
            mainActivity.onBackPressed();
        }
    }

    private void sendRequestInfoById(String requestId) {
        // Uses its own "please wait" dialog, separate from the progressDialog created later in
        // initUI.
        Requester.requestGet(new InRequestGet(requestId),
                AppUtil.getProgressDialog(mainActivity, getString(R.string.dialog_please_wait)),
                new Web.RequestTaskCompleteListener<RequestFullInfo>() {

                    @Override
                    public void onTaskComplete(Out result) {
                        if (!HelperRequest.isResponseValid(result, mainActivity, null)) {
                            return;
                        }

                        requestFullInfo = (RequestFullInfo) result;
                        getRequestLocationAndShowOnMap();
                        initUI();
                    }
                });
    }

    private void initMap() {
        mapView = (CustomMapView) rootView.findViewById(R.id.map_fr_incoming_request);
        // The map view must receive onCreate before getMap; the other lifecycle calls are
        // forwarded further down.
        mapView.onCreate(initBundle);
        googleMap = mapView.getMap();
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        // Does not allow open Google Maps application
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        // Initialises the Maps library before BitmapDescriptorFactory is used for the marker icon.
        MapsInitializer.initialize(AppUtil.getContext());

        // The touch overlay is wired only when the map is reported as initialised.
        if (HelperCommon.isMapInitialized(googleMap)) {
            final ScrollView mainScrollView = (ScrollView) rootView.findViewById(R.id.root);
            ImageView transparentImageView = (ImageView) rootView.findViewById(R.id.transparent_image);

            // A transparent image over the map takes the touches: on down and move it stops the
            // ScrollView from stealing the gesture and returns false so the map underneath can
            // pan.
            transparentImageView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Disallow ScrollView to intercept touch events.
                            mainScrollView.requestDisallowInterceptTouchEvent(true);
                            // continue with touch processing
                            return false;

                        case MotionEvent.ACTION_UP:
                            // Allow ScrollView to intercept touch events.
                            mainScrollView.requestDisallowInterceptTouchEvent(false);
                            break;
                        // Repeated on every move so the ScrollView keeps from intercepting while
                        // dragging.
                        case MotionEvent.ACTION_MOVE:
                            mainScrollView.requestDisallowInterceptTouchEvent(true);
                            return false;
                    }
                    // Up and any other action end here and are consumed by the overlay.
                    return true;
                }
            });
        }
    }

    private void getRequestLocationAndShowOnMap() {
        // The marker icon depends on the request Type, and the camera centres on the point at
        // MAP_ZOOM.
        LatLng point = new LatLng(requestFullInfo.location.Lat, requestFullInfo.location.Lon);

        googleMap.addMarker(new MarkerOptions().position(point)
                .icon(BitmapDescriptorFactory
                        .fromResource(HelperCommon.getMarkerByTypeMap(requestFullInfo.Type))));

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, MAP_ZOOM));
    }

    private void initUI() {
        // This dialog is the one sendAcceptRequest shows during the accept call.
        progressDialog = AppUtil.getProgressDialog(mainActivity, R.string.loading_);
        aQuery = new AQuery(mainActivity);
        progressBar = (ProgressBar) rootView.findViewById(R.id.fr_image_pb);
        avatarIv = (ImageView) rootView.findViewById(R.id.fr_incoming_request_photo_iv);
        greenNumberTv = (TextView) rootView.findViewById(R.id.fr_incoming_request_green_number_tv);
        karmaNumberTv = (TextView) rootView.findViewById(R.id.fr_incoming_request_karma_number_tv);
        usernameTv = (TextView) rootView.findViewById(R.id.fr_incoming_request_name_tv);
        addressTv = (TextView) rootView.findViewById(R.id.fr_incoming_request_location_tv);
        sinceTv = (TextView) rootView.findViewById(R.id.fr_incoming_request_member_sinse_tv);
        creatorTypeTv = (TextView) rootView.findViewById(R.id.fr_incoming_request_creator_and_type_tv);
        messageTv = (TextView) rootView.findViewById(R.id.fr_incoming_request_message_tv);
        whenKarmaTv = (TextView) rootView.findViewById(R.id.fr_incoming_request_when_tv);
        letsButton = (Button) rootView.findViewById(R.id.fr_incoming_request_lets_btn);
        notNowButton = (Button) rootView.findViewById(R.id.fr_incoming_request_not_now_btn);

        ivRequestImage = (ImageView) rootView.findViewById(R.id.fr_incoming_request_iv_request_image);
        rlRequestImage = (RelativeLayout) rootView.findViewById(R.id.fr_incoming_request_rl_request_image);

        ivRequestImage.setOnClickListener(onAttachImageClickListener);

        // initData needs every view looked up above and the AQuery instance.
        initData();

        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.onBackPressed();
            }
        });

        letsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When Preferences.getT() is empty the user is logged out instead of sending the
                // accept.
                if (AppUtil.isEmpty(Preferences.getT())) {
                    mainActivity.logout();
                } else {
                    sendAcceptRequest();
                }
            }

        });
    }

    protected void sendAcceptRequest() {
        // The request is identified to the server by requestFullInfo.RI.
        Requester.requestAccept(new InRequestAccept(requestFullInfo.RI), progressDialog,
                new Web.RequestTaskCompleteListener<OutRequestAccept>() {

                    @Override
                    public void onTaskComplete(Out result) {
                        if (!HelperRequest
                                .isResponseValid(result, mainActivity,
                                        null)) {
                            return;
                        }

						/*
						 * accepted = 1 means the request was already accepted
						 * by another user
						 */

                        OutRequestAccept outRequestAccept = (OutRequestAccept) result;

                        // Awarded points are added before branching, so they count in both
                        // outcomes: stored karma 40 with awarded 5 becomes 45.
                        Preferences.setKarma(Preferences.getKarma() + outRequestAccept.awarded);

                        // Only the value 1 shows the denial; any other value opens the capture
                        // screen.
                        if (outRequestAccept.accepted != ACCEPT_ALREADY_ACCEPTED) {
                            openCamera();
                        } else {
                            showDialogDenied(outRequestAccept.awarded);
                        }
                    }
                });
    }

    private void openCamera() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(Constants.EXTRA_REQUEST_FULL_INFO, requestFullInfo);
        // Requests of type Constants.VIDEO open the video screen, and all other types open the
        // camera screen; both get the request.
        HelperFragments
                .openFragment(
                        mainActivity,
                        requestFullInfo.Type == Constants.VIDEO ? Constants.FRAGMENT_VIDEO
                                : Constants.FRAGMENT_CAMERA, bundle);
    }

    protected void showDialogDenied(int awarded) {
        final AlertDialog.Builder alertDlg = new AlertDialog.Builder(mainActivity);
        alertDlg.setTitle(R.string.app_name);
        String msg = "This request has been already accepted";
        // With awarded 5 a second line reads "5 karma points awarded!"; zero or less keeps only
        // the first line.
        if (awarded > 0) {
            msg += "\n" + awarded + " karma points awarded!";
        }
        alertDlg.setMessage(msg);
        alertDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = alertDlg.create();
        dialog.show();
        // Set after show. Dismissing the dialog by any route, including the OK button, leaves this
        // screen.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                mainActivity.onBackPressed();
            }
        });
    }

    private void initData() {
        // The numeric counts are concatenated with "" so they are set as text, not as resource
        // ids.
        greenNumberTv.setText(requestFullInfo.Creator.Fulfilled + "");

        karmaNumberTv.setText(requestFullInfo.Creator.Karma + "");
        usernameTv.setText(requestFullInfo.Creator.Username + "");

        addressTv.setText(HelperCommon.setStringOrEmpty(requestFullInfo.Creator.Address));

        sinceTv.setText("Member since "
                + HelperTime.getIntervalFormatted(HelperTime.parseServerDate(requestFullInfo.Creator.Registered)));

        creatorTypeTv
                .setText(HelperCommon.composeCreatorTypeText(requestFullInfo.Creator.Username, requestFullInfo.Type));

        // The message is shown inside double quotes.
        messageTv.setText("\"" + requestFullInfo.Message + "\"");

        whenKarmaTv.setText(HelperCommon.composeWhenKarmaTvText(requestFullInfo.Start, requestFullInfo.Karma));

        // The creator's avatar is drawn at half the display width, as on the profile screen.
        HelperImage.setRoundImageWithKarma(avatarIv, requestFullInfo.Creator.avatar, requestFullInfo.Creator.Fulfilled,
                requestFullInfo.Creator.Rating, false, mainActivity.getWindowManager().getDefaultDisplay().getWidth() / 2, false, null, AppUtil.getColorRes(R.color.circle_karma_background_blue));

        // Without an image the container and its progress bar are hidden. Otherwise AQuery loads a
        // 200 x 200 resized URL into ivRequestImage, shows progressBar while loading, and uses the
        // memory cache but not the file cache.
        if (AppUtil.isEmpty(requestFullInfo.RequestImage)) {
            rlRequestImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else {
            rlRequestImage.setVisibility(View.VISIBLE);

            aQuery.id(ivRequestImage)
                    .progress(progressBar)
                    .image(AppUtil.getStringRes(R.string.url_avatar_base)
                            + String.format(AppUtil.getStringRes(R.string.url_resize_img), requestFullInfo.RequestImage, 200, 200), true, false);
        }
        View topLL = rootView.findViewById(R.id.fr_incoming_request_top_rl);
        // The creator's avatar also becomes the background of the top section.
        HelperImage.setBackground(topLL,
                requestFullInfo.Creator.avatar, mainActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // mapView is assigned in initMap during onCreateView, so it exists by the time onResume
        // runs.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded in case the view was never created before the fragment is destroyed.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Tapping the request image opens the image review screen with the whole request.
     */
    View.OnClickListener onAttachImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(Constants.EXTRA_REQUEST_FULL_INFO, requestFullInfo);
            HelperFragments.openFragment(mainActivity, Constants.FRAGMENT_IMAGE_REVIEW, bundle);
        }
    };

}
