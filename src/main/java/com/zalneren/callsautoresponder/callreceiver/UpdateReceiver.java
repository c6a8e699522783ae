/*
 * Schedules and receives update alarms. setUpdateAlarm builds a broadcast PendingIntent to this
 * receiver carrying the update type, and onReceive reloads the dynamic menu data only when that
 * type is UiConst.UPDATE_MENU. Any other type is just logged.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.utils.Log;

/**
 * One-shot alarm for the periodic updates. Extra "update_type": 1 reloads the dynamic menu.
 */
public class UpdateReceiver extends BroadcastReceiver {

	private static final String TAG = "UpdateReceiver";

	private static final String ACTION_UPDATE = "com.zalneren.callsautoresponder.ACTION_UPDATE";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent or a missing extra gives -1, which matches no update type.
		int updateType = intent == null ? -1 : intent.getIntExtra(UiConst.UPDATE_TYPE, -1);
		if (Log.IS_LOG) {
			Log.i(TAG, "onReceive updateType=" + updateType);
		}
		if (updateType == UiConst.UPDATE_MENU) {
			DynamicMenuService.updateDynamicMenuData(context, null);
		}
	}

	/**
	 * Inexact alarm in delayMillis; a new one of the same type replaces the earlier one.
	 */
	public static void setUpdateAlarm(Context context, long delayMillis, int updateType) {
		if (Log.IS_LOG) {
			Log.i(TAG, "setUpdateAlarm delayMillis=" + delayMillis + " updateType=" + updateType);
		}
		Intent intent = new Intent(context, UpdateReceiver.class);
		intent.setAction(ACTION_UPDATE);
		intent.putExtra(UiConst.UPDATE_TYPE, updateType);
		// The request code, action and component are the same for every type, and extras are not
		// part of PendingIntent matching. Every call therefore gets the same PendingIntent:
		// FLAG_UPDATE_CURRENT writes the newest type into it, and the set call replaces any alarm
		// still pending.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, UiConst.ALARM_RQCODE_UPDATE_MENU, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC uses wall-clock time and does not wake the device, so the broadcast comes when it is
		// next awake.
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, pendingIntent);
	}
}
