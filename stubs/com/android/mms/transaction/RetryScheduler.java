// Stand-in for the platform MMS app's transaction classes (com.android.mms.transaction), written for
// this app: sets the alarm that starts the transaction service again when the next MMS retry of the
// app's own sending_mms_v2 table is due.
package com.android.mms.transaction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.utils.Log;

public class RetryScheduler {

    private static final String TAG = "RetryScheduler";

    public static void setRetryAlarm(Context context) {
        long dueTime = DbHandler.getInstance(context).getSendingMessagesTbl().getNextDueTime();
        if (Log.IS_LOG) {
            Log.i(TAG, "setRetryAlarm next due time=" + dueTime);
        }
        if (dueTime < 0) {
            return;
        }
        Intent service = new Intent(context, CallsAutoresponderApplication.getTransactionServiceClass());
        service.setAction(TransactionServiceL.ACTION_ONALARM);
        PendingIntent operation = PendingIntent.getService(context, 0, service,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, dueTime, operation);
    }
}
