/*
 * Holds one queued send as an immutable value: every field is set once in the constructor and read
 * through getters, with no setters and no logic. It links the queued item to its profile, its run
 * and the messages row to send by id, and carries the status name and type with it.
 */
package com.zalneren.callsautoresponder.data;

/**
 * One sending_mms_v2 row: a reply or sender message queued for one phone number. Status: 1
 * sending, 2 sent, 3 error, 4 cancelled, 5 in process. Send type: 1 SMS text, 2 MMS.
 */
public class SendingMmsMessage {

    private long _id;
    private int _profileId;
    private String _phoneNumber;
    private int _sendType;
    private int _messageId;
    private int _retryIndex;
    /**
     * Send state using the codes listed above, not a status id; the status this send belongs to is
     * described by _statusName and _statusType.
     */
    private int _status;
    private int _runId;
    private String _statusName;
    private int _statusType;
    /**
     * Kept apart from the other fields so a test send can be told from a real one by its flag
     * alone.
     */
    private boolean _isTestMessage;

    public SendingMmsMessage(long id, int profileId, String phoneNumber, int sendType, int messageId,
                             int retryIndex, int status, int runId, String statusName, int statusType,
                             boolean isTestMessage) {
        _id = id;
        _profileId = profileId;
        _phoneNumber = phoneNumber;
        _sendType = sendType;
        _messageId = messageId;
        _retryIndex = retryIndex;
        _status = status;
        _runId = runId;
        _statusName = statusName;
        _statusType = statusType;
        _isTestMessage = isTestMessage;
    }

    public long getId() {
        return _id;
    }

    public int getProfileId() {
        return _profileId;
    }

    public String getPhoneNumber() {
        return _phoneNumber;
    }

    public int getSendType() {
        return _sendType;
    }

    /**
     * Id of the messages row to send.
     */
    public int getMessageId() {
        return _messageId;
    }

    public int getRetryIndex() {
        return _retryIndex;
    }

    public int getStatus() {
        return _status;
    }

    public int getRunId() {
        return _runId;
    }

    public int getStatusType() {
        return _statusType;
    }

    public boolean isTestMessage() {
        return _isTestMessage;
    }

    @Override
    public String toString() {
        // Lists every field, the phone number included, on one line.
        return "SendingMmsMessage : id=" + _id + " profileId=" + _profileId + " phone=" + _phoneNumber
                + " sendType=" + _sendType + " messageId=" + _messageId + " retryIndex=" + _retryIndex
                + " status=" + _status + " runId=" + _runId + " statusName=" + _statusName
                + " statusType=" + _statusType + " isTest=" + _isTestMessage;
    }
}
