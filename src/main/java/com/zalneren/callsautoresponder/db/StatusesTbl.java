/*
 * Reads and writes the statuses table and builds Status objects from its rows. Static helpers work
 * on a database passed in, while instance methods use the one given to the constructor. Every
 * full-row read goes through COLUMNS_DATA and createStatus, which depend on the same column order.
 * loadStatus and getStatus(int) then attach the linked Message, and loadStatus also attaches
 * contact lists and the block list from other tables. Read failures are logged and turned into -1,
 * null or an empty list instead of being thrown.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * The statuses table: a status's name, type (1 responder, 2 sender, 3 keyword responder, 4
 * subscription message), message and options. Its key column is id.
 */
public class StatusesTbl {
    public static final String TABLE_NAME = "statuses";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_MESSAGE_ID = "message_id";
    public static final String COLUMN_IS_DEFAULT = "is_default";
    public static final String COLUMN_KEYWORDS = "keywords";
    public static final String COLUMN_SEND_OPT_IN = "send_opt_in";
    public static final String COLUMN_ADD_LEGAL_TEXT = "add_legal_text";
    public static final String COLUMN_ADD_PRIVACY_POLICY = "add_privacy_policy";
    public static final String COLUMN_ADD_SIGNATURE = "add_signature";
    public static final String COLUMN_ADD_OPT_OUT = "add_opt_out";
    public static final String COLUMN_SUBSCRIPTION_ID = "subscription_id";

    /**
     * The order here must match the cursor indexes in createStatus. Inserting a column in the
     * middle shifts every index read after it.
     */
    private static final String[] COLUMNS_DATA = {
            COLUMN_ID,
            COLUMN_TYPE,
            COLUMN_NAME,
            COLUMN_MESSAGE_ID,
            COLUMN_IS_DEFAULT,
            COLUMN_KEYWORDS,
            COLUMN_SEND_OPT_IN,
            COLUMN_ADD_LEGAL_TEXT,
            COLUMN_ADD_PRIVACY_POLICY,
            COLUMN_ADD_SIGNATURE,
            COLUMN_ADD_OPT_OUT,
            COLUMN_SUBSCRIPTION_ID
    };

    public static final String[] COLUMNS_ID_TYPE = {COLUMN_ID, COLUMN_TYPE};

    /**
     * The five columns of the version 4 rebuild (DbOpenHelper copies exactly these into the
     * backup table); CREATE_TABLE starts with them.
     */
    private static final String COLUMNS_V4 =
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_TYPE + " integer, " +
                    COLUMN_NAME + " text not null, " +
                    COLUMN_MESSAGE_ID + " integer, " +
                    COLUMN_IS_DEFAULT + " boolean";

    /**
     * Holds only the parenthesized five-column list with no "create table" or table name, so a
     * table name must be put in front to form a statement. It describes the version 4 layout, not
     * the current one.
     */
    public static final String CREATE_STATEMENT = "(" + COLUMNS_V4 + " );";

    /**
     * The current schema is the version 4 columns plus keywords, five flags that cannot be null
     * and default to 0 (false), and a nullable subscription_id.
     */
    public static final String CREATE_TABLE =
            "create table " + TABLE_NAME + "(" + COLUMNS_V4 + ", " +
                    COLUMN_KEYWORDS + " varchar(202), " +
                    COLUMN_SEND_OPT_IN + " boolean NOT NULL default 0, " +
                    COLUMN_ADD_LEGAL_TEXT + " boolean NOT NULL default 0, " +
                    COLUMN_ADD_PRIVACY_POLICY + " boolean NOT NULL default 0, " +
                    COLUMN_ADD_SIGNATURE + " boolean NOT NULL default 0, " +
                    COLUMN_ADD_OPT_OUT + " boolean NOT NULL default 0, " +
                    COLUMN_SUBSCRIPTION_ID + " int " +
                    ");";

    private static final String TAG = "StatusesTbl";
    public static final String WHERE_ID = COLUMN_ID + "=?";
    /**
     * For the pre-version-4 table, which still had is_active.
     */
    public static final String WHERE_OLD_IS_ACTIVE = "is_active=1";
    private static final String WHERE_TYPE = COLUMN_TYPE + "=?";
    private static final String WHERE_NAME = COLUMN_NAME + "=?";
    private static final String WHERE_MESSAGE_ID = COLUMN_MESSAGE_ID + "=?";
    private static final String ORDER_BY_ID = COLUMN_ID + " asc";

    /**
     * Held for the object's lifetime and never opened or closed here.
     */
    private SQLiteDatabase _database;

    public StatusesTbl(Context context, SQLiteDatabase database) {
        _database = database;
    }

