/*
 * Robolectric tests that drive RunStatusWithAdsActivity the way a user would, then read the stored
 * Profile back through DbHandler. The start helper builds the screen and runs its first 300 ms of
 * posted work. setTime and setDate open a picker with a button, set its value and confirm it. The
 * first test saves a new profile by time and week days, then reopens that same profile by id and
 * switches it to a date range. The second test checks that an inverted date range and a status
 * without a message are each refused with their own message and leave the profile count unchanged.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Calendar;

import static com.zalneren.callsautoresponder.screen.Screens.click;
import static com.zalneren.callsautoresponder.screen.Screens.clickAndIdle;
import static com.zalneren.callsautoresponder.screen.Screens.fromMainScreen;
import static com.zalneren.callsautoresponder.screen.Screens.latest;
import static com.zalneren.callsautoresponder.screen.Screens.latestMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting a responder status's time from the main screen's "set time", then updating it. */
public class SetStatusTest extends AppTestBase {

    @Test
    public void saveMakesAProfileAndOpensTheProfilesListThenUpdatesIt() {
        DbHandler db = DbHandler.getInstance(app);
        // Counts the type-1 profiles first, so the test can check later that the first save adds
        // exactly one and the update adds none.
        int profilesBefore = db.getProfilersTbl().getProfilesByType(1).size();

        // fromMainScreen supplies the intent that start builds the screen from, using the main
        // screen's set_time_layout entry.
        Activity set = start(fromMainScreen(app, R.id.set_time_layout, RunStatusWithAdsActivity.class));
        // 22:30 to 6:15 runs past midnight. Here a clock end before the start is accepted, unlike
        // the date range refused in the other test.
        setTime(set, R.id.from_time, 22, 30);
        setTime(set, R.id.to_time, 6, 15);
        // Picks the week-day mode first, then Monday, Friday and weekly repeat, and saves last, so
        // every choice is on the screen when the save reads it.
        click(set, R.id.choose_run_by_weekdays, R.id.w1_monday, R.id.w5_friday, R.id.repeat_weekly, R.id.btn_save);

        assertTrue(set.isFinishing());
        // A successful save both finishes this screen and starts SetProfileActivity with the new
        // profile's id.
        Intent list = shadowOf(set).getNextStartedActivity();
        assertEquals(SetProfileActivity.class.getName(), list.getComponent().getClassName());
        // The -1 default makes a missing extra fail the profile lookup below instead of silently
        // reading some other profile.
        int profileId = list.getIntExtra("profile_id", -1);
        assertEquals(profilesBefore + 1, db.getProfilersTbl().getProfilesByType(1).size());
        Profile profile = db.getProfile(profileId, false);
        // Joins the times and sender type into one string so a mismatch shows every field at once.
        // The sender type is 2 here and is expected to be 1 after the date save.
        assertEquals("22:30-6:15 type 2", profile.getStartTimeStr() + "-" + profile.getEndTimeStr() + " type " + profile.getSenderType());
        // Day indexes count from Sunday at 0, so Calendar.MONDAY (2) maps to index 1 and
        // Calendar.FRIDAY (6) to index 5.
        assertTrue(profile.getRepeatByDay(Calendar.MONDAY - 1) && profile.getRepeatByDay(Calendar.FRIDAY - 1) && profile.getRepeateWeekly());

        // Opened again from the profiles list: by date, over the night of 10 January next year.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // Passing both the profile id and its status id reopens the saved profile for editing
        // rather than creating a new one, which the unchanged count confirms.
        set = start(new Intent(app, RunStatusWithAdsActivity.class)
                .putExtra("profile_id", profileId).putExtra("status_id", profile.getStatusId()));
        // Switches the mode to a date range before the dates are set.
        set.findViewById(R.id.choose_run_by_date).performClick();
        setDate(set, R.id.start_date, year, Calendar.JANUARY, 10);
        // Next year keeps the range 10 to 11 January in the future, whatever day the test runs.
        setDate(set, R.id.end_date, year, Calendar.JANUARY, 11);
        set.findViewById(R.id.btn_save).performClick();

        assertTrue(set.isFinishing());
        // The update returns to the same profile's screen with the same id.
        assertEquals(profileId, shadowOf(set).getNextStartedActivity().getIntExtra("profile_id", -1));
        assertEquals(profilesBefore + 1, db.getProfilersTbl().getProfilesByType(1).size());
        profile = db.getProfile(profileId, false);
        assertEquals(1, profile.getSenderType());
        // The date arrays are ordered day, month, year, with the month zero-based, so January is
        // 0.
        assertArrayEquals(new int[] {10, Calendar.JANUARY, year}, profile.getStartDateArr());
        assertArrayEquals(new int[] {11, Calendar.JANUARY, year}, profile.getEndDateArr());
        // Once the run is by date, the weekly repeat and every week-day flag are cleared.
        assertFalse(profile.getRepeateWeekly() || profile.hasRepeatByDays());
    }

    @Test
    public void endBeforeStartAndEmptyMessageAreRefused() {
        DbHandler db = DbHandler.getInstance(app);
        int profiles = db.getProfilersTbl().getProfilesByType(1).size();
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // No extras: a new status is being set, so the save would create a profile.
        Activity set = start(new Intent(app, RunStatusWithAdsActivity.class));
        set.findViewById(R.id.choose_run_by_date).performClick();
        setDate(set, R.id.start_date, year, Calendar.JANUARY, 11);
        // The end date, 10 January, is one day before the start, 11 January.
        setDate(set, R.id.end_date, year, Calendar.JANUARY, 10);
        set.findViewById(R.id.btn_save).performClick();
        // The refusal message is posted, so the looper must run before latestMessage can see it.
        idle();
        assertEquals(app.getString(R.string.set_status_end_before_start), latestMessage());

        // createNewStatus returns a long row id. It is cast to int to fit the status_id extra read
        // by the screen.
        int silent = (int) db.getStatusesTbl().createNewStatus("No message yet", 1);
        set = start(new Intent(app, RunStatusWithAdsActivity.class).putExtra("status_id", silent));
        set.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals(app.getString(R.string.set_status_empty_message), latestMessage());
        assertFalse(set.isFinishing());
        // Both refused saves leave the type-1 profile count where it started.
        assertEquals(profiles, db.getProfilersTbl().getProfilesByType(1).size());
    }

    private static Activity start(Intent intent) {
        // setup runs the activity through create, start and resume.
        Activity set = Robolectric.buildActivity(RunStatusWithAdsActivity.class, intent).setup().get();
        // Advances the main looper clock by 300 ms, so work the screen posted with a short delay
        // has run before the test touches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return set;
    }

    private static void setTime(Activity set, int buttonId, int hour, int minute) {
        set.findViewById(buttonId).performClick();
        // The button is expected to open a time picker, which is the newest dialog; any other
        // dialog type fails the cast.
        TimePickerDialog dialog = (TimePickerDialog) latest();
        dialog.updateTime(hour, minute);
        // Only the positive button passes the picked time to the screen's listener; idling
        // afterwards lets the screen update its view.
        clickAndIdle(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void setDate(Activity set, int buttonId, int year, int month, int day) {
        set.findViewById(buttonId).performClick();
        DatePickerDialog dialog = (DatePickerDialog) latest();
        // The month is zero-based, as with Calendar constants.
        dialog.updateDate(year, month, day);
        clickAndIdle(dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
