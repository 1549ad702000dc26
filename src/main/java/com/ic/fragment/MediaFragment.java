/*
 * Shows one gallery item, a photo or a video preview, and offers ways to share or delete it. The
 * image is fetched at a screen-sized resolution through AQuery with file caching on, and the
 * cached file is kept as imageFile. That file gates the share buttons and is the payload for
 * Google+, Twitter and SMS. openDialog builds the share dialog and routes every button to onClick,
 * which dispatches by view id. Twitter and Google+ answer asynchronously: Twitter through onLoaded
 * and then openMessageDialog, Google+ through onConnected.
 */
package com.ic.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ic.R;
import com.ic.gui.MainActivity;
import com.ic.gui.widgets.TouchImageView;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperRequest;
import com.ic.helper.HelperTime;
import com.ic.objects.InMediaDelete;
import com.ic.objects.MediaObject;
import com.ic.objects.Out;
import com.ic.social.OnTwitterLoadingFinishedListener;
import com.ic.social.UtilFacebook;
import com.ic.social.UtilGooglePlus;
import com.ic.social.UtilTwitter;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.util.L;
import com.ic.web.Requester;
import com.ic.web.Web;

import java.io.File;
import java.io.FileNotFoundException;

import twitter4j.Twitter;

public class MediaFragment extends Fragment implements View.OnClickListener, OnTwitterLoadingFinishedListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    protected MediaObject mediaObject;
    protected static MediaFragment fragment;
    protected MainActivity activity;
    protected AQuery listAq;
    private View rootView;
    private Dialog dialog;
    private ImageView ivVideoPreview;
    private ImageView ivVideoPlay;
    private View llTags;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private ImageButton ibFacebook;
    private ImageButton ibTwitter;
    private ImageButton ibGooglePlus;
    private Button btnSendSms;
    private GalleryPagerFragment galleryPagerFragment;
    private TouchImageView tivPhoto;
    private TextView tvAddress;
    private UtilFacebook utilFacebook;
    private UtilGooglePlus utilGooglePlus;
    /**
     * Cached file of the resized image, or null until AQuery has stored it; the share buttons are
     * enabled only once it is set.
     */
    private File imageFile;
    private Twitter twitter;
    private String shareMessage;


    /**
     * Media, activity, pager and AQuery are set directly on the new instance. The media also goes
     * into the arguments, under the "EXTRA_MEDIA" key MediaSingleFragment reads, so that a page the
     * system recreates through the default constructor gets it back in onCreateView. The static
     * field holds the most recently created instance.
     */
    public static MediaFragment newInstance(MediaObject mediaInfo, MainActivity activity, GalleryPagerFragment galleryPagerFragment) {
        fragment = new MediaFragment();
        Bundle args = new Bundle();
        args.putParcelable(Constants.EXTRA_MEDIA, mediaInfo);
        fragment.setArguments(args);
        fragment.galleryPagerFragment = galleryPagerFragment;
        fragment.mediaObject = mediaInfo;
        fragment.activity = activity;
        fragment.listAq = new AQuery(activity);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_image, container, false);
        // A null mediaObject means the page was recreated through the default constructor rather
        // than newInstance, so media, activity, AQuery and the parent pager are rebuilt from
        // arguments and the fragment tree; the parent must be a GalleryPagerFragment or the cast
        // fails.
        if (mediaObject == null) {
            mediaObject = getArguments().getParcelable(Constants.EXTRA_MEDIA);
            activity = (MainActivity) getActivity();
            listAq = new AQuery(activity);
            galleryPagerFragment = (GalleryPagerFragment) getParentFragment();
        }
        initUI();
        return rootView;
    }

    private void initUI() {
        progressDialog = AppUtil.getProgressDialog(activity, R.string.loading_);

        progressBar = (ProgressBar) rootView.findViewById(R.id.fr_image_pb);
        llTags = rootView.findViewById(R.id.fr_image_ll_tags);
        tivPhoto = (TouchImageView) rootView.findViewById(R.id.fr_image_iv);
        // Without a parent pager (as when onCreate has already filled mediaObject) the photo view
        // is not tied to any pager; for a folder the whole pager's swiping is switched off, and
        // nothing here switches it back on.
        if (galleryPagerFragment != null) {
            tivPhoto.setMyViewPager(galleryPagerFragment.getViewPager());
            if (mediaObject.isFolder()) {
                galleryPagerFragment.getViewPager().enableSwipe(false);
            }
        }
        tvAddress = (TextView) rootView.findViewById(R.id.fr_image_address);
        TextView tvTimeStamp = (TextView) rootView.findViewById(R.id.fr_image_timestamp);
        RelativeLayout rlVideo = (RelativeLayout) rootView.findViewById(R.id.fr_image_rl_video);
        ivVideoPreview = (ImageView) rootView.findViewById(R.id.fr_image_iv_preview);
        ivVideoPlay = (ImageView) rootView.findViewById(R.id.fr_video_iv_play);

        // Any Type other than Constants.PHOTO takes the video branch, which hides the zoomable
        // photo and shows the preview with a play button.
        if (mediaObject.Type == Constants.PHOTO) { // Type == photo
            rlVideo.setVisibility(View.GONE);
            tivPhoto.setVisibility(View.VISIBLE);
            showImage(tivPhoto, mediaObject.url);
        } else { // Type == video
            rlVideo.setVisibility(View.VISIBLE);
            tivPhoto.setVisibility(View.GONE);
            showVideo();
        }

        // The address and time plate is shown only when at least one tag exists; a missing
        // timestamp shows as an empty string instead of going through the server-to-local
        // conversion.
        if (areTagsEmpty()) {
            llTags.setVisibility(View.GONE);
        } else {
            llTags.setVisibility(View.VISIBLE);
            tvAddress.setText(HelperCommon.setAddress(mediaObject));
            tvTimeStamp.setText(!AppUtil.isEmpty(mediaObject.timestamp) ? HelperTime.convertServerDateToLocal(mediaObject.timestamp) : "");
        }

        // The first touch on the photo toggles the plate, and only when there is something in it
        // to toggle.
        tivPhoto.setOnFirstTouchEventListener(new TouchImageView.OnFirstTouchEventListener() {
            @Override
            public void onFirstTouchEvent() {
                if (!areTagsEmpty()) {
                    changePlateVisibility();
                }
            }
        });
    }

    /**
     * Reads mediaObject.address directly, so that address object must not be null; true only when
     * city, street and timestamp are all empty.
     */
    private boolean areTagsEmpty() {
        return AppUtil.isEmpty(mediaObject.address.city) &&
                AppUtil.isEmpty(mediaObject.address.street) &&
                AppUtil.isEmpty(mediaObject.timestamp);
    }

    private void showVideo() {
        showImage(ivVideoPreview, mediaObject.previewUrl);
        ivVideoPreview.setOnClickListener(onVideoClickListener);
        ivVideoPlay.setOnClickListener(onVideoClickListener);
    }

    /**
     * Shared by the preview and the play icon; the video fragment gets the full address, the base
     * URL string followed by the media's relative url.
     */
    View.OnClickListener onVideoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HelperFragments.openVideoFragment(activity, AppUtil.getStringRes(R.string.url_avatar_base) + mediaObject.url);
        }
    };

    /**
     * Requests a square image whose side is the smaller of the screen size in dp and
     * Constants.SIZE_640, e.g. a screenSizeDp of 360 fills url_resize_img with the short url, 360
     * and 360, and the base URL is prefixed to the result.
     */
    private void showImage(ImageView imageView, String shortUrl) {
        int size = Math.min(HelperImage.screenSizeDp(activity), Constants.SIZE_640);
        final String resizedUrl = AppUtil.getStringRes(R.string.url_avatar_base) +
                String.format(AppUtil.getStringRes(R.string.url_resize_img), shortUrl, size, size);
        // Memory and file caching are both on, so getCachedFile can later return the file; on
        // download the callback stores that file and enables sharing before super.callback puts
        // the bitmap into the view.
        listAq.id(imageView).progress(progressBar).image(resizedUrl, true, true, 0, 0, new BitmapAjaxCallback() {
            @Override
            protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                if (listAq.getCachedFile(resizedUrl) != null) {
                    imageFile = listAq.getCachedFile(resizedUrl);
                    setSocialsEnabled(true);
                }
                super.callback(url, iv, bm, status);
            }
        });
        // If the image was already cached, sharing is enabled straight away instead of waiting for
        // the callback.
        if (listAq.getCachedFile(resizedUrl) != null) {
            imageFile = listAq.getCachedFile(resizedUrl);
            setSocialsEnabled(true);
        }
    }

    /**
     * The four buttons exist only after openDialog has run; all are assigned together, so the
     * btnSendSms null check stands for all of them.
     */
    protected void setSocialsEnabled(boolean b) {
        if (btnSendSms != null) {
            ibFacebook.setEnabled(b);
            ibTwitter.setEnabled(b);
            ibGooglePlus.setEnabled(b);
            btnSendSms.setEnabled(b);
        }
    }

    private void changePlateVisibility() {
        llTags.setVisibility(llTags.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * A fresh dialog is inflated on every call; the social and SMS buttons start enabled only if
     * the image file is already known, and every button is routed to onClick.
     */
    protected void openDialog() {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.fr_image_dialog, null);
        ibFacebook = (ImageButton) dialogView.findViewById(R.id.fr_image_dialog_social_facebook);
        ibTwitter = (ImageButton) dialogView.findViewById(R.id.fr_image_dialog_social_twitter);
        ibGooglePlus = (ImageButton) dialogView.findViewById(R.id.fr_image_dialog_social_google);
        btnSendSms = (Button) dialogView.findViewById(R.id.fr_image_dialog_send_via_sms);
        setSocialsEnabled(imageFile != null);
        Button btnSendFriend = (Button) dialogView.findViewById(R.id.fr_image_dialog_send_to_friend);
        Button btnDelete = (Button) dialogView.findViewById(R.id.fr_image_dialog_delete);

        ibFacebook.setOnClickListener(this);
        ibTwitter.setOnClickListener(this);
        ibGooglePlus.setOnClickListener(this);
        btnSendFriend.setOnClickListener(this);
        btnSendSms.setOnClickListener(this);
        btnDelete.setOnClickListener(this);

        dialog = new Dialog(activity, R.style.ImageDialog);
        dialog.setContentView(dialogView);
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        // The dialog is closed before the connectivity check, so with no connection every action,
        // including friend selection and delete, ends with a toast.
        dialog.dismiss();
        if (!AppUtil.hasInternetConnection()) {
            AppUtil.showLongToast(R.string.no_internet_connection);
            return;
        }

        switch (view.getId()) {
            case R.id.fr_image_dialog_social_facebook: {
                // Facebook gets a new helper on each tap, registered with the activity; it
                // receives the full media URL and the full URL of the photo or, for a video, its
                // preview.
                utilFacebook = new UtilFacebook(activity, this, progressDialog);
                activity.initFacebook(utilFacebook);
                utilFacebook.postPhoto(AppUtil.getStringRes(R.string.url_avatar_base) + mediaObject.url,
                        AppUtil.getStringRes(R.string.url_avatar_base) + getUrlToShare());
                break;
            }
            case R.id.fr_image_dialog_social_twitter:
                // The outcome arrives later in onLoaded, which asks for the message text.
                UtilTwitter.loginOrAuthorize(activity, this, progressDialog);
                break;
            case R.id.fr_image_dialog_social_google:
                // Registering the helper with the activity starts the Google+ flow; the share
                // itself happens in onConnected.
                utilGooglePlus = new UtilGooglePlus(activity, this);
                activity.initGooglePlus(utilGooglePlus);
                break;
            case R.id.fr_image_dialog_send_to_friend:
                sendFriend();
                break;
            case R.id.fr_image_dialog_send_via_sms:
                sendSms();
                break;
            case R.id.fr_image_dialog_delete:
                deleteImage();
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaded(Twitter twitter) {
        // Kept for the Send button of openMessageDialog, which posts through this instance.
        this.twitter = twitter;
        openMessageDialog(Constants.TYPE_TWITTER);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Delegates to the helper created in the Google+ branch of onClick.
        utilGooglePlus.onConnectionFailed(result);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Shares only if the image file exists; the progress dialog is dismissed either way.
        if (imageFile != null) {
            UtilGooglePlus.shareImage(activity, imageFile, getVideoUrl());
        }
        AppUtil.dismissProgressDialog(progressDialog);
    }

    /**
     * Text appended to share messages: for a video a leading space plus the full video URL, so
     * "Look" becomes "Look <base><url>"; for a photo nothing is appended.
     */
    private String getVideoUrl() {
        return mediaObject.Type == Constants.VIDEO ? " " + AppUtil.getStringRes(R.string.url_avatar_base) + mediaObject.url : "";
    }


    @Override
    public void onConnectionSuspended(int cause) {
        // Same delegation as onConnectionFailed.
        utilGooglePlus.onConnectionSuspended(cause);
    }

    /**
     * The friend-selection screen receives the media under the same EXTRA_MEDIA key.
     */
    private void sendFriend() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(Constants.EXTRA_MEDIA, mediaObject);
        HelperFragments.openFragment(activity, Constants.FRAGMENT_FRIEND_SELECT, bundle);
    }

    /**
     * The cached file is copied into MediaStore to get a content URI string for the attachment; if
     * the file is not found, photoUri stays "" and the intent still goes out.
     */
    private void sendSms() {
        String photoUri = "";
        try {
            photoUri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), imageFile.getAbsolutePath(), null, null);
        } catch (FileNotFoundException e) {
            L.e(e);
        }
        String text = AppUtil.getStringRes(R.string.send_from_ucic_) + getVideoUrl();
        try {
            L.e(photoUri.toString());
            // The text goes into both sms_body and EXTRA_TEXT, and the image is attached as
            // EXTRA_STREAM; any failure to build or start the intent is only printed.
            Intent i = new Intent(Intent.ACTION_SEND, Uri.parse("mms:"));
            i.putExtra("sms_body", text);
            i.putExtra(Intent.EXTRA_TEXT, text);
            i.putExtra("exit_on_sent", true);
            i.setType("image/*");
            i.putExtra(Intent.EXTRA_STREAM, Uri.parse(photoUri));
            activity.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After confirmation the media is deleted by its MI id; on a valid response its id is left in
     * GalleryFragment.deletedMedia and the screen is closed with a back press.
     */
    private void deleteImage() {
        HelperCommon.showSimpleDialog(activity, AppUtil.getStringRes(R.string.do_you_really_want_to_delete_this_media_), null, true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Requester.mediaDelete(new InMediaDelete(mediaObject.MI), progressDialog, new Web.RequestTaskCompleteListener<Out>() {
                            @Override
                            public void onTaskComplete(Out result) {
                                if (HelperRequest.isResponseValid(result, activity, null)) {
                                    AppUtil.showLongToast(R.string.media_deleted_successfully);
                                    GalleryFragment.deletedMedia = mediaObject.MI;
                                    activity.onBackPressed();
                                }
                            }
                        });
                    }
                }, 0, R.string.no);
    }

    /**
     * tvAddress is null until onCreateView has run, so calls made before that do nothing.
     */
    public void restoreAddressVision() {
        if (tvAddress != null) {
            tvAddress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Twitter text dialog: the title names image or video from Type, and Send posts imageFile with
     * the typed text plus any video URL.
     */
    protected void openMessageDialog(final int socialType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Share " + (mediaObject.Type == Constants.PHOTO ? "image" : "video"));

        final EditText input = new EditText(activity);
        builder.setView(input);
        input.setHint(R.string.fr_new_request_your_message);

        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                shareMessage = input.getText().toString();
                shareMessage = shareMessage + getVideoUrl();
                UtilTwitter.postImage(imageFile, twitter, activity, progressDialog, shareMessage);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Photo shares its own url, video shares its preview, as the Facebook image.
     */
    private String getUrlToShare() {
        return mediaObject.Type == Constants.PHOTO ? mediaObject.url : mediaObject.previewUrl;
    }
}
