package com.zalneren.callsautoresponder.callreceiver;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.utils.Log;

/**
 * Sets the alarms again after a reboot, an app update or a database upgrade: the profile alarms
 * through StatusHandler and the menu update alarm.
 */
public class AlarmRestartReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmRestartReceiver";

	public static final String ACTION_RESTART_ALARMS = "com.zalneren.callsautoresponder.ACTION_RESTART_ALARMS";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onReceive action=" + (intent == null ? null : intent.getAction()));
		}
		// The action is not checked. Every broadcast this receiver gets resets all profile alarms
		// and the daily menu update alarm.
		StatusHandler.refreshAllProfiles(context);
		UpdateReceiver.setUpdateAlarm(context, AlarmManager.INTERVAL_DAY, UiConst.UPDATE_MENU);
	}

	/**
	 * Sent at the end of a database upgrade; the broadcast is handled later, after the database
	 * is open.
	 */
	public static void sendUpgradeEvent(Context context) {
		if (Log.IS_LOG) {
			Log.i(TAG, "sendUpgradeEvent");
		}
		// An explicit component, so only this receiver gets it. sendBroadcast does not wait, so
		// onReceive runs after the upgrade code has returned.
		Intent intent = new Intent(context, AlarmRestartReceiver.class);
		intent.setAction(ACTION_RESTART_ALARMS);
		context.sendBroadcast(intent);
	}
}
