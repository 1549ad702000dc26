/*
 * Server reply listing UserFullInfo entries, which compare by UI or by position.
 */
package com.ic.objects;

import java.util.ArrayList;

public class OutUserNearest extends Out {
	public ArrayList<UserFullInfo> users;
}
