/*
 * Final step of creating a request: it shows the request's location on a map and lets the user set
 * how long the request stays active, its karma, a minimum star rating, photo or video type and an
 * optional picture, then sends it. The arguments bundle supplies the RequestFullInfo, the location
 * and the address. The controls write into that RequestFullInfo only when Proceed is pressed, and
 * sendRequest then builds an InRequestSend from it. When the response is valid, the same objects
 * are passed on to the success fragment. A picture arrives either through onActivityResult for the
 * camera or through a local broadcast, whose receiver is registered with each view and
 * unregistered in onDestroyView.
 */
package com.ic.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.ic.R;
import com.ic.flurry.objects.EventRequestSent;
import com.ic.gui.MainActivity;
import com.ic.gui.widgets.SeekScale7;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperRequest;
import com.ic.helper.HelperTime;
import com.ic.util.TakePhotoUtils;
import com.ic.objects.InRequestSend;
import com.ic.objects.LocationFullInfo;
import com.ic.objects.Out;
import com.ic.objects.OutRequestSend;
import com.ic.objects.RequestFullInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.util.L;
import com.ic.util.Preferences;
import com.ic.web.Requester;
import com.ic.web.Web;

/**
 * Acts as the listener for both seek bars and tells them apart by view id in onProgressChanged.
 */
