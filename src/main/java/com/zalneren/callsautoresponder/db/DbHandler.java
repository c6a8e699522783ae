/*
 * Opens the app's writable database once per process and builds one table object per table, all
 * sharing that connection; callers reach the tables through the getters. It also answers a few
 * queries of its own: loading a profile or status, mapping a sending row to its profile, counting
 * keywords in use, listing the block list and listing MMS rows that are due. The static init
 * methods work on a database passed in, so they can fill a database while it is still being
 * created, without going through getInstance.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * The app's database: opens it through DbOpenHelper and holds one object per table.
 */
public class DbHandler {

    private static final String TAG = "DbHandler";

    /**
     * Created on the first getInstance call and kept in this static field; nothing here closes the
     * database it opens.
     */
    private static DbHandler _instance = null;

    /**
     * Name and message of the statuses of a new database; the first is the default status.
     */
    private static final int[][] DEFAULT_STATUSES = {
            {R.string.default_status_busy, R.string.default_status_busy_msg},
            {R.string.default_status_driving, R.string.default_status_driving_msg},
            {R.string.default_status_meeting, R.string.default_status_meeting_msg}
    };

    private DbOpenHelper _dbOpenHelper;
    private SQLiteDatabase _database;

    private ProfilersTbl _profilersTbl;
    private StatusesTbl _statusesTbl;
    private SettingsTbl _settingsTbl;
    private MessagesTbl _messagesTbl;
    private AttachmentsTbl _attachmentsTbl;
    private BlockListTbl _blockListTbl;
    private ContactListsV2Tbl _contactListsTbl;
    private SendingMessagesTbl _sendingMessagesTbl;
    private SubscriptionsTbl _subscriptionsTbl;
    private SubscribersTbl _subscribersTbl;
    private GeneralSubscriptionTbl _generalSubscriptionTbl;
    private IaBillingTbl _iaBillingTbl;
    private KeywordIaBillingTbl _keywordIaBillingTbl;
    private KeywordSubscriptionsTbl _keywordSubscriptionsTbl;
    private MenuTbl _menuTbl;
    private MenuCategoryTbl _menuCategoryTbl;

    public static synchronized DbHandler getInstance(Context context) {
        if (_instance == null) {
            // Synchronized so that two threads cannot open the database twice on first use. The
            // application context keeps the singleton from holding an activity.
            _instance = new DbHandler(context.getApplicationContext());
        }
        return _instance;
    }

    private DbHandler(Context context) {
        _dbOpenHelper = new DbOpenHelper(context);
        // getWritableDatabase runs DbOpenHelper's create or upgrade step on first open, so the
        // table objects below are built after the schema is in place.
        _database = _dbOpenHelper.getWritableDatabase();
        if (Log.IS_LOG) Log.i(TAG, "DB opened " + _database.getPath());

        // Every table object receives the same SQLiteDatabase, so all reads and writes go through
        // one connection.
        _profilersTbl = new ProfilersTbl(context, _database);
        _statusesTbl = new StatusesTbl(context, _database);
        _settingsTbl = new SettingsTbl(context, _database);
        _messagesTbl = new MessagesTbl(context, _database);
        _attachmentsTbl = new AttachmentsTbl(context, _database);
        _blockListTbl = new BlockListTbl(context, _database);
        _contactListsTbl = new ContactListsV2Tbl(context, _database);
        _sendingMessagesTbl = new SendingMessagesTbl(context, _database);
        _subscriptionsTbl = new SubscriptionsTbl(context, _database);
        _subscribersTbl = new SubscribersTbl(context, _database);
        _generalSubscriptionTbl = new GeneralSubscriptionTbl(context, _database);
        _iaBillingTbl = new IaBillingTbl(context, _database);
        _keywordIaBillingTbl = new KeywordIaBillingTbl(context, _database);
        _keywordSubscriptionsTbl = new KeywordSubscriptionsTbl(context, _database);
        _menuTbl = new MenuTbl(context, _database);
        _menuCategoryTbl = new MenuCategoryTbl(context, _database);
    }

