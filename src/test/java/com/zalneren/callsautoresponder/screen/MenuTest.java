/*
 * Tests the options menu and in-app purchases with Robolectric. loadMenu queues DynamicMenuService
 * and then runs it. The service fetches menu JSON from the local BackendServer and stores rows in
 * the menu table, which rowNames reads back. A server-driven row shows in the menu only after that
 * load, and the tests also check which file was requested and the refresh alarm left on
 * UpdateReceiver. Purchases succeed only for SKUs marked owned with IabHelper.setOwnedSkusForTest,
 * and the UiConst feature flags follow the outcome.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.*;
import android.support.v4.app.*;
import android.telephony.TelephonyManager;

import com.zalneren.backend.BackendServer;
import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.billing.IabHelper;
import com.zalneren.callsautoresponder.callreceiver.UpdateReceiver;
import com.zalneren.callsautoresponder.data.*;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.service.*;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.*;

import static com.zalneren.callsautoresponder.screen.Screens.clickAndIdle;
import static com.zalneren.callsautoresponder.screen.Screens.latest;
import static com.zalneren.callsautoresponder.screen.Screens.menuItem;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app menu and its refresh from the server. In-app purchases (billing stand-in);
 * the keyword packs' purchase is in KeywordSubscriptionTest.
 */
public class MenuTest extends AppTestBase {

    @Test
    public void rowsOpenTheirScreenAndTheServerMenuUpdatesThem() throws Exception {
        About about = Robolectric.buildActivity(About.class).setup().get();
        about.onOptionsItemSelected(menuItem(about, "Settings"));
        assertEquals(Settings.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertNull(menuItem(about, "Visit our web site"));

        loadMenu();
        assertFalse(requestsTo("/menu/menu.json").isEmpty());
        assertTrue(rowNames().contains("Visit our web site"));
        about.onOptionsItemSelected(menuItem(about, "Visit our web site"));
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link row opens its URL in a view intent instead of starting one of the app's
        // screens.
        assertEquals("http://localhost:18089/about", link.getDataString());

        ScheduledAlarm refresh = alarmFor(UpdateReceiver.class);
        // Integer division truncates the milliseconds left to whole days: a trigger 27.9 days
        // ahead gives 27, so the range 27 to 28 absorbs both truncation and the time the test
        // took.
        long inDays = (refresh.getTriggerAtMs() - System.currentTimeMillis()) / AlarmManager.INTERVAL_DAY;
        assertTrue("next refresh in " + inDays + " days", inDays >= 27 && inDays <= 28);
        BackendServer.clearRequests();
        fire(refresh);
        assertFalse(requestsTo("/menu/menu.json").isEmpty());
    }

    /**
     * Country file first, the general file when the server has none; billing features this version
     * lacks are dropped; the menu without links when links are hidden.
     */
    @Test
    public void menuLoadFallsBackToTheGeneralFileDropsUnknownFeaturesAndHonoursHiddenLinks() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("xx");
        // Removing the "alarm" row from the iabilling table makes that billing feature unknown to
        // this build, so its menu row "Alarm at status end" must be left out.
        DbHandler.getInstance(app).getDb().delete("iabilling", "name=?", new String[]{"alarm"});
        loadMenu();
        assertFalse(requestsTo("/menu/menu_xx.json").isEmpty());
        assertFalse(requestsTo("/menu/menu.json").isEmpty());
        ArrayList<String> names = rowNames();
        assertTrue(names.contains("What's new"));
        assertTrue(names.contains("MMS replies"));
        assertFalse(names.contains("Alarm at status end"));

        // With show_links false the next load requests menu_no_links.json instead, and rows such
        // as "What's new" disappear.
        SettingsHandler.getInstance(app).saveInSettings("show_links", false, true);
        loadMenu();
        assertFalse(requestsTo("/menu/menu_no_links.json").isEmpty());
        assertFalse(rowNames().contains("What's new"));
    }

    /** With the server unreachable the menu stays as it was, and the load is tried again in a day. */
    @Test
    public void unreachableServerKeepsTheMenuAndRetriesInADay() throws Exception {
        loadMenu();
        // The first load has already filled the menu; stopping the server makes the second load
        // fail, and the rows it kept are still there.
        BackendServer.stop();
        loadMenu();
        assertTrue(rowNames().contains("Visit our web site"));
        // Hours are truncated the same way as the days above, hence the range 23 to 24 for a retry
        // set one day ahead.
        long inHours = (alarmFor(UpdateReceiver.class).getTriggerAtMs() - System.currentTimeMillis()) / AlarmManager.INTERVAL_HOUR;
        assertTrue("next refresh in " + inHours + " hours", inHours >= 23 && inHours <= 24);
    }

