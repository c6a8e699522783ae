/*
 * Robolectric tests of the Settings screen in its two modes. With a profile_id extra it edits that
 * profile's own row, found with getData(profileId). Without one it edits the shared row, found
 * with getData(-10), together with the SMS limit values kept in SettingsHandler. The tests check
 * that a profile save touches only its own row and applies at once to the running profile. They
 * also check that the SMS limits reach CustomSmsUsageMonitor, that the APN search fetches the SIM
 * country's file from BackendServer, and that a zero limit or an empty wait is refused by a
 * dialog.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalneren.backend.BackendServer;
import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.response.CustomSmsUsageMonitor;
import com.zalneren.callsautoresponder.utils.APNHelper;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static com.zalneren.callsautoresponder.screen.Screens.latestMessage;
import static com.zalneren.callsautoresponder.screen.Screens.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings of a profile, and the shared settings with the SMS limits and the APN search. */
public class SettingsTest extends AppTestBase {

    @Test
    public void profileSettingsAreSavedForThatProfileOnly() throws Exception {
        // The default profile runs with the shared settings: its ringer is silenced.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Sets the ringer to 5 first, so both the silencing by the shared settings and its later
        // restore can be observed.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        activate(1);
        // Profile 1 runs with the shared settings at this point, and their needSilent drops the
        // ringer to 0.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        // Stores a shared MMS APN before the profile screen opens, so the test can check that a
        // profile save leaves it untouched.
        new APNHelper.Apn("http://mmsc.test", "10.0.0.1", "8080").saveInSettings(SettingsHandler.getInstance(app));

        Settings screen = Robolectric.buildActivity(Settings.class,
                new Intent(app, Settings.class).putExtra("profile_id", 1)).setup().get();
        // The SMS limits belong to the shared settings only.
        assertEquals(View.GONE, screen.findViewById(R.id.send_sms_settings).getVisibility());

        // Each click toggles the value inherited from the shared settings: contacts-only and
        // reply-once turn on, while silent mode and vibration-off turn off.
        screen.findViewById(R.id.replay_contacts).performClick();
        screen.findViewById(R.id.replay_once).performClick();
        screen.findViewById(R.id.silent_mode).performClick();
        screen.findViewById(R.id.vibration_off).performClick();
        ((EditText) screen.findViewById(R.id.answer_once_time_min)).setText("30");
        screen.findViewById(R.id.btn_save).performClick();
        // Lets the posted confirmation appear before latestMessage reads it.
        idle();
        assertEquals(screen.getString(R.string.settings_changes_saved), latestMessage());

        // The profile's own row now holds the toggled values and the 30-minute once interval.
        SettingsHandler.Data saved = DbHandler.getInstance(app).getSettingsTbl().getData(1);
        assertTrue(saved.onlyContacts);
        assertTrue(saved.onlyOnce);
        assertEquals(30, saved.onceInMin);
        assertFalse(saved.needSilent);
        assertFalse(saved.needVibrateOff);
        // The shared row keeps its values: contacts-only stays off and silent stays on.
        SettingsHandler.Data shared = DbHandler.getInstance(app).getSettingsTbl().getData(-10);
        assertFalse(shared.onlyContacts);
        assertTrue(shared.needSilent);
        // Silent mode off for the running profile: its ringer comes back at once.
        runServices();
        // runServices runs the work started by the save, which gives profile 1 its ringer back at
        // the earlier volume of 5.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        // The shared MMS APN, not shown on a profile's screen, is kept.
        assertEquals("http://mmsc.test", APNHelper.getInstance(app).getMmsApnFromSettings().getMMSC());

        // With no settings rows at all the save still goes through.
        DbHandler.getInstance(app).getDb().delete("settings", null, null);
        // Saving again after every settings row is deleted must still write profile 1's row; the
        // contacts-only box is still checked on the screen.
        screen.findViewById(R.id.btn_save).performClick();
        assertTrue(DbHandler.getInstance(app).getSettingsTbl().getData(1).onlyContacts);
    }

