/*
 * Tests the reply rules for missed calls and SMS. It covers which numbers get replies, how often,
 * and when a profile counts as running. Each test turns the default profile on with its rules,
 * changes a rule in place where needed, and checks reply().
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.Intent;
import android.media.RingtoneManager;
import android.telephony.TelephonyManager;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reply rules that missed-call and SMS replies rest on: who is answered, how often, and when a profile runs. */
public class ReplyRulesTest extends ResponderTestBase {

    @Test
    public void contactsNonContactsAndNumberLengths() throws Exception {
        // Ann is stored as "555-123-4567". The fake contacts provider matches it to CALLER with
        // PhoneNumberUtils.compare.
        addContact("Ann", "555-123-4567");
        SettingsHandler.Data rules = rules();
        rules.onlyContacts = true;
        int profileId = turnOn(rules);
        call(STRANGER, false);
        assertNull(reply());
        call(CALLER, false);
        assertEquals(CALLER + ": " + MESSAGE, reply());

        rules.onlyContacts = false;
        rules.onlyNonContacts = true;
        // Switching to non-contacts only: the contact CALLER now gets no reply, the stranger does.
        db.getSettingsTbl().save(profileId, rules);
        sms(CALLER, "hi");
        assertNull(reply());
        sms(STRANGER, "hi");
        assertEquals(STRANGER + ": " + MESSAGE, reply());

        rules.onlyNonContacts = false;
        rules.shorterDigits = 7;
        rules.longerDigits = 10;
        db.getSettingsTbl().save(profileId, rules);
        // With shorterDigits 7 and longerDigits 10, a 6-digit number gets no reply, and so does
        // the 12-digit "+44 20 7946 0958".
        call("123456", false);
        assertNull(reply());
        call("+44 20 7946 0958", false);
        assertNull(reply());
        // Seven digits is within the limits, so this one is answered.
        call("5550001", false);
        assertEquals("5550001: " + MESSAGE, reply());
    }

    @Test
    public void oneReplyWithinTheTimeSetAndOnlyOnce() throws Exception {
        SettingsHandler.Data rules = rules();
        rules.onceInMin = 5;
        int profileId = turnOn(rules);
        call(CALLER, false);
        assertEquals(CALLER + ": " + MESSAGE, reply());
        call(CALLER, false);
        // A second call from the same number within five minutes gets no reply, and neither does
        // an SMS from it.
        assertNull(reply());
        sms(CALLER, "call me");
        assertNull(reply());
        call(STRANGER, false);
        // The wait applies per number, so another number is still answered.
        assertEquals(STRANGER + ": " + MESSAGE, reply());

        repliedMinutesAgo(CALLER, 6);
        // The last reply is moved to 6 minutes ago, more than the 5 allowed, so CALLER is answered
        // again.
        call(CALLER, false);
        assertEquals(CALLER + ": " + MESSAGE, reply());

        rules.onlyOnce = true;
        db.getSettingsTbl().save(profileId, rules);
        repliedMinutesAgo(CALLER, 60);
        call(CALLER, false);
        // With onlyOnce, even a reply 60 minutes old blocks another.
        assertNull(reply());
    }

    @Test
    public void blockListNumberAndRange() throws Exception {
        int statusId = db.getProfile(turnOn(rules()), false).getStatusId();
        // as the block list screen adds them
        db.getBlockListTbl().insertDataToBlockList(statusId, CallsAutoresponderApplication.geIntarnationalFormattedPhoneNumber("555 123-4567"));
        // The range from 5552000000 to 5552999999 takes in 5552345678; 5553000000 is just past it
        // and is answered.
        db.getBlockListTbl().insertDataToBlockList(statusId, "5552000000", "5552999999");
        call(CALLER, false);
        assertNull(reply());
        sms("5552345678", "hi");
        assertNull(reply());
        call("5553000000", false);
        assertEquals("5553000000: " + MESSAGE, reply());
    }

    @Test
    public void emergencyContactsRingAndMayGoUnanswered() throws Exception {
        String lookup = addContact("Mum", "555-123-4567");
        SettingsHandler.Data rules = rules();
        rules.notReplayEmergency = true;
        int profileId = turnOn(rules);
        db.getContactListsTbl().addContact(db.getProfile(profileId, false).getStatusId(), 1, lookup, "Mum", -1);
        // CALLER is on the status's list of type 1. With notReplayEmergency on, the app plays the
        // ringtone and sends no reply.
        assertTrue(rings(CALLER));
        assertNull(reply());
        assertFalse(rings(STRANGER));
        assertEquals(STRANGER + ": " + MESSAGE, reply());

        rules.notReplayEmergency = false;
        db.getSettingsTbl().save(profileId, rules);
        sms(CALLER, "hi");
        // With notReplayEmergency off, the same contact gets the status message again.
        assertEquals(CALLER + ": " + MESSAGE, reply());
    }

