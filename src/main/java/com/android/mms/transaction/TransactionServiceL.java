/*
 * Runs MMS send transactions for a started service on a background handler thread. Each start
 * intent is posted to ServiceHandler, which either scans the database for pending MMS rows and
 * posts one transaction request per row, or builds a single request from the intent's extras.
 * Requests become SendTransaction objects that are checked against mPending and mProcessing for
 * equivalents, attached with this service as their observer, and processed. When one finishes,
 * update drops it from mProcessing, posts the next pending one if there is one, and stops the
 * service once both lists are empty; the monitor of mProcessing guards both lists.
 */
package com.android.mms.transaction;

import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.google.android.mms.pdu.PduHeaders;
import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.callsautoresponder.db.SendingMmsContentProvider;
import com.zalneren.callsautoresponder.mms.MmsReceiver;
import com.zalneren.callsautoresponder.response.SendMmsService;
import com.zalneren.utils.Log;

import java.io.IOException;
import java.util.ArrayList;

public class TransactionServiceL extends Service implements Observer {

	private static final String TAG = "TransactionServiceL";
	public static final String STATE = "state";
	public static final String STATE_URI = "uri";
	public static final String TRANSACTION_COMPLETED_ACTION = "android.intent.action.TRANSACTION_COMPLETED_ACTION";

	/**
	 * Message.what codes understood by ServiceHandler.handleMessage; any other value is only
	 * logged there.
	 */
	private static final int EVENT_TRANSACTION_REQUEST = 1;
	private static final int EVENT_HANDLE_NEXT_PENDING_TRANSACTION = 4;
	private static final int EVENT_NEW_INTENT = 5;
	private static final int EVENT_QUIT = 100;

	private static final int TOAST_MSG_QUEUED = 1;
	private static final int TOAST_DOWNLOAD_LATER = 2;

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	/**
	 * Transactions that have been attached and started; its monitor is also the lock for mPending,
	 * so every read or change of either list happens inside synchronized (mProcessing).
	 */
	private final ArrayList<Transaction> mProcessing = new ArrayList<Transaction>();
	/**
	 * Transactions waiting to run, taken head-first by processPendingTransaction and searched for
	 * equivalents before a new transaction is started.
	 */
	private final ArrayList<Transaction> mPending = new ArrayList<Transaction>();

	public static final String ACTION_ONALARM = "android.intent.action.ACTION_ONALARM";
	public static final String ACTION_ENABLE_AUTO_RETRIEVE = "android.intent.action.ACTION_ENABLE_AUTO_RETRIEVE";

	/**
	 * Created lazily by createWakeLock and released in onDestroy only if it is held.
	 */
	private PowerManager.WakeLock mWakeLock;

