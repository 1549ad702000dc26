/*
 * Carries a media ID MI, plus the token inherited from In.
 */
package com.ic.objects;

public class InMediaGet extends In {
	//Media Id
	public int MI;
	public InMediaGet(int mI) {
		MI = mI;
	}
}
