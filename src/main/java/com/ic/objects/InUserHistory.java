/*
 * Carries the user ID UI as a string, plus the token.
 */
package com.ic.objects;

public class InUserHistory extends In{
	public String UI;
	
	public InUserHistory(String UI) {
		this.UI = UI;
	}
}
