package com.ic.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ic.R;
import com.ic.adapter.GalleryAdapter;
import com.ic.gui.MainActivity;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperRequest;
import com.ic.objects.MediaObject;
import com.ic.objects.Out;
import com.ic.objects.OutMediaMyFolders;
import com.ic.util.AppUtil;
import com.ic.web.Requester;
import com.ic.web.Web;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Drawer row 1: the user's media folders in a grid. GalleryAdapter opens a folder in the same grid,
 * and Back (through MainActivity) returns to the folders.
 */
public class GalleryFragment extends Fragment {

    /**
     * MI of a media item deleted in the pager (MediaFragment), dropped from the grid on the next
     * resume. 0 means none.
     */
    public static int deletedMedia;

    public boolean isInFolder;
    public ProgressDialog progressDialog;

    private MainActivity mainActivity;
    private GridView gridView;
    private TextView tvEmpty;
    private GalleryAdapter adapter;
    // The adapter's own list, refilled in place by openFolder.
    private ArrayList<MediaObject> mediaObjects;
    // Copy of the top level, which Back restores.
    private ArrayList<MediaObject> folders = new ArrayList<MediaObject>();
    private boolean isGridVisible = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fr_gallery, container, false);
        mainActivity = (MainActivity) getActivity();
        mainActivity.initActionBar(true, mainActivity.getString(R.string.fr_gallery_title), null, true, true);
        progressDialog = AppUtil.getProgressDialog(mainActivity, R.string.loading_);

        gridView = (GridView) rootView.findViewById(R.id.fr_gallery_gv);
        gridView.setNumColumns(HelperImage.getGalleryColumnCount());
        tvEmpty = (TextView) rootView.findViewById(R.id.fr_gallery_empty_tv);

        // The instance outlives its view while the pager covers it, so the list (and an open
        // folder) is kept and loaded only the first time.
        boolean isFirstTime = mediaObjects == null;
        if (isFirstTime) {
            mediaObjects = new ArrayList<MediaObject>();
        }
        adapter = new GalleryAdapter(mainActivity, this, mediaObjects);
        gridView.setAdapter(adapter);
        if (isFirstTime) {
            loadFolders();
        } else {
            setGridViewVisibility(isGridVisible);
        }
        return rootView;
    }

    private void loadFolders() {
        Requester.mediaMyFolders(progressDialog, new Web.RequestTaskCompleteListener<OutMediaMyFolders>() {
            @Override
            public void onTaskComplete(Out result) {
                if (HelperRequest.isResponseValid(result, mainActivity, null)) {
                    folders = new ArrayList<MediaObject>(((OutMediaMyFolders) result).folders);
                    isInFolder = false;
                    adapter.openFolder(folders);
                    setGridViewVisibility(!folders.isEmpty());
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.setGalleryFragmentActive(this);
        if (deletedMedia != 0) {
            removeMedia(mediaObjects, deletedMedia);
            removeMedia(folders, deletedMedia);
            deletedMedia = 0;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        mainActivity.setGalleryFragmentActive(null);
        super.onPause();
    }

    private void removeMedia(ArrayList<MediaObject> list, int MI) {
        Iterator<MediaObject> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().MI == MI) {
                iterator.remove();
            }
        }
    }

    /**
     * Called by MainActivity on Back while a folder is open.
     */
    public void onBackPressed() {
        isInFolder = false;
        adapter.openFolder(folders);
        setGridViewVisibility(!folders.isEmpty());
    }

    /**
     * Shows the grid, or in its place the "nothing here" text. GalleryAdapter passes the opened
     * folder's active flag.
     */
    public void setGridViewVisibility(boolean visible) {
        isGridVisible = visible;
        gridView.setVisibility(visible ? View.VISIBLE : View.GONE);
        tvEmpty.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
}
