package com.ic.objects;

import java.util.ArrayList;

public class IcEvent {
	// Specifies the event content and its type.
	public int type;
	// A set of event-specific objects provided in JSON format to contain all the required information.
	public ArrayList<String> data;
	// A date string of this event occurrence in the format of: 2014-11-21T14:09:23.42+00:00
	public String When;

	/**
	 * Empty constructor; every field stays null or zero until assigned.
	 */
	public IcEvent() {}
}
