/*
 * Server reply adding the int fields recievers and RI to the status fields.
 */
package com.ic.objects;

public class OutRequestSend extends Out {
	public int recievers;
	public int RI;

}
