package com.ic.objects;

import com.ic.util.Preferences;

/**
 * Base for requests; every subclass copies Preferences.getT() when constructed.
 */
public class In {
	public String T;        // The client identification token that was provided by server during login.
	public In(){
		T = Preferences.getT();
	}
}
