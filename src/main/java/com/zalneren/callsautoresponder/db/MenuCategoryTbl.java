/*
 * Keeps menu categories, each with a display name and a show-header flag. initDefault creates the
 * table when needed and seeds ids 1 to 5 from DEFAULT_NAMES and DEFAULT_SHOWN, skipping ids
 * already present, so running it again adds no duplicates. getCategoryData reads one category for
 * display and falls back to an empty one. The static getCategoryId turns a name into an id and
 * adds a shown category for a name it has not seen.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

/**
 * The menu_category table: the groups of the menu and whether each shows its name as a header.
 * DbOpenHelper does not create it; initDefault does, and may run again.
 */
public class MenuCategoryTbl {
    public static final String TABLE_NAME = "menu_category";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_IS_SHOWN = "is_shown";

    public static final String CREATE_TABLE =
            "create table if not exists " + TABLE_NAME + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_NAME + " text, " +
                    COLUMN_IS_SHOWN + " boolean NOT NULL default 1 " +
                    ");";

    private static final String TAG = "MenuCategoryTbl";
    private static final String WHERE_ID = COLUMN_ID + "=?";
    private static final String WHERE_NAME = COLUMN_NAME + "=?";

    /**
     * Categories 1..5: name and whether the header is shown.
     */
    private static final int[] DEFAULT_NAMES = {
            R.string.menu_category_main,
            R.string.menu_category_offers,
            R.string.menu_category_feedback,
            R.string.menu_category_support,
            R.string.menu_category_info
    };
    /**
     * This array pairs by index with DEFAULT_NAMES, so both must keep the same length and order;
     * the main and info categories get no header.
     */
    private static final boolean[] DEFAULT_SHOWN = {false, true, true, true, false};

    /**
     * A plain mutable holder; categoryName is null in the fallback that getCategoryData returns.
     */
    public static class CategoryData {
        public String categoryName;
        public boolean isShown;

        public CategoryData(String categoryName, boolean isShown) {
            this.categoryName = categoryName;
            this.isShown = isShown;
        }
    }

    private SQLiteDatabase _database;

    public MenuCategoryTbl(Context context, SQLiteDatabase database) {
        _database = database;
    }

    /**
     * Creates the table when it is missing and adds the categories 1..5 that are not there.
     */
    public static void initDefault(Context context, SQLiteDatabase database) {
        try {
            database.execSQL(CREATE_TABLE);
            for (int i = 0; i < DEFAULT_NAMES.length; i++) {
                ContentValues values = new ContentValues();
                // Fixed ids i + 1 make the defaults 1 to 5 and let the conflict rule below
                // recognise them on later runs.
                values.put(COLUMN_ID, i + 1);
                // The name comes from the resources as they resolve at seeding time; rows already
                // stored are skipped, so they keep their earlier text.
                values.put(COLUMN_NAME, context.getString(DEFAULT_NAMES[i]));
                values.put(COLUMN_IS_SHOWN, DEFAULT_SHOWN[i]);
                // CONFLICT_IGNORE leaves an existing row untouched and returns -1 for it, so a
                // second run logs id=-1 for all five.
                long id = database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (Log.IS_LOG) Log.i(TAG, "insert menu category id=" + id + " " + values);
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "Init default menu categories exception : " + e.toString(), e);
        }
    }

    /**
     * The category; one with no name and no header for an id not in the table.
     */
    public CategoryData getCategoryData(int categoryId) {
        Cursor c = null;
        try {
            c = _database.query(TABLE_NAME, new String[]{COLUMN_NAME, COLUMN_IS_SHOWN}, WHERE_ID,
                    new String[]{String.valueOf(categoryId)}, null, null, null);
            if (c != null && c.moveToFirst()) {
                // Only a stored 1 counts as shown.
                return new CategoryData(c.getString(0), c.getInt(1) == 1);
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getCategoryData exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // This fallback is reached both for an id with no row and after an exception.
        return new CategoryData(null, false);
    }

    /**
     * The id of the category with that name; a new category is added for a new name.
     */
    public static int getCategoryId(String categoryName, SQLiteDatabase database) {
        Cursor c = null;
        try {
            // The name match uses SQLite's default text comparison, which is case-sensitive, so
            // names that differ only in case become separate categories.
            c = database.query(TABLE_NAME, new String[]{COLUMN_ID}, WHERE_NAME, new String[]{categoryName},
                    null, null, null);
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, categoryName);
        values.put(COLUMN_IS_SHOWN, true);
        // No id is given, so the table assigns one above the largest used so far, e.g. 6 when only
        // the five defaults exist.
        long id = database.insert(TABLE_NAME, null, values);
        if (Log.IS_LOG) Log.i(TAG, "new menu category id=" + id + " name=" + categoryName);
        // A failed insert returns -1, and the cast passes it back as -1.
        return (int) id;
    }
}
