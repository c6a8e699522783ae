/*
 * Tests the profiles list screen reached from the main screen's activate view. Before each test a
 * profile for the first status of type 1 is saved, and its id is kept, so that saved() can re-read
 * it from the database after every UI step. profilesList idles the looper and populates the
 * current tab's list view, so rows exist as children before row and indexOf look up the profile by
 * id. Switching a row on or off only updates the stored profile fully once runServices has run the
 * services it queues.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import static com.zalneren.callsautoresponder.screen.Screens.clickAndIdle;
import static com.zalneren.callsautoresponder.screen.Screens.clickMenu;
import static com.zalneren.callsautoresponder.screen.Screens.fromMainScreen;
import static com.zalneren.callsautoresponder.screen.Screens.latestMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profiles list (SetProfileActivity in this free build) from the main screen's "activate". */
public class ProfilesListTest extends AppTestBase {

    private DbHandler db;
    private int profileId;

    @Before
    public void addProfileRunningNow() {
        grantAnswerPermissions();
        db = DbHandler.getInstance(app);
        // The profile is saved before any screen is built, so every list opened later already
        // contains it.
        Profile profile = profileIn(db.getStatusesTbl().getFirstStatus(1), -60, 60);
        db.getProfilersTbl().save(app, profile);
        profileId = profile.getId();
    }

    @Test
    public void tabsPerTypeTurnOnWithReminderAndOff() throws Exception {
        SettingsHandler.getInstance(app).saveInSettings("is_sender", true, true);
        SetProfile list = openFromMainScreen().get();
        ViewGroup tabs = list.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getChildCount());
        assertEquals(app.getString(R.string.sender_profile), ((TextView) tabs.getChildAt(1)).getText().toString());
        ListView profiles = profilesList(list);
        // The first tab shows exactly the type-1 profiles held in the database.
        assertEquals(db.getProfilersTbl().getProfilesByType(1).size(), profiles.getAdapter().getCount());

        turn(list, true);
        // Switching a profile on first shows the set-status reminder dialog; its positive button
        // lets the activation go ahead.
        AlertDialog reminder = (AlertDialog) ((DialogFragment) list.getSupportFragmentManager()
                .findFragmentByTag("setstatusdialog")).getDialog();
        clickAndIdle(reminder, DialogInterface.BUTTON_POSITIVE);
        // Only StatusHandler, run for ACTION_ON, marks the profile working.
        runServices();
        assertTrue(saved().getIsActive() && saved().isWorkingNow());

