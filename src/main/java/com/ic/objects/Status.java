/*
 * Result code and message carried inside each Out server reply.
 */
package com.ic.objects;

public class Status {

	public int Code;
	public String Message;

	public Status() {
	}
}
