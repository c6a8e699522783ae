/*
 * Stores message texts, each with a type and the status it belongs to. Reads and inserts come in
 * two forms: an instance form and a package-visible static form that takes the database, so other
 * table classes can use them without building a MessagesTbl. Updates and deletes go by _id only. A
 * read returns null when the row is missing or the query fails.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.utils.Log;

/**
 * The messages table (created by DbOpenHelper): the texts of statuses and of personalised
 * contacts. Type 1 is plain text, 2 a message with attachments.
 */
public class MessagesTbl {
    public static final String TABLE_NAME = "messages";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TYPE = "_type";
    public static final String COLUMN_MESSAGE = "_message";
    public static final String COLUMN_STATUS_ID = "_statusId";

    /**
     * getMessageById reads the cursor by these positions, so the order must match the Message
     * constructor arguments there.
     */
    private static final String[] COLUMNS_DATA = {COLUMN_ID, COLUMN_TYPE, COLUMN_MESSAGE, COLUMN_STATUS_ID};

    private static final String TAG = "MessagesTbl";
    /**
     * WHERE_ID is public so other classes can reuse the same _id selection.
     */
    public static final String WHERE_ID = COLUMN_ID + "=?";

    private SQLiteDatabase _database;

    public MessagesTbl(Context context, SQLiteDatabase database) {
        _database = database;
    }

    /**
     * The message, or null when there is none with that id.
     */
    public Message getMessageById(int id) {
        return getMessageById(_database, id);
    }

    static Message getMessageById(SQLiteDatabase database, int id) {
        Cursor c = null;
        try {
            c = database.query(TABLE_NAME, COLUMNS_DATA, WHERE_ID, new String[]{String.valueOf(id)}, null, null, null);
            if (c != null && c.moveToFirst()) {
                // Every column is copied out before finally closes the cursor.
                return new Message(c.getInt(0), c.getInt(1), c.getString(2), c.getInt(3));
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getMessageById exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    public long insertMessage(int type, String text, int statusId) {
        return insertMessage(_database, type, text, statusId);
    }

    static long insertMessage(SQLiteDatabase database, int type, String text, int statusId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TYPE, type);
        values.put(COLUMN_MESSAGE, text);
        values.put(COLUMN_STATUS_ID, statusId);
        // A failed insert returns -1, and that value goes back to the caller unchanged.
        long id = database.insert(TABLE_NAME, null, values);
        if (Log.IS_LOG) Log.i(TAG, "insertMessage id=" + id + " type=" + type + " statusId=" + statusId);
        return id;
    }

    public void updateMessage(int id, int type, String text) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TYPE, type);
        values.put(COLUMN_MESSAGE, text);
        // _statusId is not written, so the message stays attached to its status.
        int rows = _database.update(TABLE_NAME, values, WHERE_ID, new String[]{String.valueOf(id)});
        if (Log.IS_LOG) Log.i(TAG, "updateMessage id=" + id + " type=" + type + " rows=" + rows);
    }

    public void deleteMessage(int id) {
        // A missing id deletes nothing and only gives rows 0.
        int rows = _database.delete(TABLE_NAME, WHERE_ID, new String[]{String.valueOf(id)});
        if (Log.IS_LOG) Log.i(TAG, "deleteMessage id=" + id + " rows=" + rows);
    }
}
