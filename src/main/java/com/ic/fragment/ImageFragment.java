package com.ic.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.ic.R;
import com.ic.gui.MainActivity;
import com.ic.gui.ResponseActivity;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.objects.RequestFullInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;

/**
 * Shows the image attached to a request, large. In MainActivity it replaces the request screen and
 * offers a report (27); in ResponseActivity it is added over the response screen, so its root is
 * opaque and consumes clicks.
 */
public class ImageFragment extends Fragment {

    private View rootView;
    private FragmentActivity activity;
    private RequestFullInfo requestFullInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_request_image, container, false);
        activity = getActivity();
        requestFullInfo = getArguments().getParcelable(Constants.EXTRA_REQUEST_FULL_INFO);
        initActionBar();
        initUI();
        return rootView;
    }

    private void initActionBar() {
        String title = getString(R.string.fr_image_title);
        if (activity instanceof MainActivity) {
            // MainActivity turns home into Back itself for screens that are not first level.
            ((MainActivity) activity).initActionBar(true, title, null, false, false);
        } else {
            ((ResponseActivity) activity).initActionBar(true, title, this, true);
        }
    }

    private void initUI() {
        ImageView ivImage = (ImageView) rootView.findViewById(R.id.fr_request_image_iv);
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.fr_request_image_pb);
        // Square, as wide as the screen in dp and at most 640, as MediaFragment asks for its images.
        int size = Math.min(HelperImage.screenSizeDp(activity), Constants.SIZE_640);
        new AQuery(activity).id(ivImage)
                .progress(progressBar)
                .image(AppUtil.getStringRes(R.string.url_avatar_base)
                        + String.format(AppUtil.getStringRes(R.string.url_resize_img), requestFullInfo.RequestImage, size, size), true, false);

        // Code 27 exists only in MainActivity.
        if (activity instanceof MainActivity) {
            View reportBtn = rootView.findViewById(R.id.fr_request_image_report_btn);
            reportBtn.setVisibility(View.VISIBLE);
            reportBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(Constants.EXTRA_REQUEST_FULL_INFO, requestFullInfo);
                    HelperFragments.openFragment(activity, Constants.FRAGMENT_IMAGE_REPORT, bundle);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only ResponseActivity's back button reaches here; ResponseActivity has no handler of its own.
        if (item.getItemId() == android.R.id.home) {
            activity.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
