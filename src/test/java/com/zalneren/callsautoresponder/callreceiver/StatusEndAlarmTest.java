package com.zalneren.callsautoresponder.callreceiver;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.view.View;
import android.widget.CheckBox;

import com.zalneren.callsautoresponder.JobTestBase;
import com.zalneren.callsautoresponder.billing.IabHelper;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.screen.AlarmDialog;
import com.zalneren.callsautoresponder.screen.RunStatusWithAdsActivity;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: the alarm dialog when a status with an alarm ends (purchase "alarm"). */
public class StatusEndAlarmTest extends JobTestBase {

    @After
    public void unpay() {
        IabHelper.setOwnedSkusForTest(Collections.<String>emptyList());
    }

    /**
     * A responder profile on the default status, running from a minute ago for 30 minutes, saved on the
     * set-status screen with "alarm when the status ends" ticked where the screen offers it.
     */
    private int runningProfileWithAlarm() throws Exception {
        DbHandler db = DbHandler.getInstance(app);
        Time start = new Time();
        start.set(System.currentTimeMillis() - 60000);
        Time end = new Time();
        end.set(System.currentTimeMillis() + 30 * 60000);
        Profile p = new Profile();
        p.setStatusId(db.getStatusesTbl().getFirstStatus(1).getId());
        p.setStatusType(1);
        p.setStartTimeAndDate(start);
        p.setEndTimeAndDate(end);
        int id = (int) db.getProfilersTbl().createNewProfile(app, p);
        Intent edit = new Intent(app, RunStatusWithAdsActivity.class).putExtra("profile_id", id)
                .putExtra("status_id", p.getStatusId());
        RunStatusWithAdsActivity screen = Robolectric.buildActivity(RunStatusWithAdsActivity.class, edit).setup().get();
        CheckBox alarm = screen.findViewById(R.id.need_alarm);
        if (alarm.getVisibility() == View.VISIBLE) alarm.setChecked(true);
        screen.findViewById(R.id.btn_save).performClick();
        runServices();
        shadowOf(app).getNextStartedActivity(); // the profiles list the save opens
        assertEquals(UiConst.getCanSetAlarm(app), db.getProfile(id, false).getHasAlarm());
        db.getProfilersTbl().setActive(id, true);
        StatusHandler.activateProfile(app, id);
        runServices();
        assertEquals(id, StatusHandler.getCurrentRespProfileId(app));
        return id;
    }

    private void fireEndAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm endAlarm = null;
        for (ShadowAlarmManager.ScheduledAlarm next : alarms.getScheduledAlarms()) {
            if (!shadowOf(next.operation).getSavedIntent().getBooleanExtra("turn_on", true)) endAlarm = next;
        }
        assertNotNull(endAlarm);
        alarms.fireAlarm(endAlarm);
        runServices();
    }

    @Test
    public void endOfAPaidAlarmStatusShowsAlarmDialogThatCloses() throws Exception {
        IabHelper.setOwnedSkusForTest(Arrays.asList("alarm"));
        UiConst.updateUiConstByBillingName(app, "alarm", IabHelper.getOwnedSkus(app).contains("alarm"));
        assertTrue(UiConst.getCanSetAlarm(app));
        int id = runningProfileWithAlarm();

        fireEndAlarm();

        assertEquals(-1, StatusHandler.getCurrentRespProfileId(app));
        assertFalse(DbHandler.getInstance(app).getProfile(id, false).getIsActive());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmDialog.class.getName(), started.getComponent().getClassName());
        AlarmDialog dialog = Robolectric.buildActivity(AlarmDialog.class, started).setup().get();
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void unpaidAlarmShowsNoDialog() throws Exception {
        runningProfileWithAlarm();
        fireEndAlarm();
        assertEquals(-1, StatusHandler.getCurrentRespProfileId(app));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
