/*
 * Server reply listing MediaInfo records, which compareTo can sort newest-first.
 */
package com.ic.objects;

import java.util.ArrayList;

public class OutMediaMy extends Out {
	
	public ArrayList<MediaInfo> medias;

}
