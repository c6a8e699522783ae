/*
 * Shows and cancels the app's status notifications through one shared instance. The first context
 * passed to getInstance is kept for good, and the notification texts and app label are read from
 * resources once, in the constructor. Each show method builds a notification whose tap opens a
 * screen with its parent back stack and posts it under a fixed id; the matching remove method
 * cancels that id, and showing again replaces the earlier one. The responder notification is
 * ongoing, while the other three clear themselves when tapped.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.screen.BuyKeywords;
import com.zalneren.callsautoresponder.screen.SentList;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class NotificationHandler {

	private final static String TAG = "NotificationHandler";
	
	/**
	 * Created lazily under the class lock; whatever context the first caller passes is kept for
	 * the life of the process.
	 */
	private static NotificationHandler instance;
	
	private NotificationManager mNotifyMgr ;
	
	private Context _context;
	
	/**
	 * Templates read once at construction; the responder and sender texts contain
	 * UiConst.REPL_STR, which the show methods swap for the status name.
	 */
	String responderNotificationText = null; 
	String senderNotificationText = null;
	String appLabelString = null;
	
	public static synchronized NotificationHandler getInstance(Context context){
		if(instance==null){
			instance = new NotificationHandler(context);
		}
		return instance;
	}
	
	private NotificationHandler(Context context) {
		_context = context;
		mNotifyMgr =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		senderNotificationText = context.getString(R.string.sender_notification);
		appLabelString =  context.getString(R.string.app_label);
		responderNotificationText =  context.getString(R.string.notification);
	}
	
	/**
	 * Posts the persistent status notification. statusName must not be null, since String.replace
	 * throws NullPointerException on a null replacement. The target activity comes from the
	 * application, so a tap opens whichever profile screen it reports.
	 */
	public void showResponderNotification(String statusName){
		if (Log.IS_LOG) {
			Log.i(TAG, "showResponderNotification statusName="+statusName);
		}
		
		String notificationText = responderNotificationText.replace(UiConst.REPL_STR, statusName);
		
		Class profilersClass = CallsAutoresponderApplication.getActivateProfileClass(_context);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context)
	    						.setOngoing(true)
	    						.setSmallIcon(R.drawable.notification_icon)
	            	    		.setContentTitle(appLabelString)
	                			.setContentText(notificationText)
	                            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
		
		Intent resultIntent = new Intent(_context, profilersClass);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(_context);
        // addParentStack reads the parent activities declared in the manifest, so Back from the
        // opened screen walks up that chain instead of leaving the app.
        stackBuilder.addParentStack(profilersClass);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT: if a matching PendingIntent already exists it
        // is reused with its extras replaced rather than a new one being created.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        mNotifyMgr.notify(UiConst.NOTIFICATION_RESPONDER_ID, mBuilder.build());
	}
	public void removeResponderNotification(){
		mNotifyMgr.cancel(UiConst.NOTIFICATION_RESPONDER_ID);
	}
	
	/**
	 * Same pattern as the responder notification, but it cancels itself on tap and opens the sent
	 * list; statusName has the same non-null rule.
	 */
	public void showSenderNotification(String statusName) {
		
		if (Log.IS_LOG) {
			Log.i(TAG, "showSenderNotification : statusName="+statusName);
		}
		
		String fullNotificationText = senderNotificationText.replace(UiConst.REPL_STR, statusName);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(appLabelString)
            .setContentText(fullNotificationText)
            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        
		mBuilder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
		// Removes the notification once the user taps it.
		mBuilder.setAutoCancel(true);
		
		Intent resultIntent = new Intent(_context, SentList.class);

 
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(_context);
        stackBuilder.addParentStack(SentList.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent =
	        stackBuilder.getPendingIntent(
				0,
				PendingIntent.FLAG_UPDATE_CURRENT
	        );
		mBuilder.setContentIntent(resultPendingIntent);
		mNotifyMgr.notify(UiConst.NOTIFICATION_SENDER_ID, mBuilder.build());
	}

	public void removeSenderNotification() {
		mNotifyMgr.cancel(UiConst.NOTIFICATION_SENDER_ID);
	}

	/**
	 * Uses the literal id 3; removeKeywordWarningNotification cancels the same number, so the two
	 * must change together.
	 */
	public void showKeywordWarningNotification() {
		if (Log.IS_LOG) {
			Log.i(TAG, "showKeywordWarningNotification");
		}
		String keywordWarningNotifText = _context.getString(R.string.keyword_warning_msg);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context)
	            .setSmallIcon(R.drawable.notification_icon)
	            .setContentTitle(appLabelString)
	            .setContentText(keywordWarningNotifText)
	            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
	        
			mBuilder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
			mBuilder.setAutoCancel(true);
			
			Intent resultIntent = new Intent(_context, BuyKeywords.class);

			
	        TaskStackBuilder stackBuilder = TaskStackBuilder.create(_context);
	        stackBuilder.addParentStack(BuyKeywords.class);

	        // Adds the Intent that starts the Activity to the top of the stack
	        stackBuilder.addNextIntent(resultIntent);
			// This and the turn-off notification target the same activity with request code 0, so
			// they share one PendingIntent.
			PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(
					0,
					PendingIntent.FLAG_UPDATE_CURRENT
		        );
			mBuilder.setContentIntent(resultPendingIntent);
			mNotifyMgr.notify(3, mBuilder.build());
		
	}

	public void removeKeywordWarningNotification() {
		mNotifyMgr.cancel(3);
	}
	
	/**
	 * Same as the warning notification but with its own text and id 4, so both keyword
	 * notifications can be shown at once and cancelled separately.
	 */
	public void showKeywordTurnOffNotification() {
		if (Log.IS_LOG) {
			Log.i(TAG, "showKeywordTurnOffNotification");
		}
		
		String keywordTurnOffNotifText = _context.getString(R.string.keyword_turn_off_msg);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context)
	            .setSmallIcon(R.drawable.notification_icon)
	            .setContentTitle(appLabelString)
	            .setContentText(keywordTurnOffNotifText)
	            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
	        
			mBuilder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
			mBuilder.setAutoCancel(true);
			
			Intent resultIntent = new Intent(_context, BuyKeywords.class);

			
	        TaskStackBuilder stackBuilder = TaskStackBuilder.create(_context);
	        stackBuilder.addParentStack(BuyKeywords.class);

	        // Adds the Intent that starts the Activity to the top of the stack
	        stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(
					0,
					PendingIntent.FLAG_UPDATE_CURRENT
		        );
			mBuilder.setContentIntent(resultPendingIntent);
			mNotifyMgr.notify(4, mBuilder.build());
	}
	
	public void removeKeywordTurnOffNotification() {
		mNotifyMgr.cancel(4);
	}
}
