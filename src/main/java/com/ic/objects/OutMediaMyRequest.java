/*
 * Server reply listing media as MediaObject entries in requestMedia, with status fields.
 */
package com.ic.objects;

import java.util.ArrayList;

public class OutMediaMyRequest extends Out {
	
	public ArrayList<MediaObject> requestMedia;
	
}