    /** Whoever waits for a menu load is told how it went, also when a listener unregisters on being told. */
    @Test
    public void menuLoadTellsEachListenerEvenOneThatUnregistersOnTheCall() throws Exception {
        // The synchronized list accepts adds from whichever thread the service calls back on.
        final List<String> told = Collections.synchronizedList(new ArrayList<String>());
        for (int i = 0; i < 3; i++) {
            final int n = i;
            // Three listeners are registered before the service runs, and each removes itself
            // inside its own callback; the expected "[0 true, 1 true, 2 true]" means a removal
            // during notification must not skip the next listener.
            DynamicMenuService.updateDynamicMenuData(app, new DynamicMenuService.DynamicServiceListener() {
                public void onDynamicServiceFinished(String action, boolean is_success) {
                    told.add(n + " " + is_success);
                    DynamicMenuService.unregisterListener(this);
                }
            });
        }
        runServices();
        assertEquals("[0 true, 1 true, 2 true]", told.toString());
    }

    @Test
    public void unpaidPurchasesEndInTheFailureMessageAndUnlockNothing() throws Exception {
        loadMenu();
        About about = Robolectric.buildActivity(About.class).setup().get();
        // No SKU is owned yet, so the purchase fails and the MMS flag stays off.
        buyFromMenu(about, "MMS replies");
        assertEquals(app.getString(R.string.billing_mms_failed), resultMessage(about));
        assertFalse(UiConst.getHasMms(app));

        // the remove-ads reminder of the profiles list, on its 8th showing
        SettingsHandler settings = SettingsHandler.getInstance(app);
        // These settings clear the first-run and other pending prompts so the profiles list
        // reaches the remove-ads reminder; a count of 7 makes this opening the 8th showing.
        settings.saveInSettings("first_run", false, true);
        settings.saveInSettings("hamper_dlg", true, true);
        settings.saveInSettings("done_share_us", true, true);
        settings.saveInSettings("count_remove_adds", 7, true);
        SetProfileActivity profiles = Robolectric.buildActivity(SetProfileActivity.class).setup().get();
        // Idling the looper lets the reminder's dialog fragment be added before it is looked up by
        // tag.
        idle();
        DialogFragment reminder = (DialogFragment) profiles.getSupportFragmentManager().findFragmentByTag("remove_adds_dialog");
        // The positive button starts the remove-ads purchase, which fails for the same reason as
        // the MMS one.
        clickAndIdle((AlertDialog) reminder.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.billing_removeads_failed), resultMessage(profiles));
        assertFalse(UiConst.getIsAdsRemoved(app));
    }

    @Test
    public void paidPurchaseTurnsOnTheFeatureSettings() throws Exception {
        loadMenu();
        // Marking "mms" owned before the tap makes the purchase flow report success.
        IabHelper.setOwnedSkusForTest(Arrays.asList("mms"));
        About about = Robolectric.buildActivity(About.class).setup().get();
        buyFromMenu(about, "MMS replies");
        assertEquals(app.getString(R.string.billing_mms_sucess), resultMessage(about));
        assertTrue(UiConst.getHasMms(app));

        // purchases the billing service finds owned
        IabHelper.setOwnedSkusForTest(Arrays.asList("tts", "has.sender"));
        // checkIaBilling only queues the billing service; runServices runs it, and the owned "tts"
        // and "has.sender" SKUs turn on their flags while "alarm", not owned, stays off.
        IaBillingService.checkIaBilling(app);
        runServices();
        assertTrue(UiConst.getReadSms(app));
        assertTrue(UiConst.getIsSender(app));
        assertFalse(UiConst.getCanSetAlarm(app));
    }

    private void loadMenu() throws Exception {
        // A null listener means no one is told; the test then reads the stored rows instead.
        DynamicMenuService.updateDynamicMenuData(app, null);
        runServices();
    }

    /** Picks the purchase row: its menu item, then the row in the submenu dialog. */
    private static void buyFromMenu(About about, String row) {
        about.onOptionsItemSelected(menuItem(about, row));
        // The menu row opens a dialog listing purchase choices, and its first item starts the
        // purchase; idling then delivers the result dialog.
        shadowOf(latest()).clickOnItem(0);
        idle();
    }

    private static String resultMessage(FragmentActivity activity) {
        // Purchase results are shown in a dialog fragment tagged "alertdialog"; its message text
        // is what the tests compare with the string resources.
        DialogFragment result = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertdialog");
        return String.valueOf(shadowOf((AlertDialog) result.getDialog()).getMessage());
    }

    private ArrayList<String> rowNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (MenuData row : DbHandler.getInstance(app).getMenuTbl().getMenu()) names.add(row.getName());
        return names;
    }
}
