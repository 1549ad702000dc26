/*
 * Carries the user ID FromUI, plus the token inherited from In.
 */
package com.ic.objects;

public class InFriendAccept extends In{
	public int FromUI;
	public InFriendAccept(int FromUI) {
		this.FromUI = FromUI;
	}
}
