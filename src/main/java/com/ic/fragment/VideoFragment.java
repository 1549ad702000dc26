package com.ic.fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;
import com.ic.R;
import com.ic.flurry.objects.EventRequestAnswered;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperRequest;
import com.ic.helper.HelperTime;
import com.ic.objects.FullAddress;
import com.ic.objects.InRequestResponseVideo;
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
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Answers a video request: the capture runs in the system camera app, then the video can be
 * played (24), captioned and sent. MainActivity hands the capture result back through
 * reviewVideo and cancelVideo (request code 683).
 */
public class VideoFragment extends ParentMediaFragment implements View.OnClickListener {

    /** MainActivity.onActivityResult forwards this code here. */
    public static final int REQUEST_VIDEO_CAPTURE = 683;

    private View rootView;
    private ProgressDialog progressDialog;
    private View reviewLayout;
    private ImageView ivPreview;
    private EditText caption;

    /** Where the camera app is asked to write; null until a capture starts. */
    private Uri outputUri;
    /** The captured file; null until reviewVideo. It survives the view while 24 is on top. */
    private String videoPath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fr_video, container, false);
        initUI();
        if (videoPath != null) {
            showReview();
        } else {
            mainActivity.initActionBar(true, mainActivity.getString(R.string.capture), null, false, false);
            if (outputUri == null) {
                startCapture();
            }
        }
        return rootView;
    }

    private void initUI() {
        progressDialog = AppUtil.getProgressDialog(mainActivity, R.string.loading_);
        reviewLayout = rootView.findViewById(R.id.fr_video_review_ll);
        ivPreview = (ImageView) rootView.findViewById(R.id.fr_video_preview_iv);
        caption = (EditText) rootView.findViewById(R.id.fr_video_caption_et);
        ((TextView) rootView.findViewById(R.id.fr_video_send_to_tv))
                .setText(getString(R.string.fr_video_send_to, requestFullInfo.Creator.Username));
        ivPreview.setOnClickListener(this);
        rootView.findViewById(R.id.fr_video_play_btn).setOnClickListener(this);
        rootView.findViewById(R.id.fr_video_try_again_btn).setOnClickListener(this);
        rootView.findViewById(R.id.fr_video_send_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fr_video_preview_iv:
            case R.id.fr_video_play_btn:
                HelperFragments.openVideoFragment(mainActivity, videoPath);
                break;
            case R.id.fr_video_try_again_btn:
                videoPath = null;
                reviewLayout.setVisibility(View.GONE);
                mainActivity.setTitle(AppUtil.getStringRes(R.string.capture));
                startCapture();
                break;
            case R.id.fr_video_send_btn:
                sendVideo();
                break;
            default:
                break;
        }
    }

    /**
     * The activity starts the capture, not this fragment: a support Fragment's own
     * startActivityForResult would change the request code that MainActivity dispatches on.
     */
    private void startCapture() {
        outputUri = HelperCommon.getOutputMediaFileUri(HelperCommon.MEDIA_TYPE_VIDEO);
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        try {
            mainActivity.startActivityForResult(intent, REQUEST_VIDEO_CAPTURE);
        } catch (ActivityNotFoundException e) {
            AppUtil.showLongToast(R.string.fr_video_not_available);
            // This can run inside onCreateView, during a transaction, so the pop is queued.
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Called by MainActivity on RESULT_OK. The camera app may return no Uri when it wrote to
     * EXTRA_OUTPUT, so the requested file is used then.
     */
    public void reviewVideo(Uri uri) {
        videoPath = HelperImage.getRealPathFromURI(uri != null ? uri : outputUri);
        showReview();
    }

    /**
     * Called by MainActivity on RESULT_CANCELED.
     */
    public void cancelVideo() {
        mainActivity.onBackPressed();
    }

    private void showReview() {
        mainActivity.initActionBar(true, mainActivity.getString(R.string.are_you_sure_), null, false, false);
        reviewLayout.setVisibility(View.VISIBLE);
        ivPreview.setImageBitmap(ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND));
    }

    private void sendVideo() {
        // As CameraFragment.sendImage: the address is looked up only when the Tag setting is on, and
        // any failed lookup sends without one.
        if (Preferences.getTag() > 0) {
            Requester.getPlaceAddress(new LatLng(Preferences.getLat(), Preferences.getLon()), progressDialog, new WebGoogle.GoogleRequestTaskCompleteListener<OutPlacesAddress>() {

                @Override
                public void onTaskComplete(OutGoogle result) {
                    if (result != null && "OK".equals(result.status)) {
                        ArrayList<PlacesResult> results = ((OutPlacesAddress) result).results;
                        if (results.isEmpty()) {
                            sendVideo(null);
                        } else {
                            PlacesResult placesResult = results.get(0);
                            String[] cityStreet = PlacesResult.getCityStreet(placesResult);
                            sendVideo(new FullAddress(cityStreet[1], cityStreet[0], placesResult.formatted_address));
                        }
                    } else {
                        sendVideo(null);
                    }
                }
            });
        } else {
            sendVideo(null);
        }
    }

    private void sendVideo(FullAddress fullAddress) {
        String content = encodeVideoToBase64(videoPath);
        if (content == null) {
            AppUtil.showLongToast(R.string.fr_video_read_error);
            return;
        }
        String createdStr = Preferences.getTag() > 0
                ? HelperTime.convertDateToUTCString(HelperTime.getCurrentDate())
                : null;
        // The preview image is made by the server from the video; PContentType names its type.
        InRequestResponseVideo response = new InRequestResponseVideo(
                requestFullInfo.RI,
                requestFullInfo.Type,
                content,
                getExtension(videoPath),
                fullAddress,
                createdStr,
                "jpeg",
                caption.getText().toString());
        Requester.requestResponse(response, progressDialog, new Web.RequestTaskCompleteListener<OutRequestResponse>() {
            @Override
            public void onTaskComplete(Out result) {
                if (HelperRequest.isResponseValid(result, mainActivity, null)) {
                    openSuccessfulFragment(((OutRequestResponse) result).awarded);
                    logFlurryEventRequestAnswered(requestFullInfo);
                }
            }
        });
    }

    /**
     * Returns null when the file can't be read.
     */
    private static String encodeVideoToBase64(String path) {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            L.e(e);
            return null;
        }
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /** "mp4" for "/x/VID_1.mp4"; "mp4" also when the name has no extension. */
    private static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        return dot >= 0 && dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "mp4";
    }

    private void logFlurryEventRequestAnswered(RequestFullInfo requestFullInfo) {
        FlurryAgent.logEvent("Request_Answered", new EventRequestAnswered(requestFullInfo).getArticleParams());
    }
}
