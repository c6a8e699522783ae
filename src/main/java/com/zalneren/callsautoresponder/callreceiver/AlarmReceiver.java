/*
 * Turns the profile start and end alarms into StatusHandler calls: a start alarm activates the
 * profile by id, while an end alarm first reads the profile from DbHandler to learn its status
 * type and then finishes it. registerExactAlarm is the helper that schedules such a PendingIntent,
 * using the strongest exact API the running Android version offers.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.utils.Log;

/**
 * Receives the profile start and end alarms set by StatusHandler. Extras: "profile_id" (int),
 * "turn_on" (boolean), "time" (long).
 */
public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmReceiver";

	public static final String ACTION_START_SEND_SMS = "com.zalneren.callsautoresponder.ACTION_START_SEND_SMS";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent or any other action is ignored.
		if (intent == null || !ACTION_START_SEND_SMS.equals(intent.getAction())) {
			return;
		}
		// A missing id extra gives -1, which is passed on unchanged to StatusHandler or the
		// profile lookup.
		int profileId = intent.getIntExtra(UiConst.EXTRA_PROFILE_ID, -1);
		boolean turnOn = intent.getBooleanExtra(UiConst.TURN_ON, false);
		if (Log.IS_LOG) {
			Log.i(TAG, "onReceive profileId=" + profileId + " turnOn=" + turnOn + " time=" + intent.getLongExtra(UiConst.TIME, 0L));
		}
		if (turnOn) {
			StatusHandler.activateProfile(context, profileId);
		} else {
			// The end alarm carries no type; it comes from the profile.
			Profile profile = DbHandler.getInstance(context).getProfile(profileId, false);
			if (profile == null) {
				if (Log.IS_LOG) {
					Log.i(TAG, "onReceive profile " + profileId + " not found.");
				}
				return;
			}
			StatusHandler.finishWorkingProfile(context, profileId, profile.getStatusType());
		}
	}

	/**
	 * An exact RTC_WAKEUP alarm, also in Doze from Android 6.
	 */
	public static void registerExactAlarm(Context context, PendingIntent pendingIntent, long triggerAtMillis) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
		} else {
			// Before KitKat, set() already fired at the exact time, so the same wake-up behaviour
			// holds.
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
		}
	}
}
