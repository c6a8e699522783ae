/*
 * Runs on the IntentService worker thread, which handles one intent at a time. The static starters
 * build intents for three actions, and onHandleIntent sends each to its own path. A start loads
 * the profile with its status and collects recipient phones without duplicates. It then writes
 * every sending row before it hands any row id to ResponseHadler, and finishes the run as a sender
 * run. The two resend paths set failed rows back to sending, hand them on again and refresh the
 * sent list screen. onCreate sets the application context and the database handler, and every path
 * uses them.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.callsautoresponder.screen.SentList;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Runs a sender (type 2) or subscription message (type 4) profile: one sending row per recipient,
 * each sent through ResponseHadler, then the sender notification and the finish of the run. Also
 * re-sends failed rows.
 */
public class SenderService extends IntentService {

	private static final String TAG = "SenderService";

	private static final String ACTION_START_SENDING = "com.zalneren.callsautoresponder.ACTION_START_SENDING";
	private static final String ACTION_RESEND_ERRORS = "com.zalneren.callsautoresponder.ACTION_RESEND_ERRORS";
	private static final String ACTION_RESEND_ONE_ERROR = "com.zalneren.callsautoresponder.ACTION_RESEND_ONE_ERROR";

	/**
	 * The application context, passed on to ContactsHandler, NotificationHandler, ResponseHadler
	 * and StatusHandler.
	 */
	private Context _context;
	private DbHandler dbHandler;

