/*
 * Carries the target user ID ToUI and a message, plus the token.
 */
package com.ic.objects;

public class InFriendInvite extends In{
	public int ToUI;
	public String message;

	public InFriendInvite(int toUI, String message) {
		ToUI = toUI;
		this.message = message;
	}
}
