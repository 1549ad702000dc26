/*
 * Server reply listing folders as MediaObject entries, alongside Out's status fields.
 */
package com.ic.objects;

import java.util.ArrayList;

public class OutMediaMyFolders extends Out {
	public ArrayList<MediaObject> folders;
}
