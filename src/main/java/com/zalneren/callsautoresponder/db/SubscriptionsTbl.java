/*
 * Stores subscription offers and finds the ones an incoming SMS text may refer to.
 * getSubscriptionsByKeyword loads every subscription through getSubscriptions and filters them in
 * memory. It uses a lower-cased substring test on both keyword columns and leaves exact keyword
 * matching to the caller. deleteSubscription removes an offer together with its rows in the
 * subscribers table. Read errors are logged and give an empty list.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.SubscriptionData;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The subscriptions table: subscription offers, each with the keywords that subscribe and
 * unsubscribe a sender and the offer message.
 */
public class SubscriptionsTbl {
    public static final String TABLE_NAME = "subscriptions";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_SUBSCRIBE_KEYWORDS = "subscribe_keywords";
    public static final String COLUMN_UNSUBSCRIBE_KEYWORDS = "unsubscribe_keywords";
    public static final String COLUMN_OFFER_MESSAGE = "offer_message";

    /**
     * The order must match the cursor indexes used when building SubscriptionData in
     * getSubscriptions.
     */
    private static final String[] COLUMNS_DATA = {
            COLUMN_ID, COLUMN_NAME, COLUMN_SUBSCRIBE_KEYWORDS, COLUMN_UNSUBSCRIBE_KEYWORDS, COLUMN_OFFER_MESSAGE};

    public static final String CREATE_TABLE =
            "create table " + TABLE_NAME + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_NAME + " text, " +
                    COLUMN_SUBSCRIBE_KEYWORDS + " varchar(202), " +
                    COLUMN_UNSUBSCRIBE_KEYWORDS + " varchar(202), " +
                    COLUMN_OFFER_MESSAGE + " text " +
                    ");";

    private static final String TAG = "SubscriptionsTbl";
    private static final String WHERE_ID = COLUMN_ID + "=?";
    private static final String ORDER_BY_ID = COLUMN_ID + " asc";

    private SQLiteDatabase _database;

    public SubscriptionsTbl(Context context, SQLiteDatabase database) {
        _database = database;
    }

    /**
     * All subscriptions; empty, never null, when there are none.
     */
    public ArrayList<SubscriptionData> getSubscriptions() {
        ArrayList<SubscriptionData> list = new ArrayList<SubscriptionData>();
        Cursor c = null;
        try {
            c = _database.query(TABLE_NAME, COLUMNS_DATA, null, null, null, null, ORDER_BY_ID);
            while (c != null && c.moveToNext()) {
                // The indexes follow COLUMNS_DATA: id, name, subscribe keywords, unsubscribe
                // keywords, offer message.
                list.add(new SubscriptionData(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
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
     * Subscriptions whose subscribe or unsubscribe keywords contain the SMS text (ignoring case).
     * The caller matches the keywords exactly.
     */
    public SubscriptionData[] getSubscriptionsByKeyword(String smsText) {
        ArrayList<SubscriptionData> result = new ArrayList<SubscriptionData>();
        // Null or empty text returns an empty array without reading the table.
        if (!TextUtils.isEmpty(smsText)) {
            // Trimmed and lower-cased with the same default locale used on the keywords, so both
            // sides are folded alike. For example, " Stop " becomes "stop" and matches the
            // keywords "STOP,END".
            String text = smsText.trim().toLowerCase(Locale.getDefault());
            for (SubscriptionData data : getSubscriptions()) {
                // A substring test, so "top" also matches "STOP,END"; that is why the caller still
                // checks keywords exactly.
                if (contains(data.getSubscribeKeywords(), text) || contains(data.getUnsubscribeKeywords(), text)) {
                    result.add(data);
                }
            }
        }
        // Never null; a zero-length array when nothing matches.
        return result.toArray(new SubscriptionData[result.size()]);
    }

    private static boolean contains(String keywords, String text) {
        // Null or empty keywords never match, so a subscription without unsubscribe keywords is
        // matched only on its subscribe keywords.
        return !TextUtils.isEmpty(keywords) && keywords.toLowerCase(Locale.getDefault()).contains(text);
    }

    public long addSubscription(String name, String subscribeKeywords, String unsubscribeKeywords, String offerMessage) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_SUBSCRIBE_KEYWORDS, subscribeKeywords);
        values.put(COLUMN_UNSUBSCRIBE_KEYWORDS, unsubscribeKeywords);
        values.put(COLUMN_OFFER_MESSAGE, offerMessage);
        // Returns the new id, or -1 if the insert failed.
        long id = _database.insert(TABLE_NAME, null, values);
        if (Log.IS_LOG) Log.i(TAG, "addSubscription id=" + id + " name=" + name);
        return id;
    }

    /**
     * Deletes the subscription and its subscribers.
     */
    public void deleteSubscription(int id) {
        int rows = _database.delete(TABLE_NAME, WHERE_ID, new String[]{String.valueOf(id)});
        // The subscribers delete runs even when no subscription row matched and rows is 0.
        int subscribers = _database.delete(SubscribersTbl.TABLE_NAME, SubscribersTbl.WHERE_SUBSCRIPTION_ID,
                new String[]{String.valueOf(id)});
        if (Log.IS_LOG) Log.i(TAG, "deleteSubscription id=" + id + " rows=" + rows + " subscribers=" + subscribers);
    }
}
