package com.ic.objects;

public class InRequestReportReq extends In {
	// A unique ID for this request.
	public String RI;
	// The message the broadcaster left when reporting the request.
	public String Message;

	/**
	 * The message is serialized under the field name Message.
	 */
	public InRequestReportReq(String RI, String message) {
		this.RI = RI;
		Message = message;
	}
}
