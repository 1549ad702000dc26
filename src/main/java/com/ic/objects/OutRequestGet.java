/*
 * Server reply with the creator's UserShortInfo and a distance, plus the status fields.
 */
package com.ic.objects;

public class OutRequestGet extends Out {
	public UserShortInfo Creator;
	public double distance;
}
