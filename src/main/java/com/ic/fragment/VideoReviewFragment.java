package com.ic.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ic.R;
import com.ic.gui.MainActivity;
import com.ic.gui.ResponseActivity;
import com.ic.util.Constants;

/**
 * Plays one video, given as a file path or an address under "EXTRA_MEDIA" (a String here, see
 * HelperFragments.openVideoFragment). Hosted by both activities.
 */
public class VideoReviewFragment extends Fragment {

    private FragmentActivity activity;
    private VideoView videoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fr_video_review, container, false);
        activity = getActivity();
        initActionBar();

        videoView = (VideoView) rootView.findViewById(R.id.fr_video_review_vv);
        MediaController mediaController = new MediaController(activity);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoPath(getArguments().getString(Constants.EXTRA_MEDIA));
        videoView.requestFocus();
        videoView.start();
        return rootView;
    }

    private void initActionBar() {
        String title = getString(R.string.fr_video_review_title);
        if (activity instanceof MainActivity) {
            // MainActivity turns home into Back itself for screens that are not first level.
            ((MainActivity) activity).initActionBar(true, title, null, false, false);
        } else {
            ((ResponseActivity) activity).initActionBar(true, title, this, true);
        }
    }

    @Override
    public void onDestroyView() {
        videoView.stopPlayback();
        super.onDestroyView();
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
