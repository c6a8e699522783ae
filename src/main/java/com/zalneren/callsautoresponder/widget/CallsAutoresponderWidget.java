/*
 * Shows on a home-screen widget whether a response profile is active. With none, it shows a red
 * bullet with placeholder text, and a tap opens the profile activation screen. Otherwise it shows
 * a green bullet with the respond count, and a tap opens the short status screen. updateWidget
 * broadcasts an update intent for every instance of this provider, which makes the system call
 * onUpdate. onUpdate builds one RemoteViews and applies it to all instances.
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
import com.zalneren.callsautoresponder.screen.ShortStatus;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class CallsAutoresponderWidget extends AppWidgetProvider {

	private static final String NO_TEXT = "x";
	private static final String TAG = "CallsAutoresponderWidget";
	private static final String METHOD_SET_BACKGROUND_RESOURCE = "setBackgroundResource";

	protected static Context context;
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		if (Log.IS_LOG) Log.i(TAG, "onEnabled");
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		if (Log.IS_LOG) Log.i(TAG, "onDisabled");
	}

	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (Log.IS_LOG) Log.i(TAG, "CallsAutoresponderWidget.onUpdate");
		
		int currentProfileId = StatusHandler.getCurrentRespProfileId(context);
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        PendingIntent buttonPendingIntent = null;
        // A profile id of -1 selects the inactive look; any other value selects the active one.
        if (currentProfileId == -1) {
            // RemoteViews can only call view methods by name on the widget host, so the background
            // is set through the method-name string.
            views.setInt(R.id.textView, METHOD_SET_BACKGROUND_RESOURCE, R.drawable.bullet_red);
            views.setTextViewText(R.id.textView, NO_TEXT);
            buttonPendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, CallsAutoresponderApplication.getActivateProfileClass(context)), 0);
        } else {
            views.setInt(R.id.textView, METHOD_SET_BACKGROUND_RESOURCE, R.drawable.bullet_green);
            int respondCounter = StatusHandler.getRespondCounter(context);
            views.setTextViewText(R.id.textView, String.valueOf(respondCounter));
            buttonPendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, ShortStatus.class), 0);
        }

		// If setting the click intent or applying the views throws, the error is only logged, so
		// super.onUpdate still runs.
		try {
			if (Log.IS_LOG) Log.i(TAG, "appWidgetManager.updateAppWidget");
			views.setOnClickPendingIntent(R.id.imageButton, buttonPendingIntent);
	        // Every instance is looked up by component name and updated, not just the ids passed
	        // to onUpdate.
	        appWidgetManager.updateAppWidget(
	                appWidgetManager.getAppWidgetIds(new ComponentName(context, CallsAutoresponderWidget.class)), views);
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "Error widget update : " + e.getMessage());
		}

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
	
	/**
	 * If no instances exist, the id array is empty but the broadcast is still sent.
	 */
	public static void updateWidget(Context context){
		if (Log.IS_LOG) Log.i(TAG, "sent APPWIDGET_UPDATE Broadcast");
		Intent intent = new Intent(context, CallsAutoresponderWidget.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] allWidgetIds = AppWidgetManager.getInstance(context)
				.getAppWidgetIds(new ComponentName(context, CallsAutoresponderWidget.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
		context.sendBroadcast(intent);
	}
}
