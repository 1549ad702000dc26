/*
 * Carries the user ID FromUI, plus the token inherited from In.
 */
package com.ic.objects;

public class InFriendInviteMessage extends In{
	public int FromUI;

	public InFriendInviteMessage(int FromUI) {
		this.FromUI = FromUI;
	}
}
