/*
 * Runs queued send requests on a worker thread. For each one it starts the application's
 * transaction service with that service's send action and TRANSACTION_TYPE set to
 * PduHeaders.MESSAGE_TYPE_SEND_REQ. The request intent's content is never read, so sendMms needs
 * nothing but a context. The start uses the application context cached in onCreate.
 */
package com.zalneren.callsautoresponder.response;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.mms.pdu.PduHeaders;
import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

/*
* Service implementation for starting send prepared MMS messages
*/
public class SendMmsService extends IntentService {

    private static final String TAG = "SendMmsService";

    public static final String TRANSACTION_TYPE = "TransactionType";

    /**
     * Set in onCreate, which the service lifecycle runs before any onHandleIntent call, so it is
     * ready when a request is handled.
     */
    private Context _context;

    public SendMmsService() {
        super("SendMmsService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Log.IS_LOG) {
            Log.i(TAG, "onCreate");
        }

        _context = getApplicationContext();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any failure to start the transaction service is caught and only logged, so that request
        // is dropped without a retry.
        try {
            Intent sendMMSIntent = new Intent(_context, CallsAutoresponderApplication.getTransactionServiceClass());
            sendMMSIntent.setAction(CallsAutoresponderApplication.getTransactionServiceSendAction());
            sendMMSIntent.putExtra(TRANSACTION_TYPE, PduHeaders.MESSAGE_TYPE_SEND_REQ);
            if (Log.IS_LOG) {
                Log.i(TAG, "sendMmsToMmsc. Staring MMS TransactionService");
            }
            _context.startService(sendMMSIntent);
        } catch (Exception e) {
            if (Log.IS_LOG) {
                Log.e(TAG, "onHandleIntent exception : " + e.getMessage(), e);
            }
        }
    }

    /**
     * Static entry point that queues one send request; callers do not need to build the intent
     * themselves.
     */
    public static void sendMms(Context context) {
        if (Log.IS_LOG) {
            Log.i(TAG, "sendMms");
        }

        Intent intent = new Intent(context, SendMmsService.class);
        context.startService(intent);
    }
}
