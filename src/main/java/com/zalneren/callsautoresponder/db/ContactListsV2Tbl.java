/*
 * Stores, counts, lists and deletes the contacts a status keeps in each of its lists, one row per
 * contact, keyed by status_id and list type together. Reading a list joins each row to the
 * messages table, so a personalised contact comes back with its message text in one query. The
 * static methods take the database as an argument, and the instance getContactList simply forwards
 * to the static form with the constructor's database. Every read catches its exceptions, logs them
 * and returns -1, 0 or the rows read so far.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * The contact_lists_2 table: contacts (by lookup key) in a status's lists. List types: 1
 * emergency, 2 personalised (message_id points at the contact's own messages row), 3 sender
 * recipients.
 */
public class ContactListsV2Tbl {
    public static final String TABLE_NAME = "contact_lists_2";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_STATUS_ID = "status_id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_LOOKUP = "lookup";
    public static final String COLUMN_DISPLAY_NAME = "display_name";
    public static final String COLUMN_MESSAGE_ID = "message_id";

    /**
     * message_id is a plain integer column with no constraint tying it to a messages row. When it
     * matches no row, the left join in SELECT_LIST yields a null message text.
     */
    public static final String CREATE_TABLE =
            "create table " + TABLE_NAME + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_STATUS_ID + " integer, " +
                    COLUMN_TYPE + " integer, " +
                    COLUMN_LOOKUP + " text, " +
                    COLUMN_DISPLAY_NAME + " text, " +
                    COLUMN_MESSAGE_ID + " integer " +
                    ");";

    private static final String TAG = "ContactListsV2Tbl";
    private static final String WHERE_ID = COLUMN_ID + "=?";
    private static final String WHERE_MESSAGE_ID = COLUMN_MESSAGE_ID + "=?";
    private static final String WHERE_STATUS_ID_AND_TYPE = COLUMN_STATUS_ID + "=? AND " + COLUMN_TYPE + "=?";

    /**
     * The list rows with the text of their message (null when they have none).
     */
    private static final String SELECT_LIST =
            "select c." + COLUMN_ID + ", c." + COLUMN_STATUS_ID + ", c." + COLUMN_TYPE + ", c." + COLUMN_LOOKUP +
                    ", c." + COLUMN_DISPLAY_NAME + ", c." + COLUMN_MESSAGE_ID + ", m." + MessagesTbl.COLUMN_MESSAGE +
                    " from " + TABLE_NAME + " c left join " + MessagesTbl.TABLE_NAME + " m on m." + MessagesTbl.COLUMN_ID +
                    " = c." + COLUMN_MESSAGE_ID +
                    " where c." + COLUMN_STATUS_ID + "=? and c." + COLUMN_TYPE + "=? order by c." + COLUMN_ID;

    private SQLiteDatabase _database;

    public ContactListsV2Tbl(Context context, SQLiteDatabase database) {
        _database = database;
    }

    /**
     * status_id of the row with that message, or -1. Before version 14 the table does not exist;
     * that also gives -1.
     */
    public static int getStatusIdByMessageId(SQLiteDatabase database, int messageId) {
        Cursor c = null;
        try {
            // There is no order by, so if several rows share the message id, SQLite decides which
            // status_id comes first. Only that first row is read.
            c = database.query(TABLE_NAME, new String[]{COLUMN_STATUS_ID}, WHERE_MESSAGE_ID,
                    new String[]{String.valueOf(messageId)}, null, null, null);
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            // A missing table surfaces here as an exception, which is how the pre-14 case reaches
            // the -1 below.
            if (Log.IS_LOG) Log.e(TAG, "getStatusIdByMessageId exception : " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return -1;
    }

    public int getContactsCount(int statusId, int listType) {
        Cursor c = null;
        try {
            // The arguments are bound in the order of WHERE_STATUS_ID_AND_TYPE, status first and
            // then list type; status 4 with type 2 binds "4", "2".
            c = _database.rawQuery("select count(*) from " + TABLE_NAME + " where " + WHERE_STATUS_ID_AND_TYPE,
                    new String[]{String.valueOf(statusId), String.valueOf(listType)});
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getContactsCount exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    public ArrayList<ContactData> getContactList(int statusId, int listType) {
        return getContactList(_database, statusId, listType);
    }

    /**
     * The contacts of that status and list type; empty, never null, when there are none.
     */
    static ArrayList<ContactData> getContactList(SQLiteDatabase database, int statusId, int listType) {
        ArrayList<ContactData> list = new ArrayList<ContactData>();
        Cursor c = null;
        try {
            // The left join keeps a contact whose message_id matches no messages row, with
            // m.message as null; an inner join would drop such contacts. The arguments bind status
            // then type, and rows come in c.id order.
            c = database.rawQuery(SELECT_LIST, new String[]{String.valueOf(statusId), String.valueOf(listType)});
            while (c != null && c.moveToNext()) {
                // Positions 0 to 6 follow the select list of SELECT_LIST, the last being the
                // joined message text.
                list.add(new ContactData(c.getLong(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4),
                        c.getInt(5), c.getString(6)));
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getContactList exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    public long addContact(int statusId, int listType, String lookup, String displayName, int messageId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS_ID, statusId);
        values.put(COLUMN_TYPE, listType);
        values.put(COLUMN_LOOKUP, lookup);
        values.put(COLUMN_DISPLAY_NAME, displayName);
        // The join in SELECT_LIST finds text for this contact only when messageId equals the id of
        // a messages row.
        values.put(COLUMN_MESSAGE_ID, messageId);
        long id = _database.insert(TABLE_NAME, null, values);
        if (Log.IS_LOG) Log.i(TAG, "addContact id=" + id + " statusId=" + statusId + " listType=" + listType + " name=" + displayName);
        return id;
    }

    public void deleteContacts(ArrayList<Long> ids) {
        // Each id is deleted separately, and unknown ids are skipped without error. The contacts'
        // messages rows are not touched here.
        for (Long id : ids) {
            _database.delete(TABLE_NAME, WHERE_ID, new String[]{String.valueOf(id)});
        }
        if (Log.IS_LOG) Log.i(TAG, "deleteContacts ids=" + ids);
    }
}
