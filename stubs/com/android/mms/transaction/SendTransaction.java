// Stand-in for the platform MMS app's transaction classes (com.android.mms.transaction), written for
// this app's TransactionServiceL: sends one queued row of sending_mms_v2 as an MMS through
// SmsManager, and then handles the sent result that MmsReceiver passes back. The PDU goes to
// SmsManager as a content URI of the manifest's FileProvider (FILE_PROVIDER_AUTHORITY), whose paths
// include the cache directory's "mms" folder.
package com.android.mms.transaction;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.telephony.SmsManager;

import com.android.mms.util.MmsUtils;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.SendConf;
import com.google.android.mms.pdu.SendReq;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.callsautoresponder.db.SendingMmsContentProvider;
import com.zalneren.callsautoresponder.mms.MmsReceiver;
import com.zalneren.callsautoresponder.utils.mms.MMSUtils;
import com.zalneren.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SendTransaction extends Transaction {

    private static final String TAG = "SendTransaction";

    /** The manifest's android.support.v4.content.FileProvider. */
    public static final String FILE_PROVIDER_AUTHORITY = "com.zalneren.busysms.free.mms.files";
    private static final String PDU_DIR = "mms";

    // error_type values besides the MMSC's response status
    private static final int ERROR_TYPE_NOT_SENT = 1;
    private static final int ERROR_TYPE_NO_RESPONSE = 2;

    private final long mMessageId;
    /** Set for a send (the row to send), null for a sent result. */
    private final Uri mRowUri;
    // The sent result, as MmsReceiver passes it on.
    private final String mPath;
    private final byte[] mResponse;
    private final long mDate;

    /** Sends the sending_mms_v2 row at rowUri. */
    public SendTransaction(Context context, int serviceId, TransactionSettings settings, Uri rowUri) {
        super(context, serviceId, settings);
        mRowUri = rowUri;
        mMessageId = ContentUris.parseId(rowUri);
        mPath = null;
        mResponse = null;
        mDate = 0;
        mId = rowUri.toString();
    }

    /** Handles the sent result of row messageId, whose PDU was written to path. */
    public SendTransaction(Context context, int serviceId, TransactionSettings settings,
            long messageId, String path, byte[] response, long date) {
        super(context, serviceId, settings);
        mRowUri = null;
        mMessageId = messageId;
        mPath = path;
        mResponse = response;
        mDate = date;
        mId = ContentUris.withAppendedId(SendingMmsContentProvider.CONTENT_URI, messageId) + "?sent=" + path;
    }

    @Override
    public int getType() {
        return SEND_TRANSACTION;
    }

    @Override
    public void process() {
        boolean success;
        try {
            success = mRowUri != null ? send() : handleSentResult();
        } catch (Exception e) {
            Log.e(TAG, "process exception : " + e.getMessage(), e);
            retryOrFail(mRowUri != null ? ERROR_TYPE_NOT_SENT : ERROR_TYPE_NO_RESPONSE);
            success = false;
        }
        mTransactionState.setState(success ? TransactionState.SUCCESS : TransactionState.FAILED);
        notifyObservers();
    }

    /**
     * Composes the row's message, writes the PDU to a file and hands it to SmsManager; the sent
     * result comes back to MmsReceiver. Returns whether the message was handed over.
     */
    private boolean send() throws IOException {
        SendingMessagesTbl sendingTbl = DbHandler.getInstance(mContext).getSendingMessagesTbl();
        SendingMmsMessage msg = sendingTbl.getSendingMessage(mMessageId);
        if (msg == null) {
            if (Log.IS_LOG) {
                Log.i(TAG, "send: no sending row " + mRowUri);
            }
            return false;
        }
        SendReq sendReq = MMSUtils.createSendRequest(mContext, msg);
        byte[] pdu = sendReq == null ? null : new PduComposer(mContext, sendReq).make();
        if (pdu == null) {
            if (Log.IS_LOG) {
                Log.i(TAG, "send: no PDU for " + mRowUri);
            }
            retryOrFail(ERROR_TYPE_NOT_SENT);
            return false;
        }

        long date = System.currentTimeMillis();
        File dir = new File(mContext.getCacheDir(), PDU_DIR);
        dir.mkdirs();
        File file = new File(dir, "send_" + mMessageId + "_" + date + ".pdu");
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(pdu);
        } finally {
            out.close();
        }

        Intent sentIntent = new Intent(MmsReceiver.MMS_SENT);
        sentIntent.setClass(mContext, MmsReceiver.class);
        sentIntent.putExtra(MmsReceiver.MESSAGE_ID, mMessageId);
        sentIntent.putExtra(MmsReceiver.DATE, date);
        sentIntent.putExtra(MmsReceiver.MMS_URI, file.getAbsolutePath());
        PendingIntent sentPI = PendingIntent.getBroadcast(mContext, (int) mMessageId, sentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri contentUri = FileProvider.getUriForFile(mContext, FILE_PROVIDER_AUTHORITY, file);
        // In process before the hand-over, so a fast sent result isn't overwritten.
        sendingTbl.setStatus(mMessageId, SendingMessagesTbl.STATUS_IN_PROCESS);
        // The PDU goes through SmsManager here, where the MMS app's SendTransaction posts it to
        // the MMSC over HTTP itself.
        SmsManager.getDefault().sendMultimediaMessage(mContext, contentUri, null, null, sentPI);
        if (Log.IS_LOG) {
            Log.i(TAG, "send: " + mRowUri + " handed over, pdu size=" + pdu.length + " uri=" + contentUri);
        }
        return true;
    }

    /**
     * The MMSC's SendConf with status OK marks the row sent; anything else, or no response, counts
     * as failed. The PDU file is deleted either way. Returns whether the message was sent.
     */
    private boolean handleSentResult() {
        int errorType = ERROR_TYPE_NO_RESPONSE;
        boolean sent = false;
        if (mResponse != null) {
            GenericPdu pdu = MmsUtils.getPduParser(mResponse).parse();
            if (pdu instanceof SendConf) {
                int responseStatus = ((SendConf) pdu).getResponseStatus();
                sent = responseStatus == PduHeaders.RESPONSE_STATUS_OK;
                errorType = responseStatus;
            }
        }
        if (Log.IS_LOG) {
            Log.i(TAG, "handleSentResult messageId=" + mMessageId + " date=" + mDate + " sent=" + sent
                    + " errorType=" + errorType);
        }
        if (mPath != null) {
            new File(mPath).delete();
        }
        if (sent) {
            DbHandler.getInstance(mContext).getSendingMessagesTbl().setStatus(mMessageId, SendingMessagesTbl.STATUS_SENT);
            StatusHandler.incrementAndUpdateWidget(mContext, mMessageId);
        } else {
            retryOrFail(errorType);
        }
        return sent;
    }

    /**
     * Queues the row again for a later try while DefaultRetryScheme allows one, and sets the alarm
     * for it; after the last try the row is marked as an error.
     */
    private void retryOrFail(int errorType) {
        SendingMessagesTbl sendingTbl = DbHandler.getInstance(mContext).getSendingMessagesTbl();
        SendingMmsMessage msg = sendingTbl.getSendingMessage(mMessageId);
        if (msg == null) {
            return;
        }
        int retryIndex = msg.getRetryIndex();
        DefaultRetryScheme scheme = new DefaultRetryScheme(retryIndex);
        if (retryIndex < scheme.getRetryLimit()) {
            long dueTime = System.currentTimeMillis() + scheme.getWaitingInterval();
            sendingTbl.updateRetry(mMessageId, retryIndex + 1, dueTime, errorType);
            sendingTbl.setStatus(mMessageId, SendingMessagesTbl.STATUS_SENDING);
            RetryScheduler.setRetryAlarm(mContext);
            if (Log.IS_LOG) {
                Log.i(TAG, "retry " + (retryIndex + 1) + " of messageId=" + mMessageId + " at " + dueTime);
            }
        } else {
            sendingTbl.setStatus(mMessageId, SendingMessagesTbl.STATUS_ERROR);
            if (Log.IS_LOG) {
                Log.i(TAG, "no more retries for messageId=" + mMessageId + " errorType=" + errorType);
            }
        }
    }
}
