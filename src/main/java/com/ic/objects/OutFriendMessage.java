/*
 * Server reply carrying one IcInvite in from_invite, alongside Out's status fields.
 */
package com.ic.objects;

public class OutFriendMessage extends Out {
	public IcInvite from_invite;
}
