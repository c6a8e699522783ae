/*
 * Stores profiles: which status runs, when it runs (time, date, weekdays, monthly or yearly
 * repeat), and runtime flags such as active, working now and the last run id. Reads go through
 * getProfilers, which queries in _id order, builds each Profile with createProfile and then
 * attaches the Status loaded from StatusesTbl. Counts and single values go through getCount and
 * getIntValue. Writes take the schedule fields from getContentValues and change the runtime flags
 * through single-column helpers. The static members work on a bare database, so they can run while
 * the schema is being set up.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.Time;

import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The profilers table: when a status runs. One row (is_default=1) is the default profile, which
 * runs without a time. Temporary rows hold test sendings.
 */
public class ProfilersTbl {
    public static final String TABLE_NAME = "profilers";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_STATUS_ID = "status_id";
    public static final String COLUMN_IS_ACTIVE = "is_active";
    public static final String COLUMN_START_TIME = "start_time";
    public static final String COLUMN_END_TIME = "end_time";
    public static final String COLUMN_START_DATE = "start_date";
    public static final String COLUMN_END_DATE = "end_date";
    public static final String COLUMN_IS_REPEAT = "is_repeat";
    public static final String COLUMN_REPEAT_PREFIX = "repeat_";
    public static final String COLUMN_NEED_ALARM = "need_alarm";
    public static final String COLUMN_IS_DEFAULT = "is_default";
    public static final String COLUMN_REPEAT_MONTHLY = "repeat_monthly";
    public static final String COLUMN_REPEAT_YEARLY = "repeat_yearly";
    public static final String COLUMN_LAST_RUN_ID = "last_run_id";
    public static final String COLUMN_STATUS_TYPE = "status_type";
    public static final String COLUMN_WORKING_NOW = "working_now";
    public static final String COLUMN_SENDER_TYPE = "sender_type";
    public static final String COLUMN_IS_TEMPORARY = "is_temporary";

    /**
     * One flag column per weekday index, named repeat_0 to repeat_6.
     */
    private static final int DAYS_IN_WEEK = 7;

    /**
     * Projection read by createProfile.
     */
    public static final String[] COLUMNS_ALL_DATA = {
            COLUMN_ID,
            COLUMN_STATUS_ID,
            COLUMN_IS_ACTIVE,
            COLUMN_START_TIME,
            COLUMN_END_TIME,
            COLUMN_START_DATE,
            COLUMN_END_DATE,
            COLUMN_IS_REPEAT,
            COLUMN_REPEAT_PREFIX + 0,
            COLUMN_REPEAT_PREFIX + 1,
            COLUMN_REPEAT_PREFIX + 2,
            COLUMN_REPEAT_PREFIX + 3,
            COLUMN_REPEAT_PREFIX + 4,
            COLUMN_REPEAT_PREFIX + 5,
            COLUMN_REPEAT_PREFIX + 6,
            COLUMN_NEED_ALARM,
            COLUMN_IS_DEFAULT,
            COLUMN_REPEAT_MONTHLY,
            COLUMN_REPEAT_YEARLY,
            COLUMN_LAST_RUN_ID,
            COLUMN_STATUS_TYPE,
            COLUMN_WORKING_NOW,
            COLUMN_SENDER_TYPE,
            COLUMN_IS_TEMPORARY
    };

    /**
     * These are positions in COLUMNS_ALL_DATA; the seven weekday flags fill 8 to 14, which is why
     * INDEX_NEED_ALARM jumps to 15.
     */
    private static final int INDEX_ID = 0;
    private static final int INDEX_STATUS_ID = 1;
    private static final int INDEX_IS_ACTIVE = 2;
    private static final int INDEX_START_TIME = 3;
    private static final int INDEX_END_TIME = 4;
    private static final int INDEX_START_DATE = 5;
    private static final int INDEX_END_DATE = 6;
    private static final int INDEX_IS_REPEAT = 7;
    private static final int INDEX_REPEAT_0 = 8;
    private static final int INDEX_NEED_ALARM = 15;
    private static final int INDEX_IS_DEFAULT = 16;
    private static final int INDEX_REPEAT_MONTHLY = 17;
    private static final int INDEX_REPEAT_YEARLY = 18;
    private static final int INDEX_LAST_RUN_ID = 19;
    private static final int INDEX_STATUS_TYPE = 20;
    private static final int INDEX_WORKING_NOW = 21;
    private static final int INDEX_SENDER_TYPE = 22;
    private static final int INDEX_IS_TEMPORARY = 23;

