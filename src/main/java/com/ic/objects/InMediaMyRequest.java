/*
 * Carries the request ID RI, plus the token inherited from In.
 */
package com.ic.objects;

public class InMediaMyRequest extends In {
	//request id
	public int RI;
	public InMediaMyRequest(int rI) {
		RI = rI;
	}
}
