/*
 * Lists friends, each with a send button that shares the single media item given at construction.
 * Rows are inflated once and recycled through a ViewHolder kept in the view tag, and each bind
 * fills in the name, address, karma and a round avatar. Tapping send posts a request built from
 * the media's MI and the friend's UI parsed to an int, showing the shared progress dialog while it
 * runs. A long toast appears only when HelperRequest accepts the response.
 */
package com.ic.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ic.R;
import com.ic.gui.ParentFragmentActivity;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperRequest;
import com.ic.objects.InMediaSend;
import com.ic.objects.MediaObject;
import com.ic.objects.Out;
import com.ic.objects.UserShortInfo;
import com.ic.util.AppUtil;
import com.ic.web.Requester;
import com.ic.web.Web;

import java.util.ArrayList;

public class FriendSelectAdapter extends BaseAdapter {

	private ParentFragmentActivity mainActivity;
	private LayoutInflater inflater;
	private ArrayList<UserShortInfo> friends;
	private ProgressDialog progressDialog;
	private MediaObject mediaInfo;

	public FriendSelectAdapter(ParentFragmentActivity mainActivity, ArrayList<UserShortInfo> friends, MediaObject mediaInfo) {
		this.mainActivity = mainActivity;
		inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.friends = friends;
		this.mediaInfo = mediaInfo;
		// Built once and handed to every send request, so all rows share the same dialog.
		progressDialog = AppUtil.getProgressDialog(mainActivity, R.string.loading_);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.fr_friend_select_list_item, null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.fr_friend_select_list_item_avatar);
			holder.karma = (TextView) convertView.findViewById(R.id.fr_friend_select_list_item_number);
			holder.name = (TextView) convertView.findViewById(R.id.fr_friend_select_list_item_name);
			holder.address = (TextView) convertView.findViewById(R.id.fr_friend_select_list_item_address);
			holder.send = (Button) convertView.findViewById(R.id.fr_friend_select_list_item_send);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Declared final so the click listener below can capture the friend at this position.
		final UserShortInfo userShortInfo = friends.get(position);
		holder.name.setText(userShortInfo.Username);
		holder.address.setText(userShortInfo.Address);
		holder.karma.setText(userShortInfo.Karma + "");

		// The avatar size is 70 density-independent pixels converted to pixels; a density of 2.0
		// gives 140.
		HelperImage.setRoundImageWithKarma(holder.avatar, userShortInfo.avatar, userShortInfo.Fulfilled, userShortInfo.Rating, true, (int) (70 * AppUtil.getDisplayMetrics().density), false, null, AppUtil.getColorRes(R.color.circle_karma_background_gray));

		// A fresh listener is set on each bind, so a recycled button always sends to the friend
		// now at this position.
		holder.send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Integer.parseInt throws NumberFormatException if UI is not a decimal integer
				// string, which stops the click before any request is made.
				Requester.mediaSend(new InMediaSend(mediaInfo.MI, Integer.parseInt(userShortInfo.UI)), progressDialog, new Web.RequestTaskCompleteListener<Out>() {
					@Override
					public void onTaskComplete(Out result) {
						// The response is checked with the activity and null; the success toast
						// appears only for a valid response.
						if (HelperRequest.isResponseValid(result, mainActivity, null)) {
							AppUtil.showLongToast(R.string.media_sent_successfully);
						}
					}
				});
			}
		});
		return convertView;
	}

	static class ViewHolder {
		ImageView avatar;
		TextView karma;
		Button send;
		TextView name, address;
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns 0 for every row, so ids can't tell friends apart.
		return 0;
	}

}
