/*
 * Schedules a one-shot wall-clock alarm that broadcasts back to this receiver, which then hands
 * the work to AdsConfigurationUpdateService.loadAdsConfiguration; setUpdateAdsAlarm has to be
 * called again for every later load.
 */
package com.zalneren.callsautoresponder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalneren.utils.Log;

/**
 * Alarm for the next load of the ads configuration.
 */
public class UpdateAdsReceiver extends BroadcastReceiver {

	private static final String TAG = "UpdateAdsReceiver";

	private static final String ACTION_UPDATE_ADS = "com.zalneren.callsautoresponder.ACTION_UPDATE_ADS";
	private static final int ALARM_RQCODE_UPDATE_ADS = 6000;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onReceive");
		}
		AdsConfigurationUpdateService.loadAdsConfiguration(context);
	}

	/**
	 * Inexact alarm in millis; it replaces the earlier one.
	 */
	public static void setUpdateAdsAlarm(Context context, long millis) {
		if (Log.IS_LOG) {
			Log.i(TAG, "setUpdateAdsAlarm millis=" + millis);
		}
		Intent intent = new Intent(context, UpdateAdsReceiver.class);
		intent.setAction(ACTION_UPDATE_ADS);
		// The fixed request code and explicit action make every call match the same PendingIntent,
		// so FLAG_UPDATE_CURRENT reuses it and AlarmManager drops the alarm set earlier for it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_RQCODE_UPDATE_ADS, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + millis, pendingIntent);
	}
}
