package com.zalneren.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.zalneren.backend.BackendServer;
import com.zalneren.callsautoresponder.JobTestBase;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.screen.About;
import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.callsautoresponder.service.WriteLogService;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 28: Log lines go to the logs table and, with the server log on, to the server. */
public class LogTest extends JobTestBase {

    /** Runs the log services the app started; the others (ads config at start) are left out. */
    private void runLogServices() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String cls = next.getComponent().getClassName();
            if (cls.equals(WriteLogService.class.getName()) || cls.equals(ServerRequestService.class.getName())) {
                runService(next);
            }
        }
    }

    private boolean loggedInTable(String line) {
        Cursor c = DbHandler.getInstance(app).getDb().query("logs", new String[]{"logs"}, "logs like ?",
                new String[]{"%" + line + "%"}, null, null, null);
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    private boolean sentToServer(String path, String text) throws Exception {
        String encoded = URLEncoder.encode(text, "UTF-8");
        for (BackendServer.Request next : BackendServer.requests()) {
            if (next.path.equals(path) && next.body.contains(encoded)) return true;
        }
        return false;
    }

    @Test
    public void debugModeFromAboutSendsLogLinesToTableAndServer() throws Exception {
        About about = Robolectric.buildActivity(About.class).setup().get();
        for (int i = 0; i < 7; i++) {
            about.findViewById(R.id.about_version_number).performClick();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.debug_user_name)).setText("ann");
        ((EditText) dialog.findViewById(R.id.debug_user_email)).setText("ann@example.com");
        ((EditText) dialog.findViewById(R.id.bug_description)).setText("replies stop");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(SettingsHandler.getInstance(app).getBooleanFromSettings("send_server_log", false));

        Log.i("LogTest", "line one");
        runLogServices();

        assertTrue(loggedInTable("LogTest line one"));
        assertTrue(sentToServer("/server/log", "LogTest: line one"));
        assertTrue(sentToServer("/server/message", "bugDescription=replies stop"));
    }

    @Test
    public void logSettingsDecideTableAndServer() throws Exception {
        Log.i("LogTest", "off");
        runLogServices();
        assertFalse(loggedInTable("LogTest off"));

        SettingsHandler settings = SettingsHandler.getInstance(app);
        settings.saveInSettings("is_debug", true, true);
        Log.i("LogTest", "debug");
        runLogServices();
        assertTrue(loggedInTable("LogTest debug"));
        assertEquals(0, BackendServer.requests().size());

        // The server log waits for wifi unless "send_log_by_wifi" is off.
        settings.saveInSettings("send_server_log", true, true);
        Log.i("LogTest", "no wifi");
        runLogServices();
        assertFalse(sentToServer("/server/log", "LogTest: no wifi"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Log.i("LogTest", "on wifi");
        runLogServices();
        assertTrue(sentToServer("/server/log", "LogTest: on wifi"));
    }
}
