/*
 * Records, for each subscription and phone, whether the phone is subscribed and when that last
 * changed, and lists the phones currently subscribed. addOrUpdateSubscriber updates first and
 * inserts only when nothing matched. So a phone keeps one row per subscription as long as its
 * writes go through that method. SubscriptionsTbl uses WHERE_SUBSCRIPTION_ID from here to delete a
 * subscription's rows.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * The subscribers table: each phone's state in a subscription. SubscribersContentProvider exposes
 * it by these column names.
 */
public class SubscribersTbl {
    public static final String TABLE_NAME = "subscribers";
    /**
     * Unlike the other tables in this package, the key column is "_id", not "id".
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SUBSCRIPTION_ID = "subscription_id";
    public static final String COLUMN_PHONE_NUMBER = "phone_number";
    public static final String COLUMN_SUBSCRIBED = "subscribed";
    public static final String COLUMN_UPDATE_TIME = "update_time";

    public static final String CREATE_TABLE =
            "create table " + TABLE_NAME + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_SUBSCRIPTION_ID + " integer, " +
                    COLUMN_PHONE_NUMBER + " varchar(30), " +
                    COLUMN_SUBSCRIBED + " boolean, " +
                    COLUMN_UPDATE_TIME + " long " +
                    ");";

    private static final String TAG = "SubscribersTbl";
    /**
     * Package-private so SubscriptionsTbl.deleteSubscription can delete a subscription's rows with
     * the same clause.
     */
    static final String WHERE_SUBSCRIPTION_ID = COLUMN_SUBSCRIPTION_ID + "=?";
    private static final String WHERE_SUBSCRIPTION_PHONE = WHERE_SUBSCRIPTION_ID + " AND " + COLUMN_PHONE_NUMBER + "=?";
    /**
     * Matches only rows whose flag was stored as 1, which is how ContentValues writes true.
     */
    private static final String WHERE_SUBSCRIBED = WHERE_SUBSCRIPTION_ID + " AND " + COLUMN_SUBSCRIBED + "=1";

    private SQLiteDatabase _database;

    public SubscribersTbl(Context context, SQLiteDatabase database) {
        _database = database;
    }

    /**
     * Sets the phone's state in the subscription, adding the phone when it is new.
     */
    public void addOrUpdateSubscriber(int subscriptionId, String phone, boolean subscribed) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SUBSCRIPTION_ID, subscriptionId);
        values.put(COLUMN_PHONE_NUMBER, phone);
        values.put(COLUMN_SUBSCRIBED, subscribed);
        // Set on every call in milliseconds since the epoch, whether the row is updated or newly
        // added.
        values.put(COLUMN_UPDATE_TIME, System.currentTimeMillis());
        int rows = _database.update(TABLE_NAME, values, WHERE_SUBSCRIPTION_PHONE,
                new String[]{String.valueOf(subscriptionId), phone});
        // rows is 0 when the phone has no row in this subscription yet. An unsubscribe from an
        // unknown phone therefore also inserts a row, with subscribed false.
        if (rows == 0) {
            long id = _database.insert(TABLE_NAME, null, values);
            if (Log.IS_LOG) Log.i(TAG, "add subscriber id=" + id + " subscriptionId=" + subscriptionId + " phone=" + phone
                    + " subscribed=" + subscribed);
        } else {
            if (Log.IS_LOG) Log.i(TAG, "update subscriber subscriptionId=" + subscriptionId + " phone=" + phone
                    + " subscribed=" + subscribed);
        }
    }

    /**
     * Phones subscribed to the subscription now.
     */
    public ArrayList<String> getSubscribedPhones(int subscriptionId) {
        ArrayList<String> phones = new ArrayList<String>();
        Cursor c = null;
        try {
            c = _database.query(TABLE_NAME, new String[]{COLUMN_PHONE_NUMBER}, WHERE_SUBSCRIBED,
                    new String[]{String.valueOf(subscriptionId)}, null, null, COLUMN_ID + " asc");
            while (c != null && c.moveToNext()) {
                phones.add(c.getString(0));
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getSubscribedPhones exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Empty when nobody is subscribed or the query failed.
        return phones;
    }
}
