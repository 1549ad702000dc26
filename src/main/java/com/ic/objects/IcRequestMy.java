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
		// Later Start sorts first; equal dates compare as 0.
		return (HelperTime.parseServerDate(another.request.Start)).compareTo(HelperTime.parseServerDate(request.Start));
	}

}
