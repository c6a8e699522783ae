/*
 * Watches incoming WAP push broadcasts for MMS notifications and hands the sender's address to
 * StatusHandler.mmsAction. The raw push bytes from the data extra are parsed with the parser from
 * the application class; a parsed PDU without a sender is ignored. Any error in parsing or
 * handling, including missing data, is caught here and logged only when logging is on, so it does
 * not propagate out of onReceive.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduParser;
import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

public class WapPushReceivedBroadcastReceiver extends BroadcastReceiver {

    private final static String TAG = WapPushReceivedBroadcastReceiver.class.getSimpleName();

    public final String WAP_PUSH_RECEIVED_ACTION = "android.provider.Telephony.WAP_PUSH_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.IS_LOG) {
            Log.i(TAG, "onReceive with intent = " + intent);
        }
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action) && WAP_PUSH_RECEIVED_ACTION.equals(action)) {
            String type = intent.getType();
            // Other push content types are skipped.
            if ("application/vnd.wap.mms-message".equals(type)) {
                try {
                    byte[] pushData = intent.getByteArrayExtra("data");
                    PduParser parser = CallsAutoresponderApplication.getPduParser(pushData);
                    GenericPdu pdu = parser.parse();
                    if (pdu != null) {
                        EncodedStringValue fromValue = pdu.getFrom();
                        if (fromValue != null) {
                            Log.i(TAG, "RECEIVED MMS from " + fromValue.getString());
                            StatusHandler.mmsAction(context, fromValue.getString());
                        }
                    }
                } catch (Throwable e) {
                    if (Log.IS_LOG) {
                        Log.e(TAG, "onReceive error "+e.getMessage(), e);
                    }
                }
            }
        }
    }
}
