/*
 * Checks that an SMS received while a profile is on gets the status message and raises the reply
 * counter shown on the home-screen widget. It also checks that the threads a StatusHandler service
 * starts have stopped once that service is destroyed.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import com.zalneren.callsautoresponder.widget.CallsAutoresponderWidget;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** An SMS received while a responder profile is on gets the status message; the widget counts it. */
public class IncomingSmsTest extends ResponderTestBase {

    @Test
    public void smsIsAnsweredAndTheWidgetCountsIt() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget exists before the profile turns on, so the counter update has a view to write
        // into.
        int widgetId = widgets.createWidget(CallsAutoresponderWidget.class, R.layout.widget_layout);
        turnOn(rules());
        assertEquals(0, StatusHandler.getRespondCounter(app));

        sms(CALLER, "Are you there?");
        assertEquals(CALLER + ": " + MESSAGE, reply());
        assertEquals(1, StatusHandler.getRespondCounter(app));
        // The widget's text view shows the counter value as text.
        assertEquals("1", ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.textView)).getText().toString());

        // the threads the service starts end when it is destroyed
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        // A separate service instance is built here. Only threads that appear between the two
        // snapshots count as its own.
        ServiceController<StatusHandler> service = Robolectric.buildService(StatusHandler.class).create();
        Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        service.destroy();
        for (Thread thread : started) {
            // Each thread gets up to 5 s to end; a failing assertion names the thread that is
            // still alive.
            thread.join(5000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }
}
