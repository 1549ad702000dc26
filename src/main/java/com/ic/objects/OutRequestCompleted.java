/*
 * Server reply adding a single int awarded to Out's status fields.
 */
package com.ic.objects;

public class OutRequestCompleted extends Out {
	public int awarded;
}
