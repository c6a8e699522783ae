package com.zalneren.callsautoresponder.data;

/**
 * One contact_lists_2 row: a contact (by lookup key) in one of a status's lists. List types: 1
 * emergency, 2 personalised (with its own message), 3 sender recipients.
 */
public class ContactData {

    private long _id;
    private int _statusId;
    private int _listType;
    private String _lookup;
    private String _displayName;
    private int _messageId;
    private String _personilizedMessage;

    /**
     * Values are stored as given and there are no setters, so a changed row needs a new object.
     */
    public ContactData(long id, int statusId, int listType, String lookup, String displayName,
                       int messageId, String personilizedMessage) {
        _id = id;
        _statusId = statusId;
        _listType = listType;
        _lookup = lookup;
        _displayName = displayName;
        _messageId = messageId;
        _personilizedMessage = personilizedMessage;
    }

    public long getId() {
        return _id;
    }

    public int getStatusId() {
        return _statusId;
    }

    /**
     * The contact's lookup key.
     */
    public String getLookupKey() {
        return _lookup;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public int getMessageId() {
        return _messageId;
    }

    /**
     * Text of the contact's own message (list type 2), or null.
     */
    public String get_personilizedMessage() {
        return _personilizedMessage;
    }

    public String contactDataToString() {
        return "ContactData : id=" + _id + " statusId=" + _statusId + " listType=" + _listType
                + " lookup=" + _lookup + " displayName=" + _displayName + " messageId=" + _messageId
                + " message=" + _personilizedMessage;
    }

    /**
     * toString gives only the display name, so anything that renders the object through toString
     * shows the name. contactDataToString is the full dump for logs.
     */
    @Override
    public String toString() {
        return _displayName;
    }
}
