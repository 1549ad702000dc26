/*
 * Shows the newest pending response to one of the user's requests and lets the user rate, share or
 * report it. onCreateView reads the response from ResponseActivity.getLastResponse and fills three
 * areas in turn: the response media, the completer's card and the original request. The fragment
 * is its own click listener, routing every clickable view through one switch in onClick. A
 * back-stack listener registered in onCreate and removed in onDestroy restores this screen's
 * action bar when overlays pop. Rating posts to the server and, on a valid answer, adds the
 * awarded karma to the stored total before opening the success screen.
 */
package com.ic.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ic.R;
import com.ic.gui.ResponseActivity;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperRequest;
import com.ic.helper.HelperTime;
import com.ic.objects.IcResponseGet;
import com.ic.objects.InRequestCompleted;
import com.ic.objects.Out;
import com.ic.objects.OutRequestCompleted;
import com.ic.objects.UserShortInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.util.Preferences;
import com.ic.web.Requester;
import com.ic.web.Web;

/**
 * Root screen of ResponseActivity: the last response to one of my requests (the activity's
 * getLastResponse). It is rated (→ 2), shared or reported (→ 1); the request image opens 25 and a
 * video opens 24.
 */
public class ResponseFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private ResponseActivity activity;
    private IcResponseGet response;
    private AQuery aQuery;
    private ProgressDialog progressDialog;
    private RatingBar ratingBar;

    /**
     * ImageFragment (25) is added over this screen, so its removal doesn't rebuild this view; the
     * action bar is set again once the back stack is empty.
     */
    private FragmentManager.OnBackStackChangedListener onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // isAdded guards against the callback arriving after the fragment has left its
            // activity, when getString in initActionBar would throw; a count of zero means every
            // overlay added over this screen is gone.
            if (isAdded() && getFragmentManager().getBackStackEntryCount() == 0) {
                initActionBar();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate rather than onCreateView so that it covers the fragment's whole
        // life and pairs with the removal in onDestroy.
        getFragmentManager().addOnBackStackChangedListener(onBackStackChangedListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_response, container, false);
        activity = (ResponseActivity) getActivity();
        // Reading from the activity rather than from arguments means a fresh instance picks up
        // whichever response is last at the moment its view is built.
        response = activity.getLastResponse();
        aQuery = new AQuery(activity);
        // One dialog is made per view and reused for every rating request.
        progressDialog = AppUtil.getProgressDialog(activity, R.string.loading_);
        initActionBar();
        initMedia();
        initCompleter();
        initRequest();

        // ratingBar is assigned after the init calls; sendRating depends on it and is reached only
        // through the rate button wired just below.
        ratingBar = (RatingBar) rootView.findViewById(R.id.fr_response_rating_rb);
        rootView.findViewById(R.id.fr_response_rate_btn).setOnClickListener(this);
        rootView.findViewById(R.id.fr_response_share_btn).setOnClickListener(this);
        rootView.findViewById(R.id.fr_response_report_btn).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        getFragmentManager().removeOnBackStackChangedListener(onBackStackChangedListener);
        super.onDestroy();
    }

    private void initActionBar() {
        activity.initActionBar(true, getString(R.string.fr_response_title), null, false);
    }

    private void initMedia() {
        ImageView ivMedia = (ImageView) rootView.findViewById(R.id.fr_response_media_iv);
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.fr_response_media_pb);
        View playBtn = rootView.findViewById(R.id.fr_response_play_btn);
        TextView tvCaption = (TextView) rootView.findViewById(R.id.fr_response_caption_tv);
        TextView tvWhen = (TextView) rootView.findViewById(R.id.fr_response_when_tv);

        // Type 0 is a photo; for a video its preview is shown and Play opens the file itself.
        String shortUrl = response.Media.Type == Constants.PHOTO ? response.Media.url : response.Media.previewUrl;
        // Example: a screen 360 dp wide asks for a 360x360 copy, while an 800 dp tablet is capped
        // at 640x640.
        int size = Math.min(HelperImage.screenSizeDp(activity), Constants.SIZE_640);
        aQuery.id(ivMedia)
                .progress(progressBar)
                .image(AppUtil.getStringRes(R.string.url_avatar_base)
                        + String.format(AppUtil.getStringRes(R.string.url_resize_img), shortUrl, size, size), true, true);
        // Any type other than photo is treated as a video, so only then is the play button made
        // visible and wired; for a photo it keeps its layout visibility.
        if (response.Media.Type != Constants.PHOTO) {
            playBtn.setVisibility(View.VISIBLE);
            playBtn.setOnClickListener(this);
        }

        tvCaption.setText(HelperCommon.setStringOrEmpty(response.Caption));
        // An empty timestamp leaves the label blank instead of being passed to the formatter.
        tvWhen.setText(!AppUtil.isEmpty(response.Media.timestamp) ? HelperTime.getMediaTimestamp(response.Media.timestamp) : "");
    }

    private void initCompleter() {
        UserShortInfo completer = response.Completer;
        ImageView ivCompleter = (ImageView) rootView.findViewById(R.id.fr_response_completer_iv);
        // The avatar diameter is a quarter of the display width in pixels, for example 270 on a
        // 1080-pixel-wide screen.
        HelperImage.setRoundImageWithKarma(ivCompleter, completer.avatar, completer.Fulfilled, completer.Rating, false,
                activity.getWindowManager().getDefaultDisplay().getWidth() / 4, false, null,
                AppUtil.getColorRes(R.color.circle_karma_background_blue));
        ((TextView) rootView.findViewById(R.id.fr_response_completer_name_tv)).setText(completer.Username);
        ((TextView) rootView.findViewById(R.id.fr_response_completer_location_tv))
                .setText(HelperCommon.setStringOrEmpty(completer.Address));
    }

    private void initRequest() {
        ((TextView) rootView.findViewById(R.id.fr_response_request_message_tv))
                .setText("\"" + response.Request.Message + "\"");
        ImageView ivRequestImage = (ImageView) rootView.findViewById(R.id.fr_response_request_iv);
        // With no request image the thumbnail is removed from the layout and gets no click
        // listener, so the image case in onClick cannot fire.
        if (AppUtil.isEmpty(response.Request.RequestImage)) {
            ivRequestImage.setVisibility(View.GONE);
        } else {
            // The same 200x200 copy as the request screen (RequestReceivedFragment) shows.
            aQuery.id(ivRequestImage)
                    .image(AppUtil.getStringRes(R.string.url_avatar_base)
                            + String.format(AppUtil.getStringRes(R.string.url_resize_img), response.Request.RequestImage, 200, 200), true, false);
            ivRequestImage.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fr_response_play_btn:
                // The media url is joined to the same base as the image urls; for a video this is
                // the file itself rather than the preview shown above.
                HelperFragments.openVideoFragment(activity, AppUtil.getStringRes(R.string.url_avatar_base) + response.Media.url);
                break;
            case R.id.fr_response_request_iv:
                Bundle bundle = new Bundle();
                // ImageFragment reads this parcel back as its RequestFullInfo argument.
                bundle.putParcelable(Constants.EXTRA_REQUEST_FULL_INFO, response.Request);
                HelperFragments.openFragment(activity, Constants.FRAGMENT_IMAGE_REVIEW, bundle);
                break;
            case R.id.fr_response_rate_btn:
                sendRating();
                break;
            case R.id.fr_response_share_btn:
                ShareMediaFragment.newInstance(response.Media, activity).openDialog();
                break;
            case R.id.fr_response_report_btn:
                // No arguments are passed because ResponseReportFragment takes the response from
                // the activity's getLastResponse.
                HelperFragments.openFragment(activity, Constants.FRAGMENT_RESPONSE_REPORT, null);
                break;
            default:
                break;
        }
    }

    private void sendRating() {
        // The rating is truncated to a whole number, so 0.5 stars becomes 0 and is refused, and
        // 3.5 would be sent as 3.
        int rating = (int) ratingBar.getRating();
        if (rating < 1) {
            AppUtil.showLongToast(R.string.fr_response_rate_empty);
            return;
        }
        Requester.requestCompleted(new InRequestCompleted(response.SI, rating), progressDialog,
                new Web.RequestTaskCompleteListener<OutRequestCompleted>() {
                    @Override
                    public void onTaskComplete(Out result) {
                        if (HelperRequest.isResponseValid(result, activity, null)) {
                            // The listener receives the base Out type, so the awarded count is
                            // read after a cast to OutRequestCompleted.
                            int awarded = ((OutRequestCompleted) result).awarded;
                            // As after accepting a request, the awarded karma is added locally.
                            Preferences.setKarma(Preferences.getKarma() + awarded);
                            Bundle bundle = new Bundle();
                            // The success screen gets the completer and the awarded karma; the
                            // request text it shows is read from the activity's last response.
                            bundle.putParcelable(Constants.EXTRA_USER_SHORT_INFO, response.Completer);
                            bundle.putInt(Constants.EXTRA_KARMA, awarded);
                            HelperFragments.openFragment(activity, Constants.FRAGMENT_RESPONSE_SUCCESSFUL, bundle);
                        }
                    }
                });
    }
}
