/*
 * Tests the broadcast protocol on ACTION between this app and other responder apps. A receiver
 * registered before each test keeps a record of what the app itself sends. Broadcasts built by
 * fromOtherApp stand for another app's start (10) and stop (20). For the ringer query (30),
 * ConcarrentWorkingReceiver is driven directly so its ordered result can be read.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;

import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.db.DbHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "com.zalneren.responder.concurrent" broadcasts between responder apps. */
public class ConcurrentRespondersTest extends AppTestBase {

    private static final String ACTION = "com.zalneren.responder.concurrent";

    /**
     * The package extra differs from the app's own, so the app's receiver and the listener below
     * both treat this as a foreign broadcast.
     */
    private Intent fromOtherApp(int type) {
        return new Intent(ACTION).putExtra("concurrent_package", "com.other.responder").putExtra("concurrent_type", type);
    }

    /** The concurrent_type of each concurrent broadcast the app sent, oldest first. */
    private final List<Integer> sentTypes = new ArrayList<Integer>();

    @Before
    public void listen() {
        // Registered before each test so activation broadcasts are caught; sentTypes only grows
        // while this receiver is registered.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only broadcasts carrying the app's own package, so the foreign ones this
                // test sends never land in sentTypes.
                if (app.getPackageName().equals(intent.getStringExtra("concurrent_package"))) {
                    // -1 is recorded if a matching broadcast has no type extra, so such a
                    // broadcast fails the type checks below.
                    sentTypes.add(intent.getIntExtra("concurrent_type", -1));
                }
            }
        }, new IntentFilter(ACTION));
    }

    @Test
    public void startAndStopAreAnnouncedAndOwnAnnouncementsIgnored() throws Exception {
        int id = activateDefault();
        assertTrue(sentTypes.contains(10));
        // The app's own start broadcast reached its receiver and was ignored: still running.
        assertEquals(id, StatusHandler.getCurrentRespProfileId(app));

        StatusHandler.removeProfile(app, id);
        runServices();
        assertEquals(-1, StatusHandler.getCurrentRespProfileId(app));
        // Stopping comes after starting, so the stop type (20) must be the last one recorded.
        assertEquals(20, (int) sentTypes.get(sentTypes.size() - 1));
    }

    @Test
    public void anotherResponderStartingStopsThisOneAndItsStopRefreshes() throws Exception {
        int id = activateDefault();

        app.sendBroadcast(fromOtherApp(10));
        runServices();
        assertEquals(-1, StatusHandler.getCurrentRespProfileId(app));
        // Besides clearing the current id, the stored profile no longer reports itself as working.
        assertFalse(DbHandler.getInstance(app).getProfile(id, false).isWorkingNow());

        app.sendBroadcast(fromOtherApp(20));
        // idle delivers the foreign stop broadcast. The app reacts by queueing a refresh service
        // start, which peekNextStartedService looks at without taking off the queue.
        idle();
        assertEquals(StatusHandler.ACTION_REFRESH_ALL, shadowOf(app).peekNextStartedService().getAction());
        runServices();
        // Running the queued refresh brings back the same profile that the foreign start had
        // stopped.
        assertEquals(id, StatusHandler.getCurrentRespProfileId(app));
    }

    /**
     * The receiver's answer to a ringer query, from its ordered result: Robolectric skips the final
     * receiver of an ordered broadcast once one aborts (Android still calls it).
     */
    private Bundle askRinger(boolean answers) {
        ConcarrentWorkingReceiver receiver = new ConcarrentWorkingReceiver();
        // The receiver needs a pending result before abortBroadcast and result extras can work
        // outside a real broadcast. The last argument asks for an ordered one, with an empty
        // extras bundle.
        receiver.setPendingResult(ReflectionHelpers.<BroadcastReceiver.PendingResult>callStaticMethod(ShadowBroadcastPendingResult.class, "create",
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null),
                ClassParameter.from(Bundle.class, new Bundle()), ClassParameter.from(boolean.class, true)));
        // The AtomicBoolean is the abort flag Robolectric's onReceive takes.
        shadowOf(receiver).onReceive(app, fromOtherApp(30), new AtomicBoolean());
        assertEquals(answers, shadowOf(receiver).isBroadcastAborted());
        // getResultExtras(true) returns an empty bundle when none was set, so a silent receiver
        // gives a bundle without the keys.
        return receiver.getResultExtras(true);
    }

    @Test
    public void ringerQueryIsAnsweredOnlyWhileAProfileRuns() throws Exception {
        assertFalse(askRinger(false).containsKey("ring_volume"));
        activateDefault();
        Bundle answer = askRinger(true);
        RingerVolumeControl ringer = RingerVolumeControl.getInstance(app);
        // -100 is the fallback when a key is missing, so an absent answer fails these checks.
        assertEquals(ringer.getSavedVolume(app, AudioManager.STREAM_RING), answer.getInt("ring_volume", -100));
        assertEquals(ringer.getSavedVolume(app, AudioManager.STREAM_NOTIFICATION), answer.getInt("notif_volume", -100));
        assertEquals(VibrationControl.getInstance(app).getSavedRingerMode(), answer.getInt("ringer_mode", -100));
    }
}
