/*
 * Server reply holding one SettingsInfo, alongside Out's HTTP and Status fields.
 */
package com.ic.objects;

public class OutSettingsGet extends Out{
	public SettingsInfo settings;
}
