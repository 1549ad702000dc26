/*
 * Five int settings held in a single object, all filled through one constructor.
 */
package com.ic.objects;

public class SettingsInfo {
	public int Tag, Loc_visibility, Karma, Apns, Rating;

	/**
	 * Takes its arguments as karma, loc_visibility, tag, apns, rating, which differs from the
	 * field declaration order.
	 */
	public SettingsInfo(int karma, int loc_visibility, int tag, int apns, int rating) {
		Karma = karma;
		Loc_visibility = loc_visibility;
		Tag = tag;
		Apns = apns;
		Rating = rating;
	}
}
