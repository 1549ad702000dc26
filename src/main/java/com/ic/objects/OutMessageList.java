/*
 * Server reply listing IcMessage entries, alongside Out's HTTP and Status fields.
 */
package com.ic.objects;

import java.util.ArrayList;

public class OutMessageList extends Out{
	public ArrayList<IcMessage> messages;
}
