/*
 * Robolectric tests of ShortStatus, the screen opened from the widget. When a responder profile
 * runs, it shows the status name and the remaining time up to the responder_end_time setting, and
 * its off button turns the profile off. When nothing runs, it finishes at once and opens
 * MainActivity.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The short status opened from the widget. */
public class ShortStatusTest extends AppTestBase {

    @Test
    public void showsTheRunningStatusAndItsTimeAndTurnsItOff() throws Exception {
        // A responder profile running from an hour ago until two hours from now.
        DbHandler db = DbHandler.getInstance(app);
        // Uses the status of profile -10, with offsets in minutes: it started 60 minutes ago and
        // ends 120 minutes from now.
        Profile profile = profileIn(db.getProfile(-10, false).getStatus(), -60, 120);
        db.getProfilersTbl().save(app, profile);
        activate(profile.getId());
        // Activation makes this profile the current responder profile.
        assertEquals(profile.getId(), StatusHandler.getCurrentRespProfileId(app));
        long end = SettingsHandler.getInstance(app).getLongFromSettings("responder_end_time", -1L);
        // Activation also stores the profile's end time in milliseconds as responder_end_time,
        // which the screen's remaining time is measured against.
        assertEquals(db.getProfile(profile.getId(), false).getEndTimeMillis(), end);

        Activity screen = Robolectric.buildActivity(ShortStatus.class, new Intent(app, ShortStatus.class)).setup().get();
        String name = db.getProfile(profile.getId(), false).getStatus().getName();
        // The widget_status text has a %s, which is replaced by the status name to get the
        // expected title.
        assertEquals(app.getString(R.string.widget_status).replace("%s", name), text(screen, R.id.status_name));
        // The expected duration is computed with the same helper and the same end time. It must
        // not be null, or the comparison would prove nothing.
        String duration = Utils.getDurationString(app, end);
        assertNotNull(duration);
        assertEquals(duration, text(screen, R.id.time_duration));

        // The off button finishes the screen at once, but the profile is turned off by service
        // work, so services run before the checks.
        screen.findViewById(R.id.btn_off).performClick();
        assertTrue(screen.isFinishing());
        runServices();
        assertFalse(db.getProfile(profile.getId(), false).getIsActive());
        // -1 means no responder profile is current any more.
        assertEquals(-1, StatusHandler.getCurrentRespProfileId(app));
    }

    @Test
    public void withNoRunningStatusItOpensTheAppInstead() {
        // No profile was activated, so nothing runs.
        Activity screen = Robolectric.buildActivity(ShortStatus.class).setup().get();
        assertTrue(screen.isFinishing());
        // The redirect is recorded on the application's shadow rather than on the activity's.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