	@Override
	public void onCreate() {
		if (Log.IS_LOG) {
			Log.i(TAG, "--##-- Creating TransactionServiceL");
		}

		// Start up the thread running the service. Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block.
		HandlerThread thread = new HandlerThread("TransactionService");
		thread.start();

		// getLooper waits until the thread has prepared its looper, so the thread must be started
		// first or the handler cannot be built.
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		_context = CallsAutoresponderApplication.getContext();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "--##-- onStartCommand startId=" + startId);
		}

		// The startId travels in arg1 so that later stopSelf(startId) calls refer to this start
		// request.
		if (intent != null) {
			Message msg = mServiceHandler.obtainMessage(EVENT_NEW_INTENT);
			msg.arg1 = startId;
			msg.obj = intent;
			mServiceHandler.sendMessage(msg);
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it just to
		// hand it a null intent.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Runs on the handler thread via EVENT_NEW_INTENT and chooses between a database scan and a
	 * single transaction described by the intent's extras.
	 */
	public void onNewIntent(Intent intent, int serviceId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "--##-- onNewIntent serviceId=" + serviceId);
		}

		String action = intent.getAction();

		// An alarm, an enable-auto-retrieve action, or an intent with no extras all lead to
		// rescanning every pending MMS row.
		if (ACTION_ONALARM.equals(action)
				|| ACTION_ENABLE_AUTO_RETRIEVE.equals(action)
				|| (intent.getExtras() == null)) {
			// Scan database to find all pending operations.
			Cursor cursor = DbHandler.getInstance(getApplicationContext())
					.getAllPendingMmsMessages();
			if (cursor != null) {
				try {
					int count = cursor.getCount();

					if (Log.IS_LOG) {
						Log.i(TAG, "--##-- onNewIntent: cursor.count=" + count
								+ " action="
								+ action);
					}

					// With no rows the method returns before any column lookup, and the service
					// stops only if no transaction is pending or running.
					if (count == 0) {
						if (Log.IS_LOG) {
							Log.i(TAG,
									"--##-- onNewIntent: no pending messages. Stopping service.");
						}
						stopSelfIfIdle(serviceId);
						return;
					}

					int columnIndexOfMsgId = cursor.getColumnIndexOrThrow(SendingMessagesTbl.COLUMN_ID);
					while (cursor.moveToNext()) {
						// The type comes from the intent rather than the row, so every row gets
						// the same transaction type; without the extra it is
						// MESSAGE_TYPE_SEND_REQ, which maps to SEND_TRANSACTION.
						int msgType = intent.getIntExtra(
								SendMmsService.TRANSACTION_TYPE,
								PduHeaders.MESSAGE_TYPE_SEND_REQ);
						int transactionType = getTransactionType(msgType);
						if (Log.IS_LOG) {
							Log.i(TAG, "--##-- onNewIntent: msgType=" + msgType
									+ " transactionType=" + transactionType);
						}

						long sendMsgId = cursor.getLong(columnIndexOfMsgId);
						// The row id is appended to the provider URI; a row with id 7 becomes
						// CONTENT_URI/7, which the request carries as a string.
						Uri uri = ContentUris.withAppendedId(
								SendingMmsContentProvider.CONTENT_URI,
								sendMsgId);
						TransactionBundle args = new TransactionBundle(
								transactionType,
								uri.toString());
						if (Log.IS_LOG) {
							Log.i(TAG,
									"--##-- onNewIntent: launchTransaction uri="
											+ uri);
						}

						args.setIntent(intent);
						// Each row is posted as its own EVENT_TRANSACTION_REQUEST behind the
						// current message, so the rows start only after this scan returns.
						launchTransaction(serviceId, args);
					}
				} catch (Exception e) {
					// An exception stops the scan, but rows already posted stay queued; the cursor
					// is closed in every case.
					Log.e(TAG, "onNewIntent Exception: " + e.getMessage(), e);
				} finally {
					cursor.close();
				}
				return;
			} else {
				if (Log.IS_LOG) {
					Log.i(TAG,
							"--##-- onNewIntent: no pending messages. Stopping service.");
				}
				// A null cursor schedules a retry alarm before stopping, unlike the empty-cursor
				// case above.
				RetryScheduler.setRetryAlarm(this);
				stopSelfIfIdle(serviceId);
				return;
			}
		}

		if (Log.IS_LOG) {
			Log.i(TAG, "--##-- onNewIntent: launch transaction...");
		}

		// Here the extras themselves must carry the transaction type and URI.
		TransactionBundle args = new TransactionBundle(intent.getExtras());
		// Set the intent so the Transaction object knows what sort of event
		// occurred.
		args.setIntent(intent);

		// Launch the transaction.
		launchTransaction(serviceId, args);
	}

	/**
	 * stopSelf(startId) stops the service only if startId is the most recent start, so a newer
	 * start request keeps it alive.
	 */
	private void stopSelfIfIdle(int startId) {
		synchronized (mProcessing) {
			if (mProcessing.isEmpty() && mPending.isEmpty()) {
				if (Log.IS_LOG) {
					Log.i(TAG, "--##-- stopSelfIfIdle: STOP!");
				}
				stopSelf(startId);
			}
		}
	}

	/**
	 * Maps a PDU message type to a transaction type; an unrecognized type yields -1, which
	 * handleMessage rejects and answers with stopSelf.
	 */
	private int getTransactionType(int msgType) {
		int transactionType;

		switch (msgType) {
		case PduHeaders.MESSAGE_TYPE_SEND_REQ: // send request
			transactionType = Transaction.SEND_TRANSACTION;
			break;
		case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND: // notification indication
			transactionType = 1;
			break;
		case PduHeaders.MESSAGE_TYPE_READ_REC_IND: // read report indication
			transactionType = 3;
			break;
		default:
			Log.w(TAG, "--##-- Unrecognized MESSAGE_TYPE: " + msgType);
			transactionType = -1;
			break;
		}
		return transactionType;
	}

	/**
	 * Posts the request instead of running it inline, so it is handled in order after the messages
	 * already queued.
	 */
	private void launchTransaction(int serviceId, TransactionBundle txnBundle) {
		Message msg = mServiceHandler.obtainMessage(EVENT_TRANSACTION_REQUEST);
		msg.arg1 = serviceId;
		msg.obj = txnBundle;

		if (Log.IS_LOG) {
			Log.i(TAG, "--##-- launchTransaction: sending message " + msg);
		}

		mServiceHandler.sendMessage(msg);
	}

	/**
	 * Every message is handled on the service's HandlerThread, so onNewIntent, processTransaction
	 * and processPendingTransaction run one at a time.
	 */
	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Names a message code for log output only.
		 */
		private String decodeMessage(Message msg) {
			if (msg.what == EVENT_QUIT) {
				return "EVENT_QUIT";
			} else if (msg.what == EVENT_TRANSACTION_REQUEST) {
				return "EVENT_TRANSACTION_REQUEST";
			} else if (msg.what == EVENT_HANDLE_NEXT_PENDING_TRANSACTION) {
				return "EVENT_HANDLE_NEXT_PENDING_TRANSACTION";
			} else if (msg.what == EVENT_NEW_INTENT) {
				return "EVENT_NEW_INTENT";
			}
			return "unknown message.what";
		}

		/**
		 * Names a transaction type for log output only.
		 */
		private String decodeTransactionType(int transactionType) {
			if (transactionType == 0) {
				return "NOTIFICATION_TRANSACTION";
			} else if (transactionType == 1) {
				return "RETRIEVE_TRANSACTION";
			} else if (transactionType == Transaction.SEND_TRANSACTION) {
				return "SEND_TRANSACTION";
			} else if (transactionType == 3) {
				return "READREC_TRANSACTION";
			} else {
				return "invalid transaction type";
			}
		}

		/**
		 * Handle incoming transaction requests.
		 */
		@Override
		public void handleMessage(Message msg) {
			if (Log.IS_LOG) {
				Log.i(TAG, "--##-- Handling incoming message: " + msg + " = "
						+ decodeMessage(msg));
			}

			// Stays null unless a transaction is created and accepted; the finally block uses null
			// as the signal to call stopSelf.
			Transaction transaction = null;

			switch (msg.what) {
			case EVENT_NEW_INTENT:
				onNewIntent((Intent) msg.obj, msg.arg1);
				break;

			case EVENT_QUIT:
				// Posted by onDestroy; quitting the looper ends the handler thread, and the return
				// skips the rest of this method.
				getLooper().quit();
				return;

			case EVENT_TRANSACTION_REQUEST:
				int serviceId = msg.arg1;
				try {
					TransactionBundle args = (TransactionBundle) msg.obj;
					if (Log.IS_LOG) {
						Log.i(TAG, "--##-- EVENT_TRANSACTION_REQUEST");
					}

					// Handle the transaction asked for.
					int transactionType = args.getTransactionType();
					Intent intent = args.getIntent();
					if (Log.IS_LOG) {
						Log.i(TAG,
								"--##-- handle EVENT_TRANSACTION_REQUEST: transactionType="
										+ transactionType
										+ " "
										+ decodeTransactionType(transactionType));
					}
					// Only SEND_TRANSACTION and case 4 produce a transaction; any other type
					// returns early, and finally still runs because the return is inside the try.
					switch (transactionType) {
					case Transaction.SEND_TRANSACTION: // send
						transaction = new SendTransaction(
								TransactionServiceL.this, serviceId, null, args.getUri());
						break;
					case 4: // already sent, response received
						// Missing long extras default to 0, so the message id and date are 0 when
						// the receiver did not supply them.
						long messageId = intent.getLongExtra(
								MmsReceiver.MESSAGE_ID, 0);
						String path = intent.getStringExtra(
								MmsReceiver.MMS_URI);
						byte[] response = intent.getByteArrayExtra(
								MmsReceiver.MMS_RESPONSE);
						long date = intent.getLongExtra(
								MmsReceiver.DATE, 0);
						transaction = new SendTransaction(
								TransactionServiceL.this, serviceId, null, messageId, path,
								response, date);
						break;
					default:
						Log.w(TAG, "--##-- Invalid transaction type: "
								+ serviceId);
						transaction = null;
						// The finally block stops the service.
						return;
					}

					// A false result clears transaction so the finally block stops the service for
					// this serviceId; an equivalent transaction already queued or running yields
					// true, so the service keeps running.
					if (!processTransaction(transaction)) {
						transaction = null;
						break;
					}
					if (Log.IS_LOG) {
						Log.i(TAG,
								"--##-- Started processing of incoming message: "
										+ msg);
					}
				} catch (Exception ex) {
					Log.e(TAG,
							"--##-- Exception occurred while handling message: "
									+ msg, ex);

					// On failure the transaction is detached and removed so update is not expected
					// for it, then set to null so the service can stop.
					if (transaction != null) {
						try {
							transaction.detach(TransactionServiceL.this);
							if (mProcessing.contains(transaction)) {
								synchronized (mProcessing) {
									mProcessing.remove(transaction);
								}
							}
						} catch (Throwable t) {
							Log.e(TAG, "--##-- Unexpected Throwable.", t);
						} finally {
							// Set transaction to null to allow stopping the
							// transaction service.
							transaction = null;
						}
					}
				} finally {
					// Runs for normal completion, early return and exception alike.
					if (transaction == null) {
						if (Log.IS_LOG) {
							Log.i(TAG,
									"--##-- Transaction was null. Stopping self: "
											+ serviceId);
						}
						stopSelf(serviceId);
					}
				}

				break;

			case EVENT_HANDLE_NEXT_PENDING_TRANSACTION:
				// The local transaction is still null here, so processPendingTransaction takes the
				// head of mPending; msg.obj holds the connection settings posted by update.
				processPendingTransaction(
						transaction,
						(TransactionSettings) msg.obj);
				break;

			default:
				Log.w(TAG, "--##-- what=" + msg.what);
				break;
			}
		}

		public void processPendingTransaction(Transaction transaction,
				TransactionSettings settings) {
			if (Log.IS_LOG) {
				Log.i(TAG, "--##-- processPendingTxn: transaction="
						+ transaction);
			}

			// Removing the head and reading the size happen under one lock so update cannot change
			// the lists in between.
			int numProcessTransaction = 0;
			synchronized (mProcessing) {
				if (mPending.size() != 0) {
					transaction = mPending.remove(0);
				}
				numProcessTransaction = mProcessing.size();
			}
			if (transaction != null) {
				// A null settings argument leaves the transaction's own connection settings in
				// place.
				if (settings != null) {
					transaction.setConnectionSettings(settings);
				}
				/*
				 * Process deferred transaction
				 */
				try {
					int serviceId = transaction.getServiceId();
					if (Log.IS_LOG) {
						Log.i(TAG, "--##-- processPendingTxn: process "
								+ serviceId);
					}
					if (processTransaction(transaction)) {
						if (Log.IS_LOG) {
							Log.i(TAG,
									"--##-- Started deferred processing of transaction  "
											+ transaction);
						}
					} else {
						// Stops the service only for the deferred transaction's serviceId.
						stopSelf(serviceId);
					}
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}

		/**
		 * Internal method to begin processing a transaction.
		 * 
		 * @param transaction
		 *            the transaction. Must not be {@code null}.
		 * @return {@code true} if process has begun or the transaction is
		 *         already pending or being processed.
		 * @throws IOException
		 */
		private boolean processTransaction(Transaction transaction)
				throws IOException {
			// Check if transaction already processing
			if (Log.IS_LOG) {
				Log.i(TAG, "--##-- processTransaction transaction=" + transaction);
			}

			// Both lists are checked and the add is done under a single lock, so two equivalent
			// transactions cannot both enter mProcessing.
			synchronized (mProcessing) {
				for (Transaction t : mPending) {
					if (t.isEquivalent(transaction)) {
						if (Log.IS_LOG) {
							Log.i(TAG,
									"--##-- Transaction already pending: "
											+ transaction.getServiceId());
						}
						return true;
					}
				}
				for (Transaction t : mProcessing) {
					if (t.isEquivalent(transaction)) {
						if (Log.IS_LOG) {
							Log.i(TAG,
									"--##-- Duplicated transaction: "
											+ transaction.getServiceId());
						}
						return true;
					}
				}
				mProcessing.add(transaction);
			}

			if (Log.IS_LOG) {
				Log.i(TAG,
						"--##-- processTransaction: starting transaction "
								+ transaction);
			}
			// Attaching before process registers this service as observer, so update receives the
			// result when the transaction finishes.
			transaction.attach(TransactionServiceL.this);
			transaction.process();
			return true;
		}
	}

	/**
	 * Called when a transaction has finished. Starts the next pending
	 * transaction, if any, and stops the service once it is idle.
	 */
	@Override
	public void update(Observable observable) {
		// The observable is assumed to be a Transaction; any other type fails the cast before the
		// try block.
		Transaction transaction = (Transaction) observable;

		int serviceId = transaction.getServiceId();
		if (Log.IS_LOG) {
			Log.i(TAG, "#### update transaction " + serviceId);
		}

		try {
			synchronized (mProcessing) {
				// If transactions are still pending, the next is posted to the handler thread
				// along with the finished transaction's connection settings, rather than started
				// here.
				mProcessing.remove(transaction);
				if (mPending.size() > 0) {
					if (Log.IS_LOG) {
						Log.i(TAG, "#### update: handle next pending transaction...");
					}
					Message msg = mServiceHandler.obtainMessage(EVENT_HANDLE_NEXT_PENDING_TRANSACTION,
							transaction.getConnectionSettings());
					mServiceHandler.sendMessage(msg);
				} else if (mProcessing.isEmpty()) {
					if (Log.IS_LOG) {
						Log.i(TAG, "#### update: endMmsConnectivity");
					}
				} else {
					if (Log.IS_LOG) {
						Log.i(TAG, "#### update: mProcessing is not empty");
					}
				}
			}

			// The final state is only logged; success and failure take no other action here.
			int result = transaction.getState().getState();
			switch (result) {
			case TransactionState.SUCCESS: // success
				if (Log.IS_LOG) {
					Log.i(TAG, "#### Transaction complete: " + serviceId);
				}

				switch (transaction.getType()) {
				default:
					break;
				}
				break;
			case TransactionState.FAILED: // failed
				if (Log.IS_LOG) {
					Log.i(TAG, "--##-- Transaction failed: " + serviceId);
				}

				switch (transaction.getType()) {
				default:
					break;
				}
				break;
			default:
				if (Log.IS_LOG) {
					Log.i(TAG, "--##-- Transaction state unknown: " + serviceId + " "
							+ result);
				}
				break;
			}
			if (Log.IS_LOG) {
				Log.i(TAG, "--##-- update: broadcast transaction result "
						+ result);
			}
		} catch (Exception e) {
			Log.e(TAG, "--##-- Couldn't update message : " + e.getMessage());
		} finally {
			// Detaching and the idle check run even when the code above throws, so a finished
			// transaction is never left attached.
			transaction.detach(this);
			stopSelfIfIdle(serviceId);
		}
	}

	private void invokeSentFinished(Intent intent, Uri msgURI, long sendingId, int errorType) {
		if (Log.IS_LOG) {
			Log.i(TAG, "#### invokeSentFinished EMPTY");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (Log.IS_LOG) {
			Log.i(TAG, "--##-- Destroying TransactionService");
		}
		// Pending transactions are only logged here; they are not started or saved.
		if (!mPending.isEmpty()) {
			Log.w(TAG,
					"--##-- TransactionService exiting with transaction still pending");
		}

		releaseWakeLock();
		// EVENT_QUIT is queued behind messages already posted, so those are handled before the
		// looper quits.
		mServiceHandler.sendEmptyMessage(EVENT_QUIT);
	}

	/**
	 * Created with no looper argument, so it binds to the thread that constructs the service; it
	 * ignores every message.
	 */
	public Handler mToastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	private Context _context;


    /**
     * Synchronized so concurrent callers create at most one lock; without reference counting, one
     * release frees it however many times it was acquired.
     */
    private synchronized void createWakeLock() {
        // Create a new wake lock if we haven't made one yet.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS Connectivity");
            mWakeLock.setReferenceCounted(false);
        }
    }

    private void acquireWakeLock() {
        // It's okay to double-acquire this because we are not using it
        // in reference-counted mode.
        if (Log.IS_LOG) {
            Log.i(TAG, "--##-- mms acquireWakeLock");
        }
        // createWakeLock must run first, otherwise mWakeLock is null here.
        mWakeLock.acquire();
    }

    private void releaseWakeLock() {
        // Don't release the wake lock if it hasn't been created and acquired.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            if (Log.IS_LOG) {
                Log.i(TAG, "--##-- mms releaseWakeLock");
            }
            mWakeLock.release();
        }
    }    
}
