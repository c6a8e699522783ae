/*
 * Creates the app's SQLite schema on first open and migrates older schemas forward, one version at
 * a time, through SQLiteOpenHelper's onCreate and onUpgrade callbacks. On a fresh install onCreate
 * builds every table in its latest layout, init seeds default rows, and the dynamic menu data is
 * refreshed. On an upgrade, onUpgrade calls each upgradeToDBn step whose version is above the
 * stored version, in ascending order, then sends an upgrade event. Most steps catch and log their
 * own exceptions, so a failed step does not stop the later ones. Later steps depend on tables and
 * columns that earlier steps add, so the call order in onUpgrade is what keeps the schema
 * consistent.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;

import com.zalneren.callsautoresponder.callreceiver.AlarmRestartReceiver;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.callsautoresponder.utils.FileUtils;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.io.File;

public class DbOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = "DbOpenHelper";

    /**
     * File name passed to SQLiteOpenHelper; other code can use it to find the same database file.
     */
    public static final String DATABASE_NAME = "autoresponses.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs. A new version needs
     * its own constant, an upgradeToDBn method and a matching if block at the end of onUpgrade.
     * onCreate must also be changed to build the new layout directly.
     */
    private static final int DATABASE_VERSION = 21;

    /**
     * Version thresholds tested in onUpgrade. Each step runs when the stored version is below its
     * constant.
     */
    private static final int DB_VERSION_2 = 2;

    private static final int DB_VERSION_3 = 3;

    private static final int DB_VERSION_4 = 4;

    private static final int DB_VERSION_5 = 5;

    private static final int DB_VERSION_6 = 6;

    private static final int DB_VERSION_7 = 7;

    private static final int DB_VERSION_8 = 8;

    private static final int DB_VERSION_9 = 9;

    private static final int DB_VERSION_10 = 10;

    private static final int DB_VERSION_11 = 11;

    private static final int DB_VERSION_12 = 12;

    private static final int DB_VERSION_13 = 13;

    private static final int DB_VERSION_14 = 14;

    private static final int DB_VERSION_15 = 15;

    private static final int DB_VERSION_16 = 16;

    private static final int DB_VERSION_17 = 17;

    private static final int DB_VERSION_18 = 18;

    private static final int DB_VERSION_19 = 19;

    private static final int DB_VERSION_20 = 20;

    private static final int DB_VERSION_21 = 21;

    /**
     * Separator used to join column names into the comma lists of the table-rebuild INSERT ...
     * SELECT statements.
     */
    private static final String NEXT = ", ";

    /**
     * Name of the temporary table that the version 4 and version 6 rebuilds both use. Each rebuild
     * drops it at the end, so the name is free for the next one.
     */
    private static final String BACKUP_TBL = "backup";
    /**
     * Sending table from before version 15. Version 3 creates it, version 4 adds profile_id to it,
     * and version 15 copies it into sending_mms_v2 and drops it.
     */
    private static final String OLD_SENDING_TABLE_NAME = "sending_mms";

    /**
     * Settings keys that hold the pre-version-3 "current status" schedule. Only
     * execStatusTblUpdateToDB3 reads them.
     */
    private static final String CURRENT_STATUS_TYPE = "current_status_type";
    private static final String STATUS_TIME_FROM = "status_time_from";
    private static final String STATUS_TIME_TO = "status_time_to";

    /**
     * Values stored under CURRENT_STATUS_TYPE, matched in the switch in execStatusTblUpdateToDB3.
     */
    private static final int STATUS_TYPE_FROM_TO = 1;
    private static final int STATUS_TYPE_IN = 2;
    private static final int STATUS_TYPE_MANUAL = 3;

    /**
     * Kept so that callbacks can read resources and settings and start services. The upgrade steps
     * and init all depend on it.
     */
    private Context _context;

    /**
     * No cursor factory is passed (null). SQLiteOpenHelper opens the file lazily, so onCreate or
     * onUpgrade runs on the first database access, not here.
     */
    public DbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this._context = context;
    }

    /**
     * Builds the full current layout in one pass, so each table here must match what the whole
     * chain of upgrade steps produces. Fresh installs never run onUpgrade. Seeding (init) comes
     * only after every table exists, because the default rows go into several of them. The dynamic
     * menu refresh comes last so it can see the seeded menu.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Includes _type and _statusId, the columns that version 3 adds to older databases.
        db.execSQL("create table messages(_id integer primary key autoincrement, _type integer, _message text not null, _statusId integer );");

        db.execSQL("create table status_types(id integer primary key, name text not null);");

        db.execSQL(StatusesTbl.CREATE_TABLE);

        db.execSQL(ProfilersTbl.CREATE_TABLE);

        db.execSQL(ContactListsV2Tbl.CREATE_TABLE);

        db.execSQL(BlockListTbl.CREATE_TABLE);

        db.execSQL("create table menu(id integer primary key autoincrement, name text, subname text, icon blob, left_image integer, image blob, open_screen varchar(100), link varchar(500), category_id integer NOT NULL, static boolean NOT NULL, type integer, iabilling_sku varchar(300),iabilling_feature varchar(50),visible boolean NOT NULL default 1 );");

        db.execSQL("create table dynamic_menu(id integer primary key autoincrement, name text, show boolean);");

        db.execSQL("create table attachments(id integer primary key autoincrement, message_id integer, type integer, file_name varchar(80), url varchar(300));");

        // Already has the status_type, is_test_message and keywords columns that version 19 adds.
        // An upgraded database reaches the same columns through steps 15 and 19.
        db.execSQL("create table sending_mms_v2(_id integer primary key autoincrement, profile_id integer, lookup text default '', phone_number varchar(30), send_type integer, message integer, retry_index integer, due_time long, error_type integer, status integer, multipart_sent varchar(30), run_id long default 0, sending_time long,status_name text, status_type integer, is_test_message boolean NOT NULL default 0, keywords varchar(202) );");

        db.execSQL(SettingsTbl.CREATE_TABLE);

        db.execSQL("create table iabilling(id integer primary key autoincrement, name varchar(50), app_consts varchar(200) );");

        db.execSQL(GeneralSubscriptionTbl.CREATE_TABLE);

        db.execSQL(SubscriptionsTbl.CREATE_TABLE);

        db.execSQL(SubscribersTbl.CREATE_TABLE);

        // The keyword billing tables exist only when UiConst reports keyword support, and init
        // seeds them under the same check. The two checks must stay in step.
        if(UiConst.getHasKeywords(_context)) {
            db.execSQL("create table keywordiabilling(_id integer primary key autoincrement, google_sku varchar(50), period integer, count integer, price varchar(16), active boolean );");
            db.execSQL("create table keywordsubscriptions(_id integer primary key autoincrement, billing_id integer );");
        }

        // Same statement as upgradeToDB21, so new and upgraded databases both end with a logs
        // table.
        db.execSQL("create table logs(date long, logs text );");

        if (Log.IS_LOG) Log.i(TAG, "End creating DB. Default data initializing...");
        // Called with the open database handle from onCreate, before SQLiteOpenHelper finishes the
        // first open.
        init(db);
        if (Log.IS_LOG) Log.i(TAG, "End DB initializing.");

        DynamicMenuService.updateDynamicMenuData(_context, null);
    }

    /**
     * Seeds default rows into the newly created tables. Statuses are seeded first and profiles
     * later, and the keyword section runs only when keyword support is on. It writes through the
     * db handle it is given, so it can run inside onCreate.
     */
    public void init(SQLiteDatabase db) {
        DbHandler.initDefaultStatuses(_context, db);

        MenuCategoryTbl.initDefault(_context, db);

        MenuTbl.initDefault(_context, db);

        SettingsTbl.initDefault(_context, db);

        // Seeds the profilers table using the literal 1L as ProfilersTbl.initDefault's second
        // argument.
        ProfilersTbl.initDefault(db, 1L);

        IaBillingTbl.initDefault(_context, db);

        GeneralSubscriptionTbl.initDefault(_context, db);

        // Seeds keyword billing, adds the built-in keyword subscription, then stores the current
        // time under "build_in_keywords_start_time" in settings.
        if(UiConst.getHasKeywords(_context)) {
            KeywordIaBillingTbl.initDefault(_context, db);

            KeywordSubscriptionsTbl.addBuildInKeywordSubscription(db);

            SettingsHandler.getInstance(_context).saveInSettings("build_in_keywords_start_time", System.currentTimeMillis(), true);

            if (Log.IS_LOG) Log.i(TAG, "save BUILD_IN_KEYWORDS_START_TIME="+System.currentTimeMillis());
        }
    }

    /**
     * Decides which steps to run from oldVersion alone; newVersion is only logged. A database at
     * version 14 runs steps 15 through 21 in order. No step is keyed to version 9, so a database
     * below 10 goes straight from upgradeToDB8 to upgradeToDB10. The methods are declared out of
     * order, but the calls below fix the order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (Log.IS_LOG) Log.i(TAG, "onUpgrade oldVersion " + oldVersion + " newVersion " + newVersion);

        // Each check is a separate if, not an else-if, so every step above oldVersion runs. A
        // version 1 database passes through all of them.
        if(oldVersion < DB_VERSION_2) {
            upgradeToDB2(db);
        }

        if(oldVersion < DB_VERSION_3) {
            upgradeToDB3(db);
        }

        if(oldVersion < DB_VERSION_4) {
            upgradeToDB4(db);
        }

        if(oldVersion < DB_VERSION_5) {
            upgradeToDB5(db);
        }

        if(oldVersion < DB_VERSION_6) {
            upgradeToDB6(db);
        }

        if(oldVersion < DB_VERSION_7) {
            upgradeToDB7(db);
        }

        if(oldVersion < DB_VERSION_8) {
            upgradeToDB8(db);
        }

        // Covers databases at version 8 or 9.
        if(oldVersion < DB_VERSION_10) {
            upgradeToDB10(db);
        }

        if(oldVersion < DB_VERSION_11) {
            upgradeToDB11(db);
        }

        if(oldVersion < DB_VERSION_12) {
            upgradeToDB12(db);
        }

        if(oldVersion < DB_VERSION_13) {
            upgradeToDB13(db);
        }

        if(oldVersion < DB_VERSION_14) {
            upgradeToDB14(db);
        }

        if(oldVersion < DB_VERSION_15) {
            upgradeToDB15(db);
        }

        if(oldVersion < DB_VERSION_16) {
            upgradeToDB16(db);
        }

        if(oldVersion < DB_VERSION_17) {
            upgradeToDB17(db);
        }

        if(oldVersion < DB_VERSION_18) {
            upgradeToDB18(db);
        }

        if(oldVersion < DB_VERSION_19) {
            upgradeToDB19(db);
        }

        if(oldVersion < DB_VERSION_20) {
            upgradeToDB20(db);
        }

        if(oldVersion < DB_VERSION_21) {
            upgradeToDB21(db);
        }

        if (Log.IS_LOG) Log.i(TAG, "onUpgrade done.");

        // Runs after the last step, whatever the earlier steps logged as errors.
        AlarmRestartReceiver.sendUpgradeEvent(_context);
    }

    /**
     * Introduces the profilers table and moves the schedule columns out of statuses into profile
     * rows. profilers is created first because the statuses rebuild inserts into it. profile_id is
     * added last, to the old sending table.
     */
    private void upgradeToDB4(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_4 + " start.");

        try {
            db.beginTransaction();

            db.execSQL(ProfilersTbl.CREATE_TABLE);

            execMenuTblUpgradeToDB4(db);

            // Rebuilds statuses and, before dropping the old table, copies each active status's
            // times and dates into a new profilers row.
            execDropOldColumnsFromStatusesAndCopyToProfilers(db);

            // Gives the pre-version-15 sending table its profile_id column. Version 15 reads this
            // column when it copies rows into sending_mms_v2.
            db.execSQL("ALTER TABLE " + OLD_SENDING_TABLE_NAME + " ADD profile_id integer");

            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "Error upgrade DB to version " + DB_VERSION_4 + " : " + e.getMessage());
        }finally {
            db.endTransaction();
        }
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_4 + " finish.");
    }

    /**
     * Creates the settings table and fills its default row inside one transaction.
     */
    private void upgradeToDB5(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_5 + " start.");

        try {
            db.beginTransaction();

            db.execSQL(SettingsTbl.CREATE_TABLE);
            SettingsTbl.initDefault(_context, db);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "Error upgrade DB to version " + DB_VERSION_5 + " : " + e.getMessage());
        }finally {
            db.endTransaction();
        }
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_5 + " finish.");
    }

    /**
     * Renames profilers.id to _id by rebuilding the table, then recomputes end dates on the
     * rebuilt rows. The rename must come first because the recompute reads and updates by the new
     * id column.
     */
    private void upgradeToDB6(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_6 + " start.");

        try {
            db.beginTransaction();

            execRenameColumnInProfilersTable(db);

            updateStartEndDatesForWorkingProfilers(db);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "Error upgrade DB to version " + DB_VERSION_6 + " : " + e.getMessage());
        }finally {
            db.endTransaction();
        }
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_6 + " finish.");
    }

    /**
     * Adds the text_to_speech column to settings. Older rows get NULL there.
     */
    private void upgradeToDB7(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_7 + " start.");

        try {
            db.beginTransaction();

            db.execSQL("ALTER TABLE settings ADD text_to_speech boolean");

            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "Error upgrade DB to version " + DB_VERSION_7 + " : " + e.getMessage());
        }finally {
            db.endTransaction();
        }
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_7 + " finish.");
    }

    private void upgradeToDB8(SQLiteDatabase db) {
    }

    /**
     * Runs as two transactions in sequence: first the need_alarm and is_default columns are added,
     * then the default busy profile is created. The second block runs even if the first one logged
     * an error.
     */
    private void upgradeToDB10(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade table to version " + DB_VERSION_10 + " start.");

        try {
            db.beginTransaction();

            db.execSQL("ALTER TABLE profilers ADD need_alarm boolean");
            db.execSQL("ALTER TABLE profilers ADD is_default boolean");

            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "Error upgrade table DB to version " + DB_VERSION_10 + " : " + e.getMessage());
        }finally {
            db.endTransaction();
        }

        if (Log.IS_LOG) Log.i(TAG, "DB create default profile for version " + DB_VERSION_10 + " start.");
        try {
            db.beginTransaction();

            // The returned id is only logged.
            long profileId = DbHandler.initDefaultBusyProfile(_context, db);
            if (Log.IS_LOG)
                Log.i(TAG, "DB create default profile id=" + profileId);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "Error create default profile for version " + DB_VERSION_10 + " : " + e.getMessage());
        }finally {
            db.endTransaction();
        }


        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_10 + " finish.");
    }

    /**
     * Normalises is_default so that every profile not marked as default holds 0.
     */
    private void upgradeToDB11(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_11 + " start.");

        try {
            db.beginTransaction();

            ContentValues cv = new ContentValues();
            cv.put("is_default", 0);
            String whereNotDefaultProfile = "is_default IS NULL OR is_default = ?";
            // The where clause covers NULL and rows equal to the bound argument. Both kinds get
            // is_default 0; rows with any other value are left as they are.
            db.update("profilers", cv, whereNotDefaultProfile, new String[]{""});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "Error upgrade DB to version " + DB_VERSION_11 + " : " + e.getMessage());
        }finally {
            db.endTransaction();
        }
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_11 + " finish.");
    }

    /**
     * Touches no table. It renames the app's folder on external storage from the old folder name
     * to the folder FileUtils now returns.
     */
    private void upgradeToDB12(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_12 + " start.");

        //change old app dir to new default
        String oldAppName = "CallsAutoresponderFreeApplication/";
        String newAppName = "BusySMSTextMessagingFree/";
        // The two literals differ, so the rename block runs on every upgrade past version 12.
        if(!newAppName.equals(oldAppName)) {
            if (Log.IS_LOG) Log.i(TAG, "Change app dir=" + newAppName);
            try {
                File sdcardDir = Environment.getExternalStorageDirectory();

                File oldDir = new File(sdcardDir, oldAppName);

                // Target folder comes from FileUtils, so it follows whatever that helper resolves.
                File newDir = FileUtils.getApplicationFolder("", -1);

                if (Log.IS_LOG) Log.i(TAG, "Change app dir from " + oldDir.getName() + " to " + newDir.getName());
                // The boolean result of renameTo is not checked. Only exceptions reach the catch,
                // and they are only logged.
                oldDir.renameTo(newDir);
            }catch (Exception e) {
                if (Log.IS_LOG) Log.e(TAG, "Change app dir error=" + e.getMessage());
            }
            if (Log.IS_LOG) Log.i(TAG, "Change app dir DONE.");
        }

        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_12 + " finish.");
    }

    /**
     * Rebuilds the menu structure: drops dynamic_menu, empties menu, adds four columns, recreates
     * dynamic_menu and adds iabilling. All of this runs in one transaction. The seeding after the
     * transaction runs outside the try, so an exception there reaches onUpgrade.
     */
    private void upgradeToDB13(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_13 + " start.");

        try {
            db.beginTransaction();

            db.execSQL("DROP TABLE dynamic_menu");
            // Menu rows are cleared rather than migrated; MenuTbl.initDefault refills them below.
            db.execSQL("delete from menu");

            db.execSQL("ALTER TABLE menu ADD type integer");
            db.execSQL("ALTER TABLE menu ADD iabilling_sku varchar(300)");
            db.execSQL("ALTER TABLE menu ADD iabilling_feature varchar(50)");
            // NOT NULL with default 1 is allowed by ALTER TABLE only because a default is given.
            // Existing rows get 1.
            db.execSQL("ALTER TABLE menu ADD visible boolean NOT NULL default 1");

            db.execSQL("create table dynamic_menu(id integer primary key autoincrement, name text, show boolean);");

            db.execSQL("create table iabilling(id integer primary key autoincrement, name varchar(50), app_consts varchar(200) );");

            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "Error upgrade DB to version " + DB_VERSION_13 + " : " + e.getMessage());
        }finally {
            db.endTransaction();
        }


        // Categories are seeded before menu items, then billing. The dynamic menu is refreshed
        // last, once the menu table is full again.
        MenuCategoryTbl.initDefault(_context, db);

        MenuTbl.initDefault(_context, db);

        IaBillingTbl.initDefault(_context, db);

        DynamicMenuService.updateDynamicMenuData(_context, null);

        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_13 + " finish.");
    }

    /**
     * Adds statuses.subscription_id outside any transaction. A failing ALTER is only logged.
     */
    private void upgradeToDB17(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_17 + " start.");

        try {
            StringBuilder sqlSt = new StringBuilder();
            sqlSt.append("ALTER TABLE ").append("statuses").append(" ADD ").append("subscription_id").append(" int");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG)
                Log.i(TAG, "Run sql:" + sqlSt.toString());

        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "upgradeToDB17 Exception : " + e.getMessage(), e);
        }

        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_17 + " finish.");
    }

    /**
     * Gives upgraded databases the logs table that onCreate builds for new ones.
     */
    private void upgradeToDB21(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_21 + " start.");

        try {
            db.execSQL("create table logs(date long, logs text );");
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "upgradeToDB21 Exception : " + e.getMessage(), e);
        }

        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_21 + " finish.");
    }

    /**
     * Adds two settings columns and menu.subname, then rewrites block list phone fields. One try
     * block covers them all, so the first failing statement skips every statement after it,
     * including the phone rewrite.
     */
    private void upgradeToDB20(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_20 + " start.");

        try {
            StringBuilder sqlSt = new StringBuilder();
            sqlSt.append("ALTER TABLE ").append("settings").append(" ADD ")
                    .append("replay_from_number").append(" varchar(22)");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            sqlSt.delete(0, sqlSt.length());
            sqlSt.append("ALTER TABLE ").append("settings").append(" ADD ")
                    .append("dual_sim_mode_on").append(" boolean");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            sqlSt.delete(0, sqlSt.length());
            sqlSt.append("ALTER TABLE ").append("menu").append(" ADD ")
                    .append("subname").append(" text");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            updateListsPhoneToInternationalFormat(db);

        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "upgradeToDB20 Exception : " + e.getMessage(), e);
        }

        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_20 + " finish.");
    }
    /**
     * Rewrites each non-empty phone, start_range and end_range with the value just read, row by
     * row. Empty fields are not put into the update, so they keep their stored value; a row with
     * all three empty is not updated.
     */
    private void updateListsPhoneToInternationalFormat(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG,"updateListsPhoneToInternationalFormat");

        Cursor cursor = null;
        try {
            // Reads by position, so the indexes below depend on the column order of
            // BlockListTbl.ALL_COLUMNS: 0 is the id, and 2, 3 and 4 are phone, start and end of
            // range.
            cursor = db.query(BlockListTbl.TABLE_NAME, BlockListTbl.ALL_COLUMNS, null, null, null, null, null);

            if (cursor == null) {
                return; //EXIT point
            }

            if (Log.IS_LOG)
                Log.i(TAG, "updateBlackListPhonesToInternationalFormat found "+cursor.getCount() + " rows for update.");

            while (cursor.moveToNext()) {

                int id = cursor.getInt(0);
                String phone = cursor.getString(2);
                String startRange = cursor.getString(3);
                String endRange = cursor.getString(4);

                if (Log.IS_LOG)
                    Log.i(TAG, "next id=" + id + " phone=" + phone + " startRange="+startRange+" endRange="+endRange);

                ContentValues values = new ContentValues();

                if(!TextUtils.isEmpty(phone)) values.put("phone", phone);
                if(!TextUtils.isEmpty(startRange))values.put("start_range", startRange);
                if(!TextUtils.isEmpty(endRange)) values.put("end_range", endRange);

                // Updates one row at a time by id while the cursor is still open on the same
                // table.
                if (values.size() > 0) db.update(BlockListTbl.TABLE_NAME, values, BlockListTbl.WHERE_ID, new String[]{String.valueOf(id)});
            }
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "updateBlackListPhonesToInternationalFormat exception:" + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds three sending_mms_v2 columns, profilers.is_temporary and two settings columns, then
     * backfills profilers. Like the other single-try steps, an exception skips everything after
     * the failing statement.
     */
    private void upgradeToDB19(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_19 + " start.");

        try {
            StringBuilder sqlSt = new StringBuilder();
            sqlSt.append("ALTER TABLE ").append("sending_mms_v2").append(" ADD ")
                    .append("status_type").append(" integer");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            sqlSt.delete(0, sqlSt.length());
            // NOT NULL with default 0 lets SQLite add the column to a table that already has rows;
            // existing sending rows read as not test messages.
            sqlSt.append("ALTER TABLE ").append("sending_mms_v2").append(" ADD ")
                    .append("is_test_message").append(" boolean NOT NULL default 0");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            sqlSt.delete(0, sqlSt.length());
            sqlSt.append("ALTER TABLE ").append("sending_mms_v2").append(" ADD ")
                    .append("keywords").append(" varchar(202)");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            sqlSt.delete(0, sqlSt.length());
            sqlSt.append("ALTER TABLE ").append("profilers").append(" ADD ")
                    .append("is_temporary").append(" boolean NOT NULL default 0");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            sqlSt.delete(0, sqlSt.length());
            sqlSt.append("ALTER TABLE ").append("settings").append(" ADD ")
                    .append("once_in_min").append(" integer");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            sqlSt.delete(0, sqlSt.length());
            sqlSt.append("ALTER TABLE ").append("settings").append(" ADD ")
                    .append("speech_rate").append(" integer");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            ContentValues cv = new ContentValues();
            cv.put("working_now", 0);
            // Only rows with NULL working_now get 0; rows that already hold a value are left
            // alone.
            db.update("profilers", cv, "working_now IS NULL", null);

            // Runs last in this step, after profilers.is_temporary and the working_now backfill.
            insertSenderTypeForexistingProfilers(db);

        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "upgradeToDB19 Exception : " + e.getMessage(), e);
        }

        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_19 + " finish.");
    }

    /**
     * Adds two keyword flags to settings and profilers.sender_type. Version 19 later fills
     * sender_type for existing profiles.
     */
    private void upgradeToDB18(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_18 + " start.");

        try {
            StringBuilder sqlSt = new StringBuilder();
            sqlSt.append("ALTER TABLE ").append("settings").append(" ADD ")
                    .append("silent_keyword").append(" boolean");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            sqlSt.delete(0, sqlSt.length());
            sqlSt.append("ALTER TABLE ").append("settings").append(" ADD ")
                    .append("vibrate_off_keyword").append(" boolean");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            sqlSt.delete(0, sqlSt.length());
            sqlSt.append("ALTER TABLE ").append("profilers").append(" ADD ")
                    .append("sender_type").append(" integer");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "upgradeToDB17 Exception : " + e.getMessage(), e);
        }

        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_18 + " finish.");
    }

    /**
     * Runs on profiles that are not default and not temporary, with the
     * argument set to 1. A profile with a non-empty end date gets sender type 1; every other
     * profile gets 2.
     */
    private void insertSenderTypeForexistingProfilers(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG,"insertSenderTypeForexistingProfilers");

        Cursor cursor = null;
        try {
            cursor = db.query(ProfilersTbl.TABLE_NAME, ProfilersTbl.COLUMNS_ALL_DATA, ProfilersTbl.WHERE_NOT_DEFAULT_AND_NOT_TEMPORARY, new String[]{String.valueOf(1)}, null, null, null);

            if (cursor == null) {
                return; //EXIT point
            }

            if (Log.IS_LOG)
                Log.i(TAG, "insertSenderTypeForexistingProfilers found "+cursor.getCount() + " profilers for update.");

            while (cursor.moveToNext()) {

                // Builds a Profile from the full-data columns so getEndDate and getId can be read.
                Profile next = ProfilersTbl.createProfile(cursor);

                // profiles with an end date get sender type 1, others 2
                int senderType = 2;
                if(!TextUtils.isEmpty(next.getEndDate())) {
                    senderType = 1;
                }

                if (Log.IS_LOG)Log.i(TAG, "set senderType="+senderType+" for profile id="+next.getId());

                ContentValues values = new ContentValues();
                values.put("sender_type", senderType);
                // Writes by _id, one profile at a time; rows outside the query's filter keep a
                // NULL sender_type.
                db.update(ProfilersTbl.TABLE_NAME, values, ProfilersTbl.WHERE_ID, new String[]{String.valueOf(next.getId())});
            }
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "insertSenderTypeForexistingProfilers exception:" + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs without a transaction. It reseeds billing, adds the three subscription tables and the
     * profilers columns, backfills them, adds six statuses columns and reseeds the menu. The
     * ALTERs must run before the updates that write the new columns. An update naming a missing
     * column throws, and the shared try would then skip the rest of the step.
     */
    private void upgradeToDB16(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_16 + " start.");

        try {

            // Billing rows are replaced, not migrated: the table is emptied and filled again from
            // defaults.
            db.execSQL("delete from iabilling");
            IaBillingTbl.initDefault(_context, db);

            db.execSQL(SubscriptionsTbl.CREATE_TABLE);
            db.execSQL(SubscribersTbl.CREATE_TABLE);

            db.execSQL(GeneralSubscriptionTbl.CREATE_TABLE);
            // The general subscription table is seeded right after it is created.
            GeneralSubscriptionTbl.initDefault(_context, db);

            StringBuilder sqlSt = new StringBuilder();
            sqlSt.append("ALTER TABLE ").append("profilers").append(" ADD ").append("status_type").append(" int");
            db.execSQL(sqlSt.toString());

            sqlSt.delete(0, sqlSt.length());

            sqlSt.append("ALTER TABLE ").append("profilers").append(" ADD ").append("working_now").append(" boolean");
            db.execSQL(sqlSt.toString());

            // Needs profilers.status_type to exist, so it follows the ALTER above.
            updateStatusTypeInProfilersTable(db);

            // Needs working_now to exist. It sets false on every profile.
            updateNewDefaultValuesInProfilersTable(db);

            sqlSt.delete(0, sqlSt.length());
            sqlSt.append("ALTER TABLE ").append("statuses").append(" ADD ").append("keywords").append(" varchar(202)");
            db.execSQL(sqlSt.toString());

            sqlSt.delete(0, sqlSt.length());
            // NOT NULL with default FALSE gives each existing status a defined value, so readers
            // never see NULL in these flags.
            sqlSt.append("ALTER TABLE ").append("statuses").append(" ADD ").append("send_opt_in").append(" boolean NOT NULL default FALSE");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            sqlSt.delete(0, sqlSt.length());
            sqlSt.append("ALTER TABLE ").append("statuses").append(" ADD ").append("add_legal_text").append(" boolean NOT NULL default FALSE");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            sqlSt.delete(0, sqlSt.length());
            sqlSt.append("ALTER TABLE ").append("statuses").append(" ADD ").append("add_privacy_policy").append(" boolean NOT NULL default FALSE");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            sqlSt.delete(0, sqlSt.length());
            sqlSt.append("ALTER TABLE ").append("statuses").append(" ADD ").append("add_signature").append(" boolean NOT NULL default FALSE");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            sqlSt.delete(0, sqlSt.length());
            sqlSt.append("ALTER TABLE ").append("statuses").append(" ADD ").append("add_opt_out").append(" boolean NOT NULL default FALSE");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            // Menu rows are emptied and filled again from MenuTbl defaults, the same way as in
            // version 13.
            db.execSQL("delete from menu");
            MenuTbl.initDefault(_context, db);

        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "upgradeToDB16 Exception : " + e.getMessage(), e);
        }

        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_16 + " finish.");
    }

    /**
     * Copies each status's type into profilers.status_type for every profile that points at that
     * status. For example, status 3 with type 2 gives status_type 2 to all profiles with status_id
     * 3. A profile whose status_id matches no status keeps NULL.
     */
    private void updateStatusTypeInProfilersTable(SQLiteDatabase db) {
        Cursor cursor = null;
        if (Log.IS_LOG) Log.i(TAG,"updateStatusesNames");
        try {
            // Reads by position: index 0 is the status id and index 1 the type, following
            // StatusesTbl.COLUMNS_ID_TYPE.
            cursor = db.query(StatusesTbl.TABLE_NAME, StatusesTbl.COLUMNS_ID_TYPE, null, null, null, null, null);

            if (cursor == null) {
                return; //EXIT point
            }

            while (cursor.moveToNext()) {

                int statusId = cursor.getInt(0);
                int type = cursor.getInt(1);

                ContentValues values = new ContentValues();
                values.put("status_type", type);
                db.update(ProfilersTbl.TABLE_NAME, values, ProfilersTbl.WHERE_STATUS_ID, new String[]{String.valueOf(statusId)});
            }
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "updateStatusesNames exception:" + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A null where clause makes the update hit every profiles row.
     */
    private void updateNewDefaultValuesInProfilersTable(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("working_now", false);
        // Returns the number of rows changed. The value is only logged.
        int rows = db.update("profilers", cv, null, null);
        if (Log.IS_LOG) Log.i(TAG, "Update HAS_KEYWORDS and WORKING_NOW in rows count="+rows);
    }

    /**
     * Moves sending history into the new sending_mms_v2 table, fills each row's status_name, adds
     * profilers.last_run_id and three settings flags, and inserts a menu item, all in one
     * transaction. The finally block logs "finish" whether or not the work succeeded.
     */
    private void upgradeToDB15(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_15 + " start.");

        // The ten columns shared by the old and new sending tables, in the same order on both
        // sides of the INSERT ... SELECT. The old id is not among them, so copied rows get new _id
        // values.
        String oldSendingTblColumns = " profile_id, lookup, phone_number, send_type, message, retry_index, due_time, error_type, status, multipart_sent";

        try {
            db.beginTransaction();

            // The version 15 layout; version 19 adds status_type, is_test_message and keywords.
            db.execSQL("create table sending_mms_v2(_id integer primary key autoincrement, profile_id integer, lookup text default '', phone_number varchar(30), send_type integer, message integer, retry_index integer, due_time long, error_type integer, status integer, multipart_sent varchar(30), run_id long default 0, sending_time long,status_name text );");

            StringBuilder sqlSt = new StringBuilder();
            // The target list adds sending_time and the source list adds due_time. The old due
            // time therefore becomes the initial sending time, and run_id falls back to its
            // default of 0.
            sqlSt.append("INSERT INTO ").append("sending_mms_v2").append("(").append(oldSendingTblColumns)
                    .append(",sending_time )").
                    append(" SELECT ").append(oldSendingTblColumns)
                    .append(", due_time FROM ").append(DbOpenHelper.OLD_SENDING_TABLE_NAME);
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            // The old table is dropped before status names are filled. updateStatusesNames reads
            // only the new table.
            db.execSQL("DROP TABLE "+DbOpenHelper.OLD_SENDING_TABLE_NAME);

            // Must run after the copy, since it walks the new sending rows and needs their
            // profile_id.
            updateStatusesNames(db);

            sqlSt.delete(0, sqlSt.length());
            // Existing profiles get last_run_id 0 from the column default.
            sqlSt.append("ALTER TABLE ").append("profilers").append(" ADD ").append("last_run_id").append("  integer default 0");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            sqlSt.delete(0, sqlSt.length());
            sqlSt.append("ALTER TABLE ").append("settings").append(" ADD ").append("only_personalised").append(" boolean ");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            sqlSt.delete(0, sqlSt.length());
            sqlSt.append("ALTER TABLE ").append("settings").append(" ADD ").append("even_answered").append(" boolean ");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            sqlSt.delete(0, sqlSt.length());
            sqlSt.append("ALTER TABLE ").append("settings").append(" ADD ").append("not_replay_emergency").append(" boolean ");
            db.execSQL(sqlSt.toString());
            if (Log.IS_LOG) Log.i(TAG, "Run sql:"+sqlSt.toString());

            //add Copy DB menu item
            MenuData copyDbItem = new MenuData(_context.getString(R.string.menu_copy_db), R.drawable.ic_menu_help, 5, false, true, "");
            // MenuTbl.getContentValues is given db, so it reads or writes through the same handle,
            // inside the open transaction.
            db.insert(MenuTbl.TABLE_NAME, null, MenuTbl.getContentValues(copyDbItem, db));
            if (Log.IS_LOG) Log.i(TAG, "Added copyDb menu data.");

            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "upgradeToDB15 Exception : " + e.getMessage());
        }finally {
            db.endTransaction();
            if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_15 + " finish.");
        }

    }

    /**
     * Stores, for each sending row, the name of the status behind its profile. A row whose profile
     * points at status 4, named "Busy", gets status_name "Busy". The name is copied onto each row,
     * so history keeps a readable label later.
     */
    private void updateStatusesNames(SQLiteDatabase db) {
        Cursor cursor = null;
        if (Log.IS_LOG) Log.i(TAG,"updateStatusesNames");
        try {
            // Reads by position: index 0 is the sending id, index 1 the profile id, as listed in
            // SendingMessagesTbl.COLUMNS_ID_PROFILEID.
            cursor = db.query(SendingMessagesTbl.TABLE_NAME, SendingMessagesTbl.COLUMNS_ID_PROFILEID, null, null, null, null, null);

            if (cursor == null) {
                return; //EXIT point
            }

            while (cursor.moveToNext()) {

                long sendId = cursor.getLong(0);
                long profileId = cursor.getLong(1);

                int statusId = ProfilersTbl.getStatusIdByProfileId(db, profileId);
                String statusName = StatusesTbl.getStatusNameById(db, statusId);
                if (Log.IS_LOG) Log.i(TAG, "updateStatusesNames next send id=" + sendId+" statusId="+statusId+" statusName="+statusName);
                // TextUtils.isEmpty is true for both null and "", so a missing status name or an
                // empty one is replaced by the status_was_deleted string.
                if(TextUtils.isEmpty(statusName)) statusName = _context.getString(R.string.status_was_deleted);

                ContentValues values = new ContentValues();
                values.put("status_name", statusName);
                // Updates one row at a time by id while the cursor over the same table stays open.
                db.update(SendingMessagesTbl.TABLE_NAME, values, SendingMessagesTbl.WHERE_ID, new String[]{String.valueOf(sendId)});
            }
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "updateStatusesNames exception:" + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Copies contact_lists into contact_lists_2 without the old id, drops the old table and adds
     * two repeat flags to profilers. The steps share one transaction. The finally block closes the
     * cursor before ending the transaction.
     */
    private void upgradeToDB14(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_14 + " start.");

        Cursor cursor = null;
        // Read by index: id is at 0 and is not copied, and indexes 1 to 5 map to the new columns
        // below.
        String[] oldContactColumns = new String[]{"id", "status_id", "type",
                "lookup", "display_name", "message_id"};

        try {
            db.beginTransaction();

            db.execSQL(ContactListsV2Tbl.CREATE_TABLE);

            cursor = db.query("contact_lists", oldContactColumns, null, null, null, null, null);

            if(cursor!=null){

                while (cursor.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    cv.put("status_id", cursor.getInt(1));
                    cv.put("type", cursor.getInt(2));
                    cv.put("lookup", cursor.getString(3));
                    cv.put("display_name", cursor.getString(4));
                    cv.put("message_id", cursor.getInt(5));
                    // The insert returns the new row id, or -1 if it fails; either value is only
                    // logged.
                    long newId = db.insert("contact_lists_2", null, cv);
                    if (Log.IS_LOG) Log.i(TAG, "Copy contact data newId="+newId);
                }
            }

            // Dropped after the copy loop, so the cursor has read every row before its table goes.
            db.execSQL("DROP TABLE contact_lists");

            db.execSQL("ALTER TABLE profilers ADD repeat_monthly boolean");

            db.execSQL("ALTER TABLE profilers ADD repeat_yearly boolean");

            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "upgradeToDB14 Exception : " + e.getMessage());
        }finally {
            if(cursor!=null) {
                cursor.close();
            }
            db.endTransaction();
            if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_14 + " finish.");
        }

    }

    /**
     * Changes profilers.id to _id by rebuilding: the rows are copied into a temporary table with
     * the new layout, the old table is dropped and recreated, and the rows are copied back. The
     * two column lists differ only in their first entry, so for each row id is copied into _id.
     * Callers supply the transaction.
     */
    private void execRenameColumnInProfilersTable(SQLiteDatabase db) {
        String commonColumns = "status_id" + NEXT + "is_active" + NEXT + "start_time" + NEXT
                + "end_time" + NEXT + "start_date" + NEXT + "end_date" + NEXT
                + "is_repeat" + NEXT + "repeat_0" + NEXT + "repeat_1" + NEXT + "repeat_2" + NEXT
                + "repeat_3" + NEXT + "repeat_4" + NEXT + "repeat_5" + NEXT + "repeat_6";

        String oldColumns = "id" + NEXT + commonColumns;
        String newColumns = "_id" + NEXT + commonColumns;

        // The temporary table takes ProfilersTbl.CREATE_STATEMENT, so it already has _id and the
        // final columns.
        String createBackUpTbl = "CREATE TEMPORARY TABLE " + BACKUP_TBL + " " + ProfilersTbl.CREATE_STATEMENT;
        String insertToBackUpTbl = "INSERT INTO " + BACKUP_TBL + " (" + newColumns + ") SELECT " + oldColumns + " FROM profilers";
        // The insert lists no target columns. The table is rebuilt in its version 6 layout,
        // ProfilersTbl.CREATE_STATEMENT, whose column order newColumns follows; later steps add
        // the other columns.
        String insertToOriginTbl = "INSERT INTO profilers SELECT " + newColumns + " FROM " + BACKUP_TBL;

        if (Log.IS_LOG) Log.i(TAG, "EXEC "+createBackUpTbl);
        db.execSQL(createBackUpTbl);

        if (Log.IS_LOG) Log.i(TAG, "EXEC "+insertToBackUpTbl);
        db.execSQL(insertToBackUpTbl);

        // The original table is dropped only after its rows are safe in the temporary table.
        db.execSQL("DROP TABLE profilers");

        db.execSQL("create table profilers " + ProfilersTbl.CREATE_STATEMENT);

        if (Log.IS_LOG) Log.i(TAG, "EXEC "+insertToOriginTbl);
        db.execSQL(insertToOriginTbl);
        // Dropping the backup frees BACKUP_TBL, which the version 4 statuses rebuild also creates.
        db.execSQL("DROP TABLE " + BACKUP_TBL + ";");

    }

    /**
     * Recomputes end_date for every profile from its start time, start date and repeat flags, then
     * writes only end_date back by id.
     */
    private void updateStartEndDatesForWorkingProfilers(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG, "update start and end dates for working profilers.");
        Cursor cursor = null;
        try {
            cursor = db.query(ProfilersTbl.TABLE_NAME, ProfilersTbl.COLUMNS_ALL_DATA, null, null, null, null, null);

            if (cursor != null) {

                while (cursor.moveToNext()) {

                    Profile profileForUpdate = ProfilersTbl.createProfile(cursor);
                    if (Log.IS_LOG) Log.i(TAG, "next profile for update " + profileForUpdate.descString());

                    int[] startTime = profileForUpdate.getStartTimeArr();

                    // Start date and time become a millisecond value, and getTimeMillisecInDay
                    // then combines that with the parsed start time array.
                    long startTimeMillis = Utils.getTimeMillisec(profileForUpdate.getStartTimeStr(), profileForUpdate.getStartDate());
                    long startMillis = Utils.getTimeMillisecInDay(startTime, startTimeMillis);

                    // Chooses the end offset. A profile with a repeat flag keeps 0. A
                    // non-repeating profile without day repeats uses the start-of-day millis. One
                    // with day repeats uses Utils.getCorrectEndStatusDay.
                    long endTimeDiff = 0;
                    if (!profileForUpdate.hasRepeat()) {
                        if (!profileForUpdate.hasRepeatByDays()) {
                            endTimeDiff = startMillis;
                        } else {
                            endTimeDiff = Utils.getCorrectEndStatusDay(profileForUpdate, startTimeMillis, startMillis);
                        }
                    }

                    // Applies the chosen offset to the Profile object; only its end date is then
                    // saved.
                    Utils.setEndDayToProfile(profileForUpdate, endTimeDiff);

                    ContentValues cv = new ContentValues();
                    cv.put("end_date", profileForUpdate.getEndDate());
                    db.update(ProfilersTbl.TABLE_NAME, cv, ProfilersTbl.WHERE_ID, new String[]{String.valueOf(profileForUpdate.getId())});
                    if (Log.IS_LOG) Log.i(TAG, "next profile ufter update " + profileForUpdate.descString());
                }
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.i(TAG, "upgrade default values MessagesTbl exception: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Rebuilds statuses with the columns StatusesTbl.CREATE_STATEMENT declares, keeping five.
     * Before dropping the old table, it copies the schedule of each active status into profilers.
     * That copy must run while the old table and its time and date columns still exist. Both
     * INSERTs list no target columns, so the five names must match the column order of
     * CREATE_STATEMENT.
     */
    private void execDropOldColumnsFromStatusesAndCopyToProfilers(SQLiteDatabase db) {
        String statusesColumns = "id"+NEXT+"type"+NEXT+"name"+NEXT+"message_id"+NEXT+"is_default";

        String createBackUpTbl = "CREATE TEMPORARY TABLE " + BACKUP_TBL + " " + StatusesTbl.CREATE_STATEMENT;
        String insertToBackUpTbl = "INSERT INTO " + BACKUP_TBL + " SELECT " + statusesColumns + " FROM statuses";
        String insertToOriginTbl = "INSERT INTO statuses SELECT " + statusesColumns + " FROM " + BACKUP_TBL;

        if (Log.IS_LOG) Log.i(TAG, "EXEC "+createBackUpTbl);
        db.execSQL(createBackUpTbl);

        if (Log.IS_LOG) Log.i(TAG, "EXEC "+insertToBackUpTbl);
        db.execSQL(insertToBackUpTbl);

        // Must come before the DROP below, because it queries the time and date columns of the old
        // statuses table.
        copyTimeDateColumnsToProfilersDb(db);

        db.execSQL("DROP TABLE statuses");

        db.execSQL("create table statuses " + StatusesTbl.CREATE_STATEMENT);

        if (Log.IS_LOG) Log.i(TAG, "EXEC "+insertToOriginTbl);
        db.execSQL(insertToOriginTbl);
        db.execSQL("DROP TABLE " + BACKUP_TBL + ";");
    }


    /**
     * Creates one profiles row for each status matched by StatusesTbl.WHERE_OLD_IS_ACTIVE,
     * carrying over its times and dates. The status that settings marks as current keeps its
     * stored dates and is activated once the row exists, if still active. All other statuses get
     * dates recomputed against the same "now" for every row.
     */
    private void copyTimeDateColumnsToProfilersDb(SQLiteDatabase db) {
        Cursor cursor  = null;
        long now = System.currentTimeMillis();
        try {
            cursor = db.query("statuses", new String[]{"id", "start_time", "start_date", "end_time", "end_date"}, StatusesTbl.WHERE_OLD_IS_ACTIVE, null, null, null, null);

            if (cursor != null) {
                if (Log.IS_LOG) Log.i(TAG, "copyTimeDateColumnsToProfilersDb ..");

                // One ContentValues object is reused for every row and cleared after each insert,
                // so keys from one row never carry into the next.
                ContentValues cv = new ContentValues();
                while (cursor.moveToNext()) {
                    boolean isActive = true;
                    boolean activateNow = false;
                    int currentStatusId = SettingsHandler.getInstance(_context).getIntFromSettings(SettingsHandler.CURRENT_OLD_STATUS_ID, -1);

                    Profile profile = new Profile();
                    profile.setStatusId(cursor.getInt(0));
                    profile.setStartTime(cursor.getString(1));
                    profile.setStartDate(cursor.getString(2));

                    profile.setEndTime(cursor.getString(3));
                    profile.setEndDate(cursor.getString(4));

                    // The match decides between keeping the stored dates (current status) and
                    // recomputing them from now (any other status).
                    if(profile.getStatusId() == currentStatusId) {
                        if (Log.IS_LOG) Log.i(TAG, "use for this profile data from old status table.");
                        activateNow = true;
                    } else {
                        long[] startEndDays = Utils.getCorrectStartAndEndStatusDay(profile, now);
                        Utils.setStartEndDaysToProfile(profile, startEndDays);
                    }

                    long endProfileTime = Utils.getTimeMillisec(profile.getEndTimeStr(), profile.getEndDate());
                    // A profile ends up inactive when its end is at or before now, or when
                    // Utils.isNow holds for it. For example, an end of 10:00 read at 10:30 gives
                    // is_active false.
                    if (endProfileTime <= now || Utils.isNow(endProfileTime, now)) {
                        isActive = false;
                    }

                    cv.put("status_id", profile.getStatusId());
                    cv.put("is_active", isActive);

                    cv.put("start_time", profile.getStartTimeStr());
                    cv.put("start_date", profile.getStartDate());

                    cv.put("end_time", profile.getEndTimeStr());
                    cv.put("end_date", profile.getEndDate());

                    // Migrated profiles start with no repeat days and is_repeat false, whatever
                    // the old status held.
                    cv.put("repeat_0", false);
                    cv.put("repeat_1", false);
                    cv.put("repeat_2", false);
                    cv.put("repeat_3", false);
                    cv.put("repeat_4", false);
                    cv.put("repeat_5", false);
                    cv.put("repeat_6", false);

                    cv.put("is_repeat", false);

                    long insert_id = db.insert("profilers", null, cv);
                    if (Log.IS_LOG) Log.i(TAG, "create new profile id=" + insert_id+" for status id="+profile.getStatusId()
                            +" start time="+profile.getStartTimeStr()+" start date="+ profile.getStartDate()
                            +" end time="+profile.getEndTimeStr()+" end date="+ profile.getEndDate());

                    cv.clear();

                    // Activation needs both flags: a current status whose end has already passed
                    // gets a row but is not activated. The row id is cast to int for
                    // StatusHandler.
                    if(activateNow && isActive) {
                        StatusHandler.activateProfile(_context, (int) insert_id);
                    }
                }
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.i(TAG, "upgrade default values MessagesTbl exception: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Points menu row 1 at the set-status entry. It takes the title from menu_set_status and the
     * screen class from set_first_activity_class. When no row has id 1 the count is 0 and nothing
     * changes.
     */
    private void execMenuTblUpgradeToDB4(SQLiteDatabase db) {
        String listOfStatusesMenuStr = _context.getString(R.string.menu_set_status);
        String setProfileClassName = _context.getResources().getString(R.string.set_first_activity_class);
        if (Log.IS_LOG) Log.i(TAG, "execMenuTblUpgradeToDB4 set setProfileClassName to "+setProfileClassName);

        ContentValues cv = new ContentValues();
        cv.put("name", listOfStatusesMenuStr);
        cv.put("open_screen", setProfileClassName);

        int count = db.update(MenuTbl.TABLE_NAME, cv, MenuTbl.WHERE_ID, new String[]{String.valueOf(1)});
        if (Log.IS_LOG) Log.i(TAG, "the number of rows affected "+count);
    }

    /**
     * Adds status_types, the new statuses and messages columns, attachments and the first sending
     * table, all in one transaction. The status columns come before the type default, because that
     * update writes statuses.type.
     */
    private void upgradeToDB3(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_3 + " start.");

        try {
            db.beginTransaction();

            db.execSQL("create table status_types(id integer primary key, name text not null);");

            execStatusTblUpdateToDB3(db);

            execMessagesTblUpdateToDB3(db);

            // Runs after execStatusTblUpdateToDB3 has added the type column. Every existing status
            // gets type 1.
            db.execSQL(insertDefaultReplTypeToDB3());

            db.execSQL("create table attachments(id integer primary key autoincrement, message_id integer, type integer, file_name varchar(80), url varchar(300));");

            if (Log.IS_LOG) Log.i(TAG, "Create old sending messages table sql="+"create table sending_mms(id integer primary key autoincrement, lookup text default '', phone_number varchar(30), send_type integer, message integer, retry_index integer, due_time long, error_type integer, status integer, multipart_sent varchar(30) );");
            // This is the old table and layout, without profile_id or the later columns. Version 4
            // adds profile_id; version 15 copies it into sending_mms_v2.
            db.execSQL("create table sending_mms(id integer primary key autoincrement, lookup text default '', phone_number varchar(30), send_type integer, message integer, retry_index integer, due_time long, error_type integer, status integer, multipart_sent varchar(30) );");

            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "Error upgrade DB to version " + DB_VERSION_3 + " : " + e.getMessage());
        }finally {
            db.endTransaction();
        }
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_3 + " finish.");
    }

    /**
     * Builds "update statuses set type=1" with no where clause, so it covers every row.
     */
    private String insertDefaultReplTypeToDB3() {
        StringBuilder insertDefaultReplayType = new StringBuilder();
        insertDefaultReplayType.append("update ").append("statuses")
                .append(" set ").append("type").append("=").append(1);
        return insertDefaultReplayType.toString();
    }

    /**
     * Adds _type (default 1) and _statusId to messages, then links each message to a status. The
     * lookup tries statuses by message id first, then contact lists. The ALTERs sit outside the
     * local try, so a failure there reaches upgradeToDB3's catch and skips the rest of that step.
     * Status types are seeded after the loop even if the loop logged an error.
     */
    private void execMessagesTblUpdateToDB3(SQLiteDatabase db) {
        StringBuilder sqlSt = new StringBuilder();
        sqlSt.append("ALTER TABLE ").append("messages").append(" ADD ").
                append("_type").append(" integer DEFAULT ").append(1);
        db.execSQL(sqlSt.toString());
        if (Log.IS_LOG) Log.i(TAG, "next upgrade MessagesTbl sql:"+sqlSt.toString());

        StringBuilder sqlAddStatusId = new StringBuilder();
        sqlAddStatusId.append("ALTER TABLE ").append("messages").append(" ADD ").
                append("_statusId").append(" integer");
        db.execSQL(sqlAddStatusId.toString());
        if (Log.IS_LOG) Log.i(TAG, "next upgrade MessagesTbl sql:"+sqlAddStatusId.toString());

        Cursor cursor = null;
        try {
            cursor = db.query("messages", new String[] {"_id"}, null, null, null, null, null);
            if(cursor != null) {
                if (Log.IS_LOG) Log.i(TAG, "upgrade default values MessagesTbl");
                ContentValues cv = new ContentValues();
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);

                    int status_id = StatusesTbl.getStatusIdByMessageId(db, id);
                    // A negative id from the statuses lookup means no status owns the message. The
                    // contact lists are searched next, and their result is stored as it comes.
                    if(status_id < 0) {
                        status_id = ContactListsV2Tbl.getStatusIdByMessageId(db, id);
                    }

                    cv.put("_statusId", status_id);
                    // The same ContentValues is cleared after each update so only _statusId is
                    // ever written.
                    db.update(MessagesTbl.TABLE_NAME, cv, MessagesTbl.WHERE_ID, new String[]{String.valueOf(id)});

                    cv.clear();
                }
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.i(TAG, "upgrade default values MessagesTbl exception: "+e.getMessage());
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
        StatusTypesTbl.initDefault(_context, db);
    }

    /**
     * Adds the type and schedule columns to statuses, then moves any current status saved in
     * settings into those columns. The ALTERs must run before the update at the end, which writes
     * the new columns.
     */
    private void execStatusTblUpdateToDB3(SQLiteDatabase db) {
        StringBuilder addType = new StringBuilder();
        addType.append("ALTER TABLE ").append("statuses").append(" ADD ").
                append("type").append(" integer");
        db.execSQL(addType.toString());
        if (Log.IS_LOG) Log.i(TAG, "next upgrade StatusTbl sql:"+addType.toString());

        StringBuilder addResponderType = new StringBuilder();
        addResponderType.append("ALTER TABLE ").append("statuses").append(" ADD ").
                append("responder_type").append(" integer");
        db.execSQL(addResponderType.toString());
        if (Log.IS_LOG) Log.i(TAG, "next upgrade StatusTbl sql:"+addResponderType.toString());


        StringBuilder addStartTime = new StringBuilder();
        addStartTime.append("ALTER TABLE ").append("statuses").append(" ADD ").
                append("start_time").append(" varchar(8)");
        db.execSQL(addStartTime.toString());
        if (Log.IS_LOG) Log.i(TAG, "next upgrade StatusTbl sql:"+addStartTime.toString());

        StringBuilder addEndTime = new StringBuilder();
        addEndTime.append("ALTER TABLE ").append("statuses").append(" ADD ").
                append("end_time").append(" varchar(8)");
        db.execSQL(addEndTime.toString());
        if (Log.IS_LOG) Log.i(TAG, "next upgrade StatusTbl sql:"+addEndTime.toString());

        StringBuilder addIsActive = new StringBuilder();
        // NOT NULL needs the default FALSE here so that existing statuses can take the column.
        addIsActive.append("ALTER TABLE ").append("statuses").append(" ADD ").
                append("is_active").append(" boolean NOT NULL DEFAULT FALSE");
        db.execSQL(addIsActive.toString());
        if (Log.IS_LOG) Log.i(TAG, "next upgrade StatusTbl sql:"+addIsActive.toString());

        StringBuilder addStartDate = new StringBuilder();
        addStartDate.append("ALTER TABLE ").append("statuses").append(" ADD ").
                append("start_date").append(" varchar(16)");
        db.execSQL(addStartDate.toString());
        if (Log.IS_LOG) Log.i(TAG, "next upgrade StatusTbl sql:"+addStartDate.toString());

        StringBuilder addEndDate = new StringBuilder();
        addEndDate.append("ALTER TABLE ").append("statuses").append(" ADD ").
                append("end_date").append(" varchar(16)");
        db.execSQL(addEndDate.toString());
        if (Log.IS_LOG) Log.i(TAG, "next upgrade StatusTbl sql:"+addEndDate.toString());

        SettingsHandler settingsHandler = SettingsHandler.getInstance(_context);
        int currentStatusId = settingsHandler.getIntFromSettings(SettingsHandler.ALARM_STATUS_ID, -1);
        if (Log.IS_LOG) Log.i(TAG, "Update Current status process for currentStatusId="+currentStatusId);
        // A stored id of -1, the default, means no current status, and the whole settings
        // migration is skipped.
        if(currentStatusId > -1){
            int statusType = settingsHandler.getIntFromSettings(CURRENT_STATUS_TYPE, -1);
            long startTimeLong = -1, endTimeLong = -1;

            ContentValues cv = new ContentValues();

            // Only STATUS_TYPE_FROM_TO reads times. STATUS_TYPE_MANUAL clears
            // CURRENT_OLD_STATUS_ID and removes the profile. STATUS_TYPE_IN and unknown types do
            // nothing. In those cases both times stay -1.
            switch (statusType) {
                case STATUS_TYPE_FROM_TO:
                    startTimeLong = settingsHandler.getLongFromSettings(STATUS_TIME_FROM, -1);
                    endTimeLong = settingsHandler.getLongFromSettings(STATUS_TIME_TO, -1);
                    break;
                case STATUS_TYPE_MANUAL:
                    settingsHandler.saveInSettings(SettingsHandler.CURRENT_OLD_STATUS_ID, -1, true);

                    StatusHandler.removeProfile(_context, currentStatusId);

                    break;
                case STATUS_TYPE_IN:
                    //NOT NEED ?
                    break;
            }
            // Only the FROM_TO branch can leave endTimeLong above -1, so only a timed status is
            // written back as active.
            if(endTimeLong > -1) {
                Time startTime = new Time();
                startTime.set(startTimeLong);

                Time endTime = new Time();
                endTime.set(endTimeLong);

                if (Log.IS_LOG) Log.i(TAG, "Update time to currently working status id="+currentStatusId+" type="+statusType+" startTime=" + startTime.hour + ":" + startTime.minute + " endTime=" + endTime.hour + ":" + endTime.minute);

                // Hour and minute are joined without zero padding, so 9:05 is stored as "9:5".
                cv.put("start_time", startTime.hour + ":" + startTime.minute);
                cv.put("end_time", endTime.hour + ":" + endTime.minute);

                // The fields of android.text.format.Time are passed straight to
                // Utils.getDateString, including its month field, which counts from 0.
                cv.put("start_date", Utils.getDateString(startTime.monthDay, startTime.month, startTime.year));
                cv.put("end_date", Utils.getDateString(endTime.monthDay, endTime.month, endTime.year));

                cv.put("is_active", true);

                db.update(StatusesTbl.TABLE_NAME, cv, StatusesTbl.WHERE_ID, new String[]{String.valueOf(currentStatusId)});
            }
        }
    }

    /**
     * Adds the block list table in its own transaction; an error is only logged.
     */
    private void upgradeToDB2(SQLiteDatabase db) {
        if (Log.IS_LOG) Log.i(TAG, "DB upgrade to version " + DB_VERSION_2);

        try {
            db.beginTransaction();

            db.execSQL(BlockListTbl.CREATE_TABLE);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "Error upgrade DB to version " + DB_VERSION_2 + " : " + e.getMessage());
        }finally {
            db.endTransaction();
        }
    }
}
