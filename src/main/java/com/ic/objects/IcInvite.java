/*
 * Holds the inviting user's short info and the message sent with the invite.
 */
package com.ic.objects;

public class IcInvite {
	public UserShortInfo inviter_info;
	public String invite_message;

	public IcInvite() {}
}
