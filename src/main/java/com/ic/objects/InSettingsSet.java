/*
 * Wraps a SettingsInfo object together with the stored token.
 */
package com.ic.objects;

public class InSettingsSet extends In{
	public SettingsInfo settings;

	public InSettingsSet(SettingsInfo settings) {
		this.settings = settings;
	}
}
