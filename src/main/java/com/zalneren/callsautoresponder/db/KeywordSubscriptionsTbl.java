/*
 * Records which keyword packs the user owns, one row per billing id, and turns them into a total
 * keyword allowance. SELECT_SUBSCRIPTIONS joins the owned rows to keywordiabilling.
 * getCurrentSubscriptions drops the built-in pack once the trial has passed, using a start time
 * read from SettingsHandler. getKeywordCount sums the counts of the packs that remain.
 * addSubscriptionIfNotExist adds a bought pack at most once, while addBuildInKeywordSubscription
 * inserts the trial row through a bare database without that check.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * The keywordsubscriptions table (created by DbOpenHelper when keywords are on): the keyword
 * packs the user has, by keywordiabilling _id. The built-in pack holds only for the trial
 * period from "build_in_keywords_start_time".
 */
public class KeywordSubscriptionsTbl {
    public static final String TABLE_NAME = "keywordsubscriptions";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_BILLING_ID = "billing_id";

    private static final String TAG = "KeywordSubscriptionsTbl";
    private static final String WHERE_BILLING_ID = COLUMN_BILLING_ID + "=?";

    /**
     * The packs of the subscriptions, in the order they were added.
     */
    private static final String SELECT_SUBSCRIPTIONS;

    static {
        StringBuilder sql = new StringBuilder("select ");
        String[] columns = KeywordIaBillingTbl.COLUMNS_DATA;
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append("b.").append(columns[i]);
        }
        // As an inner join, it leaves out any subscription whose billing_id has no pack row.
        sql.append(" from ").append(TABLE_NAME).append(" s join ").append(KeywordIaBillingTbl.TABLE_NAME)
                .append(" b on b.").append(KeywordIaBillingTbl.COLUMN_ID).append(" = s.").append(COLUMN_BILLING_ID)
                .append(" order by s.").append(COLUMN_ID);
        SELECT_SUBSCRIPTIONS = sql.toString();
    }

    private Context _context;
    private SQLiteDatabase _database;

    public KeywordSubscriptionsTbl(Context context, SQLiteDatabase database) {
        _context = context;
        _database = database;
    }

    public static void addBuildInKeywordSubscription(SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_BILLING_ID, KeywordIaBillingTbl.BUILD_IN_BILLING_ID);
        long id = database.insert(TABLE_NAME, null, values);
        if (Log.IS_LOG) Log.i(TAG, "addBuildInKeywordSubscription id=" + id);
    }

    /**
     * The packs the user has now: the built-in pack only within its trial period.
     */
    public ArrayList<KeywordBillingData> getCurrentSubscriptions() {
        ArrayList<KeywordBillingData> list = new ArrayList<KeywordBillingData>();
        // The trial check runs once before the loop, so every built-in row in this call is judged
        // against the same clock reading.
        boolean buildInCurrent = isBuildInTrialCurrent();
        Cursor c = null;
        try {
            c = _database.rawQuery(SELECT_SUBSCRIPTIONS, null);
            while (c != null && c.moveToNext()) {
                KeywordBillingData data = KeywordIaBillingTbl.createData(c);
                // Bought packs always pass; the built-in pack passes only while its trial is
                // current.
                if (data.getBillingId() != KeywordIaBillingTbl.BUILD_IN_BILLING_ID || buildInCurrent) {
                    list.add(data);
                }
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getCurrentSubscriptions exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    private boolean isBuildInTrialCurrent() {
        // A missing start time reads as 0, which places the trial window at the epoch; it has long
        // ended, so the built-in pack drops out.
        long start = SettingsHandler.getInstance(_context).getLongFromSettings(SettingsHandler.BUILD_IN_KEYWORDS_START_TIME, 0L);
        // The period is widened to long before multiplying, so the product cannot wrap around as
        // int arithmetic could.
        long end = start + (long) UiConst.KEYWORD_TRIAL_PERIOD * UiConst.DAY_TO_MILISEC;
        // The end instant is exclusive: at exactly start plus the period the trial is over.
        return System.currentTimeMillis() < end;
    }

    /**
     * Keywords the current packs allow together; Integer.MAX_VALUE when one of them is unlimited.
     */
    public int getKeywordCount() {
        // Summing in a long keeps large counts from wrapping: two packs of Integer.MAX_VALUE give
        // 4,294,967,294, which min then caps at Integer.MAX_VALUE.
        long count = 0;
        for (KeywordBillingData data : getCurrentSubscriptions()) {
            count += data.getCount();
        }
        return (int) Math.min(count, Integer.MAX_VALUE);
    }

    public void addSubscriptionIfNotExist(int billingId) {
        Cursor c = null;
        try {
            c = _database.query(TABLE_NAME, new String[]{COLUMN_ID}, WHERE_BILLING_ID, new String[]{String.valueOf(billingId)},
                    null, null, null);
            // Any row with this billing id counts as owned, so a repeated call for the same pack
            // stops here and inserts nothing.
            if (c != null && c.getCount() > 0) {
                if (Log.IS_LOG) Log.i(TAG, "addSubscriptionIfNotExist billingId=" + billingId + " exists.");
                return;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_BILLING_ID, billingId);
        long id = _database.insert(TABLE_NAME, null, values);
        if (Log.IS_LOG) Log.i(TAG, "addSubscriptionIfNotExist billingId=" + billingId + " id=" + id);
    }
}
