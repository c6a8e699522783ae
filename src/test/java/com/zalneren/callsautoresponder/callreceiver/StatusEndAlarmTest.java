/*
 * Checks what happens when a responder profile's end alarm rings on a status that was saved with
 * the end-of-status alarm option. With the "alarm" purchase, an AlarmDialog is started, it rings
 * through RingerVolumeControl, and its OK stops the ringing and closes it. Without the purchase,
 * nothing is started. Both tests share profileWithAlarmEnds. It saves the profile through the
 * set-status screen, activates it and fires its end alarm. It also takes the profiles list off the
 * started-activity queue, so afterwards the queue holds only what the end of the status started.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.screen.AlarmDialog;
import com.zalneren.callsautoresponder.screen.RunStatusWithAdsActivity;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alarm dialog when a status with an alarm ends (purchase "alarm"). */
public class StatusEndAlarmTest extends AppTestBase {

    /**
     * A responder profile on the default status, running from a minute ago for 30 minutes, saved on the
     * set-status screen with "alarm when the status ends" ticked where the screen offers it; its end
     * alarm then rings.
     */
    private int profileWithAlarmEnds() throws Exception {
        DbHandler db = DbHandler.getInstance(app);
        Profile p = profileIn(db.getStatusesTbl().getFirstStatus(1), -1, 30);
        db.getProfilersTbl().save(app, p);
        int id = p.getId();
        // The screen is opened on the already saved profile by id, so its save writes to that same
        // row, which the getHasAlarm check reads back by id.
        Intent edit = new Intent(app, RunStatusWithAdsActivity.class).putExtra("profile_id", id)
                .putExtra("status_id", p.getStatusId());
        RunStatusWithAdsActivity screen = Robolectric.buildActivity(RunStatusWithAdsActivity.class, edit).setup().get();
        CheckBox alarm = screen.findViewById(R.id.need_alarm);
        // The box is ticked only when the screen shows it. The check after the save expects the
        // stored flag to equal getCanSetAlarm, so an unpaid run stores false and a paid run stores
        // true.
        if (alarm.getVisibility() == View.VISIBLE) alarm.setChecked(true);
        screen.findViewById(R.id.btn_save).performClick();
        runServices();
        shadowOf(app).getNextStartedActivity(); // the profiles list the save opens
        assertEquals(UiConst.getCanSetAlarm(app), db.getProfile(id, false).getHasAlarm());
        // The profile becomes current only once activated. Its end alarm is looked up under 2000 +
        // id, the offset whose trigger time ScheduleTest matches to getEndTimeMillis.
        activate(id);
        assertEquals(id, StatusHandler.getCurrentRespProfileId(app));

        // Firing the end alarm clears the current responder profile, which then reads back as -1.
        fire(alarm(2000 + id));
        assertEquals(-1, StatusHandler.getCurrentRespProfileId(app));
        return id;
    }

    @Test
    public void endOfAPaidAlarmStatusShowsAlarmDialogThatCloses() throws Exception {
        // The purchase comes before the profile is built, so the screen offers the checkbox and
        // the stored alarm flag ends up true.
        buy("alarm");
        assertTrue(UiConst.getCanSetAlarm(app));
        int id = profileWithAlarmEnds();

        assertFalse(DbHandler.getInstance(app).getProfile(id, false).getIsActive());
        // The profiles list was already taken off inside the helper, so this next started activity
        // is the one the end of the status launched.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmDialog.class.getName(), started.getComponent().getClassName());
        // The shadow media player gets media info for the default ringtone so the dialog can play
        // it: 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        AlarmDialog dialog = Robolectric.buildActivity(AlarmDialog.class, started).setup().get();
        // Running the services lets the ringing start before it is checked. The same call after
        // the OK tap lets it stop.
        runServices();
        assertTrue("rings", RingerVolumeControl.getInstance(app).isRinging());
        dialog.findViewById(R.id.btn_ok).performClick();
        runServices();
        assertFalse(RingerVolumeControl.getInstance(app).isRinging());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void unpaidAlarmShowsNoDialog() throws Exception {
        // Without the purchase the box is hidden or left unticked. Once the profiles list is taken
        // off inside the helper, the status end starts nothing further, so the queue is empty.
        profileWithAlarmEnds();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