	public SenderService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Log.IS_LOG) {
			Log.i(TAG, "onCreate");
		}
		_context = getApplicationContext();
		dbHandler = DbHandler.getInstance(_context);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so nothing is done.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (Log.IS_LOG) {
			Log.i(TAG, "onHandleIntent action=" + action);
		}
		if (ACTION_START_SENDING.equals(action)) {
			// Read as an int because startSending puts an int. The resend path puts and reads a
			// long, and a Bundle getter given the wrong type returns the default, so each action
			// must be read with the type it was put with.
			int profileId = intent.getIntExtra(UiConst.EXTRA_PROFILE_ID, -1);
			long time = intent.getLongExtra(UiConst.TIME, 0L);
			runSending(profileId, time);

		} else if (ACTION_RESEND_ERRORS.equals(action)) {
			long profileId = intent.getLongExtra(UiConst.EXTRA_PROFILE_ID, -1L);
			int runId = intent.getIntExtra(UiConst.EXTRA_RUN_ID, -1);
			ArrayList<SendingMmsMessage> errorMessages =
					dbHandler.getSendingMessagesTbl().getErrorMessages(profileId, runId);
			if (errorMessages != null) {
				for (SendingMmsMessage next : errorMessages) {
					resend(next);
				}
			}
			// Refreshed even when no failed rows were found.
			SentList.refreshScreen();

		} else if (ACTION_RESEND_ONE_ERROR.equals(action)) {
			int sentId = intent.getIntExtra(UiConst.EXTRA_SENT_ID, -1);
			SendingMmsMessage sendingMsg = dbHandler.getSendingMessagesTbl().getSendingMessage(sentId);
			// Only a row still in the error status is resent, so a row already set back to sending
			// by an earlier resend is not handed on twice.
			if (sendingMsg != null && sendingMsg.getStatus() == SendingMessagesTbl.STATUS_ERROR) {
				resend(sendingMsg);
			}
			SentList.refreshScreen();
		}
	}

	private void runSending(int profileId, long time) {
		Profile profile = dbHandler.getProfile(profileId, true);
		// This early return skips finishWorkingProfile, so the run is not finished for a missing
		// profile or status.
		if (profile == null || profile.getStatus() == null) {
			if (Log.IS_LOG) {
				Log.i(TAG, "runSending profile " + profileId + " not found. Return.");
			}
			return;
		}
		Status status = profile.getStatus();
		int statusType = status.getType();
		if (Log.IS_LOG) {
			Log.i(TAG, "runSending profileId=" + profileId + " statusType=" + statusType + " time=" + time
					+ " runId=" + profile.getRunId());
		}

		// getProfile loaded the status with its message and its contact lists.
		Message message = status.getMessage();
		// With no message the type falls back to 1, but the check below then sends nothing.
		int sendType = message == null ? 1 : message.getType();

		// Recipients as {phone, lookup}: the subscribers of the subscription for type 4, else
		// the first number of each contact of the sender list (type 3).
		ArrayList<String[]> recipients = new ArrayList<String[]>();
		// Keeps each phone once. For example, two contacts whose first number is the same give one
		// row, with the lookup key of the first contact.
		HashSet<String> phones = new HashSet<String>();
		if (statusType == 4) {
			// Subscribers are stored as bare phones, so their rows carry no contact lookup key.
			ArrayList<String> subscribed = dbHandler.getSubscribersTbl().getSubscribedPhones(status.getSubscrId());
			if (subscribed != null) {
				for (String phone : subscribed) {
					if (!TextUtils.isEmpty(phone) && phones.add(phone)) {
						recipients.add(new String[]{phone, null});
					}
				}
			}
		} else {
			ArrayList<ContactData> contacts = status.getList(3);
			if (contacts != null) {
				ContactsHandler contactsHandler = ContactsHandler.getInstance(_context);
				for (ContactData contact : contacts) {
					// Only the first number of each contact is used. A contact with no numbers is
					// logged and skipped.
					ArrayList<String> contactPhones = contactsHandler.getPhoneNumbersByLookup(contact.getLookupKey());
					if (contactPhones != null && !contactPhones.isEmpty()) {
						String phone = contactPhones.get(0);
						if (!TextUtils.isEmpty(phone) && phones.add(phone)) {
							recipients.add(new String[]{phone, contact.getLookupKey()});
						}
					} else {
						if (Log.IS_LOG) {
							Log.i(TAG, "runSending no phone for " + contact.getDisplayName());
						}
					}
				}
			}
		}

		if (message != null && !recipients.isEmpty()) {
			SendingMessagesTbl sendingTbl = dbHandler.getSendingMessagesTbl();
			ArrayList<Long> sendingIds = new ArrayList<Long>();
			for (String[] recipient : recipients) {
				// Every row is stored before the first send starts, and the ids stay in recipient
				// order.
				sendingIds.add(sendingTbl.addForSending(profile.getId(), profile.getRunId(), statusType,
						status.getName(), recipient[1], sendType, recipient[0], status.getMsgId()));
			}
			for (int i = 0; i < sendingIds.size(); i++) {
				// MMS are spaced so the transaction service gets them one by one.
				if (sendType != 1 && i > 0) {
					sleep(UiConst.SEND_MMS_MSG_INTERVAL);
				}
				ResponseHadler.sendResponse(_context, sendType, sendingIds.get(i));
			}
			// Shown once all rows have been handed to ResponseHadler, not after they are
			// delivered.
			NotificationHandler.getInstance(_context).showSenderNotification(status.getName());
		} else {
			if (Log.IS_LOG) {
				Log.i(TAG, "runSending nothing to send: message=" + message + " recipients=" + recipients.size());
			}
		}

		// Types 2 and 4 both finish as a sender run (type 2), so a repeating profile is set not
		// working until its next start.
		StatusHandler.finishWorkingProfile(_context, profile.getId(), 2);
	}

	/**
	 * Setting the status to sending first means a repeated one-row resend finds no error status
	 * and skips the row.
	 */
	private void resend(SendingMmsMessage sendingMsg) {
		if (Log.IS_LOG) {
			Log.i(TAG, "resend id=" + sendingMsg.getId() + " phone=" + sendingMsg.getPhoneNumber());
		}
		dbHandler.getSendingMessagesTbl().setStatus(sendingMsg.getId(), SendingMessagesTbl.STATUS_SENDING);
		ResponseHadler.sendResponse(_context, sendingMsg.getSendType(), sendingMsg.getId());
	}

	private void sleep(long millis) {
		try {
			// An interrupt only ends the pause early, and sending goes on.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "sleep interrupted");
			}
		}
	}

	/**
	 * Puts the profile id as an int, which is how onHandleIntent reads it for this action.
	 */
	public static void startSending(Context context, int profileId, long time) {
		if (Log.IS_LOG) {
			Log.i(TAG, "startSending profileId=" + profileId + " time=" + time);
		}
		Intent intent = new Intent(context, SenderService.class);
		intent.setAction(ACTION_START_SENDING);
		intent.putExtra(UiConst.EXTRA_PROFILE_ID, profileId);
		intent.putExtra(UiConst.TIME, time);
		context.startService(intent);
	}

	/**
	 * Re-sends the failed (status 3) rows of one run.
	 */
	public static void resendErrorMessages(Context context, long profileId, int runId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "resendErrorMessages profileId=" + profileId + " runId=" + runId);
		}
		Intent intent = new Intent(context, SenderService.class);
		intent.setAction(ACTION_RESEND_ERRORS);
		intent.putExtra(UiConst.EXTRA_PROFILE_ID, profileId);
		intent.putExtra(UiConst.EXTRA_RUN_ID, runId);
		context.startService(intent);
	}

	/**
	 * Re-sends one failed row.
	 */
	public static void resendErrorMessages(Context context, int sentId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "resendErrorMessages sentId=" + sentId);
		}
		Intent intent = new Intent(context, SenderService.class);
		// Same name as the run-level starter; the single int id picks this overload.
		intent.setAction(ACTION_RESEND_ONE_ERROR);
		intent.putExtra(UiConst.EXTRA_SENT_ID, sentId);
		context.startService(intent);
	}
}
