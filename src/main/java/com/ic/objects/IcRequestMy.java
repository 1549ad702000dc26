package com.ic.objects;

import com.ic.helper.HelperTime;

import java.util.ArrayList;

public class IcRequestMy implements Comparable<IcRequestMy> {
	public RequestFullInfo request;
	// list of users who responds for a request
	public ArrayList<UserShortInfo> responders;

	public IcRequestMy() {}

	@Override
	public int compareTo(IcRequestMy another) {
		// Later Start sorts first; equal dates still return 1, never 0.
		return ((HelperTime.parseServerDate(another.request.Start)).before(HelperTime.parseServerDate(request.Start))?-1:1);
	}

}
