package com.ic.objects;

import com.google.gson.annotations.SerializedName;

public class InRequestResponse extends In {
	// Request ID
	public String RI;
	// Type of responding media (Text = 1, Video = 2, Audio = 3, Book = 4)
	@SerializedName("Type")
	public int type;
	// The content of the response when it's Text (maximum length 1,000 characters).
	// In case this isn't a text message, then leave this field empty and use the "ContentType" field to
	// send the required meta data for the provided media object.
	public String content;
	// optional field so please send null if no content type was given (valid only if "content" was left empty).
	@SerializedName("ContentType")
	public String contentType;
	// An optional field that if provided, contains a textual Caption to this media object (max 200 characters).
	@SerializedName("Caption")
	public String caption;
	@SerializedName("Timestamp")
	public String timestamp;
	@SerializedName("Address")
	public String address;
	public String City;
	public String Street;
	
	/**
	 * If address is null, Address, City and Street all stay null.
	 */
	public InRequestResponse(String RI, int type, String content,
			String contentType, FullAddress address, String timestamp,
			String caption) {
		this.RI = RI;
		this.type = type;
		this.content = content;
		this.contentType = contentType;
		this.caption = caption;
		this.timestamp = timestamp;
		if (address != null) {
			// Full address goes out under Address; city and street go under City and Street.
			this.address = address.full;
			this.City = address.city;
			this.Street = address.street;
		}
		
	}
}
