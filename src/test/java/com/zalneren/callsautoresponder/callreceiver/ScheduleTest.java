package com.zalneren.callsautoresponder.callreceiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.data.*;
import com.zalneren.callsautoresponder.db.DbHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A profile with a time range turns on and off by its alarms. The app reads the wall clock
 * through the default time zone, so moving the zone forward stands for the clock going on.
 */
public class ScheduleTest extends AppTestBase {

    @Test
    public void timeRangeProfileTurnsOnAndOffByItsAlarms() throws Exception {
        // The profile's times come from the wall clock in the default zone, so a fixed zone gives
        // known times, and moving it later moves the clock.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        // Alarm id 1000 + id carries the start and 2000 + id the end, as the next two checks show.
        int id = save(profileIn(db().getStatusesTbl().getFirstStatus(1), 60, 120));
        Profile saved = db().getProfile(id, false);
        assertEquals(saved.getStartTimeMillis(), alarm(1000 + id).getTriggerAtMs());
        assertEquals(saved.getEndTimeMillis(), alarm(2000 + id).getTriggerAtMs());

        // a reboot drops the alarms; the boot broadcast sets them again
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Loop over a copy, because cancel removes entries from the list the shadow holds.
        for (ScheduledAlarm a : new ArrayList<>(shadowOf(alarms).getScheduledAlarms())) {
            alarms.cancel(a.operation);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // idle delivers the boot broadcast, and runServices runs any service work it started,
        // which sets the alarms again.
        runServices();
        assertEquals(saved.getStartTimeMillis(), alarm(1000 + id).getTriggerAtMs());
        assertNotNull(alarm(2000 + id));

        // One hour forward, so the wall clock has passed the start set 60 minutes ahead.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        fire(alarm(1000 + id));
        assertEquals(id, StatusHandler.getCurrentRespProfileId(app));
        assertTrue(db().getProfile(id, false).isWorkingNow());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1));

        // A profile that doesn't repeat ends for good: it turns off, and its notification and both
        // alarms go.
        fire(alarm(2000 + id));
        assertEquals(-1, StatusHandler.getCurrentRespProfileId(app));
        assertFalse(db().getProfile(id, false).isActive());
        assertNull(shadowOf(nm).getNotification(1));
        assertNull(alarm(1000 + id));
        assertNull(alarm(2000 + id));
    }

    /** A daily profile that ends today is set for the same hours tomorrow; turned off, its alarms go. */
    @Test
    public void repeatingProfileIsSetForItsNextDayUntilTurnedOff() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        // Started an hour ago, so saving makes it the current profile at once.
        Profile p = profileIn(db().getStatusesTbl().getFirstStatus(1), -60, 60);
        p.setSenderType(2);
        p.setEndDate(null);
        p.setIsRepeateWeekly(true);
        // Every weekday, no end date: ending today sets the same hours tomorrow.
        p.setRepeatByDays(true, true, true, true, true, true, true);
        int id = save(p);
        assertEquals(id, StatusHandler.getCurrentRespProfileId(app));
        long start = p.getStartTimeMillis();
        long end = alarm(2000 + id).getTriggerAtMs();

        // two hours later by the wall clock the end alarm rings
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+04:00"));
        fire(alarm(2000 + id));
        assertEquals(-1, StatusHandler.getCurrentRespProfileId(app));
        assertTrue(db().getProfile(id, false).isActive());
        assertFalse(db().getProfile(id, false).isWorkingNow());
        // Tomorrow's same wall-clock time is 24 h on, less the 2 h the zone moved: start 10:00 at
        // +02 is 08:00 UTC, and 10:00 at +04 next day is 06:00 UTC, 22 h later.
        long later = 22 * 3600000L;
        assertEquals(start + later, alarm(1000 + id).getTriggerAtMs());
        assertEquals(end + later, alarm(2000 + id).getTriggerAtMs());

        // runServices lets the cancelling of both alarms run before the checks.
        StatusHandler.removeProfile(app, id);
        runServices();
        assertFalse(db().getProfile(id, false).isActive());
        assertNull(alarm(1000 + id));
        assertNull(alarm(2000 + id));
    }

    private DbHandler db() {
        return DbHandler.getInstance(app);
    }

    /** Saves the profile and turns it on as the profiles list does. */
    private int save(Profile p) throws Exception {
        // save gives the profile its id, which activate then reads.
        db().getProfilersTbl().save(app, p);
        return activate(p.getId());
    }
}
