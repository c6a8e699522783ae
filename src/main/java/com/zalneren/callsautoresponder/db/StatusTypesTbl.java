/*
 * Fills the status_types table with its default rows. Each localized name from
 * R.array.status_types_names is stored under the type id at the same index of TYPES_BY_NAME_INDEX.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

/**
 * The status_types table (created by DbOpenHelper): the name of each status type.
 */
public class StatusTypesTbl {
    public static final String TABLE_NAME = "status_types";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";

    /**
     * The type of each item of R.array.status_types_names, in its order.
     */
    private static final int[] TYPES_BY_NAME_INDEX = {1, 3, 2, 4};

    private static final String TAG = "StatusTypesTbl";

    public static void initDefault(Context context, SQLiteDatabase database) {
        String[] names = context.getResources().getStringArray(R.array.status_types_names);
        // The loop stops at the shorter of the two arrays, so only matching pairs are inserted.
        // For example, the first name goes in with id 1 and the second with id 3.
        for (int i = 0; i < TYPES_BY_NAME_INDEX.length && i < names.length; i++) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID, TYPES_BY_NAME_INDEX[i]);
            values.put(COLUMN_NAME, names[i]);
            // insert returns -1 when a row fails, and that failure is only logged.
            long id = database.insert(TABLE_NAME, null, values);
            if (Log.IS_LOG) Log.i(TAG, "insert status type id=" + id + " name=" + names[i]);
        }
    }
}
