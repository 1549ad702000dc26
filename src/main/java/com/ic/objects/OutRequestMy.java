/*
 * Server reply listing IcRequestMy entries, alongside Out's HTTP and Status fields.
 */
package com.ic.objects;

import java.util.ArrayList;

public class OutRequestMy extends Out {
	public ArrayList<IcRequestMy> requests;
}
