/*
 * Stores each profile's reply settings as one row of the settings table, whose schema CREATE_TABLE
 * defines, on a database handle passed in by the caller. initDefault is static so that it can seed
 * the -10 row before any instance exists. It uses the static isExist to add that row only once.
 * save writes a profile by trying an update first and inserting only when no row matched. getData
 * hands the first matching row to SettingsHandler.Data, which reads the columns by their position
 * in COLUMNS_DATA. getContentValues turns a Data back into column values for both the insert and
 * the update path.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.utils.Log;

/**
 * The settings table: the reply rules of one profile per row. The row of profile_id -10
 * (SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID) holds the shared defaults.
 */
public class SettingsTbl {
    public static final String TABLE_NAME = "settings";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_PROFILE_ID = "profile_id";
    public static final String COLUMN_ONLY_ONCE = "only_once";
    public static final String COLUMN_ONLY_CONTACTS = "only_contacts";
    public static final String COLUMN_ONLY_NON_CONTACTS = "only_non_contacts";
    public static final String COLUMN_ONLY_CALLS = "only_calls";
    public static final String COLUMN_ONLY_SMS = "only_sms";
    public static final String COLUMN_NEED_SILENT = "need_silent";
    public static final String COLUMN_NEED_VIBRATE_OFF = "need_vibrate_off";
    public static final String COLUMN_SHORTER_DIGITS = "shorter_digits";
    public static final String COLUMN_LONGER_DIGITS = "longer_digits";
    public static final String COLUMN_TEXT_TO_SPEECH = "text_to_speech";
    public static final String COLUMN_ONLY_PERSONALISED = "only_personalised";
    public static final String COLUMN_EVEN_ANSWERED = "even_answered";
    public static final String COLUMN_NOT_REPLAY_EMERGENCY = "not_replay_emergency";
    public static final String COLUMN_SILENT_KEYWORD = "silent_keyword";
    public static final String COLUMN_VIBRATE_OFF_KEYWORD = "vibrate_off_keyword";
    public static final String COLUMN_ONCE_IN_MIN = "once_in_min";
    public static final String COLUMN_SPEECH_RATE = "speech_rate";
    public static final String COLUMN_REPLAY_FROM_NUMBER = "replay_from_number";
    public static final String COLUMN_DUAL_SIM_MODE_ON = "dual_sim_mode_on";

    /**
     * The order SettingsHandler.Data(Cursor) reads; vibrate_off_keyword (16) is not read.
     */
    private static final String[] COLUMNS_DATA = {
            COLUMN_ID,
            COLUMN_PROFILE_ID,
            COLUMN_ONLY_ONCE,
            COLUMN_ONLY_CONTACTS,
            COLUMN_ONLY_NON_CONTACTS,
            COLUMN_ONLY_CALLS,
            COLUMN_ONLY_SMS,
            COLUMN_NEED_SILENT,
            COLUMN_NEED_VIBRATE_OFF,
            COLUMN_SHORTER_DIGITS,
            COLUMN_LONGER_DIGITS,
            COLUMN_TEXT_TO_SPEECH,
            COLUMN_ONLY_PERSONALISED,
            COLUMN_EVEN_ANSWERED,
            COLUMN_NOT_REPLAY_EMERGENCY,
            COLUMN_SILENT_KEYWORD,
            COLUMN_VIBRATE_OFF_KEYWORD,
            COLUMN_ONCE_IN_MIN,
            COLUMN_SPEECH_RATE,
            COLUMN_DUAL_SIM_MODE_ON,
            COLUMN_REPLAY_FROM_NUMBER
    };

    /**
     * SQLite stores the boolean columns as integers and does not enforce the varchar length.
     * profile_id has no unique constraint, so one row per profile holds only because save and
     * initDefault check for an existing row before inserting.
     */
    public static final String CREATE_TABLE =
            "create table " + TABLE_NAME + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_PROFILE_ID + " integer, " +
                    COLUMN_ONLY_ONCE + " boolean, " +
                    COLUMN_ONLY_CONTACTS + " boolean, " +
                    COLUMN_ONLY_NON_CONTACTS + " boolean, " +
                    COLUMN_ONLY_CALLS + " boolean, " +
                    COLUMN_ONLY_SMS + " boolean, " +
                    COLUMN_NEED_SILENT + " boolean, " +
                    COLUMN_NEED_VIBRATE_OFF + " boolean, " +
                    COLUMN_SHORTER_DIGITS + " integer, " +
                    COLUMN_LONGER_DIGITS + " integer, " +
                    COLUMN_TEXT_TO_SPEECH + " boolean, " +
                    COLUMN_ONLY_PERSONALISED + " boolean, " +
                    COLUMN_EVEN_ANSWERED + " boolean, " +
                    COLUMN_NOT_REPLAY_EMERGENCY + " boolean, " +
                    COLUMN_SILENT_KEYWORD + " boolean, " +
                    COLUMN_VIBRATE_OFF_KEYWORD + " boolean, " +
                    COLUMN_ONCE_IN_MIN + " integer, " +
                    COLUMN_SPEECH_RATE + " real, " +
                    COLUMN_REPLAY_FROM_NUMBER + " varchar(22), " +
                    COLUMN_DUAL_SIM_MODE_ON + " boolean " +
                    ");";