    @Test
    public void personalisedContactsGetTheirOwnText() throws Exception {
        String lookup = addContact("Ann", "555-123-4567");
        SettingsHandler.Data rules = rules();
        int profileId = turnOn(rules);
        int statusId = db.getProfile(profileId, false).getStatusId();
        // as the personalised list screen adds them
        long messageId = db.getMessagesTbl().insertMessage(1, "Ann, I am at the dentist", statusId);
        // Type 2 list entry for Ann, pointing at her own message by its id.
        db.getContactListsTbl().addContact(statusId, 2, lookup, "Ann", (int) messageId);
        call(CALLER, false);
        assertEquals(CALLER + ": Ann, I am at the dentist", reply());
        sms(STRANGER, "hi");
        assertEquals(STRANGER + ": " + MESSAGE, reply());

        rules.onlyPersonilized = true;
        db.getSettingsTbl().save(profileId, rules);
        call(STRANGER, false);
        // With onlyPersonilized, numbers without their own message are not answered.
        assertNull(reply());
    }

    @Test
    public void callsOnlyAndSmsOnly() throws Exception {
        SettingsHandler.Data rules = rules();
        rules.onlyCalls = true;
        int profileId = turnOn(rules);
        sms(CALLER, "hi");
        assertNull(reply());
        call(CALLER, false);
        assertEquals(CALLER + ": " + MESSAGE, reply());

        rules.onlyCalls = false;
        rules.onlySms = true;
        db.getSettingsTbl().save(profileId, rules);
        call(STRANGER, false);
        assertNull(reply());
        sms(STRANGER, "hi");
        assertEquals(STRANGER + ": " + MESSAGE, reply());
    }

    @Test
    public void profileRunsOnlyInItsTimeDateAndWeekdays() throws Exception {
        Status status = db.getProfile(db.getProfilersTbl().getDefaultProfileId(), false).getStatus();
        // A profile set two hours ahead is not running yet but stays active.
        Profile later = refresh(profileIn(status, 120, 180));
        assertEquals(-1, StatusHandler.getCurrentRespProfileId(app));
        assertTrue(db.getProfile(later.getId(), false).getIsActive());
        Profile past = refresh(profileIn(status, -180, -120));
        // A profile whose time has already passed is no longer active after its refresh.
        assertFalse(db.getProfile(past.getId(), false).getIsActive());
        call(CALLER, false);
        assertNull(reply());

        Profile weekly = profileIn(status, 0, 120);
        weekly.setSenderType(2);
        weekly.setStartDate(null);
        weekly.setEndDate(null);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so minus one gives today's index from 0 to 6; on
        // a Monday, 2 becomes 1.
        weekly.setRepeatByDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1, true);
        refresh(weekly);
        assertEquals(weekly.getId(), StatusHandler.getCurrentRespProfileId(app));
    }

    /** Rings from the number and hangs up; true when the app played the ringtone itself. */
    private boolean rings(String number) throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        // Runs the service the RINGING broadcast started. The next queued start is then only
        // peeked at, before the hang-up adds more.
        runService(shadowOf(app).getNextStartedService());
        Intent played = shadowOf(app).peekNextStartedService();
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        runServices();
        // Only a MediaService start whose ringtone_type is TYPE_RINGTONE counts. The 0 default
        // means a start without that extra does not.
        return played != null && MediaService.class.getName().equals(played.getComponent().getClassName())
                && played.getIntExtra("ringtone_type", 0) == RingtoneManager.TYPE_RINGTONE;
    }

    /** The app's record of its last reply to the number, moved back in time. */
    private void repliedMinutesAgo(String number, int minutes) {
        // The stored entry is number, TIME_DELIM, time of reply in ms, PHONE_DELIM. For 6 minutes
        // the time is 360000 ms before now.
        SettingsHandler.getInstance(app).saveInSettings("sent_resp_numbers",
                number + StatusHandler.TIME_DELIM + (System.currentTimeMillis() - minutes * 60000L) + StatusHandler.PHONE_DELIM, true);
    }

    /** Saved with the rules as the set-time screen saves it, set active and refreshed. */
    private Profile refresh(Profile profile) throws Exception {
        db.getProfilersTbl().save(app, profile);
        db.getSettingsTbl().save(profile.getId(), rules());
        db.getProfilersTbl().setActive(profile.getId(), true);
        // refreshProfile queues the service start that decides whether the profile runs;
        // runServices carries it out.
        StatusHandler.refreshProfile(app, profile.getId());
        runServices();
        return profile;
    }
}
