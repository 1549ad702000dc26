/*
 * Places reply holding its PlacesResult entries as a plain array, unlike OutPlacesAddress.
 */
package com.ic.objects;

public class OutPlacesDetails extends OutGoogle {

	public PlacesResult[] results;

}
