/*
 * Carries FI, TI, GI, a location, login, email, password, address and avatar fields for a user,
 * each copied one to one by the constructor. It also carries the token that In reads from
 * Preferences when the object is created.
 */
package com.ic.objects;

public class InUserSet extends In {
	public String FI;
	public String TI;
	public String GI;
	public LocationShortInfo location;
	public String login;
	public String email;
	public String pass;
	public String address;
	public String avatar;
	public String avatar_type;

	public InUserSet(String fI, String tI, String gI, LocationShortInfo location, String login,
			String email, String pass, String address, String avatar,	String avatar_type) {
		FI = fI;
		TI = tI;
		GI = gI;
		this.location = location;
		this.login = login;
		this.email = email;
		this.pass = pass;
		this.address = address;
		this.avatar = avatar;
		this.avatar_type = avatar_type;
	}
}
