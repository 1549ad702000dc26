/*
 * Fields start as not rated, not canceled and both counters zero.
 */
package com.ic.objects;

// container class for rate functionality
public class RateAppObject {
	
	public boolean isRated;
	public boolean isCanceled;
	public int sentMediaCounter;
	public int rateMediaCounter;
	
	
	public RateAppObject(){
		
		isRated = false;
		isCanceled = false;
		sentMediaCounter = 0;
		rateMediaCounter = 0;
	}

}