    /**
     * id of the status with that message, or -1.
     */
    public static int getStatusIdByMessageId(SQLiteDatabase database, int messageId) {
        Cursor c = null;
        try {
            // No order is given, so if several statuses share a message id, the one returned
            // depends on SQLite's row order.
            c = database.query(TABLE_NAME, new String[]{COLUMN_ID}, WHERE_MESSAGE_ID,
                    new String[]{String.valueOf(messageId)}, null, null, null);
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getStatusIdByMessageId exception : " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Also reached when the query throws, so callers cannot tell a missing status from a read
        // error.
        return -1;
    }

    /**
     * The status's name, or null when there is no such status.
     */
    public static String getStatusNameById(SQLiteDatabase database, int statusId) {
        Cursor c = null;
        try {
            c = database.query(TABLE_NAME, new String[]{COLUMN_NAME}, WHERE_ID,
                    new String[]{String.valueOf(statusId)}, null, null, null);
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getStatusNameById exception : " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Null also covers a failed query, not just a missing id.
        return null;
    }

    /**
     * The status with its Message, its three contact lists and its block list, or null when there
     * is no such status.
     */
    static Status loadStatus(SQLiteDatabase database, int statusId) {
        // Starts from the bare row via the private getStatus, then adds the related data only when
        // the row exists.
        Status status = getStatus(database, statusId);
        if (status != null) {
            status.setMessage(MessagesTbl.getMessageById(database, status.getMsgId()));
            // List types 1 to 3 each get their own ContactListsV2Tbl query; a status always has
            // all three slots set.
            for (int listType = 1; listType <= 3; listType++) {
                status.setList(listType, ContactListsV2Tbl.getContactList(database, statusId, listType));
            }
            status.setBlockList(BlockListTbl.getBlockList(database, statusId));
        }
        return status;
    }

    /**
     * Statuses of that type in creation order; empty, never null, when there are none.
     */
    public ArrayList<Status> getStatusData(int type) {
        ArrayList<Status> list = new ArrayList<Status>();
        Cursor c = null;
        try {
            c = _database.query(TABLE_NAME, COLUMNS_DATA, WHERE_TYPE, new String[]{String.valueOf(type)},
                    null, null, ORDER_BY_ID);
            while (c != null && c.moveToNext()) {
                list.add(createStatus(c));
            }
        } catch (Exception e) {
            // An exception after some rows were read keeps those rows, so the result can be
            // partial rather than empty.
            if (Log.IS_LOG) Log.e(TAG, "getStatusData exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * The status with its Message, or null.
     */
    public Status getStatus(int statusId) {
        // Unlike loadStatus, only the Message is attached; contact lists and the block list stay
        // unset.
        Status status = getStatus(_database, statusId);
        if (status != null) {
            status.setMessage(MessagesTbl.getMessageById(_database, status.getMsgId()));
        }
        return status;
    }

    /**
     * The first status of that type, or null.
     */
    public Status getFirstStatus(int type) {
        // Reads every status of the type and keeps the lowest id. For example, with statuses 5 and
        // 9 of type 2, it returns 5.
        ArrayList<Status> list = getStatusData(type);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Adds a status without a message and returns its id.
     */
    public long createNewStatus(String name, int type) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_TYPE, type);
        // -1 stands for "no message" until updateStatus stores a real message id.
        values.put(COLUMN_MESSAGE_ID, -1);
        // keywords and subscription_id stay null, and the five flags take their column default of
        // 0.
        values.put(COLUMN_IS_DEFAULT, false);
        // Returns the new row id, or -1 if the insert failed.
        long id = _database.insert(TABLE_NAME, null, values);
        if (Log.IS_LOG) Log.i(TAG, "createNewStatus id=" + id + " name=" + name + " type=" + type);
        return id;
    }

    public boolean existStatusName(String name) {
        Cursor c = null;
        try {
            // The = comparison on text is exact and case-sensitive, so "Work" and "work" count as
            // different names.
            c = _database.query(TABLE_NAME, new String[]{COLUMN_ID}, WHERE_NAME, new String[]{name}, null, null, null);
            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "existStatusName exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Reached only after an exception, which is reported as "no such name".
        return false;
    }

    public void deleteStatus(int statusId) {
        // Removes only the status row; rows in other tables that refer to this status are not
        // touched here.
        int rows = _database.delete(TABLE_NAME, WHERE_ID, new String[]{String.valueOf(statusId)});
        if (Log.IS_LOG) Log.i(TAG, "deleteStatus id=" + statusId + " rows=" + rows);
    }

    /**
     * Overwrites every editable column except type and is_default. When no status has that id,
     * rows is 0 and nothing is inserted.
     */
    public void updateStatus(int id, String name, int msgId, String keywords, int subscrId, boolean sendOptIn,
                             boolean addLegalText, boolean addPrivacyPolicy, boolean addSignature, boolean addOptOut) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_MESSAGE_ID, msgId);
        values.put(COLUMN_KEYWORDS, keywords);
        values.put(COLUMN_SUBSCRIPTION_ID, subscrId);
        // ContentValues stores booleans as 1 or 0, which createStatus turns back into true with ==
        // 1.
        values.put(COLUMN_SEND_OPT_IN, sendOptIn);
        values.put(COLUMN_ADD_LEGAL_TEXT, addLegalText);
        values.put(COLUMN_ADD_PRIVACY_POLICY, addPrivacyPolicy);
        values.put(COLUMN_ADD_SIGNATURE, addSignature);
        values.put(COLUMN_ADD_OPT_OUT, addOptOut);
        int rows = _database.update(TABLE_NAME, values, WHERE_ID, new String[]{String.valueOf(id)});
        if (Log.IS_LOG) Log.i(TAG, "updateStatus id=" + id + " name=" + name + " msgId=" + msgId + " rows=" + rows);
    }

    /**
     * The bare Status with no Message or lists; the public getStatus and loadStatus add those.
     */
    private static Status getStatus(SQLiteDatabase database, int statusId) {
        Cursor c = null;
        try {
            c = database.query(TABLE_NAME, COLUMNS_DATA, WHERE_ID, new String[]{String.valueOf(statusId)},
                    null, null, null);
            if (c != null && c.moveToFirst()) {
                return createStatus(c);
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getStatus exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * A Status from a row in COLUMNS_DATA order.
     */
    private static Status createStatus(Cursor c) {
        // Index i reads COLUMNS_DATA[i]. Boolean columns count as true only when they hold exactly
        // 1.
        return new Status(c.getInt(0), c.getInt(1), c.getString(2), c.getInt(3), c.getInt(4) == 1,
                c.getString(5), c.getInt(6) == 1, c.getInt(7) == 1, c.getInt(8) == 1, c.getInt(9) == 1,
                c.getInt(10) == 1, c.getInt(11));
    }
}
