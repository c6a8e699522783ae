/*
 * Coordinates this responder app with other responder apps through one broadcast action. Each
 * message names the sending package and a type: a start from another app makes this one stop
 * responding without restoring the ringer, a stop makes it refresh its profiles, and a ringer
 * query is answered with this app's saved volumes and ringer mode. Messages carrying this app's
 * own package, or no package, are ignored.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.utils.Log;

public class ConcarrentWorkingReceiver extends BroadcastReceiver {
	private static final String TAG = "ConcarrentWorkingReceiver";

	public static final String LEMI_RESPONDERS_CONCURRENT_ACTION = "com.zalneren.responder.concurrent";
	
	/**
	 * Keys under which the answer to a ringer query is stored in the result extras.
	 */
	public static final String RING_VOLUME = "ring_volume";
	public static final String NOTIFICATION_VOLUME = "notif_volume";
	public static final String RINGER_MODE = "ringer_mode";
	public static final int TYPE_START = 10;
	public static final int TYPE_STOP = 20;
	public static final int TYPE_GET_RINGER = 30;
	public static final int MAX_WAIT_TIME = 50000;
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String packageName = extras.getString(UiConst.CONCURRENT_PACKAGE);
			String currentPackage = CallsAutoresponderApplication.getAppPackageName(context);
			if (Log.IS_LOG) {
				Log.i(TAG, "onReceive currentPackage="+currentPackage+" concurrentPackage="+packageName);
			}
			// The equals call runs before the null check without harm, because equals with a null
			// argument returns false; the null check then drops the message.
			if (!currentPackage.equals(packageName) && packageName != null) {
    			// getInt returns 0 when the type extra is absent, which matches none of the three
    			// codes, so such a message does nothing.
    			int type = extras.getInt(UiConst.CONCURRENT_TYPE);
    			if (type == TYPE_START) {
    			    if (Log.IS_LOG) {
		                Log.i(TAG, "onReceive TYPE_START");
		            }
    			    StatusHandler.stopWorkingNotReturnRinger(context);
				} else if (type == TYPE_STOP) {
					if (Log.IS_LOG) {
		                Log.i(TAG, "onReceive TYPE_STOP");
		            }
					StatusHandler.refreshAllProfiles(context);
				} else if (type == TYPE_GET_RINGER) {
					if (Log.IS_LOG) {
		                Log.i(TAG, "onReceive TYPE_GET_RINGER");
		            }
					// Passing true creates an empty bundle when the broadcast carries no result
					// extras yet.
					Bundle results = getResultExtras(true);
					// Only an app with an active profile (id above 0) answers; otherwise the query
					// passes on unanswered.
					if (StatusHandler.getCurrentRespProfileId(context) > 0) {
						RingerVolumeControl ringerControl = RingerVolumeControl.getInstance(context);
						int ringerVolume = ringerControl.getSavedVolume(context, AudioManager.STREAM_RING);
						int notificationVolume = ringerControl.getSavedVolume(context, AudioManager.STREAM_NOTIFICATION);
						VibrationControl vibrationControl = VibrationControl.getInstance(context);
						int ringerMode = vibrationControl.getSavedRingerMode();
						results.putInt(RING_VOLUME, ringerVolume);
						results.putInt(NOTIFICATION_VOLUME, notificationVolume);
						results.putInt(RINGER_MODE, ringerMode);
						if (Log.IS_LOG) {
			                Log.i(TAG, "onReceive set return values ringerVolume="+ringerVolume
			                        +" notifVolume="+notificationVolume
			                        +" ringerMode="+ringerMode);
			            }
						setResultExtras(results);
						// Result extras and abort only take effect on an ordered broadcast;
						// aborting keeps lower-priority receivers from seeing the query after this
						// answer is set.
						abortBroadcast();
					}
				}
			}
			if (Log.IS_LOG) {
                Log.i(TAG, "onReceive finish");
            }
		}
	}

}
