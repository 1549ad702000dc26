/*
 * Places reply holding its PlacesResult entries as an ArrayList rather than an array.
 */
package com.ic.objects;

import java.util.ArrayList;

public class OutPlacesAddress extends OutGoogle {
	
	public ArrayList<PlacesResult> results;
	
}
