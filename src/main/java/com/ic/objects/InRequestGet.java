/*
 * Carries the request ID RI as a string, plus the token.
 */
package com.ic.objects;

public class InRequestGet extends In{
	public String RI;
	public InRequestGet(String RI) {
		this.RI = RI;
	}
}
