package com.ic.objects;

public class InRequestReport extends In {
	// Server ID for this request session.
	public int SI;
	// Description message as written by the reporting query.
	public String message;

	/**
	 * Holds SI and message alongside the In base value.
	 */
	public InRequestReport(int SI, String message) {
		this.SI = SI;
		this.message = message;
	}
}
