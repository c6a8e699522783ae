/*
 * Draws the home-screen widget from the running responder profile and the default profile stored
 * in the database, and sets what a tap on it does. onUpdate reads both ids, where -1 means none,
 * and shows either a red bullet with the off text or a green bullet with the running profile's
 * status name. With no default profile the tap opens the activate-profile screen; otherwise it
 * sends StatusHandler a default-off action when the default is the one running, or a default-on
 * action when it is not. The views go to every widget id this provider has. updateWidget sends the
 * update broadcast so onUpdate runs again.
 */
package com.zalneren.callsautoresponder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

/**
 * Home-screen widget that shows whether a responder status runs (green bullet and its name, or red
 * bullet and "Off"); a tap turns the default status on, or off while it is the one running.
 * Without a default profile the tap opens the profiles list.
 */
public class OneStatusWidget extends AppWidgetProvider {

	private static final String TAG = "OneStatusWidget";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (Log.IS_LOG) Log.i(TAG, "OneStatusWidget.onUpdate");

		// -1 here means no profile is running, which selects the red "off" look below.
		int currentProfileId = StatusHandler.getCurrentRespProfileId(context);
		DbHandler dbHandler = DbHandler.getInstance(context);
		int defaultProfileId = dbHandler.getProfilersTbl().getDefaultProfileId();

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.one_status_widget);
		if (currentProfileId == -1) {
			views.setImageViewResource(R.id.one_status_widget_icon, R.drawable.bullet_red);
			views.setTextViewText(R.id.one_status_widget_text, context.getString(R.string.one_status_widget_off));
		} else {
			views.setImageViewResource(R.id.one_status_widget_icon, R.drawable.bullet_green);
			Profile profile = dbHandler.getProfile(currentProfileId, false);
			// A profile that can't be found, or has no status, shows an empty name instead of
			// failing.
			String statusName = (profile == null || profile.getStatus() == null) ? "" : profile.getStatus().getName();
			views.setTextViewText(R.id.one_status_widget_text, statusName);
		}

		PendingIntent pendingIntent;
		// -1 means no default profile exists, so the tap has nothing to switch and opens the
		// activate-profile screen.
		if (defaultProfileId == -1) {
			pendingIntent = PendingIntent.getActivity(context, 0,
					new Intent(context, CallsAutoresponderApplication.getActivateProfileClass(context)), 0);
		} else {
			Intent intent = new Intent(context, StatusHandler.class);
			// Example: current 5 and default 5 gives ACTION_DEFAULT_OFF; current -1 or 7 with
			// default 5 gives ACTION_DEFAULT_ON.
			intent.setAction(currentProfileId == defaultProfileId
					? StatusHandler.ACTION_DEFAULT_OFF : StatusHandler.ACTION_DEFAULT_ON);
			pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		try {
			views.setOnClickPendingIntent(R.id.one_status_widget, pendingIntent);
			// All ids of this provider are looked up again instead of using appWidgetIds, so every
			// placed widget gets the same views; on a failure only a log line is written and the
			// widgets keep their previous views.
			appWidgetManager.updateAppWidget(
					appWidgetManager.getAppWidgetIds(new ComponentName(context, OneStatusWidget.class)), views);
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "Error widget update : " + e.getMessage());
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Sends the update broadcast to this provider with all its ids, which ends up in onUpdate.
	 */
	public static void updateWidget(Context context) {
		if (Log.IS_LOG) Log.i(TAG, "sent APPWIDGET_UPDATE Broadcast");
		Intent intent = new Intent(context, OneStatusWidget.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] allWidgetIds = AppWidgetManager.getInstance(context)
				.getAppWidgetIds(new ComponentName(context, OneStatusWidget.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
		context.sendBroadcast(intent);
	}
}
