package com.ic.objects;

public class InRequestCompleted extends In {
	// Server ID for this request session.
	public int SI;
	// The rating (1-5 stars) given by the requester to the responder.
	public int rating;

	/**
	 * The rating is stored as given, with no range check.
	 */
	public InRequestCompleted(int sI, int rating) {
		SI = sI;
		this.rating = rating;
	}
}