    /**
     * The fifteen columns of the version 6 rebuild (DbOpenHelper copies exactly these into the
     * backup table); CREATE_TABLE starts with them.
     */
    private static final String COLUMNS_V6 =
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_STATUS_ID + " integer, " +
                    COLUMN_IS_ACTIVE + " boolean, " +
                    COLUMN_START_TIME + " varchar(8), " +
                    COLUMN_END_TIME + " varchar(8), " +
                    COLUMN_START_DATE + " varchar(16), " +
                    COLUMN_END_DATE + " varchar(16), " +
                    COLUMN_IS_REPEAT + " boolean, " +
                    COLUMN_REPEAT_PREFIX + "0 boolean, " +
                    COLUMN_REPEAT_PREFIX + "1 boolean, " +
                    COLUMN_REPEAT_PREFIX + "2 boolean, " +
                    COLUMN_REPEAT_PREFIX + "3 boolean, " +
                    COLUMN_REPEAT_PREFIX + "4 boolean, " +
                    COLUMN_REPEAT_PREFIX + "5 boolean, " +
                    COLUMN_REPEAT_PREFIX + "6 boolean";

    /**
     * The column list only, in parentheses and without a "create table" prefix, so a caller can
     * put its own table name in front.
     */
    public static final String CREATE_STATEMENT = "(" + COLUMNS_V6 + " );";

    /**
     * Apart from is_temporary, the added columns have no NOT NULL constraint and can hold null,
     * which is why NOT_DEFAULT and NOT_WORKING test for NULL as well as 0.
     */
    public static final String CREATE_TABLE =
            "create table " + TABLE_NAME + "(" + COLUMNS_V6 + ", " +
                    COLUMN_NEED_ALARM + " boolean, " +
                    COLUMN_IS_DEFAULT + " boolean, " +
                    COLUMN_REPEAT_MONTHLY + " boolean, " +
                    COLUMN_REPEAT_YEARLY + " boolean, " +
                    COLUMN_LAST_RUN_ID + " integer default 0, " +
                    COLUMN_STATUS_TYPE + " int, " +
                    COLUMN_WORKING_NOW + " boolean, " +
                    COLUMN_SENDER_TYPE + " integer, " +
                    COLUMN_IS_TEMPORARY + " boolean NOT NULL default 0 " +
                    ");";

    private static final String TAG = "ProfilersTbl";
    public static final String WHERE_ID = COLUMN_ID + "=?";
    public static final String WHERE_STATUS_ID = COLUMN_STATUS_ID + "=?";
    private static final String NOT_DEFAULT = "(" + COLUMN_IS_DEFAULT + " IS NULL OR " + COLUMN_IS_DEFAULT + "=0)";
    private static final String NOT_WORKING = "(" + COLUMN_WORKING_NOW + " IS NULL OR " + COLUMN_WORKING_NOW + "=0)";
    /**
     * No null test is needed because is_temporary is NOT NULL with default 0.
     */
    private static final String NOT_TEMPORARY = COLUMN_IS_TEMPORARY + "=0";
    /**
     * Takes one argument, "1".
     */
    public static final String WHERE_NOT_DEFAULT_AND_NOT_TEMPORARY = NOT_DEFAULT + " AND " + COLUMN_IS_TEMPORARY + "<>?";
    private static final String WHERE_DEFAULT = COLUMN_IS_DEFAULT + "=1";
    private static final String WHERE_STATUS_TYPE = COLUMN_STATUS_TYPE + "=?";
    private static final String WHERE_WORKING_BY_TYPE = COLUMN_WORKING_NOW + "=1 AND " + WHERE_STATUS_TYPE;
    /**
     * Status types 1 and 3 are the responder types; a row whose is_active is null fails =1 and is
     * left out.
     */
    private static final String WHERE_ACTIVE_RESPONDERS = COLUMN_IS_ACTIVE + "=1 AND " + COLUMN_STATUS_TYPE
            + " IN (1,3) AND " + COLUMN_ID + "<>?";
    private static final String WHERE_ACTIVE_NOT_WORKING_SENDERS = COLUMN_IS_ACTIVE + "=1 AND " + COLUMN_STATUS_TYPE
            + " IN (2,4) AND " + NOT_WORKING;
    /**
     * The only placeholder is the status id; a row with both is_active and is_default null never
     * matches.
     */
    private static final String WHERE_ACTIVE_OR_DEFAULT_BY_STATUS = WHERE_STATUS_ID + " AND (" + COLUMN_IS_ACTIVE
            + "=1 OR " + COLUMN_IS_DEFAULT + "=1)";
    private static final String ORDER_BY_ID = COLUMN_ID + " asc";

