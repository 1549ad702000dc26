/*
 * Carries the response ID SI as a string, plus the token.
 */
package com.ic.objects;

public class InResponseGet extends In{
	public String SI;

	public InResponseGet(String SI) {
		this.SI = SI;
	}
}
