package com.ic.objects;

public class InMediaDelete extends In {
	// MI - The mediaID returned by a previously successful call to Request\Send operation
	public int MI;

	/**
	 * Holds MI alongside the In base value read at construction.
	 */
	public InMediaDelete(int mI) {
		MI = mI;
	}
}