    private SQLiteDatabase _database;

    public ProfilersTbl(Context context, SQLiteDatabase database) {
        _database = database;
    }

    /**
     * A Profile from a row in COLUMNS_ALL_DATA order, without its Status.
     */
    public static Profile createProfile(Cursor c) {
        // Only a stored 1 makes a weekday true, so a null or 0 flag leaves that day unset.
        boolean[] repeatDays = new boolean[DAYS_IN_WEEK];
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            repeatDays[i] = c.getInt(INDEX_REPEAT_0 + i) == 1;
        }
        // The cursor must follow COLUMNS_ALL_DATA order; the Status is left unset for getProfilers
        // to attach.
        return new Profile(c.getInt(INDEX_ID), c.getInt(INDEX_STATUS_ID), c.getInt(INDEX_IS_ACTIVE) == 1,
                c.getString(INDEX_START_TIME), c.getString(INDEX_END_TIME), c.getString(INDEX_START_DATE),
                c.getString(INDEX_END_DATE), c.getInt(INDEX_IS_REPEAT) == 1, repeatDays,
                c.getInt(INDEX_NEED_ALARM) == 1, c.getInt(INDEX_IS_DEFAULT) == 1,
                c.getInt(INDEX_REPEAT_MONTHLY) == 1, c.getInt(INDEX_REPEAT_YEARLY) == 1,
                c.getInt(INDEX_LAST_RUN_ID), c.getInt(INDEX_STATUS_TYPE), c.getInt(INDEX_WORKING_NOW) == 1,
                c.getInt(INDEX_SENDER_TYPE), c.getInt(INDEX_IS_TEMPORARY) == 1);
    }

    /**
     * status_id of the profile, or -1 when there is no such profile.
     */
    public static int getStatusIdByProfileId(SQLiteDatabase database, long profileId) {
        Cursor c = null;
        try {
            c = database.query(TABLE_NAME, new String[]{COLUMN_STATUS_ID}, WHERE_ID,
                    new String[]{String.valueOf(profileId)}, null, null, null);
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            // The exception object is not logged, and a missing row and a failed query both end in
            // -1.
            if (Log.IS_LOG) Log.e(TAG, "getStatusIdByProfileId exception : " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Inserts the default profile (status type 1, on the default status) with that _id, and
     * returns the _id.
     */
    public static long initDefault(SQLiteDatabase database, long id) {
        // It starts from the shared default values and then fills the other later columns, so none
        // of them is null; start and end times and dates stay null, which is the profile that runs
        // without a time.
        ContentValues values = getDefaultProfileValues(database);
        // The caller chooses the _id; if that id is already taken, insert fails and returns -1.
        values.put(COLUMN_ID, id);
        values.put(COLUMN_REPEAT_MONTHLY, false);
        values.put(COLUMN_REPEAT_YEARLY, false);
        values.put(COLUMN_LAST_RUN_ID, 0);
        // Type 1 is the same responder type that getDefaultStatusId uses as its fallback.
        values.put(COLUMN_STATUS_TYPE, 1);
        values.put(COLUMN_WORKING_NOW, false);
        values.put(COLUMN_IS_TEMPORARY, false);
        long insertId = database.insert(TABLE_NAME, null, values);
        if (Log.IS_LOG) Log.i(TAG, "initDefault profile id=" + insertId);
        return insertId;
    }

    /**
     * Values of the default profile in the columns that exist since version 10: the default
     * status, inactive, no time and no repeat.
     */
    static ContentValues getDefaultProfileValues(SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        // getDefaultStatusId can return -1 when no status qualifies, and -1 is then stored as
        // status_id.
        values.put(COLUMN_STATUS_ID, getDefaultStatusId(database));
        values.put(COLUMN_IS_ACTIVE, false);
        values.put(COLUMN_IS_REPEAT, false);
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            values.put(COLUMN_REPEAT_PREFIX + i, false);
        }
        values.put(COLUMN_NEED_ALARM, false);
        values.put(COLUMN_IS_DEFAULT, true);
        return values;
    }

    /**
     * The status marked default, else the first responder status, else -1.
     */
    private static int getDefaultStatusId(SQLiteDatabase database) {
        Cursor c = null;
        try {
            // The single argument "1" is bound to the type test, and is_default desc puts a status
            // marked default first, then the lowest _id. E.g. status 2 of type 1 and status 5
            // marked default give 5; with no status marked default, 2.
            c = database.query(StatusesTbl.TABLE_NAME, new String[]{StatusesTbl.COLUMN_ID},
                    StatusesTbl.COLUMN_IS_DEFAULT + "=1 OR " + StatusesTbl.COLUMN_TYPE + "=?", new String[]{"1"},
                    null, null, StatusesTbl.COLUMN_IS_DEFAULT + " desc, " + StatusesTbl.COLUMN_ID + " asc");
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getDefaultStatusId exception : " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Inserts the profile (a temporary test profile) and returns its new _id, which it also sets
     * on the profile.
     */
    public long createNewProfile(Context context, Profile profile) {
        // getContentValues leaves out is_active, working_now and last_run_id, so they are added
        // here for a new row; an update through save keeps the three values already stored.
        ContentValues values = getContentValues(profile);
        values.put(COLUMN_IS_ACTIVE, profile.getIsActive());
        values.put(COLUMN_WORKING_NOW, profile.isWorkingNow());
        values.put(COLUMN_LAST_RUN_ID, profile.getRunId());
        long id = _database.insert(TABLE_NAME, null, values);
        // When the insert fails, id is -1 and the profile gets -1, so a later save treats it as
        // new again.
        profile.setId((int) id);
        if (Log.IS_LOG) Log.i(TAG, "createNewProfile id=" + id + " " + profile.descString());
        return id;
    }

    /**
     * Inserts a new profile (id -1) or updates it by _id. A new profile gets its _id set.
     */
    public void save(Context context, Profile profile) {
        // A negative id means the profile was never stored.
        if (profile.getId() < 0) {
            createNewProfile(context, profile);
        } else {
            // If the row was deleted meanwhile, rows is 0 and nothing is inserted.
            int rows = _database.update(TABLE_NAME, getContentValues(profile), WHERE_ID,
                    new String[]{String.valueOf(profile.getId())});
            if (Log.IS_LOG) Log.i(TAG, "save updated rows=" + rows + " " + profile.descString());
        }
    }

    /**
     * _id and the runtime columns is_active, working_now and last_run_id are not included, so save
     * cannot overwrite them.
     */
    private static ContentValues getContentValues(Profile profile) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS_ID, profile.getStatusId());
        values.put(COLUMN_START_TIME, profile.getStartTimeStr());
        values.put(COLUMN_END_TIME, profile.getEndTimeStr());
        values.put(COLUMN_START_DATE, profile.getStartDate());
        values.put(COLUMN_END_DATE, profile.getEndDate());
        values.put(COLUMN_IS_REPEAT, profile.getRepeateWeekly());
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            values.put(COLUMN_REPEAT_PREFIX + i, profile.getRepeatByDay(i));
        }
        values.put(COLUMN_NEED_ALARM, profile.getHasAlarm());
        values.put(COLUMN_IS_DEFAULT, profile.getIsDefault());
        values.put(COLUMN_REPEAT_MONTHLY, profile.getRepeatMonthly());
        values.put(COLUMN_REPEAT_YEARLY, profile.getRepeatYearly());
        values.put(COLUMN_STATUS_TYPE, profile.getStatusType());
        values.put(COLUMN_SENDER_TYPE, profile.getSenderType());
        values.put(COLUMN_IS_TEMPORARY, profile.getIsTemporary());
        return values;
    }

    public void setActive(int profileId, boolean active) {
        updateValue(profileId, COLUMN_IS_ACTIVE, active);
    }

    public void setWorking(int profileId, boolean working) {
        updateValue(profileId, COLUMN_WORKING_NOW, working);
    }

    /**
     * Shared by setActive and setWorking; the column name always comes from one of those two
     * callers' constants.
     */
    private void updateValue(int profileId, String column, boolean value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        int rows = _database.update(TABLE_NAME, values, WHERE_ID, new String[]{String.valueOf(profileId)});
        if (Log.IS_LOG) Log.i(TAG, "set " + column + "=" + value + " profileId=" + profileId + " rows=" + rows);
    }

    public void incrementRunId(int profileId) {
        // ifnull treats a null last_run_id as 0, so the first increment stores 1; doing this in
        // one SQL statement avoids a separate read and write in Java.
        _database.execSQL("update " + TABLE_NAME + " set " + COLUMN_LAST_RUN_ID + " = ifnull(" + COLUMN_LAST_RUN_ID
                + ", 0) + 1 where " + WHERE_ID, new Object[]{profileId});
        if (Log.IS_LOG) Log.i(TAG, "incrementRunId profileId=" + profileId);
    }

    /**
     * Writes the start date and time of the millis.
     */
    public void saveStartDate(int profileId, long startMillis) {
        // Time() takes the default time zone, so the stored strings are local wall-clock values;
        // time.month counts from 0 for January and is passed to Utils.getDateString that way.
        Time time = new Time();
        time.set(startMillis);
        ContentValues values = new ContentValues();
        values.put(COLUMN_START_TIME, Utils.getTimeString(time.hour, time.minute));
        values.put(COLUMN_START_DATE, Utils.getDateString(time.monthDay, time.month, time.year));
        int rows = _database.update(TABLE_NAME, values, WHERE_ID, new String[]{String.valueOf(profileId)});
        if (Log.IS_LOG) Log.i(TAG, "saveStartDate profileId=" + profileId + " " + values + " rows=" + rows);
    }

    /**
     * Whether a profile of that status type is working now.
     */
    public boolean hasWorkingNow(int statusType) {
        // The status type fills the only placeholder, combined with working_now=1.
        return getCount(WHERE_WORKING_BY_TYPE, new String[]{String.valueOf(statusType)}) > 0;
    }

    /**
     * _id of the default profile, or -1.
     */
    public int getDefaultProfileId() {
        // getIntValue sorts by _id, so if several rows were marked default the lowest _id would
        // win.
        return getIntValue(COLUMN_ID, WHERE_DEFAULT, null);
    }

    /**
     * status_id of the default profile, or -1.
     */
    public int getDefaultProfileStatusId() {
        return getIntValue(COLUMN_STATUS_ID, WHERE_DEFAULT, null);
    }

    public void setDefaultProfileStatus(int statusId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS_ID, statusId);
        // WHERE_DEFAULT has no placeholder, so the arguments are null, and every row marked
        // default gets the new status.
        int rows = _database.update(TABLE_NAME, values, WHERE_DEFAULT, null);
        if (Log.IS_LOG) Log.i(TAG, "setDefaultProfileStatus statusId=" + statusId + " rows=" + rows);
    }

    /**
     * Active responder and keyword responder profiles, except excludeProfileId (-1 excludes none),
     * with their Status.
     */
    public ArrayList<Profile> getActiveResponderProfilers(int excludeProfileId) {
        return getProfilers(WHERE_ACTIVE_RESPONDERS, new String[]{String.valueOf(excludeProfileId)});
    }

    /**
     * Active sender and subscription message profiles that are not working yet, with their Status.
     */
    public ArrayList<Profile> getActiveNotWorkingYetSenderProfilers() {
        return getProfilers(WHERE_ACTIVE_NOT_WORKING_SENDERS, null);
    }

    /**
     * Working keyword responder profiles whose status keywords contain the SMS text (ignoring
     * case), with their Status. The caller matches the keywords exactly.
     */
    public ArrayList<Profile> getWorkingProfilersByKeyword(String smsText) {
        ArrayList<Profile> result = new ArrayList<Profile>();
        // Null or empty text returns an empty list without running a query.
        if (TextUtils.isEmpty(smsText)) {
            return result;
        }
        // The text is trimmed and lowercased in the default locale, e.g. " Pizza " becomes "pizza"
        // and is found in keywords "Pizza, Pasta"; being a substring test, "pi" would match as
        // well.
        String text = smsText.trim().toLowerCase(Locale.getDefault());
        // "3" selects the keyword responder type, together with working_now=1.
        for (Profile profile : getProfilers(WHERE_WORKING_BY_TYPE, new String[]{"3"})) {
            Status status = profile.getStatus();
            // A profile whose status did not load, or whose status has no keywords, is skipped.
            if (status != null && !TextUtils.isEmpty(status.getKeyWords())
                    && status.getKeyWords().toLowerCase(Locale.getDefault()).contains(text)) {
                result.add(profile);
            }
        }
        return result;
    }

    /**
     * _ids of that status type's profiles that are not working; the default profile only with
     * includeDefault. Temporary profiles are left out.
     */
    public ArrayList<Long> getAllNotWorkingProfilersIds(int statusType, boolean includeDefault) {
        ArrayList<Long> ids = new ArrayList<Long>();
        // For type 2 without the default profile, the clause becomes "status_type=? AND
        // (working_now IS NULL OR working_now=0) AND is_temporary=0 AND (is_default IS NULL OR
        // is_default=0)".
        String where = WHERE_STATUS_TYPE + " AND " + NOT_WORKING + " AND " + NOT_TEMPORARY;
        if (!includeDefault) {
            where = where + " AND " + NOT_DEFAULT;
        }
        Cursor c = null;
        try {
            c = _database.query(TABLE_NAME, new String[]{COLUMN_ID}, where, new String[]{String.valueOf(statusType)},
                    null, null, ORDER_BY_ID);
            while (c != null && c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getAllNotWorkingProfilersIds exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ids;
    }

    public void deleteProfilesArr(ArrayList<Long> ids) {
        for (Long id : ids) {
            // Each id is its own delete statement, and an id with no row is skipped without
            // notice.
            _database.delete(TABLE_NAME, WHERE_ID, new String[]{String.valueOf(id)});
        }
        if (Log.IS_LOG) Log.i(TAG, "deleteProfilesArr ids=" + ids);
    }

    public void deleteProfilersByStatus(int statusId) {
        // This also removes the default profile when it uses that status.
        int rows = _database.delete(TABLE_NAME, WHERE_STATUS_ID, new String[]{String.valueOf(statusId)});
        if (Log.IS_LOG) Log.i(TAG, "deleteProfilersByStatus statusId=" + statusId + " rows=" + rows);
    }

    /**
     * Whether a profile on that status is active or is the default profile.
     */
    public boolean hasActiveOrDefaultProfilersByStatus(Context context, int statusId) {
        return getCount(WHERE_ACTIVE_OR_DEFAULT_BY_STATUS, new String[]{String.valueOf(statusId)}) > 0;
    }

    /**
     * Deletes the profiles of that status type, except the default profile.
     */
    public void removeByType(int statusType) {
        // NOT_DEFAULT keeps the default profile even when its type matches; temporary profiles of
        // that type are deleted along with the rest.
        int rows = _database.delete(TABLE_NAME, WHERE_STATUS_TYPE + " AND " + NOT_DEFAULT,
                new String[]{String.valueOf(statusType)});
        if (Log.IS_LOG) Log.i(TAG, "removeByType statusType=" + statusType + " rows=" + rows);
    }

    /**
     * The profiles of that status type that are not temporary, with their Status.
     */
    public ArrayList<Profile> getProfilesByType(int statusType) {
        return getProfilers(WHERE_STATUS_TYPE + " AND " + NOT_TEMPORARY, new String[]{String.valueOf(statusType)});
    }

    /**
     * The profile with its Status (null when the status is gone), or null.
     */
    Profile getProfile(int profileId) {
        // _id is the primary key, so at most one row matches, and an empty list gives null.
        ArrayList<Profile> list = getProfilers(WHERE_ID, new String[]{String.valueOf(profileId)});
        return list.isEmpty() ? null : list.get(0);
    }

    private ArrayList<Profile> getProfilers(String where, String[] whereArgs) {
        ArrayList<Profile> list = new ArrayList<Profile>();
        Cursor c = null;
        try {
            // Every list read is in ascending _id order.
            c = _database.query(TABLE_NAME, COLUMNS_ALL_DATA, where, whereArgs, null, null, ORDER_BY_ID);
            while (c != null && c.moveToNext()) {
                list.add(createProfile(c));
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getProfilers exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Statuses are loaded after the cursor is closed, one query per profile; a missing status
        // leaves that Profile without one instead of dropping it.
        for (Profile profile : list) {
            Status status = StatusesTbl.loadStatus(_database, profile.getStatusId());
            if (status != null) {
                profile.setStatus(status);
            }
        }
        return list;
    }

    private int getCount(String where, String[] whereArgs) {
        Cursor c = null;
        try {
            // The where fragment is joined into the SQL text, while the values are bound through
            // whereArgs.
            c = _database.rawQuery("select count(*) from " + TABLE_NAME + " where " + where, whereArgs);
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
        // A failed query also gives 0, so callers read it as "none found".
        return 0;
    }

    private int getIntValue(String column, String where, String[] whereArgs) {
        Cursor c = null;
        try {
            // Only the first row in _id order is used.
            c = _database.query(TABLE_NAME, new String[]{column}, where, whereArgs, null, null, ORDER_BY_ID);
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getIntValue " + column + " exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // -1 covers both no matching row and a failed query.
        return -1;
    }
}
