/*
 * Adds the author's UserShortInfo to MediaShortInfo; MediaObject reads the author's username from
 * it.
 */
package com.ic.objects;

public class MediaFullInfo extends MediaShortInfo {
	public UserShortInfo AuthorID;

	public MediaFullInfo() {

	}
}
