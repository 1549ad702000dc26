/*
 * Server reply listing IcEvent entries in history, alongside the status fields.
 */
package com.ic.objects;

import java.util.ArrayList;

public class OutUserHistory extends Out {
	public ArrayList<IcEvent> history;
}
