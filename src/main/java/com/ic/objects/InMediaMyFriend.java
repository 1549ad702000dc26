/*
 * Carries the user ID friendUI, plus the token inherited from In.
 */
package com.ic.objects;

public class InMediaMyFriend extends In {
	//User Id
	public int friendUI;

	public InMediaMyFriend(int friendUI) {
		this.friendUI = friendUI;
	}
}
