package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.zalneren.callsautoresponder.JobTestBase;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: setting a responder status's time from the main screen's "set time", then updating it. */
public class SetStatusTest extends JobTestBase {

    @Test
    public void saveMakesAProfileAndOpensTheProfilesListThenUpdatesIt() {
        SettingsHandler.getInstance(app).saveInSettings("first_run", false, true);
        DbHandler db = DbHandler.getInstance(app);
        int profilesBefore = db.getProfilersTbl().getProfilesByType(1).size();

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.set_time_layout).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(RunStatusWithAdsActivity.class.getName(), open.getComponent().getClassName());
        Activity set = start(open);
        setTime(set, R.id.from_time, 22, 30);
        setTime(set, R.id.to_time, 6, 15);
        set.findViewById(R.id.choose_run_by_weekdays).performClick();
        set.findViewById(R.id.w1_monday).performClick();
        set.findViewById(R.id.w5_friday).performClick();
        set.findViewById(R.id.repeat_weekly).performClick();
        set.findViewById(R.id.btn_save).performClick();

        assertTrue(set.isFinishing());
        Intent list = shadowOf(set).getNextStartedActivity();
        assertEquals(SetProfileActivity.class.getName(), list.getComponent().getClassName());
        int profileId = list.getIntExtra("profile_id", -1);
        assertEquals(profilesBefore + 1, db.getProfilersTbl().getProfilesByType(1).size());
        Profile profile = db.getProfile(profileId, false);
        assertArrayEquals(new int[] {22, 30}, profile.getStartTimeArr());
        assertArrayEquals(new int[] {6, 15}, profile.getEndTimeArr());
        assertEquals(2, profile.getSenderType());
        assertTrue(profile.getRepeatByDay(Calendar.MONDAY - 1) && profile.getRepeatByDay(Calendar.FRIDAY - 1));
        assertFalse(profile.getRepeatByDay(Calendar.SUNDAY - 1));
        assertTrue(profile.getRepeateWeekly());

        // Opened again from the profiles list: by date, over the night of 10 January next year.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        set = start(new Intent(app, RunStatusWithAdsActivity.class)
                .putExtra("profile_id", profileId).putExtra("status_id", profile.getStatusId()));
        set.findViewById(R.id.choose_run_by_date).performClick();
        setDate(set, R.id.start_date, year, Calendar.JANUARY, 10);
        setDate(set, R.id.end_date, year, Calendar.JANUARY, 11);
        set.findViewById(R.id.btn_save).performClick();

        assertTrue(set.isFinishing());
        assertEquals(profileId, shadowOf(set).getNextStartedActivity().getIntExtra("profile_id", -1));
        assertEquals(profilesBefore + 1, db.getProfilersTbl().getProfilesByType(1).size());
        profile = db.getProfile(profileId, false);
        assertEquals(1, profile.getSenderType());
        assertArrayEquals(new int[] {10, Calendar.JANUARY, year}, profile.getStartDateArr());
        assertArrayEquals(new int[] {11, Calendar.JANUARY, year}, profile.getEndDateArr());
        assertArrayEquals(new int[] {22, 30}, profile.getStartTimeArr());
        assertFalse(profile.getRepeateWeekly() || profile.hasRepeatByDays());
    }

    private static Activity start(Intent intent) {
        Activity set = Robolectric.buildActivity(RunStatusWithAdsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return set;
    }

    private static void setTime(Activity set, int buttonId, int hour, int minute) {
        set.findViewById(buttonId).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.updateTime(hour, minute);
        EditStatusTest.clickAndIdle(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void setDate(Activity set, int buttonId, int year, int month, int day) {
        set.findViewById(buttonId).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.updateDate(year, month, day);
        EditStatusTest.clickAndIdle(dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
