/*
 * Fills a grid of media tiles from a list of MediaObject entries and turns taps into either
 * opening the media viewer or going into a folder. getView reuses row views through ViewHolder and
 * loads a resized thumbnail through AQuery. It then fills in the address or friend name, the
 * elapsed time, the corner badges and a location button, and stores the position in the tags of
 * the picture and tag bar for the click listener. Tapping a folder with several items sends a
 * server request chosen by folder type. A valid response is sorted and replaces the list in place
 * through openFolder, and the fragment is marked as inside a folder.
 */
package com.ic.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ic.R;
import com.ic.fragment.GalleryFragment;
import com.ic.gui.MainActivity;
import com.ic.helper.HelperCommon;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperRequest;
import com.ic.helper.HelperTime;
import com.ic.objects.InMediaMyFriend;
import com.ic.objects.InMediaMyRequest;
import com.ic.objects.LocationShortInfo2;
import com.ic.objects.MediaObject;
import com.ic.objects.Out;
import com.ic.objects.OutMediaMyFriend;
import com.ic.objects.OutMediaMyRequest;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.web.Requester;
import com.ic.web.Web;

import java.util.ArrayList;
import java.util.Locale;

/**
 * adapter for GridView
 * 
 */

public class GalleryAdapter extends BaseAdapter {

	/**
	 * The adapter keeps the caller's list itself, so openFolder changes that same list.
	 * gridItemHeight is computed once and used both as the picture height and as both dimensions
	 * of the resize URL.
	 */
	public GalleryAdapter(MainActivity mainActivity, GalleryFragment fragment, ArrayList<MediaObject> folders) {
		this.inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mainActivity = mainActivity;
		this.fragment = fragment;
		this.mediaObjects = folders;

		listAq = new AQuery(mainActivity);
		gridItemHeight = HelperImage.getGalleryItemHeight(mainActivity);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.fr_gallery_grid_item, parent, false);
			
			holder.picture = (ImageView) view.findViewById(R.id.fr_gallery_grid_item_iv);
			holder.rightTopIcon = (ImageView) view.findViewById(R.id.fr_gallery_grid_item_right_top_icon_iv);
			holder.leftTopIcon = (ImageView) view.findViewById(R.id.fr_gallery_grid_item_iv_left_top_icon);
			holder.rightTopIconText = (TextView) view.findViewById(R.id.fr_gallery_grid_item_right_top_icon_tv);
			holder.tags = view.findViewById(R.id.fr_gallery_grid_item_ll_tags);
			holder.address = (TextView) view.findViewById(R.id.fr_gallery_grid_item_address_tv);
			holder.time = (TextView) view.findViewById(R.id.fr_gallery_grid_item_tv_timestamp);
			holder.location = (ImageButton) view.findViewById(R.id.fr_gallery_grid_item_ib_location);
			
			// The cast requires the picture's parent in the item layout to be a RelativeLayout.
			// The height is set only on inflation because a reused view keeps it.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.picture.getLayoutParams();
			params.height = gridItemHeight;
			holder.picture.setLayoutParams(params);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		MediaObject mediaObject = mediaObjects.get(position);
		// Photos load from url and every other type loads from previewUrl.
		setPicture(holder.picture, view, mediaObject.Type == Constants.PHOTO ? mediaObject.url : mediaObject.previewUrl);
		
		holder.address.setText(getAddressOrFriendName(mediaObject));
		
		setTime(holder, mediaObject);
		
		setRightTopIcon(holder.rightTopIcon, holder.rightTopIconText, mediaObject);
		
		setLeftTopIcon(holder, mediaObject);
		
		setLocation(holder.location, mediaObject);

		// Both tags are reset on every bind, because a reused view may now show a different
		// position. onPictureClickListener reads this tag back.
		holder.picture.setTag(position);
		holder.tags.setTag(position);
		holder.picture.setOnClickListener(onPictureClickListener);
		holder.tags.setOnClickListener(onPictureClickListener);
		
		// This reads the text just set from getAddressOrFriendName and by setTime, so it must stay
		// after them. The bar is hidden only when both texts are empty.
		if (AppUtil.isEmpty(holder.address.getText().toString()) && AppUtil.isEmpty(holder.time.getText().toString())) {
			holder.tags.setVisibility(View.GONE);
		} else {
			holder.tags.setVisibility(View.VISIBLE);
		}
		
