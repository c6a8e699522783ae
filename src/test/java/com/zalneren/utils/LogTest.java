package com.zalneren.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalneren.backend.BackendServer;
import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.callsautoresponder.service.WriteLogService;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log lines go to the logs table in debug mode or with the server log on, and to the server
 * with the server log on (as About's debug mode turns it on, see AboutTest).
 */
public class LogTest extends AppTestBase {

    /** Logs the line and runs the log services it starts; the others (ads config at start) are left out. */
    private void log(String line) throws Exception {
        Log.i("LogTest", line);
        Intent next;
        // getNextStartedService takes each started intent off the queue in order. The loop goes on
        // until the queue is empty, so services started by a service run here are handled too.
        // Intents for other services are dropped without running.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String cls = next.getComponent().getClassName();
            if (cls.equals(WriteLogService.class.getName()) || cls.equals(ServerRequestService.class.getName())) {
                runService(next);
            }
        }
    }

    private boolean loggedInTable(String line) {
        Cursor c = DbHandler.getInstance(app).getDb().query("logs", new String[]{"logs"}, "logs like ?",
                new String[]{"%LogTest " + line + "%"}, null, null, null);
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    private static boolean sentToServer(String line) throws Exception {
        // The server request holds the line URL-encoded after "LogTest: ", so "no wifi" is looked
        // for as LogTest%3A+no+wifi.
        return requestsTo("/server/log").toString().contains(URLEncoder.encode("LogTest: " + line, "UTF-8"));
    }

    @Test
    public void logSettingsDecideTableAndServer() throws Exception {
        // Neither debug mode nor the server log is on yet, so the line stays out of the table.
        log("off");
        assertFalse(loggedInTable("off"));

        SettingsHandler settings = SettingsHandler.getInstance(app);
        settings.saveInSettings("is_debug", true, true);
        log("debug");
        assertTrue(loggedInTable("debug"));
        // Debug mode alone fills the table and sends nothing.
        assertEquals(0, BackendServer.requests().size());

        // The server log waits for wifi unless "send_log_by_wifi" is off.
        settings.saveInSettings("is_debug", false, true);
        settings.saveInSettings("send_server_log", true, true);
        log("no wifi");
        // The server log alone writes the table too, even while its server line waits.
        assertTrue(loggedInTable("no wifi"));
        assertFalse(sentToServer("no wifi"));
        settings.saveInSettings("send_log_by_wifi", false, true);
        log("any network");
        assertTrue(sentToServer("any network"));

        // Back to wifi-only; the connected wifi info set below lets the line go out.
        settings.saveInSettings("send_log_by_wifi", true, true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        log("on wifi");
        assertTrue(sentToServer("on wifi"));
    }

    /** A phone without wifi has no wifi network info: wifi-only server lines wait, logging goes on. */
    @Test
    public void wifiOnlyServerLogOnAPhoneWithoutWifi() throws Exception {
        SettingsHandler.getInstance(app).saveInSettings("send_server_log", true, true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        log("no wifi hardware");
        assertTrue(loggedInTable("no wifi hardware"));
        assertFalse(sentToServer("no wifi hardware"));
    }
}
