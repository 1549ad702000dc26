/*
 * Carries the user ID UI, plus the token; the no-argument constructor leaves UI null.
 */
package com.ic.objects;

public class InUserGet extends In {
	public String UI;

	public InUserGet() {}

	public InUserGet(String uI) {
		UI = uI;
	}
}
