/*
 * Server reply with two int counters, awarded and accepted, plus the status fields.
 */
package com.ic.objects;

public class OutRequestAccept extends Out {
	public int awarded;
	public int accepted;
}
