/*
 * Holds a statuses row's columns in its own fields, plus slots for related data (the message,
 * three contact lists and the block list) that the constructor leaves null until they are set. The
 * three contact lists sit behind one pair of methods, getList and setList, that pick a field by
 * list type number. _msgId records the message's id apart from the _message object, and setMessage
 * does not update it, so the two can differ if a caller sets a message with another id.
 */
package com.zalneren.callsautoresponder.data;

import java.util.ArrayList;

/**
 * One statuses row (type 1 responder, 2 sender, 3 keyword responder, 4 subscription message)
 * with, once loaded, its Message, its contact lists and its block list. toString gives the name,
 * for the spinners.
 */
public class Status {

    private int _id;
    private int _type;
    private String _name;
    private int _msgId;
    private boolean _isDefault;
    private String _keyWords;
    private boolean _sendOptIn;
    private boolean _addLegalText;
    private boolean _addPrivacyPolicy;
    private boolean _addSignature;
    private boolean _addOptOut;
    /**
     * Id of the subscription this status is linked to; it can be changed after construction
     * through setSubscrId.
     */
    private int _subscrId;

    /**
     * Null until setMessage is called; nothing checks that its id matches _msgId.
     */
    private Message _message;
    /**
     * These three lists back getList and setList for list types 1, 2 and 3, in that order.
     */
    private ArrayList<ContactData> _emergencyList;
    private ArrayList<ContactData> _personilizedList;
    private ArrayList<ContactData> _recipientsList;
    /**
     * Null until setBlockList is called; the constructor does not load it.
     */
    private ArrayList<BlockData> _blockList;

    public Status(int id, int type, String name, int msgId, boolean isDefault, String keyWords,
                  boolean sendOptIn, boolean addLegalText, boolean addPrivacyPolicy,
                  boolean addSignature, boolean addOptOut, int subscrId) {
        _id = id;
        _type = type;
        _name = name;
        _msgId = msgId;
        _isDefault = isDefault;
        _keyWords = keyWords;
        _sendOptIn = sendOptIn;
        _addLegalText = addLegalText;
        _addPrivacyPolicy = addPrivacyPolicy;
        _addSignature = addSignature;
        _addOptOut = addOptOut;
        _subscrId = subscrId;
    }

    public int getId() {
        return _id;
    }

    public int getType() {
        return _type;
    }

    public String getName() {
        return _name;
    }

    public int getMsgId() {
        return _msgId;
    }

    public boolean getIsDefault() {
        return _isDefault;
    }

    /**
     * Comma-separated keywords of a keyword responder status.
     */
    public String getKeyWords() {
        return _keyWords;
    }

    public int getSubscrId() {
        return _subscrId;
    }

    public void setSubscrId(int subscrId) {
        _subscrId = subscrId;
    }

    public boolean isSendOptIn() {
        return _sendOptIn;
    }

    public void setSendOptIn(boolean sendOptIn) {
        _sendOptIn = sendOptIn;
    }

    public boolean isAddLegalText() {
        return _addLegalText;
    }

    public void setAddLegalText(boolean addLegalText) {
        _addLegalText = addLegalText;
    }

    public boolean isAddProvacyPolicy() {
        return _addPrivacyPolicy;
    }

    public void setAddProvacyPolicy(boolean addPrivacyPolicy) {
        _addPrivacyPolicy = addPrivacyPolicy;
    }

    public void setAddSignature(boolean addSignature) {
        _addSignature = addSignature;
    }

    public boolean isAddOptOut() {
        return _addOptOut;
    }

    public Message getMessage() {
        return _message;
    }

    public void setMessage(Message message) {
        _message = message;
    }

    /**
     * The contact list of that type (1 emergency, 2 personalised, 3 sender recipients), or null
     * when it was not loaded.
     */
    public ArrayList<ContactData> getList(int listType) {
        // An unknown list type also returns null, the same result as a known list that has not
        // been set, so a null result does not tell the two cases apart.
        switch (listType) {
            case 1:
                return _emergencyList;
            case 2:
                return _personilizedList;
            case 3:
                return _recipientsList;
            default:
                return null;
        }
    }

    public void setList(int listType, ArrayList<ContactData> list) {
        // An unknown list type changes nothing: setList(4, list) leaves every field as it was, and
        // getList(4) still returns null.
        switch (listType) {
            case 1:
                _emergencyList = list;
                break;
            case 2:
                _personilizedList = list;
                break;
            case 3:
                _recipientsList = list;
                break;
        }
    }

    public ArrayList<BlockData> getBlockList() {
        return _blockList;
    }

    public void setBlockList(ArrayList<BlockData> blockList) {
        _blockList = blockList;
    }

    /**
     * Covers only the row columns; the message, contact lists and block list are left out.
     */
    public String descString() {
        return "Status : id=" + _id + " type=" + _type + " name=" + _name + " msgId=" + _msgId
                + " isDefault=" + _isDefault + " keywords=" + _keyWords + " subscrId=" + _subscrId
                + " sendOptIn=" + _sendOptIn + " addLegalText=" + _addLegalText
                + " addPrivacyPolicy=" + _addPrivacyPolicy + " addSignature=" + _addSignature
                + " addOptOut=" + _addOptOut;
    }

    @Override
    public String toString() {
        // Gives the name alone, so it is null when the row had no name.
        return _name;
    }
}
