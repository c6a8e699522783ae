/*
 * Keeps the outgoing-message queue in an SQLite table, one row per message and phone number, on a
 * database handle passed in by the caller, which this class neither opens nor closes. The add path
 * inserts a row as status sending with retry index 0 and a due time of now. Rows are then moved on
 * by _id through setStatus and updateRetry. getNextDueTime finds when the earliest queued MMS may
 * be tried. Rows come back through getMessages, which maps each result row to a SendingMmsMessage
 * by column position.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * The sending_mms_v2 table (created by DbOpenHelper): one row per message sent, or to be sent, to
 * one number. Status: 1 sending, 2 sent, 3 error, 4 cancelled, 5 in process. Send type: 1 SMS
 * text, 2 MMS.
 */
public class SendingMessagesTbl {
    public static final String TABLE_NAME = "sending_mms_v2";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PROFILE_ID = "profile_id";
    public static final String COLUMN_LOOKUP = "lookup";
    public static final String COLUMN_PHONE_NUMBER = "phone_number";
    public static final String COLUMN_SEND_TYPE = "send_type";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_RETRY_INDEX = "retry_index";
    public static final String COLUMN_DUE_TIME = "due_time";
    public static final String COLUMN_ERROR_TYPE = "error_type";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_RUN_ID = "run_id";
    public static final String COLUMN_SENDING_TIME = "sending_time";
    public static final String COLUMN_STATUS_NAME = "status_name";
    public static final String COLUMN_STATUS_TYPE = "status_type";
    public static final String COLUMN_IS_TEST_MESSAGE = "is_test_message";
    public static final String COLUMN_KEYWORDS = "keywords";

    public static final int STATUS_SENDING = 1;
    public static final int STATUS_SENT = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_IN_PROCESS = 5;

    public static final int SEND_TYPE_MMS = 2;

    public static final String[] COLUMNS_ID_PROFILEID = {COLUMN_ID, COLUMN_PROFILE_ID};

    /**
     * getMessages reads the cursor by index, so this order must match the SendingMmsMessage
     * constructor arguments; lookup, due_time, error_type, sending_time and keywords are not read
     * back.
     */
    private static final String[] COLUMNS_DATA = {
            COLUMN_ID,
            COLUMN_PROFILE_ID,
            COLUMN_PHONE_NUMBER,
            COLUMN_SEND_TYPE,
            COLUMN_MESSAGE,
            COLUMN_RETRY_INDEX,
            COLUMN_STATUS,
            COLUMN_RUN_ID,
            COLUMN_STATUS_NAME,
            COLUMN_STATUS_TYPE,
            COLUMN_IS_TEST_MESSAGE
    };

    private static final String TAG = "SendingMessagesTbl";
    public static final String WHERE_ID = COLUMN_ID + "=?";
    private static final String WHERE_PROFILE_RUN = COLUMN_PROFILE_ID + "=? AND " + COLUMN_RUN_ID + "=?";
    /**
     * The status values are built into the SQL text, so only two arguments are bound, profileId
     * first and runId second.
     */
    private static final String WHERE_NOT_FINISHED = WHERE_PROFILE_RUN + " AND " + COLUMN_STATUS + " IN ("
            + STATUS_SENDING + "," + STATUS_IN_PROCESS + ")";
    /**
     * Binds the same two arguments as WHERE_NOT_FINISHED and matches only status 3.
     */
    private static final String WHERE_ERROR = WHERE_PROFILE_RUN + " AND " + COLUMN_STATUS + "=" + STATUS_ERROR;
    /**
     * MMS rows queued to go out (status sending); due_time is when the next try may run.
     */
    static final String WHERE_PENDING_MMS = COLUMN_SEND_TYPE + "=" + SEND_TYPE_MMS + " AND " + COLUMN_STATUS + "="
            + STATUS_SENDING;
    private static final String ORDER_BY_ID = COLUMN_ID + " asc";

    private SQLiteDatabase _database;

    /**
     * The context is not kept; only the database handle is stored.
     */
    public SendingMessagesTbl(Context context, SQLiteDatabase database) {
        _database = database;
    }

    /**
     * Queues a message for one number (status sending) and returns the row's _id.
     */
    public long addForSending(int profileId, int runId, int statusType, String statusName, String lookup,
                              int sendType, String phone, int messageId) {
        return add(profileId, runId, statusType, statusName, lookup, sendType, phone, messageId, null, false);
    }

    /**
     * As the eight-argument form, keeping the SMS text that triggered the keyword reply.
     */
    public long addForSending(int profileId, int runId, int statusType, String statusName, String lookup,
                              int sendType, String phone, int messageId, String keywords) {
        return add(profileId, runId, statusType, statusName, lookup, sendType, phone, messageId, keywords, false);
    }

    /**
     * Queues a test message.
     */
    public long addForTestSending(int profileId, int runId, int statusType, String statusName, String lookup,
                                  int sendType, String phone, int messageId) {
        return add(profileId, runId, statusType, statusName, lookup, sendType, phone, messageId, null, true);
    }

