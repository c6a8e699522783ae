/*
 * Keeps each status's block entries in one table, one row per entry. The single-number insert
 * fills only phone and the range insert fills only start_range and end_range, so the other columns
 * stay NULL and tell the two kinds apart. Entries are read back per status in id order, as ids, as
 * a count or as full BlockData objects, and deletion goes by row id. The instance methods use the
 * database given to the constructor, while getBlockList takes the database as an argument.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * The block_lists table: numbers and number ranges a status never answers. A row holds either a
 * phone or a start and end range.
 */
public class BlockListTbl {
    public static final String TABLE_NAME = "block_lists";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_STATUS_ID = "status_id";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_START_RANGE = "start_range";
    public static final String COLUMN_END_RANGE = "end_range";

    /**
     * DbOpenHelper reads positions 0 (id), 2 (phone), 3 (start_range) and 4 (end_range).
     */
    public static final String[] ALL_COLUMNS = {COLUMN_ID, COLUMN_STATUS_ID, COLUMN_PHONE, COLUMN_START_RANGE, COLUMN_END_RANGE};

    /**
     * SQLite does not enforce varchar lengths, so a value longer than 30 characters is still
     * stored whole.
     */
    public static final String CREATE_TABLE =
            "create table " + TABLE_NAME + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_STATUS_ID + " integer, " +
                    COLUMN_PHONE + " varchar(30), " +
                    COLUMN_START_RANGE + " varchar(30), " +
                    COLUMN_END_RANGE + " varchar(30) " +
                    ");";

    private static final String TAG = "BlockListTbl";
    public static final String WHERE_ID = COLUMN_ID + "=?";
    private static final String WHERE_STATUS_ID = COLUMN_STATUS_ID + "=?";
    private static final String ORDER_BY_ID = COLUMN_ID + " asc";

    private SQLiteDatabase _database;

    public BlockListTbl(Context context, SQLiteDatabase database) {
        _database = database;
    }

    /**
     * Adds a single number.
     */
    public long insertDataToBlockList(int statusId, String phone) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS_ID, statusId);
        values.put(COLUMN_PHONE, phone);
        // Returns the new row id, or -1 when insert fails. Only status_id and phone are set here.
        long id = _database.insert(TABLE_NAME, null, values);
        if (Log.IS_LOG) Log.i(TAG, "insert block number id=" + id + " statusId=" + statusId + " phone=" + phone);
        return id;
    }

    /**
     * Adds a range of numbers.
     */
    public long insertDataToBlockList(int statusId, String startRange, String endRange) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS_ID, statusId);
        values.put(COLUMN_START_RANGE, startRange);
        values.put(COLUMN_END_RANGE, endRange);
        long id = _database.insert(TABLE_NAME, null, values);
        if (Log.IS_LOG) Log.i(TAG, "insert block range id=" + id + " statusId=" + statusId + " range=" + startRange + " - " + endRange);
        return id;
    }

    public void deleteDataFromBlockList(ArrayList<Long> ids) {
        // Each id gets its own delete statement. An id with no matching row deletes nothing, and
        // the loop goes on.
        for (Long id : ids) {
            _database.delete(TABLE_NAME, WHERE_ID, new String[]{String.valueOf(id)});
        }
        if (Log.IS_LOG) Log.i(TAG, "deleteDataFromBlockList ids=" + ids);
    }

    public ArrayList<Long> getBlockListIds(int statusId) {
        ArrayList<Long> ids = new ArrayList<Long>();
        Cursor c = null;
        try {
            // Only the id column is fetched, since only ids are returned.
            c = _database.query(TABLE_NAME, new String[]{COLUMN_ID}, WHERE_STATUS_ID, new String[]{String.valueOf(statusId)},
                    null, null, ORDER_BY_ID);
            while (c != null && c.moveToNext()) {
                // Ids come out in ascending order, the same order in which getBlockList returns
                // these entries.
                ids.add(c.getLong(0));
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getBlockListIds exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ids;
    }

    public int getCount(int statusId) {
        Cursor c = null;
        try {
            // count(*) yields exactly one row, so moveToFirst fails only when no cursor came back.
            // The 0 at the end also covers a query that threw.
            c = _database.rawQuery("select count(*) from " + TABLE_NAME + " where " + WHERE_STATUS_ID,
                    new String[]{String.valueOf(statusId)});
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getCount exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * All entries of the status; empty, never null, when there are none.
     */
    static ArrayList<BlockData> getBlockList(SQLiteDatabase database, int statusId) {
        // Static, and taking the database as a parameter, so it reads through the connection the
        // caller passes. DbHandler.getBlockListData passes its shared one.
        ArrayList<BlockData> list = new ArrayList<BlockData>();
        Cursor c = null;
        try {
            c = database.query(TABLE_NAME, ALL_COLUMNS, WHERE_STATUS_ID, new String[]{String.valueOf(statusId)},
                    null, null, ORDER_BY_ID);
            while (c != null && c.moveToNext()) {
                // The positions follow ALL_COLUMNS, with id read as a long as in getBlockListIds.
                list.add(new BlockData(c.getLong(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4)));
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getBlockList exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }
}
