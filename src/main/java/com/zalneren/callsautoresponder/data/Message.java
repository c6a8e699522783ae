package com.zalneren.callsautoresponder.data;

/**
 * One row of the messages table: the text a status (or a personalised contact) answers with.
 * Type 1 is plain SMS text, 2 a message with attachments (MMS).
 */
public class Message {

    private int _id;
    private int _type;
    private String _messageText;
    private int _statusId;

    /**
     * Values are stored as given: a type other than 1 or 2 passes through unchecked, and there are
     * no setters.
     */
    public Message(int id, int type, String text, int statusId) {
        _id = id;
        _type = type;
        _messageText = text;
        _statusId = statusId;
    }

    public int getId() {
        return _id;
    }

    public int getType() {
        return _type;
    }

    public String getMessageText() {
        return _messageText;
    }

    public int getStatusId() {
        return _statusId;
    }

    @Override
    public String toString() {
        return "Message : id=" + _id + " type=" + _type + " statusId=" + _statusId + " text=" + _messageText;
    }
}
