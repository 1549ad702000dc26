package com.ic.objects;

public class InMessageList extends In {
	public int InterlocutorUI;
	//Indicates which message ID s/he should start from.
	//For example, in case you sent a previous request and received the first 12 messages between you than
	//assign the 13 message ID to this field and the service will send you new or updated messages starting at message number 13.
	public Integer FromMI;

	/**
	 * FromMI stays null unless assigned after construction, since this constructor sets only
	 * InterlocutorUI.
	 */
	public InMessageList(int interlocutorUI) {
		InterlocutorUI = interlocutorUI;
	}
}
