/*
 * Carries the recipient user ID ToUI and the message text, plus the token.
 */
package com.ic.objects;

public class InMessageSend extends In {
	//UserID
	public int ToUI;
	public String message;

	public InMessageSend (int toUI, String message) {
		ToUI = toUI;
		this.message = message;
	}
}