    /**
     * Adds the responder statuses of a new database, each with its message, and the status type
     * names. Works on the database being created, so it must not call getInstance.
     */
    public static void initDefaultStatuses(Context context, SQLiteDatabase database) {
        for (int i = 0; i < DEFAULT_STATUSES.length; i++) {
            // Each DEFAULT_STATUSES row holds a name string id at index 0 and a message string id
            // at index 1.
            String name = context.getString(DEFAULT_STATUSES[i][0]);
            String text = context.getString(DEFAULT_STATUSES[i][1]);

            // The message row goes in first because the status row stores its id. The status id
            // does not exist yet, so the message is updated with it below.
            long messageId = MessagesTbl.insertMessage(database, 1, text, -1);

            ContentValues values = new ContentValues();
            values.put(StatusesTbl.COLUMN_TYPE, 1);
            values.put(StatusesTbl.COLUMN_NAME, name);
            values.put(StatusesTbl.COLUMN_MESSAGE_ID, messageId);
            // This is true only when i == 0, so the first entry of DEFAULT_STATUSES becomes the
            // default status and the other two get false.
            values.put(StatusesTbl.COLUMN_IS_DEFAULT, i == 0);
            long statusId = database.insert(StatusesTbl.TABLE_NAME, null, values);

            ContentValues messageValues = new ContentValues();
            messageValues.put(MessagesTbl.COLUMN_STATUS_ID, statusId);
            // Links the message back to the status just inserted, completing the two-way reference
            // between the rows.
            database.update(MessagesTbl.TABLE_NAME, messageValues, MessagesTbl.WHERE_ID,
                    new String[]{String.valueOf(messageId)});
            if (Log.IS_LOG) Log.i(TAG, "initDefaultStatuses status id=" + statusId + " name=" + name + " messageId=" + messageId);
        }
        // Status type names are added only after all the statuses.
        StatusTypesTbl.initDefault(context, database);
    }

    /**
     * Adds the default profile to a database of version 9 or older, in the columns it has then,
     * and returns its _id.
     */
    public static long initDefaultBusyProfile(Context context, SQLiteDatabase database) {
        // insert returns -1 if the row cannot be written, and that value is returned as the id.
        long id = database.insert(ProfilersTbl.TABLE_NAME, null, ProfilersTbl.getDefaultProfileValues(database));
        if (Log.IS_LOG) Log.i(TAG, "initDefaultBusyProfile id=" + id);
        return id;
    }

    /**
     * Returns the shared connection itself. Closing it would affect every table object built in
     * the constructor.
     */
    public SQLiteDatabase getDb() {
        return _database;
    }

    /**
     * The profile with its Status (with the status's Message, contact lists and block list), or
     * null. Id -10 (SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID) gives the default profile. Both
     * values of withLists load the full status: a profile loaded either way may become the
     * running responder, which reads the lists.
     */
    public Profile getProfile(int profileId, boolean withLists) {
        int id = profileId;
        // For example, getProfile(-10, false) asks ProfilersTbl for the default profile's id and
        // loads that profile, while any other id is loaded as given. The log shows the requested
        // id, so -10 appears there rather than the resolved one.
        if (profileId == SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID) {
            id = _profilersTbl.getDefaultProfileId();
        }
        Profile profile = _profilersTbl.getProfile(id);
        if (Log.IS_LOG) Log.i(TAG, "getProfile id=" + profileId + " withLists=" + withLists + " : "
                + (profile == null ? "null" : profile.descString()));
        return profile;
    }

    /**
     * The status with its Message, contact lists and block list, or null.
     */
    public Status getStatus(int statusId, boolean withLists) {
        // withLists is not passed on, so both of its values do the same load.
        return StatusesTbl.loadStatus(_database, statusId);
    }

