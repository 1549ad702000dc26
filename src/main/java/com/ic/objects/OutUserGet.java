/*
 * User profile reply: identifier and account strings, located position, karma, fulfilled count,
 * rating and address.
 */
package com.ic.objects;

public class OutUserGet extends Out{
	public String UI, Username, GI, TI, Registered, avatar;
	public String Login, Email, FI;

	public LocationShortInfo located;
	public int Karma, Fulfilled;
	public double Rating;
	public String Address;
}