		return view;
	}

	/**
	 * Single items read timestamp and folders read time. An empty value gives empty text, which
	 * getView then uses to decide whether to hide the tag bar.
	 */
	private void setTime(ViewHolder holder, MediaObject mediaObject) {
		if (!mediaObject.isFolder()) {
			holder.time.setText(!AppUtil.isEmpty(mediaObject.timestamp) ? HelperTime.getIntervalFormatted(HelperTime.parseServerDate(mediaObject.timestamp)) + " ago" : "");
		} else {						
			holder.time.setText(!AppUtil.isEmpty(mediaObject.time) ? HelperTime.getIntervalFormatted(HelperTime.parseServerDate(mediaObject.time)) + " ago" : "");
		}
	}

	/**
	 * The tag must be a LocationShortInfo2, because onLocationClickListener casts it back. Friend
	 * folders hide the button, so they never reach that cast.
	 */
	private void setLocation(ImageButton location, MediaObject mediaObject) {
		if (mediaObject.isFriendFolder()) {
			location.setVisibility(View.GONE);
		} else {
			location.setVisibility(View.VISIBLE);
			location.setTag(mediaObject.location);
			location.setOnClickListener(onLocationClickListener);
		}
	}

	/**
	 * folderType is only compared once isFolder is true, so non-folders never touch it. Friend
	 * folders show "from " plus the user name, and everything else uses HelperCommon.setAddress.
	 */
	private String getAddressOrFriendName(MediaObject mediaObject) {
		return (mediaObject.isFolder() && mediaObject.folderType.equals(MediaObject.TYPE_FRIEND)) ? "from " + mediaObject.userName : HelperCommon.setAddress(mediaObject);
	}

	OnClickListener onPictureClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			onMediaClick((Integer)v.getTag());
		}
	};
	
	/**
	 * A non-folder, or a folder whose count is 1, opens the viewer at pos with the current list.
	 * For example, a folder with count 3 triggers a server fetch, while a folder with count 1
	 * opens the folder entry itself.
	 */
	public void onMediaClick(int pos) {
		MediaObject mediaObject = mediaObjects.get(pos);
		if (!mediaObject.isFolder() || mediaObject.count == 1) {
			openMedia(pos);
		} else {
			sendMediaListRequest(mediaObject);
		}
	}
	
	/**
	 * Every folder type other than TYPE_FRIEND is treated as a request folder.
	 */
	private void sendMediaListRequest(MediaObject folder) {
		if (folder.folderType.equals(MediaObject.TYPE_FRIEND)) {
			sendFriendMediaRequest(folder);
		} else {
			sendRequestMediaRequest(folder);
		}
	}

	/**
	 * The callback runs when the response arrives. An invalid response leaves the grid unchanged.
	 * A valid one swaps in the friend's media and passes the folder's active flag to the fragment.
	 */
	private void sendFriendMediaRequest(final MediaObject folder) {
		InMediaMyFriend in = new InMediaMyFriend(folder.folderID);
		Requester.mediaMyFriend(in, fragment.progressDialog, new Web.RequestTaskCompleteListener<OutMediaMyFriend>() {
			@Override
			public void onTaskComplete(Out result) {
				if (HelperRequest.isResponseValid(result, mainActivity, null)) {
					OutMediaMyFriend out = (OutMediaMyFriend) result;
					openMediaFolder(out.friendMedia);
					fragment.setGridViewVisibility(folder.active);
				}
			}
		});
	}

	/**
	 * The fragment is marked as inside a folder before the list is replaced, and the new items are
	 * sorted by HelperTime before display.
	 */
	private void openMediaFolder(ArrayList<MediaObject> newFolders) {
		fragment.isInFolder = true;
		HelperTime.sortMedias(newFolders);

		openFolder(newFolders);
	}
	
	/**
	 * The list is cleared and refilled in place, so the reference shared with the caller stays
	 * valid. newFolders must not be the same object as mediaObjects, because clear runs first.
	 * notifyDataSetChanged makes the grid redraw.
	 */
	public void openFolder(ArrayList<MediaObject> newFolders) {
		mediaObjects.clear();
		mediaObjects.addAll(newFolders);

		notifyDataSetChanged();
	}
	
	/**
	 * This is the same flow as sendFriendMediaRequest, but it takes the list from requestMedia.
	 */
	private void sendRequestMediaRequest(final MediaObject folder) {
		InMediaMyRequest in = new InMediaMyRequest(folder.folderID);
		Requester.mediaMyRequest(in, fragment.progressDialog, new Web.RequestTaskCompleteListener<OutMediaMyRequest>() {
			@Override
			public void onTaskComplete(Out result) {
				if (HelperRequest.isResponseValid(result, mainActivity, null)) {
					OutMediaMyRequest out = (OutMediaMyRequest) result;
					openMediaFolder(out.requestMedia);
					fragment.setGridViewVisibility(folder.active);
				}
			}
		});
	}
	
	/**
	 * The whole current list and the tapped position are passed, so the image fragment receives
	 * every item along with the start index.
	 */
	private void openMedia(int pos) {
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(Constants.EXTRA_MEDIA_LIST, mediaObjects);
		bundle.putInt(Constants.EXTRA_IMAGE_POSITION, pos);
		HelperFragments.openFragment(mainActivity, Constants.FRAGMENT_IMAGE, bundle);
	}

	View.OnClickListener onLocationClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			LocationShortInfo2 location = (LocationShortInfo2) v.getTag();
			// Locale.ENGLISH forces a dot as the decimal separator. For example, lat 52.5 and lon
			// 13.4 give "geo:52.500000,13.400000".
			String uri = String.format(Locale.ENGLISH, "geo:%f,%f", location.lat, location.lon);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			mainActivity.startActivity(intent);
		}
	};

	/**
	 * There are three cases. Friend folders get a blue circle with the count at size 12. Single
	 * items are cleared, because a reused view may still hold an old badge. Other folders get a
	 * green circle with the count at size 8.
	 */
	private void setRightTopIcon(ImageView rightTopIcon, TextView rightTopIconText, MediaObject mediaObject) {
		if (mediaObject.isFriendFolder()) {
			rightTopIcon.setImageResource(R.drawable.circle_blue);
			rightTopIconText.setText(mediaObject.count + "");
			rightTopIconText.setTextSize(12);
		} else {
			if (!mediaObject.isFolder()) {
				rightTopIcon.setImageDrawable(null);
				rightTopIconText.setText("");
			} else {
				rightTopIcon.setImageResource(R.drawable.circle_green);
				rightTopIconText.setText(mediaObject.count + "");
				rightTopIconText.setTextSize(8);
			}
		}
	}
	
	private void setLeftTopIcon(ViewHolder holder, MediaObject mediaObject) {
		// The icon is visible only for non-friend folders whose Type is VIDEO. In every other case
		// it is GONE, which also resets reused views.
		holder.leftTopIcon.setVisibility(mediaObject.isFolder() && !mediaObject.isFriendFolder() && mediaObject.Type == Constants.VIDEO ? View.VISIBLE : View.GONE);
	}

	private void setPicture(ImageView imageView, View view, String mediaUrl) {
		// The URL is the base string plus the resize template, filled with the media URL and
		// gridItemHeight twice for a square thumbnail.
		String url = AppUtil.getStringRes(R.string.url_avatar_base) + String.format(AppUtil.getStringRes(R.string.url_resize_img), mediaUrl, gridItemHeight, gridItemHeight);
		// recycle binds AQuery to the reused row, and the two true flags ask AQuery to use its
		// memory and file caches.
		AQuery aQuery = listAq.recycle(view);
		aQuery.id(imageView).image(url, true, true);
	}

	@Override
	public int getCount() {
		return mediaObjects.size();
	}

	@Override
	public Object getItem(int position) {
		return mediaObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item returns 0, so ids cannot tell items apart.
		return 0;
	}

	static class ViewHolder {
		ImageView picture;
		ImageView rightTopIcon;
		TextView rightTopIconText;
		ImageView leftTopIcon;
		View tags;
		TextView address;
		TextView time;
		ImageButton location;
	}

	private LayoutInflater inflater;
	private MainActivity mainActivity;
	private ArrayList<MediaObject> mediaObjects;
	private AQuery listAq;
	private GalleryFragment fragment;
	private int gridItemHeight;
	
}
