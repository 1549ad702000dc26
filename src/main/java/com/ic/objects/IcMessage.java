/*
 * A chat message: Gson maps sendTime to the CreateDate key, and the constructor sets only the text
 * and the type.
 */
package com.ic.objects;

import com.google.gson.annotations.SerializedName;

public class IcMessage {
	@SerializedName("CreateDate")
	public String sendTime;
	//UserInfo
	public UserShortInfo user;
	public String Message;
	//MessageID
	public String MI;
	public int Messagetype;
	public boolean isNewDay;
	
	public IcMessage(String message, int messageType) {
		Message = message;
		Messagetype = messageType;
	}
}
