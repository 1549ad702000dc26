/*
 * Server reply adding a single int awarded to Out's status fields.
 */
package com.ic.objects;

public class OutRequestResponse extends Out {
	public int awarded;

}
