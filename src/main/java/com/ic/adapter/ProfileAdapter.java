/*
 * Shows the profile's event history, each row holding an icon, a title and the elapsed time. Rows
 * are reused through ViewHolder. Job events and all other event types differ in both icon and
 * title wording, chosen by the same type test in setIcon and setText.
 */
package com.ic.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ic.R;
import com.ic.helper.HelperTime;
import com.ic.objects.IcEvent;
import com.ic.util.Constants;

import java.util.ArrayList;

public class ProfileAdapter extends BaseAdapter {

	public ProfileAdapter(FragmentActivity mainActivity, ArrayList<IcEvent> events) {
		this.inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.events = events;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.fr_profile_list_item, null);
			holder = new ViewHolder();

			holder.icon = (ImageView) view.findViewById(R.id.fr_profile_list_item_icon);
			holder.title = (TextView) view.findViewById(R.id.fr_profile_list_item_title);
			holder.when = (TextView) view.findViewById(R.id.fr_profile_list_item_when);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		IcEvent event = events.get(position);
		
		setIcon(holder.icon, event);
		setText(holder.title, event);
		setWhen(holder.when, event);
		
		return view;
	}

	private void setWhen(TextView when, IcEvent event) {
		// The elapsed time is computed at bind, so it only updates when the row is drawn again.
		// The result is the formatted interval with " ago" appended.
		when.setText(HelperTime.getIntervalFormatted(HelperTime.parseServerDate(event.When)) + " ago");
	}

	private void setText(TextView title, IcEvent event) {
		// A job event needs at least two entries in data; every other type reads only entry 0.
		if (event.type == Constants.EVENT_TYPE_JOB) {
			title.setText(event.data.get(0) + " just finished job for " + event.data.get(1));
		} else {
			title.setText(event.data.get(0) + " Karma points received");
		}
	}

	private void setIcon(ImageView icon, IcEvent event) {
		// This uses the same type test as setText, so the icon always matches the title wording.
		if (event.type == Constants.EVENT_TYPE_JOB) {
			icon.setImageResource(R.drawable.green_round);
		} else {
			icon.setImageResource(R.drawable.yellow_k_02);
		}
	}

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int id) {
		// Every row returns 0, so ids cannot tell rows apart.
		return 0;
	}

	static class ViewHolder {
		ImageView icon;
		TextView title;
		TextView when;
	}

	private ArrayList<IcEvent> events;
	private LayoutInflater inflater;
	
}
