package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.JobTestBase;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the profiles list (SetProfileActivity in this free build) from the main screen's "activate". */
public class ProfilesListTest extends JobTestBase {

    private DbHandler db;
    private int profileId;

    @Before
    public void addProfileRunningNow() {
        SettingsHandler.getInstance(app).saveInSettings("first_run", false, true);
        db = DbHandler.getInstance(app);
        Calendar from = Calendar.getInstance();
        from.add(Calendar.MINUTE, -60);
        Calendar to = Calendar.getInstance();
        to.add(Calendar.MINUTE, 60);
        Profile profile = new Profile();
        profile.setStatusId(db.getStatusesTbl().getFirstStatus(1).getId());
        profile.setStatusType(1);
        profile.setSenderType(2);
        profile.setStartTime(Utils.getTimeString(from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE)));
        profile.setEndTime(Utils.getTimeString(to.get(Calendar.HOUR_OF_DAY), to.get(Calendar.MINUTE)));
        db.getProfilersTbl().save(app, profile);
        profileId = profile.getId();
    }

    @Test
    public void tabsPerTypeTurnOnWithReminderAndOff() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        SettingsHandler.getInstance(app).saveInSettings("is_sender", true, true);
        SetProfile list = openFromMainScreen();
        ViewGroup tabs = list.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getChildCount());
        assertEquals(app.getString(R.string.responder_profile), ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals(app.getString(R.string.sender_profile), ((TextView) tabs.getChildAt(1)).getText().toString());
        ListView profiles = profilesList(list);
        assertEquals(db.getProfilersTbl().getProfilesByType(1).size(), profiles.getAdapter().getCount());

        ((CompoundButton) row(profiles).findViewById(R.id.profile_switch)).setChecked(true);
        idle();
        AlertDialog reminder = (AlertDialog) ((DialogFragment) list.getSupportFragmentManager()
                .findFragmentByTag("setstatusdialog")).getDialog();
        EditStatusTest.clickAndIdle(reminder, DialogInterface.BUTTON_POSITIVE);
        boolean activated = false;
        for (android.content.Intent started : shadowOf(app).getAllStartedServices()) {
            activated |= StatusHandler.class.getName().equals(started.getComponent().getClassName())
                    && StatusHandler.ACTION_ON.equals(started.getAction()) && started.getIntExtra("profile_id", -1) == profileId;
        }
        assertTrue(activated);
        runServices();
        Profile on = db.getProfile(profileId, false);
        assertTrue(on.getIsActive() && on.isWorkingNow());

        ((CompoundButton) row(profilesList(list)).findViewById(R.id.profile_switch)).setChecked(false);
        runServices();
        Profile off = db.getProfile(profileId, false);
        assertFalse(off.getIsActive() || off.isWorkingNow());
    }

    @Test
    public void deleteModeDeletesTheCheckedProfileAndUseAsHome() {
        SetProfile list = openFromMainScreen();
        shadowOf(list).clickMenuItem(1);
        ListView profiles = profilesList(list);
        View row = row(profiles);
        profiles.performItemClick(row, indexOf(profiles), row.getId());
        shadowOf(list).clickMenuItem(3);
        assertNull(db.getProfile(profileId, false));
        assertEquals(db.getProfilersTbl().getProfilesByType(1).size(), profilesList(list).getAdapter().getCount());

        ((CompoundButton) list.findViewById(R.id.use_as_home_cb)).setChecked(true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(SetProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private SetProfile openFromMainScreen() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.activate_layout).performClick();
        if (UiConst.getIsSender(app)) {
            // Two types: the type chooser comes first, the responder type chosen.
            EditStatusTest.clickAndIdle(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        }
        android.content.Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SetProfileActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(SetProfileActivity.class, open).setup().get();
    }

    private ListView profilesList(SetProfile list) {
        idle();
        ListView profiles = list.getCurrentFragment().getView().findViewById(R.id.profiles_list);
        shadowOf(profiles).populateItems();
        return profiles;
    }

    private int indexOf(ListView profiles) {
        for (int i = 0; i < profiles.getAdapter().getCount(); i++) {
            if (((Profile) profiles.getAdapter().getItem(i)).getId() == profileId) return i;
        }
        throw new AssertionError("profile " + profileId + " not listed");
    }

    private View row(ListView profiles) {
        return profiles.getChildAt(indexOf(profiles) - profiles.getFirstVisiblePosition());
    }
}
