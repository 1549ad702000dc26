/*
 * Plain holder for a chat message. The receiver and the text are set at construction; the message
 * id and the sender id are filled in later through setters.
 */
package com.ic.chat;

public class Message {

    public int recevierProfileID;
    /**
     * messageID and senderProfileID stay 0 until their setters are called. All fields are public,
     * so they can also be written directly.
     */
    public int messageID;
    public int senderProfileID;
    public String text;

    public Message(int recevierProfileID,String text) {
        this.recevierProfileID = recevierProfileID;
        this.text=text;
    }

    public int getRecevierProfileID(){
        return recevierProfileID;
    }

    public int getMessageID() {
        return messageID;
    }

    public void setMessageID(int messageID) {
        this.messageID = messageID;
    }

    public int getSenderProfileID() {
        return senderProfileID;
    }

    public void setSenderProfileID(int senderProfileID) {
        this.senderProfileID = senderProfileID;
    }

    public String getText() {
        return text;
    }

}
