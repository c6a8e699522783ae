/*
 * Holds the catalogue of keyword packs that KeywordSubscriptionsTbl joins against. initDefault
 * writes five fixed rows with explicit _id values, so the ids named by BUILD_IN_BILLING_ID and
 * FAMILIAR_BILLING_ID always point at the same packs. Instances read a pack by _id, test its
 * active flag and switch that flag. COLUMNS_DATA and createData are package-visible so another
 * table class can build KeywordBillingData from joined rows in the same column order.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.utils.Log;

/**
 * The keywordiabilling table (created by DbOpenHelper when keywords are on): keyword packs, each
 * count keywords for period months under a billing SKU. Active packs can be bought.
 */
public class KeywordIaBillingTbl {
    public static final String TABLE_NAME = "keywordiabilling";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_GOOGLE_SKU = "google_sku";
    public static final String COLUMN_PERIOD = "period";
    public static final String COLUMN_COUNT = "count";
    public static final String COLUMN_PRICE = "price";
    public static final String COLUMN_ACTIVE = "active";

    /**
     * The pack that comes with the app for the trial (UiConst.KEYWORD_TRIAL_PERIOD days); it is
     * not sold.
     */
    public static final int BUILD_IN_BILLING_ID = 1;
    /**
     * The familiar month: unlimited keywords for one month.
     */
    public static final int FAMILIAR_BILLING_ID = 2;

    /**
     * createData reads these by index, and KeywordSubscriptionsTbl builds its select list from
     * this array, so a new column has to be added at a matching position for both readers.
     */
    static final String[] COLUMNS_DATA = {COLUMN_ID, COLUMN_GOOGLE_SKU, COLUMN_PERIOD, COLUMN_COUNT, COLUMN_PRICE, COLUMN_ACTIVE};

    private static final String TAG = "KeywordIaBillingTbl";
    private static final String WHERE_ID = COLUMN_ID + "=?";

    private SQLiteDatabase _database;

    public KeywordIaBillingTbl(Context context, SQLiteDatabase database) {
        _database = database;
    }

    public static void initDefault(Context context, SQLiteDatabase database) {
        // The built-in pack is one month, 10 keywords, price "0" and inactive, so isBillingActive
        // reports it as not for sale.
        insert(database, BUILD_IN_BILLING_ID, "keywordmarketingautoresponder.build.in", 1, 10, "0", false);
        insert(database, FAMILIAR_BILLING_ID, "keywordmarketingautoresponder.get.familar",
                UiConst.KEYWORD_FAMILIAR_PERIOD, UiConst.KEYWORD_FAMILIAR_COUNT, "0.99", true);
        insert(database, 3, "keywordmarketingautoresponder.keywords.10", 1, 10, "1.99", true);
        insert(database, 4, "keywordmarketingautoresponder.keywords.50", 1, 50, "4.99", true);
        // The period counts months, so this pack gives 100 keywords for 12 months; the price is
        // stored as text, not as a number.
        insert(database, 5, "keywordmarketingautoresponder.keywords.100", 12, 100, "29.99", true);
    }

    private static void insert(SQLiteDatabase database, int id, String sku, int period, int count, String price,
                               boolean active) {
        ContentValues values = new ContentValues();
        // The _id is set explicitly instead of being generated, so the id constants match these
        // exact rows.
        values.put(COLUMN_ID, id);
        values.put(COLUMN_GOOGLE_SKU, sku);
        values.put(COLUMN_PERIOD, period);
        values.put(COLUMN_COUNT, count);
        values.put(COLUMN_PRICE, price);
        // The Boolean is stored as 1 or 0, which createData turns back into a boolean by comparing
        // with 1.
        values.put(COLUMN_ACTIVE, active);
        long rowId = database.insert(TABLE_NAME, null, values);
        if (Log.IS_LOG) Log.i(TAG, "insert keyword billing id=" + rowId + " sku=" + sku);
    }

    /**
     * A KeywordBillingData from a row in COLUMNS_DATA order.
     */
    static KeywordBillingData createData(Cursor c) {
        return new KeywordBillingData(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3), c.getString(4),
                c.getInt(5) == 1);
    }

    /**
     * The pack, or null.
     */
    public KeywordBillingData getKeywordBillingDataById(int id) {
        Cursor c = null;
        try {
            c = _database.query(TABLE_NAME, COLUMNS_DATA, WHERE_ID, new String[]{String.valueOf(id)}, null, null, null);
            if (c != null && c.moveToFirst()) {
                // The return still passes through finally, so the cursor is closed after
                // createData has copied every value out of it.
                return createData(c);
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getKeywordBillingDataById exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    public boolean isBillingActive(int id) {
        KeywordBillingData data = getKeywordBillingDataById(id);
        // A pack that is missing or could not be read counts as inactive.
        return data != null && data.isActive();
    }

    public void setBillingActive(int id, boolean active) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ACTIVE, active);
        // When no pack has that id, rows is 0 and nothing is inserted.
        int rows = _database.update(TABLE_NAME, values, WHERE_ID, new String[]{String.valueOf(id)});
        if (Log.IS_LOG) Log.i(TAG, "setBillingActive id=" + id + " active=" + active + " rows=" + rows);
    }
}
