/*
 * Stores and reads the attachment rows of one message at a time, keyed by message_id. Each method
 * works on the database handed in at construction, and none of them opens or closes it. Reads come
 * back sorted by id, so attachments are returned in the order addNewAttachment inserted them.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.Attachment;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * The attachments table (created by DbOpenHelper): the parts of a message, in the order they were
 * added.
 */
public class AttachmentsTbl {
    public static final String TABLE_NAME = "attachments";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_MESSAGE_ID = "message_id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_FILE_NAME = "file_name";
    public static final String COLUMN_URL = "url";

    /**
     * The order of the selected columns matters: getAttachmentsByMessageId reads them by position
     * 0 to 4, so reordering this array changes which value lands in each Attachment field.
     */
    private static final String[] COLUMNS_DATA = {COLUMN_ID, COLUMN_MESSAGE_ID, COLUMN_TYPE, COLUMN_FILE_NAME, COLUMN_URL};

    private static final String TAG = "AttachmentsTbl";
    private static final String WHERE_MESSAGE_ID = COLUMN_MESSAGE_ID + "=?";
    private static final String ORDER_BY_ID = COLUMN_ID + " asc";

    private SQLiteDatabase _database;

    public AttachmentsTbl(Context context, SQLiteDatabase database) {
        _database = database;
    }

    public long addNewAttachment(int messageId, int type, String fileName, String url) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MESSAGE_ID, messageId);
        values.put(COLUMN_TYPE, type);
        values.put(COLUMN_FILE_NAME, fileName);
        values.put(COLUMN_URL, url);
        // insert returns the new row id, or -1 when the row could not be written, and that value
        // is passed back unchanged.
        long id = _database.insert(TABLE_NAME, null, values);
        if (Log.IS_LOG) Log.i(TAG, "addNewAttachment id=" + id + " messageId=" + messageId + " type=" + type + " url=" + url);
        return id;
    }

    /**
     * The message's attachments in stored order; empty, never null, when it has none.
     */
    public ArrayList<Attachment> getAttachmentsByMessageId(int messageId) {
        ArrayList<Attachment> list = new ArrayList<Attachment>();
        Cursor c = null;
        try {
            c = _database.query(TABLE_NAME, COLUMNS_DATA, WHERE_MESSAGE_ID, new String[]{String.valueOf(messageId)},
                    null, null, ORDER_BY_ID);
            // The null check lets a missing cursor end the loop. Any exception stops the reading
            // and is logged, and the attachments read so far are still returned.
            while (c != null && c.moveToNext()) {
                list.add(new Attachment(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4)));
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getAttachmentsByMessageId exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    public void deleteAllAttachmentsByMessageId(int messageId) {
        // One statement removes every row of the message. rows is 0 when the message had none,
        // which is not treated as an error.
        int rows = _database.delete(TABLE_NAME, WHERE_MESSAGE_ID, new String[]{String.valueOf(messageId)});
        if (Log.IS_LOG) Log.i(TAG, "deleteAllAttachmentsByMessageId messageId=" + messageId + " rows=" + rows);
    }
}
