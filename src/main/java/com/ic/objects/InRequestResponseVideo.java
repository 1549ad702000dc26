package com.ic.objects;

import com.google.gson.annotations.SerializedName;

public class InRequestResponseVideo extends InRequestResponse {
	/** 
	 * the content type of the preview image object (valid when "Type" is Video) 
	 * from the following list: jpeg, png and bmp
	 */
	@SerializedName("PContentType")
	public String pContentType;

	public InRequestResponseVideo(String RI, int type, String content,
			String contentType, FullAddress address, String timestamp, String pContentType, String caption) {
		// Only pContentType is new here; InRequestResponse sets every other field.
		super(RI, type, content, contentType, address, timestamp, caption);
		this.pContentType = pContentType;
	}
}