    private static final String TAG = "SettingsTbl";
    private static final String WHERE_PROFILE_ID = COLUMN_PROFILE_ID + "=?";

    private SQLiteDatabase _database;

    /**
     * The context is not kept; only the database handle is stored.
     */
    public SettingsTbl(Context context, SQLiteDatabase database) {
        _database = database;
    }

    /**
     * Adds the shared -10 row, taken from the settings the app kept in its preferences before
     * this table existed (their defaults on a new install).
     */
    public static void initDefault(Context context, SQLiteDatabase database) {
        // This check makes repeated calls harmless: calling initDefault twice still leaves a
        // single -10 row.
        if (isExist(database, SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID)) {
            if (Log.IS_LOG) Log.i(TAG, "initDefault : default settings exist.");
            return;
        }
        SettingsHandler.Data data = SettingsHandler.getInstance(context).getSettingsDataOld();
        long id = database.insert(TABLE_NAME, null, getContentValues(SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID, data));
        if (Log.IS_LOG) Log.i(TAG, "initDefault id=" + id + " " + data);
    }

    /**
     * The profile's settings, or null when it has no row.
     */
    public SettingsHandler.Data getData(long profileId) {
        Cursor c = null;
        try {
            c = _database.query(TABLE_NAME, COLUMNS_DATA, WHERE_PROFILE_ID, new String[]{String.valueOf(profileId)},
                    null, null, null);
            // Only the first row is used, and the query has no ordering, so if a profile had two
            // rows, which one is returned is left to SQLite.
            if (c != null && c.moveToFirst()) {
                return new SettingsHandler.Data(c);
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getData exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Reached both when the profile has no row and when the query threw.
        return null;
    }

    /**
     * Delegates to the static form that initDefault uses before any instance exists.
     */
    public boolean isExist(int profileId) {
        return isExist(_database, profileId);
    }

    private static boolean isExist(SQLiteDatabase database, int profileId) {
        Cursor c = null;
        try {
            c = database.query(TABLE_NAME, new String[]{COLUMN_ID}, WHERE_PROFILE_ID, new String[]{String.valueOf(profileId)},
                    null, null, null);
            // getCount runs the query, so any row for the profile counts. A thrown exception is
            // read as false, and initDefault would then go on to insert.
            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "isExist exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Updates the profile's row, or adds it when there is none.
     */
    public void save(int profileId, SettingsHandler.Data data) {
        ContentValues values = getContentValues(profileId, data);
        // For example, profile 3 with no row updates zero rows and falls through to the insert,
        // while a profile that already has two rows gets both of them updated.
        int rows = _database.update(TABLE_NAME, values, WHERE_PROFILE_ID, new String[]{String.valueOf(profileId)});
        if (rows == 0) {
            long id = _database.insert(TABLE_NAME, null, values);
            if (Log.IS_LOG) Log.i(TAG, "save inserted id=" + id + " profileId=" + profileId);
        } else {
            if (Log.IS_LOG) Log.i(TAG, "save updated profileId=" + profileId + " rows=" + rows);
        }
    }

    /**
     * _id is not put, so autoincrement assigns it. vibrate_off_keyword is not put either, so a
     * newly inserted row has NULL there and an update keeps the old value.
     */
    private static ContentValues getContentValues(int profileId, SettingsHandler.Data data) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PROFILE_ID, profileId);
        values.put(COLUMN_ONLY_ONCE, data.onlyOnce);
        values.put(COLUMN_ONLY_CONTACTS, data.onlyContacts);
        values.put(COLUMN_ONLY_NON_CONTACTS, data.onlyNonContacts);
        values.put(COLUMN_ONLY_CALLS, data.onlyCalls);
        values.put(COLUMN_ONLY_SMS, data.onlySms);
        values.put(COLUMN_NEED_SILENT, data.needSilent);
        values.put(COLUMN_NEED_VIBRATE_OFF, data.needVibrateOff);
        values.put(COLUMN_SHORTER_DIGITS, data.shorterDigits);
        values.put(COLUMN_LONGER_DIGITS, data.longerDigits);
        values.put(COLUMN_TEXT_TO_SPEECH, data.needTextToSpeech);
        values.put(COLUMN_ONLY_PERSONALISED, data.onlyPersonilized);
        values.put(COLUMN_EVEN_ANSWERED, data.evenAnswered);
        values.put(COLUMN_NOT_REPLAY_EMERGENCY, data.notReplayEmergency);
        values.put(COLUMN_SILENT_KEYWORD, data.needSilentKeyword);
        values.put(COLUMN_ONCE_IN_MIN, data.onceInMin);
        values.put(COLUMN_SPEECH_RATE, data.speechRate);
        values.put(COLUMN_DUAL_SIM_MODE_ON, data.dualSimModeOn);
        values.put(COLUMN_REPLAY_FROM_NUMBER, data.replayFromNumber);
        return values;
    }
}
