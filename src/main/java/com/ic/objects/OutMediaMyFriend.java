/*
 * Server reply listing media as MediaObject entries in friendMedia, with status fields.
 */
package com.ic.objects;

import java.util.ArrayList;

public class OutMediaMyFriend extends Out {
	public ArrayList<MediaObject> friendMedia;
}
