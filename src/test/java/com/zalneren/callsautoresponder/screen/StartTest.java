/*
 * Robolectric tests of the app's start. The first test checks the service started at start-up, and
 * that the first MainActivity finishes into Help while the second shows the main screen. The
 * second test replaces the database with one written by hand in the version-5 schema and holding
 * one message, status and profile. It then drops the DbHandler singleton, so the next getInstance
 * opens and upgrades that file, and checks that the old status is still found through its profile.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.AdsConfigurationUpdateService;
import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.DbOpenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starting the app from the launcher. */
public class StartTest extends AppTestBase {

    @Test
    public void firstStartShowsHelpOnceThenTheMainScreen() {
        // The service intent is taken from the application's shadow before any screen here is
        // built.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AdsConfigurationUpdateService.class.getName(), started.getComponent().getClassName());

        Activity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first MainActivity finishes at once and starts Help instead.
        assertTrue(first.isFinishing());
        assertEquals(Help.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        Activity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second MainActivity stays open and shows the main screen, so Help appears only once.
        assertTrue(!second.isFinishing());
        assertNotNull(second.findViewById(com.zalneren.callsautoresponderlib.R.id.create_layout));
    }

    /** An update from a database of version 5 keeps its statuses and profiles. */
    @Test
    public void updateFromVersion5KeepsTheProfiles() throws Exception {
        // Closes the open database before its file is deleted.
        DbHandler.getInstance(app).getDb().close();
        // Clearing the _instance field forces the next getInstance to build a new handler that
        // opens the replaced file.
        ReflectionHelpers.setStaticField(DbHandler.class, "_instance", null);
        app.deleteDatabase(DbOpenHelper.DATABASE_NAME);
        SQLiteDatabase old = app.openOrCreateDatabase(DbOpenHelper.DATABASE_NAME, 0, null);
        // These tables and rows form the version-5 database: one message, a status named Meeting
        // that points to it, and one profile with status 1.
        for (String sql : new String[]{
                "create table messages(_id integer primary key autoincrement, _message text not null, _type integer, _statusId integer)",
                "create table statuses(id integer primary key autoincrement, type integer, name text not null, message_id integer, is_default boolean)",
                "create table profilers(id integer primary key autoincrement, status_id integer, is_active boolean, start_time varchar(8), end_time varchar(8), start_date varchar(16), end_date varchar(16), is_repeat boolean, repeat_0 boolean, repeat_1 boolean, repeat_2 boolean, repeat_3 boolean, repeat_4 boolean, repeat_5 boolean, repeat_6 boolean)",
                "create table settings(id integer primary key autoincrement, profile_id integer, only_once boolean, only_contacts boolean, only_non_contacts boolean, only_calls boolean, only_sms boolean, need_silent boolean, need_vibrate_off boolean, shorter_digits integer, longer_digits integer)",
                "create table contact_lists(id integer primary key autoincrement, status_id integer, type integer, lookup text, display_name text, message_id integer)",
                "create table sending_mms(id integer primary key autoincrement, lookup text default '', phone_number varchar(30), send_type integer, message integer, retry_index integer, due_time long, error_type integer, status integer, multipart_sent varchar(30), profile_id integer)",
                "create table menu(id integer primary key autoincrement, name text, icon blob, left_image integer, image blob, open_screen varchar(100), link varchar(500), category_id integer NOT NULL, static boolean NOT NULL)",
                "create table dynamic_menu(id integer primary key autoincrement, name text, show boolean)",
                "insert into messages(_message, _type, _statusId) values('In a meeting', 1, 1)",
                "insert into statuses(type, name, message_id, is_default) values(1, 'Meeting', 1, 0)",
                "insert into profilers(status_id, is_active, start_time, end_time, start_date, end_date, is_repeat) values(1, 0, '9:0', '10:0', '1,0,2026', '1,0,2026', 0)"}) {
            old.execSQL(sql);
        }
        // The stored version 5 is what the next open compares with the helper's version, which
        // sets off the upgrade.
        old.setVersion(5);
        old.close();

        // Profile 1 still leads to its status named Meeting after the upgrade.
        assertEquals("Meeting", DbHandler.getInstance(app).getProfile(1, false).getStatus().getName());
    }
}
