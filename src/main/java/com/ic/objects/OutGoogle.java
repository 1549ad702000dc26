/*
 * Base for Google Places replies: status as plain text, plus an HTTP code.
 */
package com.ic.objects;

public class OutGoogle {

	public String status;
	public int httpStatus;

}
