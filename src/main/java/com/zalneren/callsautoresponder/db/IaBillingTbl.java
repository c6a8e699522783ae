/*
 * Maps each purchasable feature name to the settings keys it unlocks. initDefault fills the table
 * from DEFAULT_FEATURES through a bare database, one row per pair. An instance answers
 * getAppConstsByIaBilling by name, splitting the stored string on UiConst.DELIM. A missing
 * feature, an empty key string and a query failure all come back as null.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.utils.Log;

/**
 * The iabilling table (created by DbOpenHelper): each in-app billing feature this version has,
 * with the settings keys (UiConst.DELIM separated) that buying it turns on.
 */
public class IaBillingTbl {
    public static final String TABLE_NAME = "iabilling";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_APP_CONSTS = "app_consts";

    /**
     * Feature name and its settings keys.
     */
    private static final String[][] DEFAULT_FEATURES = {
            {SettingsHandler.IS_SENDER, SettingsHandler.IS_SENDER_KEY},
            {SettingsHandler.HAS_MMS_NAME, SettingsHandler.HAS_MMS_KEY},
            {SettingsHandler.READ_SMS_NAME, SettingsHandler.READ_SMS_KEY},
            {SettingsHandler.CAN_SET_ALARM_NAME, SettingsHandler.CAN_SET_ALARM_KEY},
            {SettingsHandler.HAS_DEFAULT_STATUS_NAME, SettingsHandler.HAS_DEFAULT_STATUS_KEY},
            {SettingsHandler.CAN_ADD_GROUP_NAME, SettingsHandler.CAN_ADD_GROUP_KEY},
            {SettingsHandler.REMOVE_ADS, SettingsHandler.REMOVE_ADS_KEY},
            {SettingsHandler.IS_RESPONDER, SettingsHandler.IS_RESPONDER_KEY},
            {SettingsHandler.SENT_INVITE, SettingsHandler.SENT_INVITE_KEY}
    };

    private static final String TAG = "IaBillingTbl";
    private static final String WHERE_NAME = COLUMN_NAME + "=?";

    private SQLiteDatabase _database;

    public IaBillingTbl(Context context, SQLiteDatabase database) {
        _database = database;
    }

    public static void initDefault(Context context, SQLiteDatabase database) {
        // Each pair becomes one row, with element 0 stored as the name and element 1 as
        // app_consts, so each entry must keep that order.
        for (String[] feature : DEFAULT_FEATURES) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME, feature[0]);
            values.put(COLUMN_APP_CONSTS, feature[1]);
            long id = database.insert(TABLE_NAME, null, values);
            if (Log.IS_LOG) Log.i(TAG, "insert billing id=" + id + " name=" + feature[0] + " appConsts=" + feature[1]);
        }
    }

    /**
     * The settings keys of the feature, or null when this version does not have it.
     */
    public String[] getAppConstsByIaBilling(String feature) {
        Cursor c = null;
        try {
            c = _database.query(TABLE_NAME, new String[]{COLUMN_APP_CONSTS}, WHERE_NAME, new String[]{feature},
                    null, null, null);
            // Only the first matching row is read; if the same name were stored twice, the later
            // rows would be ignored.
            if (c != null && c.moveToFirst()) {
                String appConsts = c.getString(0);
                // An empty or null app_consts returns null, the same as a missing feature, so
                // callers cannot tell the two apart.
                if (!TextUtils.isEmpty(appConsts)) {
                    // String.split treats UiConst.DELIM as a regular expression, and trailing
                    // empty pieces are dropped from the result.
                    return appConsts.split(UiConst.DELIM);
                }
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getAppConstsByIaBilling exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }
}