    @Test
    public void sharedSettingsSaveTheSmsLimitsAndFindTheApnOnTheServer() throws Exception {
        // The OPEN_VIEW extra set to VIEW_SEND_SMS shows the SMS limit section. The controller is
        // kept so the activity can be destroyed at the end.
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class,
                new Intent(app, Settings.class).putExtra(Settings.OPEN_VIEW, Settings.VIEW_SEND_SMS)).setup();
        Settings screen = controller.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.send_sms_settings).getVisibility());

        ((EditText) screen.findViewById(R.id.sms_limit)).setText("3");
        ((Spinner) screen.findViewById(R.id.sms_limit_period)).setSelection(1);
        ((EditText) screen.findViewById(R.id.sms_min_wait)).setText("10");
        screen.findViewById(R.id.btn_save).performClick();

        // Spinner position 1 is saved as a period of 3600000 ms, which is one hour.
        assertEquals(3600000L, SettingsHandler.getInstance(app).getLongFromSettings(SettingsHandler.SMS_LIMIT_PERIOD, 0L));
        // The monitor reads the new limits at once: after one SMS the next waits 10 s.
        CustomSmsUsageMonitor monitor = CustomSmsUsageMonitor.getInstance(app);
        monitor.onSent();
        // With a 10 s minimum wait, one recorded send leaves a wait just under 10000 ms. The bound
        // is 9000 to allow for the time the test itself takes.
        assertTrue(monitor.getWaitTime() > 9000);
        // Shown again as saved when the screen opens next.
        Settings again = Robolectric.buildActivity(Settings.class).setup().get();
        // A new Settings with no extras reads the stored values back: the limit box is checked,
        // the limit is "3" and the period is at position 1.
        assertTrue(((CheckBox) again.findViewById(R.id.set_sms_limit)).isChecked());
        assertEquals("3", ((TextView) again.findViewById(R.id.sms_limit)).getText().toString());
        assertEquals(1, ((Spinner) again.findViewById(R.id.sms_limit_period)).getSelectedItemPosition());

        // APN search: the SIM's country file on the server, the SIM operator's entry.
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("gb");
        // The SIM country "gb" selects the server file /apn/gb.json, and the operator code 23415
        // selects the entry within it.
        shadowOf(tm).setSimOperator("23415");
        runServices();
        // Pending services run first and the request log is cleared afterwards, so the first
        // logged request is the APN search.
        BackendServer.clearRequests();
        screen.findViewById(R.id.btn_apn_search).performClick();
        runServices();
        // The search runs as service work; idling afterwards lets its result reach the APN fields.
        idle();
        assertEquals("/apn/gb.json", BackendServer.requests().get(0).path);
        assertEquals("http://mms.sample-mobile.test/servlets/mms",
                ((TextView) screen.findViewById(R.id.apn_settings_apn)).getText().toString());
        // The MMSC and port shown come from the operator's entry in the server's file.
        assertEquals("9201", ((TextView) screen.findViewById(R.id.apn_settings_port)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void zeroLimitAndEmptyResponderWaitAreRefusedUntilUnchecked() {
        // No extras opens the shared settings, where the SMS limit and the responder wait are
        // edited.
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
        SettingsHandler settings = SettingsHandler.getInstance(app);

        screen.findViewById(R.id.set_sms_limit).performClick();
        ((EditText) screen.findViewById(R.id.sms_limit)).setText("0");
        screen.findViewById(R.id.btn_save).performClick();
        // The refusal dialog's OK unchecks the limit box. HAS_SMS_LIMIT is still unsaved, so it
        // reads false.
        assertEquals(screen.getString(R.string.dont_allow_ziro_limit), positiveClickOnLatestDialog());
        assertFalse(settings.getBooleanFromSettings(SettingsHandler.HAS_SMS_LIMIT, false));

        screen.findViewById(R.id.set_sms_responder_max_wait_time).performClick();
        ((EditText) screen.findViewById(R.id.sms_responder_max_wait)).setText("");
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals(screen.getString(R.string.dont_allow_ziro_max_waiting), positiveClickOnLatestDialog());
        assertFalse(settings.getBooleanFromSettings(SettingsHandler.HAS_SMS_RESPONDER_MAX_WAIT_TIME, false));

        // Both unchecked by the dialogs: the next save passes with no limit.
        screen.findViewById(R.id.btn_save).performClick();
        // Both boxes are unchecked now, so this save passes and stores the flags as false. The
        // default of true proves they were written and not just missing.
        assertEquals(screen.getString(R.string.settings_changes_saved), positiveClickOnLatestDialog());
        assertFalse(settings.getBooleanFromSettings(SettingsHandler.HAS_SMS_LIMIT, true));
        assertFalse(settings.getBooleanFromSettings(SettingsHandler.HAS_SMS_RESPONDER_MAX_WAIT_TIME, true));
    }

    private static String positiveClickOnLatestDialog() {
        // Idles first so the dialog is showing, and reads its message before ok() dismisses it.
        idle();
        String message = latestMessage();
        ok();
        return message;
    }
}
