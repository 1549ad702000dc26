/*
 * Server reply listing friends as UserShortInfo entries, alongside Out's status fields.
 */
package com.ic.objects;

import java.util.ArrayList;

public class OutFriendList extends Out {
	public ArrayList<UserShortInfo> friends;
}
