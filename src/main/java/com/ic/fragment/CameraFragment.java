/*
 * Shows a live camera preview, lets the user capture one photo, turns it into an upright JPEG at
 * most 640 px on its longer side, and sends it as a base64 answer to the current request, with a
 * caption and an optional address. onStart opens the camera and sets up flash, focus and zoom, and
 * onStop releases it. A capture runs through pictureCallback and savePicture, which fill
 * rotatedBitmap and swap the preview layout for the result layout. Sending may first
 * reverse-geocode the stored location, then posts the response, and SendImageCallback opens the
 * success screen. camera, cameraID, zoomValue and rotatedBitmap are shared by these steps and must
 * agree with the layout that is showing.
 */
package com.ic.fragment;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;
import com.ic.R;
import com.ic.camera.CameraPreview;
import com.ic.flurry.objects.EventRequestAnswered;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperRequest;
import com.ic.helper.HelperTime;
import com.ic.objects.FullAddress;
import com.ic.objects.InRequestResponse;
import com.ic.objects.Out;
import com.ic.objects.OutGoogle;
import com.ic.objects.OutPlacesAddress;
import com.ic.objects.OutRequestResponse;
import com.ic.objects.PlacesResult;
import com.ic.objects.RequestFullInfo;
import com.ic.util.AppUtil;
import com.ic.util.L;
import com.ic.util.Preferences;
import com.ic.web.Requester;
import com.ic.web.Web;
import com.ic.web.WebGoogle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The class is built on the deprecated android.hardware.Camera API, so deprecation warnings are
 * suppressed for all of it.
 */
@SuppressWarnings("deprecation")
public class CameraFragment extends ParentMediaFragment implements View.OnClickListener {
	
	/**
	 * Degrees passed to setDisplayOrientation for every camera that getCameraInstance opens.
	 */
	private static final int DISPLAY_ORIENTATION = 90;
	
	private View rootView;
	private ProgressDialog progressDialog;
	
	private RelativeLayout previewLayout;
	private FrameLayout framePreview;
	private ImageButton flashButton, rotateButton;

	/**
	 * Null whenever no camera is open; the helpers that call camera.getParameters() expect it to
	 * be non-null.
	 */
	private Camera camera;
	private CameraPreview cameraPreview;

	private ImageView web;
	/**
	 * Only ever 0 or 1. rotateCamera toggles it, and savePicture rotates by 90 degrees for 0 and
	 * by 270 for any other value.
	 */
	private int cameraID;
	
	private SeekBar zoomSb;
	/**
	 * Zoom index last chosen on the seek bar. initCamera applies it again when it is non-zero, and
	 * rotateCamera resets it to 0.
	 */
	private int zoomValue;

	private RelativeLayout resultLayout;
	
	private ImageView ivResultImage;
	/**
	 * Rotated and scaled capture. savePicture sets it, restartPreview clears it, and sendImage
	 * encodes it.
	 */
	private Bitmap rotatedBitmap;

	private EditText caption;
	
	/**
	 * The preview is stopped before the file is written. After a good save the result screen is
	 * shown; after a failed save the preview restarts so the user can capture again.
	 */
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        	camera.stopPreview();
        	