    private long add(int profileId, int runId, int statusType, String statusName, String lookup, int sendType,
                     String phone, int messageId, String keywords, boolean isTest) {
        // The one timestamp is written as both due_time and sending_time, so a new row is due as
        // soon as it is queued.
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(COLUMN_PROFILE_ID, profileId);
        values.put(COLUMN_RUN_ID, runId);
        values.put(COLUMN_STATUS_TYPE, statusType);
        values.put(COLUMN_STATUS_NAME, statusName);
        // A null lookup is left out of the insert, unlike keywords, which is always put and so is
        // stored as NULL when absent.
        if (lookup != null) {
            values.put(COLUMN_LOOKUP, lookup);
        }
        values.put(COLUMN_SEND_TYPE, sendType);
        values.put(COLUMN_PHONE_NUMBER, phone);
        values.put(COLUMN_MESSAGE, messageId);
        values.put(COLUMN_RETRY_INDEX, 0);
        values.put(COLUMN_DUE_TIME, now);
        values.put(COLUMN_ERROR_TYPE, 0);
        values.put(COLUMN_STATUS, STATUS_SENDING);
        values.put(COLUMN_SENDING_TIME, now);
        // The boolean is stored by SQLite as 1 or 0, which getMessages turns back into a boolean
        // with == 1.
        values.put(COLUMN_IS_TEST_MESSAGE, isTest);
        values.put(COLUMN_KEYWORDS, keywords);
        // SQLiteDatabase.insert returns -1 when the insert fails, and that value is passed back to
        // the caller unchanged.
        long id = _database.insert(TABLE_NAME, null, values);
        if (Log.IS_LOG) Log.i(TAG, "add for sending id=" + id + " profileId=" + profileId + " runId=" + runId
                + " sendType=" + sendType + " phone=" + phone + " messageId=" + messageId + " isTest=" + isTest);
        return id;
    }

    /**
     * Marks the run's rows that are still sending or in process as errors.
     */
    public void setNotFinishedSentMessagesToError(int profileId, int runId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, STATUS_ERROR);
        // Rows with status 2 or 3 are left alone. For example, a run whose rows have statuses 1, 2
        // and 5 ends up as 3, 2 and 3.
        int rows = _database.update(TABLE_NAME, values, WHERE_NOT_FINISHED,
                new String[]{String.valueOf(profileId), String.valueOf(runId)});
        if (Log.IS_LOG) Log.i(TAG, "setNotFinishedSentMessagesToError profileId=" + profileId + " runId=" + runId + " rows=" + rows);
    }

    /**
     * The row, or null.
     */
    public SendingMmsMessage getSendingMessage(long id) {
        ArrayList<SendingMmsMessage> list = getMessages(WHERE_ID, new String[]{String.valueOf(id)});
        // _id is the row key, so the list holds at most one entry; it is also empty when
        // getMessages hit an exception.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The status value is not checked, and an unknown id updates zero rows, which shows only in
     * the log.
     */
    public void setStatus(long id, int status) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, status);
        int rows = _database.update(TABLE_NAME, values, WHERE_ID, new String[]{String.valueOf(id)});
        if (Log.IS_LOG) Log.i(TAG, "setStatus id=" + id + " status=" + status + " rows=" + rows);
    }

    /**
     * The run's rows that ended in error.
     */
    public ArrayList<SendingMmsMessage> getErrorMessages(long profileId, int runId) {
        return getMessages(WHERE_ERROR, new String[]{String.valueOf(profileId), String.valueOf(runId)});
    }

    /**
     * Status is left as it is, so a row still in status sending stays queued, and its new dueTime
     * is what getNextDueTime will see.
     */
    public void updateRetry(long id, int retryIndex, long dueTime, int errorType) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_RETRY_INDEX, retryIndex);
        values.put(COLUMN_DUE_TIME, dueTime);
        values.put(COLUMN_ERROR_TYPE, errorType);
        int rows = _database.update(TABLE_NAME, values, WHERE_ID, new String[]{String.valueOf(id)});
        if (Log.IS_LOG) Log.i(TAG, "updateRetry id=" + id + " retryIndex=" + retryIndex + " dueTime=" + dueTime
                + " errorType=" + errorType + " rows=" + rows);
    }

    /**
     * The earliest due_time of the MMS rows queued to go out, or -1 when there are none.
     */
    public long getNextDueTime() {
        Cursor c = null;
        try {
            // Text messages (send type 1) are ignored. For example, queued MMS rows due at 1000
            // and 500 give 500.
            c = _database.rawQuery("select min(" + COLUMN_DUE_TIME + ") from " + TABLE_NAME + " where "
                    + WHERE_PENDING_MMS, null);
            // min() over no matching rows still returns one row holding NULL, so the isNull check
            // is what turns an empty queue into -1.
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            }
        } catch (Exception e) {
            // A failed query also ends at -1, the same value as an empty queue.
            if (Log.IS_LOG) Log.e(TAG, "getNextDueTime exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return -1;
    }

    private ArrayList<SendingMmsMessage> getMessages(String where, String[] whereArgs) {
        ArrayList<SendingMmsMessage> list = new ArrayList<SendingMmsMessage>();
        Cursor c = null;
        try {
            // Ascending _id returns rows in the order they were added.
            c = _database.query(TABLE_NAME, COLUMNS_DATA, where, whereArgs, null, null, ORDER_BY_ID);
            while (c != null && c.moveToNext()) {
                // The indexes follow COLUMNS_DATA: 0 _id, 1 profile, 2 number, 3 send type, 4
                // message, 5 retry, 6 status, 7 run, 8 status name, 9 status type, 10 test flag.
                list.add(new SendingMmsMessage(c.getLong(0), c.getInt(1), c.getString(2), c.getInt(3), c.getInt(4),
                        c.getInt(5), c.getInt(6), c.getInt(7), c.getString(8), c.getInt(9), c.getInt(10) == 1));
            }
        } catch (Exception e) {
            // An exception is logged rather than thrown, so the caller gets whatever rows were
            // read before it, possibly none.
            if (Log.IS_LOG) Log.e(TAG, "getMessages exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }
}
