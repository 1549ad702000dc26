/*
 * Base server reply: an HTTP status code plus a Status carrying a code and a message.
 */
package com.ic.objects;

public class Out {

	public int httpStatus;
	public Status status;

	public Out() {
	}

}
