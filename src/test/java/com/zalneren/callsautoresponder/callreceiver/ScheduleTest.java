package com.zalneren.callsautoresponder.callreceiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalneren.callsautoresponder.JobTestBase;
import com.zalneren.callsautoresponder.data.*;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15: a profile with a time range turns on and off by its alarms. The app reads the wall clock
 * through the default time zone, so moving the zone forward stands for the clock going on.
 */
public class ScheduleTest extends JobTestBase {

    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void timeRangeProfileTurnsOnAndOffByItsAlarms() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        int id = activate(profileIn(db().getStatusesTbl().getFirstStatus(1), 1, 2));
        Profile saved = db().getProfile(id, false);
        assertEquals(saved.getStartTimeMillis(), alarm(app, 1000 + id).getTriggerAtMs());
        assertEquals(saved.getEndTimeMillis(), alarm(app, 2000 + id).getTriggerAtMs());

        // a reboot drops the alarms; the boot broadcast sets them again
        for (ScheduledAlarm a : new ArrayList<>(shadowOf(alarms()).getScheduledAlarms())) {
            alarms().cancel(a.operation);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        runServices();
        assertEquals(saved.getStartTimeMillis(), alarm(app, 1000 + id).getTriggerAtMs());
        assertNotNull(alarm(app, 2000 + id));

        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        fire(1000 + id);
        assertEquals(id, StatusHandler.getCurrentRespProfileId(app));
        assertTrue(db().getProfile(id, false).isWorkingNow());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1));

        fire(2000 + id);
        assertEquals(-1, StatusHandler.getCurrentRespProfileId(app));
        assertFalse(db().getProfile(id, false).isActive());
        assertNull(shadowOf(nm).getNotification(1));
        assertNull(alarm(app, 1000 + id));
        assertNull(alarm(app, 2000 + id));
    }

    /** A daily profile that ends today is set for the same hours tomorrow; turned off, its alarms go. */
    @Test
    public void repeatingProfileIsSetForItsNextDayUntilTurnedOff() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        Profile p = profileIn(db().getStatusesTbl().getFirstStatus(1), -1, 1);
        p.setSenderType(2);
        p.setEndDate(null);
        p.setIsRepeateWeekly(true);
        p.setRepeatByDays(true, true, true, true, true, true, true);
        int id = activate(p);
        assertEquals(id, StatusHandler.getCurrentRespProfileId(app));
        long start = p.getStartTimeMillis();
        long end = alarm(app, 2000 + id).getTriggerAtMs();

        // two hours later by the wall clock the end alarm rings
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+04:00"));
        fire(2000 + id);
        assertEquals(-1, StatusHandler.getCurrentRespProfileId(app));
        assertTrue(db().getProfile(id, false).isActive());
        assertFalse(db().getProfile(id, false).isWorkingNow());
        long later = 22 * 3600000L;
        assertEquals(start + later, alarm(app, 1000 + id).getTriggerAtMs());
        assertEquals(end + later, alarm(app, 2000 + id).getTriggerAtMs());

        StatusHandler.removeProfile(app, id);
        runServices();
        assertFalse(db().getProfile(id, false).isActive());
        assertNull(alarm(app, 1000 + id));
        assertNull(alarm(app, 2000 + id));
    }

    private DbHandler db() {
        return DbHandler.getInstance(app);
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private void fire(int requestCode) throws Exception {
        shadowOf(alarms()).fireAlarm(alarm(app, requestCode));
        idle();
        runServices();
    }

    /** A profile of the status from now + startHours to now + endHours, on those dates. */
    static Profile profileIn(Status status, int startHours, int endHours) {
        Profile p = new Profile();
        p.setStatus(status);
        p.setSenderType(1);
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, startHours);
        end.add(Calendar.HOUR_OF_DAY, endHours);
        p.setStartTime(start.get(Calendar.HOUR_OF_DAY) + ":" + start.get(Calendar.MINUTE));
        p.setEndTime(end.get(Calendar.HOUR_OF_DAY) + ":" + end.get(Calendar.MINUTE));
        Utils.setStartEndDaysToProfile(p, new long[]{start.getTimeInMillis(), end.getTimeInMillis()});
        return p;
    }

    /** Saves and activates the profile as the profiles list does. */
    private int activate(Profile p) throws Exception {
        db().getProfilersTbl().save(app, p);
        db().getProfilersTbl().setActive(p.getId(), true);
        StatusHandler.activateProfile(app, p.getId());
        runServices();
        return p.getId();
    }

    /** The alarm whose PendingIntent has that request code, or null. */
    public static ScheduledAlarm alarm(Context app, int requestCode) {
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == requestCode) return a;
        }
        return null;
    }

    /** The alarm whose PendingIntent goes to that component, or null. */
    public static ScheduledAlarm alarmFor(Context app, Class<?> component) {
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (component.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
        }
        return null;
    }
}
