/*
 * Server reply holding one MediaFullInfo, including its author, alongside the status fields.
 */
package com.ic.objects;

public class OutMediaGet extends Out {

	public MediaFullInfo media;
}
