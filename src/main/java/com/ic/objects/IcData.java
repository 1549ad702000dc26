/*
 * Holds a single entry string; the constructor sets nothing.
 */
package com.ic.objects;

public class IcData {
	public String entry;

	public IcData() {}
}