            File pictureFile = HelperCommon.getOutputMediaFile(HelperCommon.MEDIA_TYPE_IMAGE);
            if (pictureFile == null) {
                L.e("Error creating media file, check storage permissions: ");
                
            } else if(savePicture(data, pictureFile)) {
            	switchCameraMenuVisibility(View.GONE);
            } else {
            	camera.startPreview();
            }
        }
    };
    
    /**
     * With smooth zoom, every progress change starts a smooth zoom. Without it, zoom is applied
     * once, when the touch ends.
     */
    private android.widget.SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new android.widget.SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Camera.Parameters cameraParams = camera.getParameters();
			if (!cameraParams.isSmoothZoomSupported()) {
				zoomValue = seekBar.getProgress();
				zoomTo(zoomValue);
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			Camera.Parameters cameraParams = camera.getParameters();
			if (cameraParams.isSmoothZoomSupported()) {
				zoomValue = seekBar.getProgress();
				zoomTo(zoomValue);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Only views are built here; the camera is opened later, in onStart.
		rootView = inflater.inflate(R.layout.act_camera, container, false);
		mainActivity.initActionBar(true, mainActivity.getString(R.string.capture), this, false, false);
		initPreviewUI();
		initResultUI();
		return rootView;
	}

	private void initPreviewUI() {
		progressDialog = AppUtil.getProgressDialog(mainActivity, R.string.loading_);
		previewLayout = ((RelativeLayout) rootView.findViewById(R.id.camera_preview_rl));
		framePreview = ((FrameLayout) rootView.findViewById(R.id.camera_preview));
		View captureButton = rootView.findViewById(R.id.camera_button_capture);
		flashButton = ((ImageButton) rootView.findViewById(R.id.camera_button_flash));
		View webButton = rootView.findViewById(R.id.camera_button_web);
		rotateButton = ((ImageButton) rootView.findViewById(R.id.camera_button_rotate));
		web = (ImageView) rootView.findViewById(R.id.web);
		zoomSb = ((SeekBar) rootView.findViewById(R.id.camera_zoom_sb));
		captureButton.setOnClickListener(this);
		flashButton.setOnClickListener(this);
		webButton.setOnClickListener(this);
		rotateButton.setOnClickListener(this);
	}

	private void initResultUI() {
		resultLayout = ((RelativeLayout) rootView.findViewById(R.id.camera_result_rl));
		TextView resultSendToTv = ((TextView) rootView.findViewById(R.id.camera_result_sendto_tv));
		View resultSendBtn = rootView.findViewById(R.id.camera_result_send_btn);
		View resultTryAgainBtn = rootView.findViewById(R.id.camera_result_try_again_btn);
		caption = (EditText) rootView.findViewById(R.id.caption);
		resultSendBtn.setOnClickListener(this);
		resultTryAgainBtn.setOnClickListener(this);
		// requestFullInfo comes from the parent fragment and must already be set when the view is
		// created.
		resultSendToTv.setText("Send to " + requestFullInfo.Creator.Username + "?");
		ivResultImage = (ImageView) rootView.findViewById(R.id.camera_result_iv_image);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.camera_button_capture:
				takePicture();
				break;
			case R.id.camera_button_flash:
				switchFlashMode();
				break;
			case R.id.camera_button_web:
				switchWeb();
				break;
			case R.id.camera_button_rotate:
				rotateCamera();
				break;
			case R.id.camera_result_send_btn:
				sendImage();
				break;
			case R.id.camera_result_try_again_btn:
				restartPreview();
				break;
			default:
				break;
		}
	}

	private void initCaption() {
	}
	
	/**
	 * takePicture returns at once, and the image arrives later in pictureCallback. Any exception
	 * it throws, including one when no camera is open, only shows a toast.
	 */
	private void takePicture() {
        System.gc();
		try {
			camera.takePicture(null, null, pictureCallback);
		} catch (Exception e) {
			AppUtil.showLongToast("Error happened.Please,try again.");
		}
    }
	
	/**
	 * Returns true only when the JPEG was written and shown. Example: a 1920x1080 capture rotated
	 * by 90 becomes 1080x1920; height is the longer side, so output is 640 high and 1080*640/1920
	 * = 360 wide.
	 */
	private boolean savePicture(byte[] data, File pictureFile) {
		boolean result;
        try {
        	Bitmap bmpNew = BitmapFactory.decodeByteArray(data, 0, data.length);
        	
			android.graphics.Matrix matrix = new android.graphics.Matrix();
			// For camera 0 the image turns 90 degrees; for any other ID it turns 270.
			matrix.postRotate(cameraID == 0 ? 90 : 270);
			
			Bitmap myBitmap = Bitmap.createBitmap(bmpNew, 0, 0, bmpNew.getWidth(), bmpNew.getHeight(), matrix, true);
        	
			// Scale so that the longer side is 640 px, keeping the aspect ratio
			int MAX_PICTURE_SIZE_SIDE = 640;
        	int inWidth = myBitmap.getWidth();
		    int inHeight = myBitmap.getHeight();
		    int outWidth;
		    int outHeight;
		    // A square image takes the else branch and comes out 640x640. Integer division
		    // truncates the shorter side.
		    if (inWidth > inHeight) {
		      outWidth = MAX_PICTURE_SIZE_SIDE;
		      outHeight = (inHeight * MAX_PICTURE_SIZE_SIDE) / inWidth; 
		    } else {
		      outHeight = MAX_PICTURE_SIZE_SIDE;
		      outWidth = (inWidth * MAX_PICTURE_SIZE_SIDE) / inHeight; 
		    }
        	rotatedBitmap = Bitmap.createScaledBitmap(myBitmap, outWidth, outHeight, true);
        	
            // The stream is closed in finally even if compress throws, and that exception still
            // reaches the IOException handler.
            FileOutputStream fos = new FileOutputStream(pictureFile);
            try {
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } finally {
                fos.close();
            }
            
            ivResultImage.setImageBitmap(rotatedBitmap);
            result = true;
        } catch (FileNotFoundException e) {
        	L.e("File not found: " + e.getMessage());
        	result = false;
        } catch (IOException e) {
        	L.e("Error accessing file: " + e.getMessage());
        	AppUtil.showLongToast(e.getMessage());
        	result = false;
        }  catch (OutOfMemoryError e) {
    	    System.gc();
        	AppUtil.showLongToast("Out of memory error is happened.Please,try again.");
        	result = false;
		}
		return result;
    }
	
    /**
     * The preview and result layouts always take opposite visibilities, and the title follows
     * whichever one is shown.
     */
    private void switchCameraMenuVisibility(int visibility) {
    	previewLayout.setVisibility(visibility);
    	resultLayout.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
    	mainActivity.setTitle(visibility == View.VISIBLE ? AppUtil.getStringRes(R.string.capture)
    			: AppUtil.getStringRes(R.string.are_you_sure_));
	}
	
	private void checkFlashButton() {
		Camera.Parameters cameraParams = camera.getParameters();
		// The button is disabled when the camera reports no flash mode or supports only one.
		// Otherwise the flash starts in off mode.
		if(cameraParams.getFlashMode() == null || cameraParams.getSupportedFlashModes().size() == 1) {
			flashButton.setBackgroundResource(R.drawable.camera_flash_pressed);
			flashButton.setEnabled(false);
		} else {
			flashButton.setEnabled(true);
			setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
	}
	
	/**
	 * Parameters are read, changed and written back, and the icon is updated only after
	 * setParameters returns.
	 */
	private void setFlashMode(String mode) {
		Camera.Parameters cameraParams = camera.getParameters();
		cameraParams.setFlashMode(mode);
		camera.setParameters(cameraParams);
		setFlashIcon(mode);
	}
	
	/**
	 * "on" and "torch" share one icon. A mode outside these four leaves the icon unchanged.
	 */
	private void setFlashIcon(String mode) {
		if (mode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
			flashButton.setBackgroundResource(R.drawable.camera_flash_off);
		} else if (mode.equals(Camera.Parameters.FLASH_MODE_ON)) {
			flashButton.setBackgroundResource(R.drawable.camera_flash);
		} else if (mode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
			flashButton.setBackgroundResource(R.drawable.camera_flash);
		} else if (mode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
			flashButton.setBackgroundResource(R.drawable.camera_flash_auto);
		}
	}
	
	/**
	 * The flash cycles from off to the first supported of on, torch or auto. On or torch goes to
	 * auto if it is supported, otherwise to off. Any other mode goes to off. This needs
	 * getFlashMode to be non-null; checkFlashButton disables the button when it is null. Without
	 * an open camera it does nothing.
	 */
	public void switchFlashMode() {
		if (camera == null)
			return;
		Camera.Parameters cameraParams = camera.getParameters();
		List<String> modes = cameraParams.getSupportedFlashModes();
		String currentMode = cameraParams.getFlashMode();
		String nextMode = Camera.Parameters.FLASH_MODE_OFF;
		if (currentMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
			if (modes.contains(Camera.Parameters.FLASH_MODE_ON)) {
				nextMode = Camera.Parameters.FLASH_MODE_ON;
			} else if (modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
				nextMode = Camera.Parameters.FLASH_MODE_TORCH;
			} else if (modes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
				nextMode = Camera.Parameters.FLASH_MODE_AUTO;
			}
		} else if (currentMode.equals(Camera.Parameters.FLASH_MODE_ON) || currentMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
			if (modes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
				nextMode = Camera.Parameters.FLASH_MODE_AUTO;
			} else {
				nextMode = Camera.Parameters.FLASH_MODE_OFF;
			}
		} else
			nextMode = Camera.Parameters.FLASH_MODE_OFF;
		setFlashMode(nextMode);
	}
	
	/**
	 * The open camera must be released before the other ID is opened. zoomValue is cleared so the
	 * old camera's zoom is not applied to the new one, whose maximum zoom initZoomBar reads again.
	 */
	private void rotateCamera() {
		releaseCamera();
		zoomValue = 0;
		cameraID = cameraID == 0 ? 1 : 0;
		initCamera();
		if (camera != null) {
			checkFlashButton();
			setFocusMode();
			initZoomBar();
		}
	}
	
	/**
	 * Only toggles the overlay view; the camera is not touched.
	 */
	private void switchWeb() {
		web.setVisibility(web.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
	
	private void sendImage() {
		// When the tag is positive, the stored coordinates are reverse-geocoded and the first
		// result becomes the address. A null result, a status other than "OK", or an empty list
		// sends with no address instead.
		if (Preferences.getTag() > 0) {
			Requester.getPlaceAddress(new LatLng(Preferences.getLat(), Preferences.getLon()), progressDialog, new WebGoogle.GoogleRequestTaskCompleteListener<OutPlacesAddress>() {
	
				@Override
				public void onTaskComplete(OutGoogle result) {
					if (result != null && "OK".equals(result.status)) {
						OutPlacesAddress placesAddress = (OutPlacesAddress) result;
						ArrayList<PlacesResult> results = placesAddress.results;
						if (results.isEmpty()) {
							sendImage(null);
						} else {
							PlacesResult placesResult = results.get(0);
							String[] cityStreet = PlacesResult.getCityStreet(placesResult);
							sendImage(new FullAddress(cityStreet[1], cityStreet[0], placesResult.formatted_address));
						}
					} else {
						sendImage(null);
					}
				}
			});
		} else {
			sendImage(null);
		}
	}

	/**
	 * The created time is the current date as a UTC string, and only when the tag is positive.
	 * Because rotatedBitmap is encoded, this is reached only from the result screen after
	 * savePicture succeeded.
	 */
	private void sendImage(FullAddress fullAddress) {
		String createdStr = Preferences.getTag() > 0
				? HelperTime.convertDateToUTCString(HelperTime.getCurrentDate())
				: null;
		InRequestResponse response = new InRequestResponse(
				requestFullInfo.RI,
				requestFullInfo.Type,
				HelperImage.encodeTobase64(rotatedBitmap),
				"jpg",
				fullAddress,
				createdStr, caption != null ? caption.getText().toString() : null);
		Requester.requestResponse(response, progressDialog, new SendImageCallback());
	}

	/**
	 * awarded comes from the server response and is passed to the success screen; the analytics
	 * event is logged afterwards.
	 */
	private void onImageSend(int awarded) {
		openSuccessfulFragment(awarded);
		logFlurryEventRequestAnswered(requestFullInfo);
	}

	/**
	 * Restarts the preview that pictureCallback stopped and drops the previous capture.
	 */
	private void restartPreview() {
		switchCameraMenuVisibility(View.VISIBLE);
		camera.startPreview();
		rotatedBitmap = null;
	}
	
	@Override
	public void onStart() {
		// The camera is opened before super.onStart. Setup runs only when opening succeeded,
		// because each setup helper reads camera parameters.
		initCamera();
		// The front/back toggle is enabled only when the device has more than one camera.
		rotateButton.setEnabled(Camera.getNumberOfCameras() > 1);
		if (camera != null) {
			checkFlashButton();
			setFocusMode();
			initZoomBar();
		}
		super.onStart();
	}

	/**
	 * Does nothing while a camera is already open. When one is opened, the saved zoom is applied
	 * before the preview starts.
	 */
	private void initCamera() {
		if (camera == null) {
			camera = getCameraInstance();
			if (camera == null) {
				AppUtil.showLongToast("Camera isn't available now");
			} else {
				cameraPreview = new CameraPreview(mainActivity, camera);
				framePreview.addView(cameraPreview);
				if (zoomValue != 0)
					zoomTo(zoomValue);
				camera.startPreview();
			}
		}
	}
	
	/**
	 * With one camera, Camera.open() returns null if that camera is not back-facing, so camera 0
	 * is opened by index. cameraID becomes 1, which makes savePicture rotate by 270. Exceptions
	 * are logged, and whatever was opened so far is returned, so the result is null if opening
	 * failed.
	 */
	public Camera getCameraInstance() {
        Camera camera = null;
        try {
			if (Camera.getNumberOfCameras() > 1) {
				camera = Camera.open(cameraID);
			} else {
				camera = Camera.open();
				if (camera == null) {
					cameraID = 1;
					camera = Camera.open(0);
				}
			}
			camera.setDisplayOrientation(DISPLAY_ORIENTATION);
	    } catch (Exception e) {
	        L.e("camera failed");
	        e.printStackTrace();
	    }
	    return camera;
	}
	
	/**
	 * Prefers continuous-picture focus, then infinity. If neither is supported, the default focus
	 * mode stays, but the parameters are still written back.
	 */
	private void setFocusMode() {
		Camera.Parameters cameraParams = camera.getParameters();
		List<String> supportedFocusModes = cameraParams.getSupportedFocusModes();
		L.e(cameraParams.getSupportedFocusModes().toString());
		if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		} else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
			cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
		}
		camera.setParameters(cameraParams);
	}
	
	/**
	 * Without zoom support the bar is disabled and its maximum is 0. The listener is attached
	 * before setProgress, so the restored value can trigger zoomTo.
	 */
	private void initZoomBar() {
		zoomSb.setEnabled(isZoomSupportedBool());
		zoomSb.setMax(getZoomMax());
		zoomSb.setOnSeekBarChangeListener(onSeekBarChangeListener);
		zoomSb.setProgress(zoomValue);
	}
	
    private int getZoomMax() {
        Camera.Parameters cameraParams = camera.getParameters();
        return isZoomSupportedBool() ? cameraParams.getMaxZoom() : 0;
    }
	
    /**
     * Either plain or smooth zoom support counts as zoom being available.
     */
    private boolean isZoomSupportedBool() {
    	Camera.Parameters cameraParams = camera.getParameters();
		return cameraParams.isZoomSupported() || cameraParams.isSmoothZoomSupported();
    }
    
    /**
     * progress is a zoom index from 0 to getMaxZoom. Smooth zoom is preferred; with neither kind
     * of zoom the call does nothing.
     */
    private void zoomTo(int progress) {
        Camera.Parameters cameraParams = camera.getParameters();
    	if (cameraParams.isSmoothZoomSupported()) {
            camera.startSmoothZoom(progress);
    	} else if (cameraParams.isZoomSupported()) {
            cameraParams = camera.getParameters();
            cameraParams.setZoom(progress);
            camera.setParameters(cameraParams);
    	}
    }
	
	@Override
	public void onStop() {
		super.onStop();
		// Releasing in onStop frees the camera; onStart opens it again through initCamera.
		releaseCamera();
	}
	
	/**
	 * The steps run in order: stop the preview, detach the preview surface callback, clear the
	 * frame callback, remove the view, then release. camera is set to null so initCamera opens a
	 * new one next time.
	 */
	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			cameraPreview.getHolder().removeCallback(cameraPreview);
			camera.setPreviewCallback(null);
			framePreview.removeView(cameraPreview);
			camera.release();
			camera = null;
		}
	}

	/**
	 * Same teardown as releaseCamera, but the camera stays open and non-null. It needs an open
	 * camera.
	 */
	void releasePreview() {
		camera.stopPreview();
		cameraPreview.getHolder().removeCallback(cameraPreview);
		camera.setPreviewCallback(null);
		framePreview.removeView(cameraPreview);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The Up button acts as Back, and the item is still passed on to the superclass.
			case android.R.id.home:
				mainActivity.onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void logFlurryEventRequestAnswered(RequestFullInfo requestFullInfo) {
		FlurryAgent.logEvent("Request_Answered", new EventRequestAnswered(requestFullInfo).getArticleParams());
	}

	/**
	 * onImageSend runs only when HelperRequest.isResponseValid accepts the result; otherwise this
	 * callback does nothing more.
	 */
	private class SendImageCallback implements Web.RequestTaskCompleteListener<OutRequestResponse> {
		@Override
		public void onTaskComplete(Out result) {
			if (HelperRequest.isResponseValid(result, mainActivity, null)) {
				OutRequestResponse response = (OutRequestResponse) result;
				onImageSend(response.awarded);
			}
		}
	}
}
