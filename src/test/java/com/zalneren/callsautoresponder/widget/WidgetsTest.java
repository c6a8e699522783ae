package com.zalneren.callsautoresponder.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.screen.ShortStatus;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The two home-screen widgets show whether a status is on, and a tap opens the app or short status. */
public class WidgetsTest extends AppTestBase {

    /**
     * Any two distinct ids. They only key the widgets bound below.
     */
    private static final int CALLS_WIDGET = 11;
    private static final int ONE_STATUS_WIDGET = 12;

    @Test
    public void widgetsShowOffThenTheRunningStatusAndTheirTapsFollow() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.bindAppWidgetId(CALLS_WIDGET, new ComponentName(app, CallsAutoresponderWidget.class));
        widgets.bindAppWidgetId(ONE_STATUS_WIDGET, new ComponentName(app, OneStatusWidget.class));
        // Updated after binding, so that each bound id has a view.
        CallsAutoresponderWidget.updateWidget(app);
        OneStatusWidget.updateWidget(app);
        idle();

        // Off: a red "x" that opens the profiles list; "Off" on the one-status widget.
        View calls = widgets.getViewFor(CALLS_WIDGET);
        assertEquals("x", text(calls, R.id.textView));
        assertEquals(R.drawable.bullet_red, shadowOf(calls.findViewById(R.id.textView).getBackground()).getCreatedFromResId());
        // While nothing runs, the tap opens the profiles list.
        assertEquals(CallsAutoresponderApplication.getActivateProfileClass(app).getName(), tap(calls, R.id.imageButton));
        assertEquals(app.getString(R.string.one_status_widget_off), text(widgets.getViewFor(ONE_STATUS_WIDGET), R.id.one_status_widget_text));

        // The one-status widget's tap turns the default status on; StatusHandler updates both widgets.
        widgets.getViewFor(ONE_STATUS_WIDGET).findViewById(R.id.one_status_widget).performClick();
        // The status turns on only after the queued services run.
        runServices();
        DbHandler db = DbHandler.getInstance(app);
        int defaultId = db.getProfilersTbl().getDefaultProfileId();
        assertEquals(defaultId, StatusHandler.getCurrentRespProfileId(app));
        // Read again, to see the state after the update.
        calls = widgets.getViewFor(CALLS_WIDGET);
        // While a status runs, the text changes from "x" to "0" and the bullet turns green.
        assertEquals("0", text(calls, R.id.textView));
        assertEquals(R.drawable.bullet_green, shadowOf(calls.findViewById(R.id.textView).getBackground()).getCreatedFromResId());
        assertEquals(ShortStatus.class.getName(), tap(calls, R.id.imageButton));
        assertEquals(db.getProfile(defaultId, false).getStatus().getName(),
                text(widgets.getViewFor(ONE_STATUS_WIDGET), R.id.one_status_widget_text));

        // Tapped again while its status runs, it turns the status off.
        widgets.getViewFor(ONE_STATUS_WIDGET).findViewById(R.id.one_status_widget).performClick();
        runServices();
        // -1 means no responder profile runs.
        assertEquals(-1, StatusHandler.getCurrentRespProfileId(app));
        assertEquals("x", text(widgets.getViewFor(CALLS_WIDGET), R.id.textView));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** Clicks the view and returns the class of the screen that opens. */
    private String tap(View widget, int id) {
        widget.findViewById(id).performClick();
        // Lets the tap's activity start be recorded before it is read.
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        return opened.getComponent().getClassName();
    }
}
