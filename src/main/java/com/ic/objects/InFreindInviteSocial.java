/*
 * Carries FI, TI, GI and an email, plus the token T that In reads from Preferences.
 */
package com.ic.objects;

public class InFreindInviteSocial extends In {
	public String FI;
	public String TI;
	public String GI;
	public String Email;

	public InFreindInviteSocial(String FI, String TI, String GI, String Email) {
		this.FI = FI;
		this.TI = TI;
		this.GI = GI;
		this.Email = Email;
	}
}
