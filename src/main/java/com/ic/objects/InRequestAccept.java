/*
 * Carries the request ID RI as a string, plus the token.
 */
package com.ic.objects;

public class InRequestAccept extends In{
	public String RI;
	public InRequestAccept(String RI) {
		this.RI = RI;
	}
}
