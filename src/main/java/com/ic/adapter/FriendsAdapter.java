/*
 * Shows the user's friends in a list, each row with name, address, karma and a round avatar, and
 * recycles row views through a ViewHolder kept in the view tag. The chat is opened through the
 * fragment helper with MainActivity, so the adapter only works inside that activity. Every view is
 * rebound from the friend at its current position, so a recycled row never keeps another friend's
 * data or click target.
 */
package com.ic.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ic.R;
import com.ic.gui.MainActivity;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.objects.UserShortInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;

import java.util.ArrayList;

/**
 * Each row's letter button opens the chat with that friend as its argument.
 */
public class FriendsAdapter extends BaseAdapter {

	private MainActivity mainActivity;
	private LayoutInflater inflater;
	private ArrayList<UserShortInfo> friends;

	public FriendsAdapter(MainActivity mainActivity, ArrayList<UserShortInfo> friends) {
		this.mainActivity = mainActivity;
		inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.friends = friends;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.fr_friends_list_item, null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.fr_friends_list_item_avatar);
			holder.karma = (TextView) convertView.findViewById(R.id.fr_friends_list_item_number);
			holder.name = (TextView) convertView.findViewById(R.id.fr_friends_list_item_name);
			holder.address = (TextView) convertView.findViewById(R.id.fr_friends_list_item_address);
			holder.letter = (ImageButton) convertView.findViewById(R.id.fr_friends_list_item_letter);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Declared final so the click listener can capture the friend shown at this position.
		final UserShortInfo userShortInfo = friends.get(position);
		holder.name.setText(userShortInfo.Username);
		holder.address.setText(userShortInfo.Address);
		holder.karma.setText(userShortInfo.Karma + "");

		// The avatar size is 70 density-independent pixels in device pixels; a density of 3.0
		// gives 210.
		HelperImage.setRoundImageWithKarma(holder.avatar, userShortInfo.avatar, userShortInfo.Fulfilled, userShortInfo.Rating, true, (int) (70 * AppUtil.getDisplayMetrics().density), false, null, AppUtil.getColorRes(R.color.circle_karma_background_gray));

		// The listener is replaced on each bind, so a recycled button opens the chat for the
		// friend now at this position.
		holder.letter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				// Stored under EXTRA_USER_SHORT_INFO, the key the chat fragment has to read it
				// back with.
				args.putParcelable(Constants.EXTRA_USER_SHORT_INFO, userShortInfo);
				HelperFragments.openFragment(mainActivity, Constants.FRAGMENT_CHAT, args);
			}
		});
		return convertView;
	}

	static class ViewHolder {
		ImageView avatar;
		TextView karma;
		ImageButton letter;
		TextView name, address;
	}

	@Override
	public int getCount() {
		// Reads the size of the list passed in, so changes to that list show up once the adapter
		// is notified.
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns 0 for all rows, so ids can't identify a friend.
		return 0;
	}

}
