/*
 * Handles the broadcast sent back after an MMS send attempt and hands its results to the
 * application's transaction service. On the MMS_SENT action it reads the message id, date and URI
 * extras and the platform's MMS response bytes, and logs them with the broadcast result code. It
 * then starts the service with the same values under the keys declared here, plus a type extra.
 * Any other action is only logged.
 */
package com.zalneren.callsautoresponder.mms;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

/**
* BroadcastReceiver to receive MMS sent results
*/
public class MmsReceiver extends BroadcastReceiver {

	private static final String TAG = "MmsReceiver";

	public static final String MMS_RECEIVED = "com.zalneren.action.MMS_RECEIVED";
	public static final String MMS_SENT = "com.zalneren.action.MMS_SENT";

	// MMS response for MMS_SENT
	public static final String MESSAGE_ID = "messageId";
	/**
	 * These keys name extras on both the incoming broadcast and the service intent built below, so
	 * the sender and the service must use the same names.
	 */
	public static final String DATE = "date";
	public static final String MMS_URI = "mms_uri";
	public static final String MMS_RESPONSE = "mms_response";

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Log.IS_LOG) {
			Log.i(TAG, "#### onReceive: MMS");
		}
		String action = intent.getAction();
		if (Log.IS_LOG) {
			Log.i(TAG, "#### onReceive: Incoming =" + action);
		}

		// result code of the performed send, RESULT_OK=Activity.RESULT_OK=-1
		final Integer rc = getResultCode();
		if (MMS_SENT.equals(action)) {

			// retrieve parameters
			long messageId = intent.getLongExtra(MESSAGE_ID, 0);
			// A missing id or date extra reads as 0 and a missing URI as null, and these values
			// are passed on unchanged.
			long date = intent.getLongExtra(DATE, 0);
			String mmsUri = intent.getStringExtra(MMS_URI);
			if (Log.IS_LOG) {
				Log.i(TAG, "#### MMS_SENT: Result code=" + rc + " mMessageId=" + messageId  + " mmsUri=" + mmsUri);
			}

			// get data parameter
			byte[] response = null;
			// This is null when the broadcast carried no response data, and the service then
			// receives the null as well.
			response = intent
					.getByteArrayExtra(SmsManager.EXTRA_MMS_DATA);
			if (Log.IS_LOG) {
				Log.i(TAG, "#### MMS_SENT: Result response="
						+ (response == null ? "NULL" : " length=" + response.length));
			}

			// launch service on modifying sent-result 
			Intent svc = new Intent(context, CallsAutoresponderApplication.getTransactionServiceClass());
			svc.putExtra(MESSAGE_ID, messageId);
			svc.putExtra(MMS_URI, mmsUri);
			svc.putExtra(MMS_RESPONSE, response);
			svc.putExtra(DATE, date);
			svc.putExtra("type", 4);
			context.startService(svc);
		}
	}
}