        turn(list, false);
        runServices();
        // Switching off clears both the active flag and the working state once the queued services
        // have run.
        assertFalse(saved().getIsActive() || saved().isWorkingNow());
    }

    @Test
    public void deleteModeDeletesTheCheckedProfileAndUseAsHome() {
        // Turned as a phone is turned: the screen is made again and shows the pages it kept.
        SetProfile list = openFromMainScreen().recreate().get();
        clickMenu(list, R.string.menu_delete_mode);
        ListView profiles = profilesList(list);
        View row = row(profiles);
        // The adapter position from indexOf is also used as the child index in row, which holds
        // because populateItems lays out every row.
        profiles.performItemClick(row, indexOf(profiles), row.getId());
        clickMenu(list, R.string.menu_delete_checked);
        // saved() returns null once the profile's row is gone.
        assertNull(saved());
        assertEquals(db.getProfilersTbl().getProfilesByType(1).size(), profilesList(list).getAdapter().getCount());

        ((CompoundButton) list.findViewById(R.id.use_as_home_cb)).setChecked(true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(SetProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void turningOnAPastDateIsRefusedAndAWeekDayWaitsForItsDay() throws Exception {
        // With the reminder suppressed, switching a row on acts at once and shows no dialog.
        SettingsHandler.getInstance(app).saveInSettings(SettingsHandler.DONT_SHOW_SET_STATUS_REMINDER, true, true);
        Profile profile = saved();
        profile.setSenderType(1);
        // Sender type 1 with start and end both yesterday is refused with
        // responder_activated_in_past, and the profile stays inactive.
        profile.setStartDate(dateIn(-1));
        profile.setEndDate(dateIn(-1));
        db.getProfilersTbl().save(app, profile);
        SetProfile list = openFromMainScreen().get();
        turn(list, true);
        assertEquals(app.getString(R.string.responder_activated_in_past), latestMessage());
        assertFalse(saved().getIsActive());

        profile.setSenderType(2);
        profile.setStartDate(null);
        profile.setEndDate(null);
        // Tomorrow's week day only (Sunday is 0).
        profile.setRepeatByDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7, true);
        db.getProfilersTbl().save(app, profile);
        // refresh makes the open list re-read the profile edited directly in the database.
        list.refresh();
        turn(list, true);
        runServices();
        // A repeating profile is accepted, but it is not working today, and its start date moves
        // to tomorrow.
        assertTrue(saved().getIsActive() && !saved().isWorkingNow());
        assertEquals(dateIn(1), saved().getStartDate());
    }

    @Test
    public void resumeRefreshesTheThirdTabWhenItIsShown() {
        SettingsHandler.getInstance(app).saveInSettings("is_sender", true, true);
        // is_sender and has_subscription together give a third tab, index 2.
        SettingsHandler.getInstance(app).saveInSettings("has_subscription", true, true);
        ActivityController<SetProfileActivity> controller = openFromMainScreen();
        SetProfile list = controller.get();
        // Swiped there: the first tab's page is let go.
        ((ViewPager) list.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        int shown = profilesList(list).getAdapter().getCount();
        // A new status of type 4 and a profile for it are saved while the list is already showing,
        // so the third tab does not show the profile yet.
        int statusId = (int) db.getStatusesTbl().createNewStatus("Offer", 4);
        db.getProfilersTbl().save(app, profileIn(db.getStatusesTbl().getStatus(statusId), -60, 60));
        // Pausing and resuming the activity makes the shown third tab reload and pick up the new
        // profile.
        controller.pause().resume();
        assertEquals(shown + 1, profilesList(list).getAdapter().getCount());
    }

    private ActivityController<SetProfileActivity> openFromMainScreen() {
        Intent open = fromMainScreen(app, R.id.activate_layout, SetProfileActivity.class);
        // The activity is built from the exact intent the main screen produced, not from a fresh
        // one.
        return Robolectric.buildActivity(SetProfileActivity.class, open).setup();
    }

    private Profile saved() {
        // The profile is re-read by its id on every call, so each assertion sees the database
        // state rather than a cached object.
        return db.getProfile(profileId, false);
    }

    private void turn(SetProfile list, boolean on) {
        ((CompoundButton) row(profilesList(list)).findViewById(R.id.profile_switch)).setChecked(on);
        // Idling lets any dialog or service start caused by the switch take place before the
        // caller checks it.
        idle();
    }

    private static String dateIn(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, days);
        // Calendar months are zero-based and are passed to Utils.getDateString as they are, so the
        // result matches the format stored as a profile's start date.
        return Utils.getDateString(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
    }

    private ListView profilesList(SetProfile list) {
        idle();
        // Only the current tab's fragment is searched, so the result follows whichever page the
        // pager shows.
        ListView profiles = list.getCurrentFragment().getView().findViewById(R.id.profiles_list);
        shadowOf(profiles).populateItems();
        return profiles;
    }

    private int indexOf(ListView profiles) {
        // The loop has no end test; it relies on the saved profile being present in the list.
        for (int i = 0; ; i++) {
            if (((Profile) profiles.getAdapter().getItem(i)).getId() == profileId) return i;
        }
    }

    private View row(ListView profiles) {
        return profiles.getChildAt(indexOf(profiles));
    }
}
