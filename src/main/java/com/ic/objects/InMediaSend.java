package com.ic.objects;

public class InMediaSend extends In {
	//The mediaID returned by a previously successful call to Request\Send operation
	public int MI;
	//The ID of the user that this meadia object was sent to
	public int UI;

	/**
	 * Holds MI and UI alongside the In base value.
	 */
	public InMediaSend(int mI, int uI) {
		MI = mI;
		UI = uI;
	}
}
