/*
 * Checks missed-call replies and the evenAnswered rule that extends them to answered calls.
 */
package com.zalneren.callsautoresponder.callreceiver;

import com.zalneren.callsautoresponder.data.SettingsHandler;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A missed call from a number while a responder profile is on gets the status message. */
public class MissedCallTest extends ResponderTestBase {

    @Test
    public void missedCallIsAnsweredAndAnsweredCallsFollowTheSetting() throws Exception {
        SettingsHandler.Data rules = rules();
        int profileId = turnOn(rules);
        assertEquals(profileId, StatusHandler.getCurrentRespProfileId(app));

        call(CALLER, false);
        assertEquals(CALLER + ": " + MESSAGE, reply());

        call(CALLER, true);
        // An answered call (RINGING, OFFHOOK, IDLE) gets no reply under the default rules.
        assertNull(reply());

        rules.evenAnswered = true;
        // Rules saved after the profile is on take effect on the next call without turning it on
        // again.
        db.getSettingsTbl().save(profileId, rules);
        call(CALLER, true);
        assertEquals(CALLER + ": " + MESSAGE, reply());
    }
}
