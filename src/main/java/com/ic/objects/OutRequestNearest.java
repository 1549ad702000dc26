/*
 * Server reply listing RequestFullInfo entries, each usable through the MarkerInfo view.
 */
package com.ic.objects;

import java.util.ArrayList;

public class OutRequestNearest extends Out {
	public ArrayList<RequestFullInfo> requests;
}
