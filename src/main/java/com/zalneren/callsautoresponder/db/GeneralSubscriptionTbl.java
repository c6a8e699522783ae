/*
 * Stores the extra texts attached to subscription messages, one row per type, looked up by the
 * type column rather than by id. initDefault seeds the three rows through a bare database before
 * any instance exists. An instance then reads rows with getSubscriptions and writes them with
 * updateSubscription, which inserts when the type has no row yet. Reads close their cursor in
 * finally, and a failed read logs the error and returns whatever was collected.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.GeneralSubscriptionData;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * The general_subscription table: texts added to subscription messages, one row per type: 4 legal
 * text, 5 signature, 7 privacy policy (message, with the link in keyword).
 */
public class GeneralSubscriptionTbl {
    public static final String TABLE_NAME = "general_subscription";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_KEYWORD = "keyword";

    public static final int TYPE_LEGAL_TEXT = 4;
    public static final int TYPE_SIGNATURE = 5;
    public static final int TYPE_PRIVACY_POLICY = 7;

    /**
     * This order fixes the cursor indexes 0 to 3 read in getSubscriptions, so reordering it
     * changes which value reaches which GeneralSubscriptionData argument.
     */
    private static final String[] COLUMNS_DATA = {COLUMN_ID, COLUMN_TYPE, COLUMN_MESSAGE, COLUMN_KEYWORD};

    public static final String CREATE_TABLE =
            "create table " + TABLE_NAME + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_TYPE + " integer, " +
                    COLUMN_MESSAGE + " text, " +
                    COLUMN_KEYWORD + " text " +
                    ");";

    private static final String TAG = "GeneralSubscriptionTbl";
    private static final String WHERE_TYPE = COLUMN_TYPE + "=?";
    private static final String ORDER_BY_ID = COLUMN_ID + " asc";

    private SQLiteDatabase _database;

    /**
     * The context is not kept; the instance methods use only the open database.
     */
    public GeneralSubscriptionTbl(Context context, SQLiteDatabase database) {
        _database = database;
    }

    /**
     * Adds the legal text, an empty signature and the privacy policy text without a link.
     */
    public static void initDefault(Context context, SQLiteDatabase database) {
        insert(database, TYPE_LEGAL_TEXT, context.getString(R.string.general_subscr_legal_text), "");
        // The signature row is created empty so that a later updateSubscription finds it by type
        // and updates it instead of inserting.
        insert(database, TYPE_SIGNATURE, "", "");
        insert(database, TYPE_PRIVACY_POLICY, context.getString(R.string.general_subscr_privacy_policy), "");
    }

    private static long insert(SQLiteDatabase database, int type, String message, String keyword) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TYPE, type);
        values.put(COLUMN_MESSAGE, message);
        values.put(COLUMN_KEYWORD, keyword);
        // SQLite insert returns -1 when the row could not be added, and that value is passed on to
        // the caller as it is.
        long id = database.insert(TABLE_NAME, null, values);
        if (Log.IS_LOG) Log.i(TAG, "insert id=" + id + " type=" + type + " message=" + message);
        return id;
    }

    /**
     * The texts of that type, or of every type for -1.
     */
    public ArrayList<GeneralSubscriptionData> getSubscriptions(int type) {
        ArrayList<GeneralSubscriptionData> list = new ArrayList<GeneralSubscriptionData>();
        // -1 is the wildcard: a null selection and null arguments make the query return every row,
        // so getSubscriptions(-1) yields the legal text, signature and privacy policy rows in id
        // order.
        String where = type == -1 ? null : WHERE_TYPE;
        String[] whereArgs = type == -1 ? null : new String[]{String.valueOf(type)};
        Cursor c = null;
        try {
            c = _database.query(TABLE_NAME, COLUMNS_DATA, where, whereArgs, null, null, ORDER_BY_ID);
            while (c != null && c.moveToNext()) {
                list.add(new GeneralSubscriptionData(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3)));
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getSubscriptions exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Sets the message and keyword of that type, adding the row when there is none.
     */
    public void updateSubscription(int type, String message, String keyword) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MESSAGE, message);
        values.put(COLUMN_KEYWORD, keyword);
        // The update matches every row with that type, so duplicate rows of one type are all
        // changed, and rows counts them.
        int rows = _database.update(TABLE_NAME, values, WHERE_TYPE, new String[]{String.valueOf(type)});
        // A count of 0 means no row of that type exists, e.g. updateSubscription(7, text, link) on
        // a table without the privacy row inserts it with that message and keyword.
        if (rows == 0) {
            insert(_database, type, message, keyword);
        } else {
            if (Log.IS_LOG) Log.i(TAG, "updateSubscription type=" + type + " rows=" + rows);
        }
    }
}
