/*
 * Server reply adding one string field, T, to Out's status fields.
 */
package com.ic.objects;

public class OutT extends Out {

	public String T;

	public OutT() {
	}

}
