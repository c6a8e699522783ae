package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.zalneren.backend.BackendServer;
import com.zalneren.callsautoresponder.JobTestBase;
import com.zalneren.callsautoresponder.callreceiver.ScheduleTest;
import com.zalneren.callsautoresponder.callreceiver.UpdateReceiver;
import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.service.DynamicMenuService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the app menu, its rows and its refresh from the server. */
public class MenuTest extends JobTestBase {

    @Test
    public void rowsOpenTheirScreenAndTheServerMenuUpdatesThem() throws Exception {
        Activity about = Robolectric.buildActivity(About.class).setup().get();
        about.onOptionsItemSelected(menuItem(about, "Settings"));
        assertEquals(Settings.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertNull(menuItem(about, "Visit our web site"));

        DynamicMenuService.updateDynamicMenuData(app, null);
        runServices();
        assertTrue(requested("/menu/menu.json"));
        assertTrue(rowNames().contains("Visit our web site"));
        about.onOptionsItemSelected(menuItem(about, "Visit our web site"));
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost:18089/about", link.getDataString());

        ScheduledAlarm refresh = ScheduleTest.alarmFor(app, UpdateReceiver.class);
        long inDays = (refresh.getTriggerAtMs() - System.currentTimeMillis()) / AlarmManager.INTERVAL_DAY;
        assertTrue("next refresh in " + inDays + " days", inDays >= 27 && inDays <= 28);
        BackendServer.clearRequests();
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(refresh);
        idle();
        runServices();
        assertTrue(requested("/menu/menu.json"));
    }

    /**
     * Country file first, the general file when the server has none; billing features this version
     * lacks are dropped; the menu without links when links are hidden.
     */
    @Test
    public void menuLoadFallsBackToTheGeneralFileDropsUnknownFeaturesAndHonoursHiddenLinks() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("xx");
        DbHandler.getInstance(app).getDb().delete("iabilling", "name=?", new String[]{"alarm"});
        DynamicMenuService.updateDynamicMenuData(app, null);
        runServices();
        assertTrue(requested("/menu/menu_xx.json"));
        assertTrue(requested("/menu/menu.json"));
        ArrayList<String> names = rowNames();
        assertTrue(names.contains("What's new"));
        assertTrue(names.contains("MMS replies"));
        assertFalse(names.contains("Alarm at status end"));

        // with links hidden the menu without links is asked for
        SettingsHandler.getInstance(app).saveInSettings("show_links", false, true);
        DynamicMenuService.updateDynamicMenuData(app, null);
        runServices();
        assertTrue(requested("/menu/menu_no_links.json"));
        assertFalse(rowNames().contains("What's new"));
    }

    /** The menu item titled title, as the activity's options menu shows it now; null if absent. */
    static MenuItem menuItem(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static boolean requested(String path) {
        for (BackendServer.Request r : BackendServer.requests()) {
            if (path.equals(r.path)) {
                return true;
            }
        }
        return false;
    }

    private ArrayList<String> rowNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (MenuData row : DbHandler.getInstance(app).getMenuTbl().getMenu()) {
            names.add(row.getName());
        }
        return names;
    }
}