public class NewRequestAdvancedFragment extends ParentConfirmFragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * The camera and gallery ids serve both as context-menu item ids and as request codes for the
     * launched pickers; the cancel id only leads to the menu being closed.
     */
    public static final int ATTACH_PHOTO_FROM_CAMERA = 11;
    public static final int ATTACH_PHOTO_FROM_GALLERY = 12;
    public static final int ATTACH_PHOTO_CANCEL = 13;
    private View rootView;
    private GoogleMap googleMap;
    private RequestFullInfo requestInfo;
    
    private Button proceedButton;
    private TextView activeTextView;
    private SeekBar activeSeekBar;
    private TextView karmaTextView;
    private SeekBar karmaSeekBar;
    private TextView tvAttachPictureText;
    private TextView tvAddress;
    private RelativeLayout rlAttachPicture;
    private RatingBar starsRating;    
    private MapView mapView;
    private LocationFullInfo newRequestLocation;
    private TextView ratingTv;
    private TakePhotoUtils tpu = TakePhotoUtils.getInstance();
    /**
     * Static flag that is true from onAttach until onDetach.
     */
    public static boolean isNewRequestAdvansedRunning;
    private BroadcastReceiver photoReceiver;
    /**
     * Action and extra keys for the photo broadcast. A sender must put a boolean under
     * PHOTO_RECEIVED_FROM_GALLERY and, when it is true, a URI string under DATA_FROM_GALLERY.
     */
    public static final String PHOTO_RECEIVED_ACTION = "photo_received_action";
    public static final String PHOTO_RECEIVED_FROM_GALLERY = "photo_received_from_gallery";
    public static final String DATA_FROM_GALLERY = "data_from_gallery";
    private View llToogleType;
    private TextView tvPhoto;
    private TextView tvVideo;
    private Parcelable fullAddress;
    private MainActivity mainActivity;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_new_request_advanced, container, false);        
        
        L.v("");
        mainActivity = (MainActivity) getActivity();
                
        // The map is set up first so the MapView receives onCreate with the saved state.
        initMap(savedInstanceState);
        initActionBar();
        // Must run before initUI, which dereferences requestInfo and its address.
        getExtras(savedInstanceState);
        initUI();
        // A receiver is registered for every created view; onDestroyView unregisters it, keeping
        // the two calls paired.
        initPhotoReceiver();
        
        return rootView;

    }
    
    /**
     * Forwards onCreate to the MapView. Camera moves happen only when HelperCommon reports the map
     * as ready, because getMap can return null.
     */
    private void initMap(Bundle savedInstanceState) {
        mapView = (MapView) rootView.findViewById(R.id.map_new_request_advanced);
        mapView.onCreate(savedInstanceState);
        
        googleMap = mapView.getMap();
         
        MapsInitializer.initialize(AppUtil.getContext());
        if (HelperCommon.isMapInitialized(googleMap)) {
            initMap(mapView);
            getNewRequestLocationAndShowOnMap();
        }
    }
    
    /**
     * newRequestLocation is read here from the arguments, and sendRequest and the success bundle
     * use it later. moveCamera with newLatLng centres the point and keeps the current zoom.
     */
    private void getNewRequestLocationAndShowOnMap() {
        if(getArguments() != null) {
            newRequestLocation = getArguments().getParcelable(Constants.EXTRA_LOCATION_FULL_INFO);
            LatLng point = new LatLng(newRequestLocation.Lat, newRequestLocation.Lon);
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(point));
        }
    }
    
    private void getExtras(Bundle savedInstanceState) {
        Bundle extras = getArguments();
        if(extras != null) {
            requestInfo = extras.getParcelable(Constants.EXTRA_REQUEST_FULL_INFO);
            fullAddress = extras.getParcelable(Constants.EXTRA_FULL_ADDRESS);
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        isNewRequestAdvansedRunning = true;
        L.v("");
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        isNewRequestAdvansedRunning = false;
        L.v("");
        super.onDetach();
    }
    
    private void initUI() {
        SeekScale7 seekScaleAdv = (SeekScale7) rootView.findViewById(R.id.fr_new_request_advanced_active_for_scale);
        seekScaleAdv.init(7);
        
        SeekScale7 seekScaleKarma = (SeekScale7) rootView.findViewById(R.id.fr_new_request_advanced_karma_scale);
        seekScaleKarma.init(6);
        
        proceedButton = (Button) rootView.findViewById(R.id.fr_new_request_advanced_proceed_btn);        
        
        activeTextView = (TextView) rootView.findViewById(R.id.fr_new_request_advanced_active_for_tv);
        activeSeekBar = (SeekBar) rootView.findViewById(R.id.fr_new_request_advanced_active_for_sb);
        
        karmaTextView = (TextView) rootView.findViewById(R.id.fr_new_request_advanced_karma_tv);
        karmaSeekBar = (SeekBar) rootView.findViewById(R.id.fr_new_request_advanced_karma_sb);    
        
        tvAddress = (TextView) rootView.findViewById(R.id.tv_new_req_address);
        
        starsRating = (RatingBar) rootView.findViewById(R.id.fr_new_request_advanced_rating_sb);
        ratingTv = (TextView) rootView.findViewById(R.id.fr_new_request_advanced_rating_tv);
        
        rlAttachPicture = (RelativeLayout) rootView.findViewById(R.id.fr_new_request_advanced_attach_layout);
        tvAttachPictureText = (TextView) rootView.findViewById(R.id.fr_new_request_advanced_attach_tv);
        
        registerForContextMenu(rlAttachPicture);
        // The stored minimum rating is set before the listener is attached, so the listener does
        // not fire for it; setRatingText is therefore called directly.
        starsRating.setRating(Preferences.getMinRating());
        setRatingText();
        starsRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                setRatingText();                
            }
        });
        
        // A plain click opens the same context menu that registerForContextMenu attaches for long
        // presses.
        rlAttachPicture.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                v.showContextMenu();        
            }
        });
        
        proceedButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Start is the current time and End is a fresh current time plus the active bar's
                // progress in minutes, both as UTC strings. For example, progress 30 makes End 30
                // minutes after Start.
                requestInfo.Start = HelperTime.convertDateToUTCString(HelperTime.getCurrentDate());
                requestInfo.End = HelperTime.convertDateToUTCString(HelperTime.addMinutes(HelperTime.getCurrentDate(),activeSeekBar.getProgress()));
                requestInfo.Karma = karmaSeekBar.getProgress();
                // The float rating is truncated, so 3.5 stars would be sent as 3.
                requestInfo.Rating = (int) starsRating.getRating();                
                requestInfo.Competes = AppUtil.getIntegerRes(R.integer.request_completers_count);
                sendRequest();
            }
        });
        
        activeSeekBar.setOnSeekBarChangeListener(this);
        karmaSeekBar.setOnSeekBarChangeListener(this);
        
        // Requires requestInfo.address to be non-null, so the arguments must contain a request
        // with an address.
        tvAddress.setText(requestInfo.address.full);
        
        initToogleType();
        // Applies the type that came with the request to the toggle styling.
        setType(requestInfo.Type);
        // Only the labels are set here; the values sent come from the bars' progress when Proceed
        // is pressed.
        setActiveTextView(AppUtil.getIntegerRes(R.integer.default_request_time));
        setKarmaTextView(AppUtil.getIntegerRes(R.integer.default_request_karma));
    }       
   
    /**
     * The bitmap is replaced by its base64 string and then cleared, so afterwards requestInfo
     * carries only the encoded image, both in the request and in the success bundle.
     */
    private void sendRequest() {
        // Check if user attached an picture and need to do encoding to base 64   
        if (requestInfo.getRequestImageBitmap() != null) {
            requestInfo.RequestImage = HelperImage.encodeTobase64(requestInfo.getRequestImageBitmap());
            requestInfo.setRequestImageBitmap(null);
        }

        final InRequestSend inRequest = new InRequestSend(requestInfo, newRequestLocation,
                requestInfo.address.city, requestInfo.address.street);
        ProgressDialog dialog = AppUtil.getProgressDialog(host, getString(R.string.loading_));
        
        Requester.requestSend(inRequest, dialog, new Web.RequestTaskCompleteListener<OutRequestSend>() {
            
            @Override
            public void onTaskComplete(Out result) {
                // Only a response that passes the check opens the success screen and logs the
                // event; otherwise this callback does nothing more.
                if (HelperRequest.isResponseValid(result, host, null)) {                    
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(Constants.EXTRA_LOCATION_FULL_INFO, newRequestLocation);
                    bundle.putParcelable(Constants.EXTRA_REQUEST_FULL_INFO, requestInfo);
                    HelperFragments.openFragment(host, Constants.FRAGMENT_NEW_REQUEST_SUCCESSFUL, bundle);
                    logFlurryEventRequestSent(inRequest);
                }
            }
        });
        
    }    
    
    /**
     * Records a "Request_Sent" event whose parameters EventRequestSent derives from the sent
     * request.
     */
    private void logFlurryEventRequestSent(InRequestSend inRequest) {
        FlurryAgent.logEvent("Request_Sent",
                new EventRequestSent(inRequest).getArticleParams());
    }    
    
    /**
     * The label is the number followed by a string resource, for example 40 followed by the _kp
     * text.
     */
    private void setKarmaTextView(int value) {
        karmaTextView.setText(value + AppUtil.getStringRes(R.string._kp));
    }
    
    private void setActiveTextView(int value) {
        activeTextView.setText(value + AppUtil.getStringRes(R.string._min));
    }
    
    /**
     * Each option calls setType, which writes requestInfo.Type at once, so the choice is kept even
     * if Proceed is not pressed.
     */
    private void initToogleType() {
        llToogleType = rootView.findViewById(R.id.fr_new_request_advanced_toggle_layout);
        tvPhoto = (TextView) rootView.findViewById(R.id.fr_new_request_advanced_photo_tv);
        tvVideo = (TextView) rootView.findViewById(R.id.fr_new_request_advanced_video_tv);
        
        tvPhoto.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                setType(Constants.PHOTO);
            }
        });
        
        tvVideo.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                setType(Constants.VIDEO);
            }
        });
    }
    
    /**
     * intent.getExtras() must be non-null. For gallery photos the URI string is parsed and
     * decoded; otherwise the camera path reads the photo through TakePhotoUtils.
     */
    private void initPhotoReceiver() {
        photoReceiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                L.v("onReceive");
                boolean isFromGallery = intent.getExtras().getBoolean(PHOTO_RECEIVED_FROM_GALLERY);
                if(isFromGallery) {
                    Uri data = Uri.parse(intent.getExtras().getString(DATA_FROM_GALLERY));
                    onTakeResultFromGallery(data);
                } else {
                    onTakeResultFromCamera();
                }
            }
        };
        
        IntentFilter filter = new IntentFilter(PHOTO_RECEIVED_ACTION);
        LocalBroadcastManager.getInstance(mainActivity).
        registerReceiver(photoReceiver, filter);
    }
    
    /**
     * Stores the type and moves the highlight: the selected side gets white text and the matching
     * left or right background, while the other side uses double_button_color.
     */
    private void setType(int type) {
        requestInfo.Type = type;
        // 0 is photo, anything else is video
        if(type == Constants.PHOTO) {
            llToogleType.setBackgroundResource(R.drawable.double_button_left);
            tvPhoto.setTextColor(AppUtil.getColorRes(android.R.color.white));
            tvVideo.setTextColor(AppUtil.getColorRes(R.color.double_button_color));
            
        } else {
            llToogleType.setBackgroundResource(R.drawable.double_button_right);
            tvPhoto.setTextColor(AppUtil.getColorRes(R.color.double_button_color));
            tvVideo.setTextColor(AppUtil.getColorRes(android.R.color.white));
        }
    }
    
    /**
     * The float rating is compared exactly with 1 for the singular form, and the shown number is
     * truncated, so 2.5 stars reads "2 Stars".
     */
    private void setRatingText() {
        if(starsRating.getRating() == 1) {
            ratingTv.setText((int) starsRating.getRating() + " Star");
        } else {
            ratingTv.setText((int) starsRating.getRating() + " Stars");
        }
    }

    /**
     * Values under the minimum are pushed back to it. setProgress fires this callback again with
     * the minimum, and that second call updates the label. For example, with a minimum of 5,
     * dragging to 2 resets the bar to 5 and the label shows 5.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
        
        case R.id.fr_new_request_advanced_active_for_sb:
            if (progress < AppUtil.getIntegerRes(R.integer.min_request_time)){
                seekBar.setProgress(AppUtil.getIntegerRes(R.integer.min_request_time));
            } else {
                setActiveTextView(progress);
            }
            break;
        case R.id.fr_new_request_advanced_karma_sb:
            if (progress < AppUtil.getIntegerRes(R.integer.min_request_karma)){
                seekBar.setProgress(AppUtil.getIntegerRes(R.integer.min_request_karma));
            } else {
                setKarmaTextView(progress);
            }
            break;
        default:
            break;
        }
    }    

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }  
    
    /**
     * Builds the menu only for the attach area; orders 0, 1 and 2 keep camera, gallery and cancel
     * in that sequence.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        switch (v.getId()) {
        case R.id.fr_new_request_advanced_attach_layout:
            menu.add(Menu.NONE, ATTACH_PHOTO_FROM_CAMERA, Menu.NONE, "Take new photo");
            menu.add(Menu.NONE, ATTACH_PHOTO_FROM_GALLERY, 1, "Use gallery");
            menu.add(Menu.NONE, ATTACH_PHOTO_CANCEL, 2, "Cancel");
            break;
        default:
            break;
        }       
    }
    
    /**
     * The camera launch receives this fragment as well as the activity, while the gallery launch
     * gets only the activity. Gallery pictures reach this screen through the photo broadcast and
     * onTakeResultFromGallery. Every item, including Cancel, is consumed and the menu is closed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case ATTACH_PHOTO_FROM_CAMERA:
            tpu.launchCamera(this, getActivity(), ATTACH_PHOTO_FROM_CAMERA);
            break;
        case ATTACH_PHOTO_FROM_GALLERY:
            tpu.launchGallery(getActivity(), ATTACH_PHOTO_FROM_GALLERY);
            break;

        default:
            break;
        }
        getActivity().closeContextMenu();
        return true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {       
        super.onActivityResult(requestCode, resultCode, data);
        
        L.e("onActivityResult");

        // Only a successful camera result is handled here; other request codes and cancelled
        // results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case ATTACH_PHOTO_FROM_CAMERA:
                L.v("ATTACH_PHOTO_FROM_CAMERA");
                onTakeResultFromCamera();
                break;
            }
        }
    }
    
    //Take new photo with camera    
    public void onTakeResultFromCamera() {
        L.v("");
        
        // Without mounted media storage no photo is saved; the user is sent to pick from internal
        // images instead. The activity starts the pick, so its result comes back as a gallery one.
        if(!AppUtil.isMediaStorageMounted()) {            
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, 
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            getActivity().startActivityForResult(pickPhoto , ATTACH_PHOTO_FROM_GALLERY);
        } else {
            L.v("");
            // Storage is checked before saving the photo; below the threshold the user gets a
            // toast and nothing is attached.
            if(!checkMemory()) {
                AppUtil.showLongToast("Not enough memory");
            } else {
                L.v("");
                
                Bitmap bitmap = null; 
                // On OutOfMemoryError the method asks for a garbage collection, shows a toast and
                // returns, leaving any earlier attachment in requestInfo unchanged.
                try {
                    bitmap = TakePhotoUtils.getInstance().savePhotoAndGetThumbnail();    
                } catch (OutOfMemoryError e) {                    
                    System.gc();
                    AppUtil.showLongToast("Out of memory happened.Please,try again.");
                    return;
                }                
                L.v("");
                // The bitmap is kept in requestInfo and is only encoded to base64 when the request
                // is sent.
                requestInfo.setRequestImageBitmap(bitmap);
                setPictureAttached(); 
            } 
        }
    }
    
    //Take photo from gallery
    public void onTakeResultFromGallery(Uri data) {        
        // Replaces any earlier picture with the bitmap decoded from the gallery URI; it is encoded
        // later in sendRequest.
        requestInfo.setRequestImageBitmap(HelperImage.getBitmapFromUri(data));
        setPictureAttached();      
    }
    
    /**
     * Available external-storage bytes are blocks times block size, computed in doubles so the
     * product cannot overflow an int. The limit of 0.02 GiB is about 21.5 MB. For example, 5,000
     * blocks of 4,096 bytes give 20,480,000 bytes, about 0.019 GiB, so the check returns false.
     */
    private boolean checkMemory() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        double sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
        // One binary gigabyte equals 1,073,741,824 bytes.
        double gigaAvailable = sdAvailSize / 1073741824;
        
        return gigaAvailable > 0.02; 
    }
    
    /**
     * Only the label changes; the picture itself is held in requestInfo.
     */
    private void setPictureAttached() {
        tvAttachPictureText.setText(R.string.picture_attached);
    }
    
    /**
     * Returns the view created in initMap, which is null before onCreateView has run.
     */
    @Override
    protected MapView getMapView() {
        return mapView;
    }

    /**
     * Sets the action bar title to the advanced_request string.
     */
    @Override
    public void initActionBar() {
        mainActivity.initActionBar(true, mainActivity.getString(R.string.advanced_request), this, 
                false, false);        
    }
    
    /**
     * These lifecycle overrides only log and delegate to the superclass.
     */
    @Override
    public void onStart() {
        L.v("");
        super.onStart();
    }
    
    @Override
    public void onStop() {
        L.v("");
        super.onStop();
    }

    /**
     * This screen shows no walkthrough, so the override does nothing.
     */
    @Override
    protected void showWalkthrough(boolean show) {
        
    }
    
    @Override
    public void onDestroyView() {
        // The receiver is registered with each new view in onCreateView.
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(photoReceiver);
        super.onDestroyView();
    }
    
    @Override
    public void onDestroy() {
        L.v("");
        super.onDestroy();
    }
}
