package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps the screen tests share: what a user taps (main screen, views, dialogs, menu rows). */
final class Screens {

    private Screens() {
    }

    /** Taps a main screen view (the responder type chosen when several are on); returns the intent it starts. */
    static Intent fromMainScreen(Application app, int viewId, Class<? extends Activity> expected) {
        // Marks the first run done so the main screen opens in its normal state.
        SettingsHandler.getInstance(app).saveInSettings("first_run", false, true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(viewId).performClick();
        // With the sender on, the tap first asks which responder type to use; no activity starts
        // until it is answered.
        if (UiConst.getIsSender(app)) {
            ok();
        }
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), open.getComponent().getClassName());
        return open;
    }

    /** Dialog buttons answer through a handler, so the looper runs after the tap. */
    static void clickAndIdle(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the views in turn. */
    static void click(Activity activity, int... viewIds) {
        for (int id : viewIds) {
            activity.findViewById(id).performClick();
        }
    }

    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the positive button of the dialog shown last. */
    static void ok() {
        clickAndIdle(latest(), DialogInterface.BUTTON_POSITIVE);
    }

    static String latestMessage() {
        return shadowOf(latest()).getMessage().toString();
    }

    /** The options-menu row titled title, as the screen shows it now; null if absent. */
    static MenuItem menuItem(Activity screen, CharSequence title) {
        // A new menu is built on each call, so rows added since the last call, such as server
        // rows, are found.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares by characters, so a styled title still matches.
            if (title.toString().contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    /** Picks the options-menu row with that title. */
    static void clickMenu(Activity screen, int titleRes) {
        // An unknown title passes null on to the screen.
        screen.onOptionsItemSelected(menuItem(screen, screen.getString(titleRes)));
    }
}
