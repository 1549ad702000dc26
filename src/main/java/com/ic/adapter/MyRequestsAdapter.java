/*
 * Lists the user's own requests, each row showing the address, karma, a countdown circle to the
 * end time and a responses indicator, and opens a confirmation screen on tap. getView reuses rows
 * through ViewHolder. checkResponses picks one of three displays by responder count. The adapter
 * is also the item click listener: it passes the tapped request in a Bundle and then registers the
 * fragment with the activity.
 */
package com.ic.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ic.R;
import com.ic.fragment.ParentConfirmFragment;
import com.ic.gui.MainActivity;
import com.ic.helper.HelperFragments;
import com.ic.helper.HelperImage;
import com.ic.helper.HelperTime;
import com.ic.objects.IcRequestMy;
import com.ic.objects.UserShortInfo;
import com.ic.util.AppUtil;
import com.ic.util.Constants;

import java.util.ArrayList;

public class MyRequestsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	public MyRequestsAdapter(MainActivity mainActivity, ArrayList<IcRequestMy> icRequestMys, ParentConfirmFragment fragment) {
		this.mainActivity = mainActivity;
		this.fragment = fragment;
		this.inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.requests = icRequestMys;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.fr_my_requests_list_item, null);
			
			holder = new ViewHolder();
			holder.timeCircle = (ImageView) view.findViewById(R.id.fr_my_requests_timecirlce);
			holder.timeCircleValue = (TextView) view.findViewById(R.id.fr_my_requests_timecirlce_value);
			holder.karma = (TextView) view.findViewById(R.id.fr_my_requests_karma_number);
			holder.address = (TextView) view.findViewById(R.id.fr_my_requests_name_tv);
			holder.responses = (Button) view.findViewById(R.id.fr_my_requests_responses_btn);
			holder.responsesEmpty = (ImageView) view.findViewById(R.id.fr_my_requests_responses_iv);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		IcRequestMy icRequestMy = requests.get(position);
		
		holder.address.setText(icRequestMy.request.address.full);
		
		holder.karma.setText("" + icRequestMy.request.Karma);
		
		checkResponses(holder.responses, holder.responsesEmpty, icRequestMy);
		
		// This gives the minutes from now until End. For example, an End 15 minutes ahead shows
		// "15" over "min" and draws the circle for 15. A past End shows "end" and draws the circle
		// for 0.
		int diffMinutes = HelperTime.getDiffMinutes(HelperTime.getCurrentDate(), HelperTime.parseServerDate(icRequestMy.request.End));
		holder.timeCircleValue.setText(diffMinutes < 0 ? "end" : diffMinutes + "\n" + "min");
		holder.timeCircle.setImageBitmap(HelperImage.drawTimeCircle(diffMinutes < 0 ? 0 : diffMinutes));
		
		return view;
	}

	/**
	 * There are three cases. With no responders, or a null list, the type icon is shown. With more
	 * than one, the button reads "+N", for example "+3". With exactly one, that user's avatar is
	 * drawn with karma at 50dp converted to pixels, which is 100 px at density 2.0.
	 */
	private void checkResponses(Button responsesBtn, ImageView responsesIv, IcRequestMy icRequestMy) {
		if (isNoResponders(icRequestMy.responders)) {
			responsesBtn.setVisibility(View.GONE);
			responsesIv.setVisibility(View.VISIBLE);
			checkTypeIcon(responsesIv, icRequestMy);
		} else if (icRequestMy.responders.size() > 1){
			responsesBtn.setVisibility(View.VISIBLE);
			responsesIv.setVisibility(View.GONE);
			responsesBtn.setText("+" + icRequestMy.responders.size());
		} else {
			responsesBtn.setVisibility(View.GONE);
			responsesIv.setVisibility(View.VISIBLE);
			UserShortInfo userShortInfo = icRequestMy.responders.get(0);
			HelperImage.setRoundImageWithKarma(responsesIv, userShortInfo.avatar, userShortInfo.Fulfilled, userShortInfo.Rating, true, (int) (50.0F * AppUtil.getDisplayMetrics().density), false, null, AppUtil.getColorRes(R.color.circle_karma_background_gray));
		}
	}

	private boolean isNoResponders(ArrayList<UserShortInfo> responders) {
		return responders == null || responders.isEmpty();
	}
	
	private void checkTypeIcon(ImageView responsesEmpty, IcRequestMy icRequestMy) {
		// Type PHOTO gets the photo marker and any other type gets the video icon.
		if (icRequestMy.request.Type == Constants.PHOTO) {
			responsesEmpty.setImageResource(R.drawable.marker_poto_02);
		} else {
			responsesEmpty.setImageResource(R.drawable.video);
		}
	}
	
	@Override
	public int getCount() {
		return requests.size();
	}

	@Override
	public Object getItem(int position) {
		return requests.get(position);
	}

	@Override
	public long getItemId(int id) {
		// Every row returns 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(Constants.EXTRA_REQUEST_FULL_INFO, requests.get(position).request);
		HelperFragments.openFragment(mainActivity, Constants.FRAGMENT_NEW_REQUEST_CONFIRM, bundle);
		
		mainActivity.setParentConfirmFragment(fragment);
	}
	
	static class ViewHolder {
		TextView address;
		ImageView timeCircle;
		TextView timeCircleValue;
		TextView karma;
		Button responses;
		ImageView responsesEmpty;
	}

	private ArrayList<IcRequestMy> requests;
	private LayoutInflater inflater;
	private MainActivity mainActivity;
	private ParentConfirmFragment fragment;
	
}
