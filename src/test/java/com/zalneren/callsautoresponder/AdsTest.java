/*
 * Robolectric tests of loading the ads configuration, built on AppTestBase helpers that run
 * started services and fire alarms. One test checks that startup requests the configuration once
 * and schedules the next load through UpdateAdsReceiver about twelve hours ahead. It then checks
 * that firing that alarm loads again and that the profiles list shows the ad banner. The other
 * test checks that no request or alarm is made while ads are removed, and that a failed load is
 * retried an hour later.
 */
package com.zalneren.callsautoresponder;

import android.app.AlarmManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalneren.backend.BackendServer;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.screen.SetProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import static org.junit.Assert.*;

/** The ads configuration load and its next load; the banner of the profiles list. */
public class AdsTest extends AppTestBase {

    @Test
    public void startUpLoadsTheAdsConfigurationAndSchedulesTheNextLoad() throws Exception {
        runServices();
        assertEquals(1, configRequests());
        ScheduledAlarm next = adsAlarm();
        assertNotNull(next);
        // 43200000 ms is 12 × 3600000, twelve hours from now.
        assertNear(System.currentTimeMillis() + 43200000L, next.getTriggerAtMs());

        fire(next);
        assertEquals(2, configRequests());

        SettingsHandler.getInstance(app).saveInSettings("first_run", false, true);
        SetProfileActivity profiles = Robolectric.buildActivity(SetProfileActivity.class).setup().get();
        ViewGroup banner = (ViewGroup) profiles.findViewById(com.zalneren.busysmstextmessagingfree.R.id.ad_container);
        // The ad view is expected as the banner container's last child.
        assertEquals("Ad", ((TextView) banner.getChildAt(banner.getChildCount() - 1)).getText().toString());
    }

    /** No load while ads are removed; a failed load is retried after the error interval. */
    @Test
    public void removedAdsLoadNothingAndAFailedLoadRetriesSooner() throws Exception {
        SettingsHandler.getInstance(app).saveInSettings("remove_ads", true, true);
        runServices();
        assertEquals(0, configRequests());
        assertNull(adsAlarm());

        SettingsHandler.getInstance(app).saveInSettings("remove_ads", false, true);
        BackendServer.stop();
        AdsConfigurationUpdateService.loadAdsConfiguration(app);
        runServices();
        assertNear(System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, adsAlarm().getTriggerAtMs());
    }

    private static void assertNear(long expected, long actual) {
        // Allows up to 60000 ms, one minute, either way for the time the test itself takes.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) < 60000);
    }

    private static int configRequests() {
        return requestsTo("/ads/config.json").size();
    }

    private ScheduledAlarm adsAlarm() {
        return alarmFor(UpdateAdsReceiver.class);
    }
}
