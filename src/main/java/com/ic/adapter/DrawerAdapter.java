/*
 * Supplies the navigation drawer's rows from an array of labels and reuses inflated row views
 * through a ViewHolder kept in the view tag. Each row's icon is picked by matching its position
 * against the Constants menu indices, so the label array's order must line up with those
 * constants. Only the requests-near-me row shows its right-hand area, with a marker icon and a
 * count read from Preferences each time the row is bound; a zero count hides the marker and leaves
 * the counter blank. Other positions keep their right-hand area hidden and leave the icon as it
 * is.
 */
package com.ic.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ic.R;
import com.ic.gui.MainActivity;
import com.ic.util.AppUtil;
import com.ic.util.Constants;
import com.ic.util.Preferences;

public class DrawerAdapter extends BaseAdapter {

	private String[] menuItems;
	private LayoutInflater inflater;

	public DrawerAdapter(MainActivity mainActivity, String[] items) {
		inflater = LayoutInflater.from(mainActivity);
		menuItems = items;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// The children are looked up once and cached in the holder, so recycled rows skip
			// findViewById.
			convertView = inflater.inflate(R.layout.drawer_list_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.drawer_list_item_icon);
			holder.name = (TextView) convertView.findViewById(R.id.drawer_list_item_name);
			holder.rightLayout = (RelativeLayout) convertView.findViewById(R.id.drawer_list_item_right_layout);
			holder.rightIcon = (ImageView) convertView.findViewById(R.id.drawer_list_item_right_icon);
			holder.counter = (TextView) convertView.findViewById(R.id.drawer_list_item_counter);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Binding runs for new and recycled views alike, so each setter sets state from the
		// position rather than from what the view showed before.
		setIcon(holder.icon, position);
		holder.name.setText(menuItems[position]);
		setRightLayoutVisibility(holder.rightLayout, position);
		setRightIcon(holder.rightIcon, position);
		setCounter(holder.counter, position);

		return convertView;
	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
		RelativeLayout rightLayout;
		TextView counter;
		ImageView rightIcon;
	}

	@Override
	public int getCount() {
		return menuItems.length;
	}

	@Override
	public Object getItem(int position) {
		return menuItems[position];
	}

	@Override
	public long getItemId(int position) {
		// Returns 0 for all rows, so ids can't tell items apart.
		return 0;
	}

	/**
	 * The position, not the label text, picks the icon; a position with no matching constant
	 * leaves whatever drawable the view already had.
	 */
	private void setIcon(ImageView icon, int position) {
		switch (position) {
		case Constants.MENU_ITEM_REQUESTS_NEAR_ME:
			icon.setImageDrawable(AppUtil.getDrawableRes(R.drawable.icon_requests_near_me));
			break;
		case Constants.MENU_ITEM_GALLERY:
			icon.setImageDrawable(AppUtil.getDrawableRes(R.drawable.icon_gallery));
			break;
		case Constants.MENU_ITEM_PROFILE:
			icon.setImageDrawable(AppUtil.getDrawableRes(R.drawable.icon_profile));
			break;
		case Constants.MENU_ITEM_FRIENDS:
			icon.setImageDrawable(AppUtil.getDrawableRes(R.drawable.icon_friends));
			break;
		case Constants.MENU_ITEM_SETTINGS:
			icon.setImageDrawable(AppUtil.getDrawableRes(R.drawable.icon_settings_menu));
			break;
		case Constants.MENU_ITEM_LOGOUT:
			icon.setImageDrawable(AppUtil.getDrawableRes(R.drawable.icon_logout));
			break;
		default:
			break;
		}
	}

	private void setRightLayoutVisibility(View view, int position) {
		// Shown only for the requests-near-me position and set to GONE for every other one, so a
		// recycled view can't keep it visible.
		view.setVisibility(position == Constants.MENU_ITEM_REQUESTS_NEAR_ME ? View.VISIBLE : View.GONE);
	}

	private void setRightIcon(ImageView rightIcon, int position) {
		switch (position) {
		case Constants.MENU_ITEM_REQUESTS_NEAR_ME:
			// Preferences is read at bind time here and in setCounter, so the drawer shows a new
			// count only after it is rebound.
			if (Preferences.getCountRequestsNearMe() == 0) {
				rightIcon.setVisibility(View.GONE);
			} else {
				rightIcon.setImageDrawable(AppUtil.getDrawableRes(R.drawable.marker_empty));
				rightIcon.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	private void setCounter(TextView counter, int position) {
		switch (position) {
		case Constants.MENU_ITEM_REQUESTS_NEAR_ME:
			// Zero shows an empty string instead of "0"; a count of 3 is shown as "3".
			counter.setText(Preferences.getCountRequestsNearMe() == 0 ? "" : Preferences.getCountRequestsNearMe() + "");
			break;
		default:
			break;
		}
	}
}
