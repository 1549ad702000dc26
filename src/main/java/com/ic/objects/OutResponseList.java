/*
 * Server reply listing IcResponseGet entries, alongside Out's HTTP and Status fields.
 */
package com.ic.objects;

import java.util.ArrayList;

public class OutResponseList extends Out {
	public ArrayList<IcResponseGet> responses;
}
