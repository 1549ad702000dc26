/*
 * Server reply holding one IcResponseGet, alongside Out's HTTP and Status fields.
 */
package com.ic.objects;

public class OutResponseGet extends Out{
	public IcResponseGet response;
}
