/*
 * Holds one address component's long name and its list of type strings.
 */
package com.ic.objects;

import java.util.ArrayList;

public class AddressComponents {
	public String long_name;
	public ArrayList<String>types;
	public AddressComponents(){}
}
