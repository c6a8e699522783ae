package com.zalneren.callsautoresponder.callreceiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalneren.callsautoresponder.JobTestBase;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15: a profile with a time range turns on and off by its alarms. The app reads the wall clock
 * through the default time zone, so moving the zone forward stands for the clock reaching the start.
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
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Profile saved = db().getProfile(id, false);
        assertEquals(saved.getStartTimeMillis(), alarm(1000 + id).getTriggerAtMs());
        assertEquals(saved.getEndTimeMillis(), alarm(2000 + id).getTriggerAtMs());

        // a reboot drops the alarms; the boot broadcast sets them again
        for (ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        runServices();
        assertEquals(saved.getStartTimeMillis(), alarm(1000 + id).getTriggerAtMs());
        assertNotNull(alarm(2000 + id));

        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        alarms.fireAlarm(alarm(1000 + id));
        idle();
        runServices();
        assertEquals(id, StatusHandler.getCurrentRespProfileId(app));
        assertTrue(db().getProfile(id, false).isWorkingNow());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1));

        alarms.fireAlarm(alarm(2000 + id));
        idle();
        runServices();
        assertEquals(-1, StatusHandler.getCurrentRespProfileId(app));
        assertFalse(db().getProfile(id, false).isActive());
        assertNull(shadowOf(nm).getNotification(1));
        assertNull(alarm(1000 + id));
        assertNull(alarm(2000 + id));
    }

    @Test
    public void stoppingAScheduledProfileCancelsItsAlarms() throws Exception {
        int id = activate(profileIn(db().getStatusesTbl().getFirstStatus(1), 1, 2));
        assertNotNull(alarm(1000 + id));
        StatusHandler.removeProfile(app, id);
        runServices();
        assertNull(alarm(1000 + id));
        assertNull(alarm(2000 + id));
        assertFalse(db().getProfile(id, false).isActive());
    }

    private DbHandler db() {
        return DbHandler.getInstance(app);
    }

    /** A profile of the status from now + startHours to now + endHours, on those dates. */
    static Profile profileIn(Status status, int startHours, int endHours) {
        Profile p = new Profile();
        p.setStatus(status);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, startHours);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, endHours);
        p.setStartTime(Utils.getTimeString(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE)));
        p.setEndTime(Utils.getTimeString(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE)));
        p.setSenderType(1);
        p.setStartDate(Utils.getDateString(start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.MONTH), start.get(Calendar.YEAR)));
        p.setEndDate(Utils.getDateString(end.get(Calendar.DAY_OF_MONTH), end.get(Calendar.MONTH), end.get(Calendar.YEAR)));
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

    private ScheduledAlarm alarm(int requestCode) {
        return alarm(app, requestCode);
    }

    static ScheduledAlarm alarm(Context app, int requestCode) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (a.operation != null && shadowOf(a.operation).getRequestCode() == requestCode) {
                return a;
            }
        }
        return null;
    }
}