    /**
     * profile_id of the sending row, or -1.
     */
    public int getProfileIdBySendingMessageId(long sendingId) {
        Cursor c = null;
        try {
            // Reads only profile_id of the row with that id. The -1 below covers both a missing
            // row and a failed query.
            c = _database.query(SendingMessagesTbl.TABLE_NAME, new String[]{SendingMessagesTbl.COLUMN_PROFILE_ID},
                    SendingMessagesTbl.WHERE_ID, new String[]{String.valueOf(sendingId)}, null, null, null);
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getProfileIdBySendingMessageId exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Keywords of the active keyword responder profiles, counted as SetProfile counts them.
     */
    public int getUsedKeywordsCount() {
        int count = 0;
        Cursor c = null;
        try {
            // Joins each profile to its status to read the status's keywords column, with
            // status_type bound as the string "3".
            c = _database.rawQuery("select s." + StatusesTbl.COLUMN_KEYWORDS + " from " + ProfilersTbl.TABLE_NAME
                    + " p join " + StatusesTbl.TABLE_NAME + " s on s." + StatusesTbl.COLUMN_ID + " = p."
                    + ProfilersTbl.COLUMN_STATUS_ID + " where p." + ProfilersTbl.COLUMN_IS_ACTIVE + "=1 and p."
                    + ProfilersTbl.COLUMN_STATUS_TYPE + "=?", new String[]{"3"});
            while (c != null && c.moveToNext()) {
                String keywords = c.getString(0);
                if (!TextUtils.isEmpty(keywords)) {
                    // Keywords are comma separated. "stop,help,info" adds 3; "a,b," adds 2, since
                    // split drops trailing empty strings; ",a" also adds 2, because a leading
                    // empty string is kept.
                    count += keywords.split(",").length;
                }
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getUsedKeywordsCount exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (Log.IS_LOG) Log.i(TAG, "getUsedKeywordsCount=" + count);
        return count;
    }

    public ArrayList<BlockData> getBlockListData(int statusId) {
        return BlockListTbl.getBlockList(_database, statusId);
    }

    /**
     * The MMS rows waiting to go out whose time has come; the caller closes the cursor.
     */
    public Cursor getAllPendingMmsMessages() {
        try {
            // A row is due when its due_time is NULL or not later than the current time in
            // milliseconds. Rows come ordered by id.
            return _database.query(SendingMessagesTbl.TABLE_NAME, new String[]{SendingMessagesTbl.COLUMN_ID},
                    SendingMessagesTbl.WHERE_PENDING_MMS + " AND (" + SendingMessagesTbl.COLUMN_DUE_TIME + " IS NULL OR "
                            + SendingMessagesTbl.COLUMN_DUE_TIME + "<=?)",
                    new String[]{String.valueOf(System.currentTimeMillis())}, null, null, SendingMessagesTbl.COLUMN_ID);
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getAllPendingMmsMessages exception : " + e.getMessage(), e);
        }
        // null is returned only when the query throws, so callers must check for null before
        // reading the cursor.
        return null;
    }

    /**
     * The getters below return the objects built once in the constructor, so every caller shares
     * the same instances.
     */
    public ProfilersTbl getProfilersTbl() {
        return _profilersTbl;
    }

    public StatusesTbl getStatusesTbl() {
        return _statusesTbl;
    }

    public SettingsTbl getSettingsTbl() {
        return _settingsTbl;
    }

    public MessagesTbl getMessagesTbl() {
        return _messagesTbl;
    }

    public AttachmentsTbl getAttachmentsTbl() {
        return _attachmentsTbl;
    }

    public BlockListTbl getBlockListTbl() {
        return _blockListTbl;
    }

    public ContactListsV2Tbl getContactListsTbl() {
        return _contactListsTbl;
    }

    public SendingMessagesTbl getSendingMessagesTbl() {
        return _sendingMessagesTbl;
    }

    public SubscriptionsTbl getSubscriptionsTbl() {
        return _subscriptionsTbl;
    }

    public SubscribersTbl getSubscribersTbl() {
        return _subscribersTbl;
    }

    public GeneralSubscriptionTbl getGeneralSubscriptionTbl() {
        return _generalSubscriptionTbl;
    }

    public IaBillingTbl getIaBillingTbl() {
        return _iaBillingTbl;
    }

    public KeywordIaBillingTbl getKeywordIaBillingTbl() {
        return _keywordIaBillingTbl;
    }

    public KeywordSubscriptionsTbl getKeywordSubscriptionsTbl() {
        return _keywordSubscriptionsTbl;
    }

    public MenuTbl getMenuTbl() {
        return _menuTbl;
    }

    public MenuCategoryTbl getMenuCategoryTbl() {
        return _menuCategoryTbl;
    }
}
