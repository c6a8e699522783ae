/*
 * Keeps at most one current auto-responder profile running and reacts to phone events on its
 * behalf, all inside one IntentService whose onHandleIntent takes queued intents one at a time on
 * its worker thread. The static helpers at the bottom run on the caller's thread, drop events when
 * no profile is current or when the event repeats within a time window, and turn the rest into
 * intents carrying ACTION_* strings. onHandleIntent dispatches each action to activation,
 * deactivation, refresh, reply and settings methods. Timing goes through activateStatusProcess,
 * which activates a profile now, schedules AlarmManager start and stop alarms, or reports that no
 * run time exists; activateStatusNow and removeCurrentProfile swap the current profile and silence
 * or restore ringer volume, notification volume and vibration. An IntentService can be destroyed
 * between intents, so the current profile id, respond counter, responded-numbers maps and last
 * event are kept in SettingsHandler and reloaded in onCreate.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.text.format.Time;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.SubscriptionData;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.screen.AlarmDialog;
import com.zalneren.callsautoresponder.screen.SentList;
import com.zalneren.callsautoresponder.screen.SetProfile;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponder.widget.CallsAutoresponderWidget;
import com.zalneren.callsautoresponder.widget.OneStatusWidget;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class StatusHandler extends IntentService {

	private static final String TAG = "StatusHandler";
	
	/**
	 * Intent actions handled by onHandleIntent; several of the static helpers below build intents
	 * with them.
	 */
	public static final String ACTION_ON = "com.zalneren.callsautoresponder.ACTION_ON";
	public static final String ACTION_DEFAULT_ON = "com.zalneren.callsautoresponder.ACTION_DEFAULT_ON";
	public static final String ACTION_RESEND = "com.zalneren.callsautoresponder.ACTION_RESEND";
	public static final String ACTION_RESEND_ONE = "com.zalneren.callsautoresponder.ACTION_RESEND_ONE";
	public static final String ACTION_REFRESH = "com.zalneren.callsautoresponder.ACTION_REFRESH";
	public static final String ACTION_REFRESH_ALL = "com.zalneren.callsautoresponder.ACTION_REFRESH_ALL";
	public static final String ACTION_DEFAULT_OFF = "com.zalneren.callsautoresponder.ACTION_DEFAULT_OFF";
	public static final String ACTION_OFF = "com.zalneren.callsautoresponder.ACTION_OFF";
	public static final String ACTION_FINISHED = "com.zalneren.callsautoresponder.ACTION_FINISHED";
	public static final String ACTION_ON_INCOMING_CALL_ENDED = "com.zalneren.callsautoresponder.ACTION_ON_INCOMING_CALL_ENDED";
	public static final String ACTION_ON_MISSED_CALL = "com.zalneren.callsautoresponder.ACTION_ON_MISSED_CALL";
	public static final String ACTION_ON_RING = "com.zalneren.callsautoresponder.ACTION_ON_RING";
	public static final String ACTION_ON_STOP_CALL = "com.zalneren.callsautoresponder.ACTION_ON_STOP_CALL";
	public static final String ACTION_ON_SMS = "com.zalneren.callsautoresponder.ACTION_ON_SMS";
	public static final String ACTION_ON_KEYWORD_SMS = "com.zalneren.callsautoresponder.ACTION_ON_KEYWORD_SMS";
	public static final String ACTION_ON_MMS = "com.zalneren.callsautoresponder.ACTION_ON_MMS";
	public static final String ACTION_UPDATE_SETTINGS = "com.zalneren.callsautoresponder.ACTION_UPDATE_SETTINGS";
	public static final String ACTION_UPDATE_KEYWORD_SETTINGS = "com.zalneren.callsautoresponder.ACTION_UPDATE_KEYWORD_SETTINGS";
	public static final String ACTION_UPDATE_PROFILE = "com.zalneren.callsautoresponder.ACTION_UPDATE_PROFILE";
	public static final String ACTION_UPDATE_PROFILE_BY_STATUS = "com.zalneren.callsautoresponder.ACTION_UPDATE_PROFILE_BY_STATUS";
	public static final String ACTION_STOP_WORKING_NO_RING_ACT = "com.zalneren.callsautoresponder.ACTION_STOP_WORKING_NOT_RING_ACT";
	public static final String ACTION_INCREMENT_WIDGET = "com.zalneren.callsautoresponder.ACTION_INCREMENT_WIDGET";
	public static final String ACTION_SEND_TEST = "com.zalneren.callsautoresponder.ACTION_SEND_TEST";
	
	/**
	 * Persisted form of a responded-numbers map is "phone|time;phone|time;", written by
	 * addToSentRespondNumbersList and parsed by restoreSentNumbersArray. TIME_DELIM is matched
	 * with indexOf, so it is taken literally, while PHONE_DELIM is passed to String.split as a
	 * regular expression.
	 */
	public static final String PHONE_DELIM = ";";
	public static final String TIME_DELIM = "|";
	
	/**
	 * The profile whose replies are active; null together with currentRespProfileId == -1 means
	 * none. activateStatusNow sets both, and removeCurrentProfile and cleanCurrentProfile clear
	 * both.
	 */
	private Profile currentRespProfile;
	private int currentRespProfileId;
	private DbHandler dbHandler;
	private ContactsHandler contactsHandler;
	/**
	 * Settings of the current profile, or the default-settings row, loaded by updateSettData. The
	 * silence, vibration and reply-filter decisions all read it, so it must be reloaded whenever
	 * the current profile changes.
	 */
	private SettingsHandler.Data settData;
	private NotificationHandler notificationHandler;
	/**
	 * Maps a formatted phone number to the time in milliseconds of the last automatic reply. It
	 * drives the onlyOnce and onceInMin checks in mustRespond and is written to
	 * SENT_RESPOND_NUMBERS after every change.
	 */
	private HashMap<String, Long> sentRespondNumbers;
	/**
	 * Same as sentRespondNumbers, but for keyword replies, keyed by phone number plus the
	 * lowercased keyword string of the profile, so one number is throttled separately for each
	 * keyword set.
	 */
	private HashMap<String, Long> sentKeywordsRespondNumbers;
	private RingerVolumeControl ringerVolumeControl;
	private VibrationControl vibrationControl;
	private HandlerThread thread;
	/**
	 * Static so the nested State class can reach it; State fills it lazily when a static helper
	 * runs before any service instance has run onCreate.
	 */
	private static SettingsHandler settingsHandler;
	private Context _context;
	/**
	 * Last phone or SMS event accepted by isDuplicateAction, shared by all static helpers in the
	 * process and read back from settings while it is still null.
	 */
	private static State lastState;
	
	/**
	 * Volumes and ringer mode reported by the concurrent-apps broadcast in
	 * getConcurrentRingerNotifVolume. -1 means nothing was reported, and
	 * cleanConcurrentRingerNotifData resets them after activateStatusNow has used them.
	 */
	private int concurrentRingerVolume = -1;
	private int concurrentNotifVolume = -1;
	private int concurrentRingerMode = -1;
	
	/**
	 * Results of activateStatusProcess: the start time is reached, the start time is still ahead,
	 * start and end have both passed, or no usable time exists.
	 */
	private static final int ACTIVATE_NOW = 0;
	private static final int ACTIVATE_IN_FEATURE = 1;
	private static final int ACTIVATE_IN_THE_PAST = 2;
	private static final int ACTIVATE_TIME_NOT_FOUND = -1;

	/**
	 * Monitor for the hand-off in getConcurrentRingerNotifVolume: the worker thread waits on it,
	 * and the ordered-broadcast result receiver notifies it once the concurrent values are stored.
	 */
	public static Object syncObj = new Object();
	
	public static interface ShowInfoInterface {
		public void showInfo(String infoString); 
	}
	
	/**
	 * Optional UI callback set by addShowInfoInterface; showToast drops its message when none is
	 * registered.
	 */
	private static ShowInfoInterface showInfoInterface;
	
	/**
	 * IntentService needs a name for its worker thread, and TAG supplies it.
	 */
	public StatusHandler() {
		super(TAG);
	}

	/**
	 * Runs each time the service is created again after being destroyed. It gets the singletons,
	 * then rebuilds the in-memory state from settings: both responded-numbers maps, the current
	 * profile and that profile's settings.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		if (Log.IS_LOG) {
			Log.i(TAG, "StatusHandlerService onCreate");
		}
		_context = getApplicationContext();
		// This thread is started but never used; IntentService already runs onHandleIntent on its
		// own worker thread. onDestroy quits it.
		thread = new HandlerThread(TAG,
				android.os.Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		dbHandler = DbHandler.getInstance(_context);
		contactsHandler = ContactsHandler.getInstance(_context);
		notificationHandler = NotificationHandler.getInstance(_context);
		vibrationControl = VibrationControl.getInstance(_context);
		ringerVolumeControl = RingerVolumeControl.getInstance(_context);
		settingsHandler = SettingsHandler.getInstance(_context);
		// The maps start empty and are filled from settings just below, so a recreated service
		// still knows whom it has already answered.
		sentRespondNumbers = new HashMap<String, Long>();
		sentKeywordsRespondNumbers = new HashMap<String, Long>();
		resporeSentNumbersArrays();
		// loadCurrentStatus must come before updateSettData because it sets currentRespProfileId.
		// updateSettData uses that id to pick the settings row, falling back to the default row
		// and then to a new Data.
		loadCurrentStatus();
		updateSettData(currentRespProfileId);
	}
	
	/**
	 * Reloads both responded-numbers maps from their settings strings.
	 */
	public void resporeSentNumbersArrays() {
		restoreSentNumbersArray(sentRespondNumbers, SettingsHandler.SENT_RESPOND_NUMBERS);
		restoreSentNumbersArray(sentKeywordsRespondNumbers, SettingsHandler.SENT_KEYWORDS_RESPOND_NUMBERS);
	}

	/**
	 * Parses a settings string into the map and replaces the map's contents only when the string
	 * is non-empty. Example: "111|500;222|900;" gives {111=500, 222=900}. A piece with no '|', or
	 * with '|' as its first character, is skipped, and a piece whose time is not a number is
	 * logged and skipped while the other pieces still load.
	 */
	private void restoreSentNumbersArray(HashMap<String, Long> dataHashMap,
			String settingsKey) {
		String sentRespNumbersSettings = settingsHandler.getStringFromSettings(settingsKey, "");
		if (Log.IS_LOG) {
			Log.i(TAG, "Restore " + settingsKey + " sent numbers : " + sentRespNumbersSettings);
		}
		if (!TextUtils.isEmpty(sentRespNumbersSettings)) {
			dataHashMap.clear();
			String[] split = sentRespNumbersSettings.split(PHONE_DELIM);
			for (String next : split) {
				int delim = next.indexOf(TIME_DELIM);
				if (delim > 0) {
					try {
						String phone = next.substring(0, delim);
						String time = next.substring(delim+1);
						dataHashMap.put(phone, Long.valueOf(time));
					} catch (Exception e) {
						if (Log.IS_LOG) {
							Log.e(TAG, "Restore sent numbers error: " + e.getMessage(), e);
						}
					}
				}
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			long currentTime = System.currentTimeMillis();
			if (Log.IS_LOG) {
				Log.i(TAG, "StatusHandlerService onStartCommand action : "+action);
			}
			if (ACTION_DEFAULT_ON.equals(action)) {
				// The default profile is flagged active first because actionOn refuses to start an
				// inactive profile.
				int defaultProfileId = dbHandler.getProfilersTbl().getDefaultProfileId();
				dbHandler.getProfilersTbl().setActive(defaultProfileId, true);
				actionOn(defaultProfileId, currentTime);

				showToast(defaultProfileId, R.string.status_activated_and_run);
				
			} else if (ACTION_ON.equals(action)) {
				int profileId = intent.getIntExtra(UiConst.EXTRA_PROFILE_ID, -1);
				actionOn(profileId, currentTime);
				SetProfile.refreshScreen();
				
			} else if (ACTION_RESEND.equals(action)) {
				long profileId = intent.getLongExtra(UiConst.EXTRA_PROFILE_ID, -1);
				int runId = intent.getIntExtra(UiConst.EXTRA_RUN_ID, -1);
				resend(profileId, runId);
				
			} else if (ACTION_RESEND_ONE.equals(action)) {
				int sent_id = intent.getIntExtra(UiConst.EXTRA_SENT_ID, -1);
				long profileId = intent.getLongExtra(UiConst.EXTRA_PROFILE_ID, -1);
				resendOne(sent_id, profileId);
				
			} else if (ACTION_REFRESH_ALL.equals(action)) {
				// When no status type 1 profile starts now, ringer and vibration are put back
				// using the current flags; settData is loaded first if it is still null.
				if (!refreshAllProfiles(currentTime, false, -1)) {
					if (settData == null) {
						updateSettData(currentRespProfileId);
					}
					restoreRingerAndVibration(_context, settData.needVibrateOff, settData.needSilent);
				}
				SetProfile.refreshScreen();
				
			} else if (ACTION_REFRESH.equals(action)) {
				int profileId = intent.getIntExtra(UiConst.EXTRA_PROFILE_ID, -1);
				// A profile that did not start now leads to a stop broadcast for other responder
				// apps. When keyword features exist and no type 3 profile is still working, the
				// notification volume is also restored according to needSilentKeyword.
				if (!refreshProfile(profileId, currentTime)) {
					sendStopProfileWorking(_context);
					if (UiConst.getHasKeywords(_context)) {
						if (!dbHandler.getProfilersTbl().hasWorkingNow(3)) {
							restoreSmsNotifitaction(_context, settData.needSilentKeyword);
						}
					}
				}
				SetProfile.refreshScreen();
				
			} else if (ACTION_STOP_WORKING_NO_RING_ACT.equals(action)) {
				// Only removes the current profile: unlike ACTION_OFF, this branch calls neither
				// restoreRingerAndVibration nor deactivateProfile.
				if (currentRespProfileId < 0) {
					if (Log.IS_LOG) {
						Log.i(TAG, "NO Working profile. Return.");
					}
					return;
				}
				removeCurrentProfile();
				SetProfile.refreshScreen();
				
			} else if (ACTION_DEFAULT_OFF.equals(action)) {
				int defaultProfileId = dbHandler.getProfilersTbl().getDefaultProfileId();
				actionOff(defaultProfileId, currentTime);

				showToast(defaultProfileId, R.string.status_deactivated);
				
			} else if (ACTION_OFF.equals(action)) {
				int profileId = intent.getIntExtra(UiConst.EXTRA_PROFILE_ID, -1);
				actionOff(profileId, currentTime);
				SetProfile.refreshScreen();
				
			} else if (ACTION_FINISHED.equals(action)) {
				int profileId = intent.getIntExtra(UiConst.EXTRA_PROFILE_ID, -1);
				int profileType = intent.getIntExtra(UiConst.EXTRA_STATUS_TYPE, -1);
				if (Log.IS_LOG) {
					Log.i(TAG, "ACTION_FINISHED profileId="+profileId+" profileType="+profileType);
				}
				// A finished profile with no further repeat run is deactivated and its alarms are
				// cancelled. When a repeat was found, the profile stays active, but if it is the
				// current responder it is taken down now; otherwise, for status type 2 only, its
				// working flag is cleared.
				if (!runProfileRepeat(profileId)) {
					deactivateProfile(profileId, true);
				} else {
					if (currentRespProfileId == profileId) {
						removeCurrentProfile();
					} else {
						if (profileType == 2) {
							dbHandler.getProfilersTbl().setWorking(profileId, false);
						}
					}
				}
				// The profile is read again after the steps above so that its alarm flag is
				// current. The alarm screen needs FLAG_ACTIVITY_NEW_TASK because a service context
				// has no activity task to start it in.
				Profile finishedProfile = dbHandler.getProfile(profileId, false);
				if (finishedProfile != null) {
					if (UiConst.getCanSetAlarm(_context) && finishedProfile.getHasAlarm()) {
						if (Log.IS_LOG) {
							Log.i(TAG, "need show Alarm");
						}
						Intent dialog = new Intent(_context, AlarmDialog.class);
						dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						_context.startActivity(dialog);
					}
				}
				// For status type 1 only, another active responder profile may take over; if none
				// starts, the device sound is restored and the stop broadcast is sent.
				if (profileType == 1) {
					if (!refreshAllProfiles(currentTime, true, profileId)) {
						restoreRingerAndVibration(_context, settData.needVibrateOff, settData.needSilent);
						sendStopProfileWorking(_context);
					}
				}
				SetProfile.refreshScreen();
				SentList.refreshScreen();
				
			} else if (ACTION_ON_INCOMING_CALL_ENDED.equals(action) 
					|| ACTION_ON_MISSED_CALL.equals(action)
					|| ACTION_ON_RING.equals(action) 
					|| ACTION_ON_STOP_CALL.equals(action)
					|| ACTION_ON_KEYWORD_SMS.equals(action)
					|| ACTION_ON_SMS.equals(action)
					|| ACTION_ON_MMS.equals(action)) {
				// All call and message events carry the number in EXTRA_PHONE_NUMBER; the
				// stop-call event carries an empty string.
				String phoneNumber = intent.getStringExtra(UiConst.EXTRA_PHONE_NUMBER);
				if (ACTION_ON_RING.equals(action)) {
					onRingAction(phoneNumber);
				} else if (ACTION_ON_MISSED_CALL.equals(action)) {
					onMissedCallAction(phoneNumber);
				} else if (ACTION_ON_INCOMING_CALL_ENDED.equals(action)) {
					onIncomingCallEndedAction(phoneNumber);
				} else if (ACTION_ON_STOP_CALL.equals(action)) {
					onStopCallAction();
				} else if (ACTION_ON_KEYWORD_SMS.equals(action)) {
					String smsMessage = intent.getStringExtra(UiConst.EXTRA_MESSAGE_TEXT);
					// A keyword SMS is handled only while some type 3 profile is working and
					// checkKeywordQuota still allows it.
					boolean hasWorkingNowKeywordResponder = dbHandler.getProfilersTbl().hasWorkingNow(3);
					if (hasWorkingNowKeywordResponder && checkKeywordQuota(currentTime)) {
						if (!onKeywordSmsAction(phoneNumber, smsMessage)) {
							// When neither a keyword profile nor a subscription matched, the
							// notification sound is played through MediaService if
							// needSilentKeyword is set, since setSmsSilent keeps the notification
							// stream silent for type 3 profiles.
							if (settData.needSilentKeyword) {
								MediaService.startMediaPlayer(_context, AudioManager.STREAM_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION, false);
							}
						}
					}
				} else if (ACTION_ON_SMS.equals(action)) {
					// The message is read aloud first, subject to skipTextToSpeech, and then
					// passed through the same reply path as a missed call.
					String smsMessage = intent.getStringExtra(UiConst.EXTRA_MESSAGE_TEXT);
					speechSms(phoneNumber, smsMessage);
					onSmsAction(phoneNumber);
				} else if (ACTION_ON_MMS.equals(action)) {
					speechMms(phoneNumber);
					onSmsAction(phoneNumber);
				}
		
			} else if (ACTION_UPDATE_SETTINGS.equals(action)) {
				// The previous flags come with the intent so that updateSettings can undo what the
				// earlier settings changed before it applies the new ones.
				boolean oldNeedSilent = intent.getBooleanExtra(UiConst.EXTRA_NEED_SILENT_OLD, false);
				boolean oldNeedVibrateOff = intent.getBooleanExtra(UiConst.EXTRA_NEED_VIBRATE_OFF_OLD, false);
				updateSettings(oldNeedSilent, oldNeedVibrateOff);
				
			} else if (ACTION_UPDATE_KEYWORD_SETTINGS.equals(action)) {
				boolean oldNeedSilent = intent.getBooleanExtra(UiConst.EXTRA_NEED_SILENT_OLD, false);
				updateKeywordSettings(oldNeedSilent);
				
			} else if (ACTION_UPDATE_PROFILE.equals(action)) {
				int profileId = intent.getIntExtra(UiConst.EXTRA_PROFILE_ID, -1);
				// The cached current profile is reloaded only when the edited profile is the
				// current one.
				if ((profileId != -1) && (currentRespProfile.getId() == profileId)) {
					currentRespProfile = dbHandler.getProfile(profileId, false);
				}
				
			} else if (ACTION_UPDATE_PROFILE_BY_STATUS.equals(action)) {
				int statusId = intent.getIntExtra(UiConst.EXTRA_STATUS_ID, -1);
				updateProfileByStatusData(statusId);
				
			} else if (ACTION_INCREMENT_WIDGET.equals(action)) {
				// -1 when the extra is missing; incrementWidget passes that value on to
				// getProfileIdBySendingMessageId.
				long sendingMsgId = intent.getLongExtra(UiConst.EXTRA_SENDING_MSG_ID, -1);
				incrementWidget(sendingMsgId);
				
			} else if (ACTION_SEND_TEST.equals(action)) {
				int statusId = intent.getIntExtra(UiConst.EXTRA_STATUS_ID, -1);
				String phoneNumber = intent.getStringExtra(UiConst.EXTRA_PHONE_NUMBER);
				sendTest(statusId, phoneNumber);
			}
		}
	}
	
	private void showToast(int profileId, int actionInfo) {
		// Looks the profile up to put its status name in place of UiConst.REPL_STR in the string
		// resource. The text reaches the UI only through a registered ShowInfoInterface.
		Profile defaultProfile = dbHandler.getProfile(profileId, false);
		String defaultProfileName = defaultProfile.getStatus().getName();
		String showMessage = _context.getString(actionInfo).replace(UiConst.REPL_STR, defaultProfileName);
		if (showInfoInterface != null) {
			showInfoInterface.showInfo(showMessage);
		}
	}
	
	/**
	 * Starts a profile on request. Nothing happens for a missing profile, for the profile that is
	 * already current, or for an inactive one. Otherwise the run id is incremented, and the
	 * profile goes to the sender path for status type 2, straight to activateStatusNow when it is
	 * the default profile, or through activateStatusProcess, whose ACTIVATE_TIME_NOT_FOUND result
	 * deactivates it.
	 */
	private void actionOn(int profileId, long currentTime) {
		Profile profile = dbHandler.getProfile(profileId, true);
		if ((profile != null) && (currentRespProfileId != profileId)) {
			if (!profile.getIsActive()) {
				if (Log.IS_LOG) {
					Log.i(TAG, "Profile "+profileId+" not active. Don't start.");
				}
				return;
			}
			dbHandler.getProfilersTbl().incrementRunId(profile.getId());
			
			Status status = profile.getStatus();
			if (status.getType() == 2) {
				activateSenderStatusProcess(profile, currentTime);
				SetProfile.refreshScreen();
				
			} else {
				if ((profile != null) && (profile.getIsDefault())) {
					activateStatusNow(profile);
				} else {
					if (activateStatusProcess(profile, true) == ACTIVATE_TIME_NOT_FOUND) {
						deactivateProfile(profileId, true);
					}
				}
			}
		} else {
			if (Log.IS_LOG) {
				Log.i(TAG, "Profile "+profileId+" is null. Or this profile already run. Don't start.");
			}
		}
	}
	
	/**
	 * Turns a profile off: it is deactivated and its alarms cancelled. When it was the current
	 * responder, the other active responder profiles are refreshed, and sound is restored with a
	 * stop broadcast if none of them starts.
	 */
	private void actionOff(int profileId, long currentTime) {
		Profile profile = dbHandler.getProfile(profileId, false);
		if (Log.IS_LOG) {
			Log.i(TAG, "ACTION_OFF profileId="+profileId);
		}
		// Must be computed before deactivateProfile, which resets currentRespProfileId when it
		// removes the current profile.
		boolean needResponderRefresh = (profileId == currentRespProfileId);
		deactivateProfile(profileId, true);
		if (needResponderRefresh) {
			// excludeProfileId keeps the profile just turned off out of the refresh.
			if (!refreshAllProfiles(currentTime, true, profileId)) {
				restoreRingerAndVibration(_context, settData.needVibrateOff, settData.needSilent);
				sendStopProfileWorking(_context);
			}
		}
		if ((profile != null) && (profile.getStatusType() == 2)) {
			dbHandler.getSendingMessagesTbl().setNotFinishedSentMessagesToError(profileId, profile.getRunId());
		}
		if ((profile != null) && (profile.getStatusType() == 3)) {
			// The notification volume is handed back only when no other type 3 profile is still
			// working, because they all use the same silenced notification stream.
			boolean hasWorkingNowKeywordProfile = dbHandler.getProfilersTbl().hasWorkingNow(profile.getStatusType());
			if (!hasWorkingNowKeywordProfile) {
				restoreSmsNotifitaction(_context, settData.needSilentKeyword);
			}
		}
	}
	
	/**
	 * Hands every error message of the given profile run to SenderService for sending again.
	 */
	private void resend(long profileId, int runId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "resend profileId="+profileId+" runId="+runId);
		}
		SenderService.resendErrorMessages(_context, profileId, runId);
	}
	
	private void resendOne(int sent_id, long profileId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "resend sent_id="+sent_id);
		}
		SenderService.resendErrorMessages(_context, sent_id);
	}
	
	/**
	 * Sends a status's message once to a number as a test. A temporary profile whose start date is
	 * today is created so the sending row has a profile and a run id to belong to; the row is then
	 * queued and passed to ResponseHadler by its id. A missing status or message ends the method
	 * without sending.
	 */
	private void sendTest(int statusId, String phoneNumber) {
		if (Log.IS_LOG) {
			Log.i(TAG, "sendTest statusId="+statusId+" phoneNumber="+phoneNumber);
		}
		
		Status status = dbHandler.getStatus(statusId, false);
		if (status == null) {
			if (Log.IS_LOG) {
				Log.i(TAG, "sendTest status null. return.");
			}
			return;
		}
		
		Message sentMsg = status.getMessage();
		if (sentMsg == null) {
			if (Log.IS_LOG) {
				Log.i(TAG, "sendTest sentMsg null. return.");
			}
			return;
		}
		
		// Time.getCurrentTimezone gives today's day, month and year in the device's zone; Time
		// months are zero-based, and Utils.getDateString receives them that way.
		Time startTime = new Time(Time.getCurrentTimezone());
		startTime.setToNow();
		
		Profile tmpProfile = new Profile();
		tmpProfile.setStatusType(status.getType());
		tmpProfile.setStartDate(Utils.getDateString(startTime.monthDay, startTime.month, startTime.year));
		tmpProfile.setStatus(status);
		tmpProfile.setIsTemporary(true);
		long profileId = dbHandler.getProfilersTbl().createNewProfile(_context, tmpProfile);
		
		long sendingId = 
			dbHandler.getSendingMessagesTbl().addForTestSending((int)profileId, 
																tmpProfile.getRunId(), 
																status.getType(), 
																status.getName(), 
																null, 
																sentMsg.getType(), 
																phoneNumber, 
																status.getMsgId());
		ResponseHadler.sendResponse(_context, sentMsg.getType(), sendingId);
		
	}
	
	/**
	 * The order matters: restoring with the old flags first undoes only what the old settings
	 * changed, and then the settings are reloaded and applied again. Passing -1 for every forced
	 * value makes setRingerAndVibrationByProfile read and save the device's present volumes.
	 */
	private void updateSettings(boolean oldNeedSilent,
			boolean oldNeedVibrateOff) {
		if (Log.IS_LOG) {
			Log.i(TAG, "updateSettings oldNeedSilent="+oldNeedSilent+" oldNeedVibrateOff="+oldNeedVibrateOff);
		}
		restoreRingerAndVibration(_context, oldNeedVibrateOff, oldNeedSilent);

		updateSettData(currentRespProfileId);
		setRingerAndVibrationByProfile(-1, -1, -1);
	}
	
	/**
	 * Applies changed keyword settings only while a type 3 profile is working. The notification
	 * volume is restored according to the old flag, the default settings row is loaded, and the
	 * notification stream is silenced again, starting from any volume that other responder apps
	 * report.
	 */
	private void updateKeywordSettings(boolean oldNeedSilent) {
		if (Log.IS_LOG) {
			Log.i(TAG, "updateKeywordSettings oldNeedSilent="+oldNeedSilent);
		}
		if (dbHandler.getProfilersTbl().hasWorkingNow(3)) {
			restoreSmsNotifitaction(_context, oldNeedSilent);
			settData = dbHandler.getSettingsTbl().getData(SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID);
			getConcurrentRingerNotifVolume(_context);
			setSmsSilent(concurrentNotifVolume);
		}
	}
	
	/**
	 * Loads the settings of a profile with two fallbacks: the default-settings row when the
	 * profile has none, and then a newly built Data. settData is therefore never null after this
	 * call.
	 */
	private void updateSettData(int profileId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "updateSettData profileId="+profileId);
		}
		settData = dbHandler.getSettingsTbl().getData(profileId);
		if (settData == null) {
			settData = dbHandler.getSettingsTbl().getData(SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID);
			if (Log.IS_LOG) {
				Log.i(TAG, "updateSettData for default profile.");
			}
		}
		if (settData == null) {
			settData = new SettingsHandler.Data();
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "settData="+settData);
		}
	}
	
	/**
	 * Reloads the cached current profile when its status was edited, so the block, emergency and
	 * personalised lists come from the new data.
	 */
	private void updateProfileByStatusData(int statusId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "update profile by status data");
		}
		if (statusId != -1 && (currentRespProfile != null) && (currentRespProfile.getStatusId() == statusId)) {
			currentRespProfile = dbHandler.getProfile(currentRespProfile.getId(), false);
		}
	}
	
	/**
	 * Counts a delivered reply for the widget only when the sending row belongs to the current
	 * profile; messages of other profiles change nothing.
	 */
	private void incrementWidget(long sendingMsgId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "increment widget");
		}
		if (currentRespProfileId > -1) {
			int profileId = dbHandler.getProfileIdBySendingMessageId(sendingMsgId);
			if (profileId == currentRespProfileId) {
				incrementRespondCount(profileId);
				CallsAutoresponderWidget.updateWidget(_context);
			}
		}
	}

	/**
	 * Refreshes every active responder profile except excludeProfileId and, unless responderOnly
	 * is set, starts sender profiles that are active but not yet working. Returns true when some
	 * status type 1 profile started now, and in that case the responder notification is rebuilt
	 * with the current profile's name.
	 */
	private boolean refreshAllProfiles(long current, boolean responderOnly, int excludeProfileId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "refreshAllProfiles responderOnly="+responderOnly+" excludeProfileId="+excludeProfileId);
		}
		
		boolean started = false;
		
		// The counter is read before the refresh because activateStatusNow may call
		// removeCurrentProfile, whose cleanCurrentProfile resets the counter to 0.
		int count = settingsHandler.getIntFromSettings(SettingsHandler.RESPOND_COUNTER, 0);
		
		int currentProfileIdbeforeRefresh = settingsHandler.getIntFromSettings(SettingsHandler.CURRENT_PROFILE_ID, -1);
		
		ArrayList<Profile> activeProfilers = dbHandler.getProfilersTbl().getActiveResponderProfilers(excludeProfileId);
		for (Profile nextActive : activeProfilers) {
			if (Log.IS_LOG) {
				Log.i(TAG, "next active profile="+nextActive.descString());
			}
			if (refreshProfile(nextActive.getId(), current)) {
				if (nextActive.getStatus().getType() == 1) {
					started = true;
				}
			}
		}
		
		int currentProfileIdafterRefresh = settingsHandler.getIntFromSettings(SettingsHandler.CURRENT_PROFILE_ID, -1);
		// Example: if the counter is 4 and the current id is 5 both before and after the loop, the
		// 4 is written back. If the current id moved from 5 to 8, the counter stays as the swap
		// left it.
		if (currentProfileIdbeforeRefresh == currentProfileIdafterRefresh) {
			//don't reset counter, if currentProfile is not changed
			settingsHandler.saveInSettings(SettingsHandler.RESPOND_COUNTER, count, true);
		}
		
		if (!responderOnly) {
			long now = System.currentTimeMillis();
			ArrayList<Profile> activeSenderProfilers = dbHandler.getProfilersTbl().getActiveNotWorkingYetSenderProfilers();
			for (Profile nextActive : activeSenderProfilers) {
				if (Log.IS_LOG) {
					Log.i(TAG, "next active sender profile="+nextActive.descString());
				}
				activateSenderStatusProcess(nextActive, now);
			}
		}
		
		// currentRespProfile was set by activateStatusNow for the type 1 profile that started.
		if (started) {
			notificationHandler.removeResponderNotification();
			notificationHandler.showResponderNotification(currentRespProfile.getStatus().getName());
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "refreshAllProfiles end");
		}
		
		return started;
	}
	
	/**
	 * Checks one profile against the clock and returns true when it is running now. An active
	 * default profile is activated at once, a status type 2 profile is handed to the sender path
	 * and reported as not running, and every other profile goes through activateStatusProcess. If
	 * the run is already past, the next repeat is tried and the profile is deactivated when there
	 * is none; a missing run time also deactivates it.
	 */
	private boolean refreshProfile(int profileId, long current) {
		if (Log.IS_LOG) {
			Log.i(TAG, "refreshProfile profileId="+profileId);
		}
		boolean hasRun = true;
		Profile profile = dbHandler.getProfile(profileId, true);
		if ((profile == null) || (!profile.isActive()) || (profile.getStatus() == null)) {
			if (Log.IS_LOG) {
				Log.i(TAG, "Profile "+profileId+" not active or null. Don't refresh.");
			}
			hasRun = false;
		} else {
			if ((profile.getIsDefault()) && (profile.isActive())) {
				activateStatusNow(profile);
			} else {
				Status status = profile.getStatus();
				if (status.getType() == 2) {
					activateSenderStatusProcess(profile, current);
					hasRun = false;
				} else {
					int activateResult = activateStatusProcess(profile, true);
					if (activateResult == ACTIVATE_IN_THE_PAST) {
						if (!runProfileRepeat(profileId)) {
							deactivateProfile(profileId, true);
						}
					} else if (activateResult == ACTIVATE_TIME_NOT_FOUND) {
						deactivateProfile(profileId, true);
					}
					// Only ACTIVATE_NOW counts as running; a future start leaves the profile
					// active with its alarms set.
					if (activateResult != ACTIVATE_NOW) {
						hasRun = false;
					}
				}
			}
		}
		return hasRun;
	}

	/**
	 * Clears the active flag and ends the profile. The current profile is removed from memory and
	 * settings, and any other profile only loses its working flag. With interraptAlarm set, the
	 * start, stop and run alarms for its id are cancelled as well.
	 */
	private void deactivateProfile(int profileId, boolean interraptAlarm) {
		if (Log.IS_LOG) {
			Log.i(TAG, "deactivateProfile profileId="+profileId+" currentRespProfileId="+currentRespProfileId+" interraptAlarm="+interraptAlarm);
		}
		dbHandler.getProfilersTbl().setActive(profileId, false);
		if (currentRespProfileId == profileId) {
			removeCurrentProfile();
			if (Log.IS_LOG) {
				Log.i(TAG, "currentRespProfileId == profileId");
			}
		} else {
			dbHandler.getProfilersTbl().setWorking(profileId, false);
		}
		if (interraptAlarm) {
			interraptAlarmManager(_context, profileId);
		}
	}
	
	@Override
	public void onDestroy() {
		if (Log.IS_LOG) {
			Log.i(TAG, "StatusHandlerService onDestroy");
		}
		thread.quit();
		super.onDestroy();
	}
	
	/**
	 * Starts a sending run unless the profile is already working. A start time at or before now
	 * marks the profile working and hands it to SenderService with that time; a later start time
	 * schedules an alarm with the type 2 request code, addressed to AlarmReceiver.
	 */
	public void activateSenderStatusProcess(Profile profile, long now) {
		if (Log.IS_LOG) {
			Log.i(TAG, "activateSenderStatusProcess id="+profile.getId()+" "+profile.getStatus().getName());
		}
		if (profile.isWorkingNow()) {
			if (Log.IS_LOG) {
				Log.i(TAG, "activateSenderStatusProcess for working profile. Return.");
			}
			return;
		}
		
		long time = profile.getStartTimeMillis();
		if (Log.IS_LOG) {
			Log.i(TAG, "activate time="+new Date(time).toString());
		}
		if (Utils.isNow(time, now) || time < now) {
			dbHandler.getProfilersTbl().setWorking(profile.getId(), true);
			SenderService.startSending(_context, profile.getId(), time);
			
		} else if (time > now) {
			setAlarmManager(profile.getId(), 2, true, time);
		}
	}
	
	/**
	 * Compares a profile's run window with the current time and acts on the result. With
	 * refreshTime and sender type 2, Utils.getProfileNextRunTime recomputes the window as the next
	 * run; otherwise the stored start and end are used. Example with now = 1000: start 500 and end
	 * 2000 activate the profile now and set a stop alarm at 2000; start 1500 and end 2000 set a
	 * start alarm at 1500 and a stop alarm at 2000; start 100 and end 500 return
	 * ACTIVATE_IN_THE_PAST with no alarm.
	 */
	public int activateStatusProcess(Profile profile, boolean refreshTime) {
		int result; 
		if (profile == null) {
			if (Log.IS_LOG) {
				Log.i(TAG, "activateResponseStatusProcess for NULL profile.");
			}
			result = ACTIVATE_TIME_NOT_FOUND;
		} else {
			if (Log.IS_LOG) {
				Log.i(TAG, "activateStatusProcess "+profile.descString()+" refreshTime="+refreshTime);
			}
			long now = System.currentTimeMillis();
			
			long[] startEndDate = {profile.getStartTimeMillis(), profile.getEndTimeMillis()};
			if (refreshTime) {
				if (profile.getSenderType() == 2) {
					startEndDate = Utils.getProfileNextRunTime(profile, now);
					
				} else if (profile.getSenderType() == 1) {
					startEndDate[0] = profile.getStartTimeMillis();
					startEndDate[1] = profile.getEndTimeMillis();
				}
			}
			
			if (Log.IS_LOG) {
				Log.i(TAG, "activateStatusProcess after fixed time "+profile.descString());
			}
			if (Log.IS_LOG) {
				Log.i(TAG, "activateStatusProcess startEndTimes: start="+startEndDate[0]+ " end="+startEndDate[1]);
			}

			int profileType = profile.getStatus().getType();
			// No run time: both ends are non-positive for any type, or start equals end for status
			// types 1 and 3.
			if (((startEndDate[0] <= 0) && (startEndDate[1] <= 0)) 
					|| (startEndDate[0] == startEndDate[1]) 
					&& ((profileType == 1) || (profileType == 3))) {
				if (Log.IS_LOG) {
					Log.i(TAG, "No found next run time.");
				}
				result = ACTIVATE_TIME_NOT_FOUND;
				
			} else {
				if ((startEndDate[0] < now) && (startEndDate[1] < now)) {
					result = ACTIVATE_IN_THE_PAST;
				} else {

					// A start in the past, or one that Utils.isNow treats as now, counts as now.
					// The end is not in the past here because the case where both ends have passed
					// was handled above.
					if (startEndDate[0] < now || Utils.isNow(startEndDate[0], now)) {
						result = ACTIVATE_NOW;
						
						// Types 1 and 3 take effect at once; types 2 and 4 go through the sender
						// path.
						if (profileType == 1 || profileType == 3) {
							activateStatusNow(profile);
						} else if (profile.getStatus().getType() == 2
								|| profile.getStatus().getType() == 4) {
							activateSenderStatusProcess(profile, now);
						}
						
					} else {
						result = ACTIVATE_IN_FEATURE;
						// A working profile whose start has moved into the future is stopped. If
						// it is the current responder it loses that place and sound is restored; a
						// type 3 profile loses its working flag.
						if (profile.isWorkingNow()) {
							if (currentRespProfileId == profile.getId()) {
								removeCurrentProfile();
								restoreRingerAndVibration(_context, settData.needVibrateOff, settData.needSilent);
							}
							if (profileType == 3) {
								dbHandler.getProfilersTbl().setWorking(profile.getId(), false);
							}
						}
						setAlarmManager(profile.getId(), profile.getStatus().getType(), true, startEndDate[0]);
					}
					
					// Stop alarms are set only for status types 1 and 3, both for profiles
					// starting now and for those starting later.
					if (profileType == 1 || profileType == 3) {
						setAlarmManager(profile.getId(), profileType, false, startEndDate[1]);
					}
				}
			}
			if (Log.IS_LOG) {
				Log.i(TAG, "activateStatusProcess result="+result);
			}
		}
		return result;
	}
	
	
	
	/**
	 * Looks for the next run of a profile that has a repeat or repeat-by-days setting. The window
	 * found is written into the profile, and for status type 2 its start date is also saved;
	 * activateStatusProcess then acts on that window without recomputing it. Returns true whenever
	 * a run time was found, even when activateStatusProcess reports it as already past.
	 */
	public boolean runProfileRepeat(int profileId) {
		boolean hasRun = false;
		if (Log.IS_LOG) {
			Log.i(TAG, "runProfileRepeat profileId="+profileId);
		}
		Profile profile = dbHandler.getProfile(profileId, false);
		if ((profile != null) && (profile.hasRepeat() || profile.hasRepeatByDays())) {
			long now = System.currentTimeMillis();
			if (Log.IS_LOG) {
				Log.i(TAG, "runProfileRepeat "+profile.descString());
				Log.i(TAG, "NOW="+new Date(now).toString());
			}
			
			// look for the next run starting one minute from now
			long[] startEndDate = Utils.getProfileNextRunTime(profile, now+UiConst.MIN_TO_MILISEC);
			// Both ends non-positive means Utils found no further run.
			if ((startEndDate[0] <= 0) && (startEndDate[1] <= 0)) {
				if (Log.IS_LOG) {
					Log.i(TAG, "runProfileRepeat not found. startEndTimes <= 0");
				}
				hasRun = false;
				
			} else {
				Utils.setStartEndDaysToProfile(profile, startEndDate);

				if (profile.getStatusType() == 2) {
					dbHandler.getProfilersTbl().saveStartDate(profileId, startEndDate[0]);
				}
				
				hasRun = activateStatusProcess(profile, false) != ACTIVATE_TIME_NOT_FOUND;
			}
		} else {
			if (Log.IS_LOG) {
				Log.i(TAG, "No repeat profile profileId="+profileId);
			}
		}
		return hasRun;
	}
	
	/**
	 * Makes a profile take effect now. When keyword features exist, a type 3 profile only gets its
	 * working flag and, if it is the first to work, a silenced notification stream. Any other
	 * profile replaces the current responder unless it already is that responder; a status type 1
	 * profile then becomes the current one, and every profile in this branch ends with a start
	 * broadcast to other responder apps.
	 */
	public void activateStatusNow(Profile profile) {
		if (profile == null) {
			if (Log.IS_LOG) {
				Log.i(TAG, "activateStatusNow profile NULL. return.");
			}
			return;
		}
		
		if (Log.IS_LOG) {
			Log.i(TAG, "activateStatusNow profile "+profile.descString());
		}
		
		if (UiConst.getHasKeywords(_context) && profile.getStatus().getType() == 3) {
			if (Log.IS_LOG) {
				Log.i(TAG, "Activate PROFILE with keywords.");
			}
			// Read before setWorking so that only the first working type 3 profile saves and
			// silences the notification volume; later ones leave it as it is.
			boolean hasWorkingNowKeywordResponder = dbHandler.getProfilersTbl().hasWorkingNow(3);
			dbHandler.getProfilersTbl().setWorking(profile.getId(), true);
			if (Log.IS_LOG) {
				Log.i(TAG, "hasWorkingNowKeywordResponder="+hasWorkingNowKeywordResponder);
			}
			if (!hasWorkingNowKeywordResponder) {
				updateSettData(profile.getId());
				if (settData.needSilentKeyword) {
					getConcurrentRingerNotifVolume(_context);
					setSmsSilent(concurrentNotifVolume);
				}
			}
			SetProfile.refreshScreen();
			
		} else if (currentRespProfileId == profile.getId()) {
			if (Log.IS_LOG) {
				Log.i(TAG, "activateStatusNow of current profile. Return.");
			}
			return;
			
		} else {
			// The old profile's sound changes are undone with the old settData, which is why this
			// step comes before updateSettData below. When no profile is current, the volumes
			// reported by other responder apps are fetched instead, for
			// setRingerAndVibrationByProfile to use.
			if (currentRespProfileId != -1) {
				removeCurrentProfile();
				restoreRingerAndVibration(_context, settData.needVibrateOff, settData.needSilent);
			} else {
				getConcurrentRingerNotifVolume(_context);
			}
			
			if (Log.IS_LOG) {
				Log.i(TAG, "PROFILE TURN ON id=" + profile.getId());
			}
			
			if (profile.getStatus().getType() == 1) {
				// The id is saved to settings first, so the static helpers, which read only
				// settings, see the new responder.
				settingsHandler.saveInSettings(SettingsHandler.CURRENT_PROFILE_ID, profile.getId(), true);
				updateSettData(profile.getId());
				if (Log.IS_LOG) {
					Log.i(TAG, "---- settData.needSilent="+settData.needSilent+" settData.needVibrateOff="+settData.needVibrateOff);
				}
				
				// Settings must already be loaded for this call because it reads settData's
				// silence and vibration flags.
				setRingerAndVibrationByProfile(concurrentRingerVolume, concurrentNotifVolume, concurrentRingerMode);
				// Reset so that later calls made without a fresh broadcast read the device volumes
				// instead.
				cleanConcurrentRingerNotifData();
				
				currentRespProfile = profile;
				currentRespProfileId = currentRespProfile.getId();
				dbHandler.getProfilersTbl().setActive(currentRespProfileId, true);
				dbHandler.getProfilersTbl().setWorking(currentRespProfileId, true);
				CallsAutoresponderWidget.updateWidget(_context);
				OneStatusWidget.updateWidget(_context);
				notificationHandler.showResponderNotification(currentRespProfile.getStatus().getName());
			}

			sendStartProfileWorking(_context);
		}
	}
	
	private void cleanConcurrentRingerNotifData() {
		concurrentRingerVolume = -1;
		concurrentNotifVolume = -1;
		concurrentRingerMode = -1;
	}
	
	/**
	 * Silences the notification stream for type 3 profiles. A positive forced volume, reported by
	 * another responder app, is saved as the volume to restore; 0 or -1 makes the method read and
	 * save the present volume instead. The stream is lowered only when needSilentKeyword is set.
	 */
	private void setSmsSilent(int forseNotifVolume) {
		if (Log.IS_LOG) {
			Log.i(TAG, "setSmsSilent forseNotifVolume="+forseNotifVolume);
		}

		int notifVolume;
		if (forseNotifVolume > 0) {
			notifVolume = forseNotifVolume;
			ringerVolumeControl.saveVolume(_context, 
					AudioManager.STREAM_NOTIFICATION, 
					notifVolume);
		} else {
			notifVolume = ringerVolumeControl.getVolumeAndSave(_context, AudioManager.STREAM_NOTIFICATION);
		}
		
		if (settData.needSilentKeyword) {
			ringerVolumeControl.setSilenceVolume(_context, 
					AudioManager.STREAM_NOTIFICATION, 
					notifVolume);
		}
	}
	
	/**
	 * Applies the current settings to the ringer. Any positive forced value switches to saving the
	 * three forced values instead of the device's present volumes and ringer mode. Both streams
	 * are then silenced when either silence or vibrate-off is set, and vibration is switched off
	 * for vibrate-off. Example: forced 5, 0, -1 saves ring volume 5, notification volume 0 and
	 * mode -1; forced 0, 0, 0, as a broadcast result without those keys gives through getInt,
	 * reads the device instead.
	 */
	private void setRingerAndVibrationByProfile(int forseRingerVolume, int forseNotifVolume, int forceRingerMode) {
		if (Log.IS_LOG) {
			Log.i(TAG, "setRingerAndVibrationByProfile forseRingerVolume="+forseRingerVolume+" forseNotifVolume="+forseNotifVolume+" forceRingerMode="+forceRingerMode);
		}
		
		int ringerVolume;
		int notifVolume;
		if (forseRingerVolume > 0 || forseNotifVolume > 0 || forceRingerMode > 0) {
			ringerVolume = forseRingerVolume;
			notifVolume = forseNotifVolume;
			ringerVolumeControl.saveVolume(_context, 
					AudioManager.STREAM_RING, 
					ringerVolume);
			ringerVolumeControl.saveVolume(_context, 
					AudioManager.STREAM_NOTIFICATION, 
					notifVolume);
			vibrationControl.saveForceModeBeforeChanges(forceRingerMode);
		} else {
			ringerVolume = ringerVolumeControl.getVolumeAndSave(_context, AudioManager.STREAM_RING);
			notifVolume = ringerVolumeControl.getVolumeAndSave(_context, AudioManager.STREAM_NOTIFICATION);
			vibrationControl.saveModeBeforeChanges();
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "---- before saving ringerVolume="+ringerVolume+" notifVolume="+notifVolume);
		}
		if (needSilentMode(settData.needSilent, settData.needVibrateOff)) {
			ringerVolumeControl.setSilenceVolume(_context, 
					AudioManager.STREAM_RING, 
					ringerVolume);
			ringerVolumeControl.setSilenceVolume(_context, 
					AudioManager.STREAM_NOTIFICATION, 
					notifVolume);
		}
		if (settData.needVibrateOff) {
			vibrationControl.setVibrationOff(_context);
		}
	}

	/**
	 * Same as needSilent || needVibrateOff: vibrate-off alone also silences both streams, which is
	 * why onRingAction plays the ringtone through MediaService in that case.
	 */
	private boolean needSilentMode(boolean needSilent, boolean needVibrateOff) {
		return needSilent || (!needSilent && needVibrateOff);
	}
	
	/**
	 * Schedules an exact broadcast to AlarmReceiver that carries the profile id, the on/off flag
	 * and the time; a negative time is ignored.
	 */
	private void setAlarmManager(int profile_id, int type, boolean turn_on, long time) {
		if (Log.IS_LOG) {
			Log.i(TAG, "setAlarmManager profile_id="+profile_id+" type="+type+" turn_on="+turn_on+" time="+new Date(time).toString());
		}
		if (time < 0) {
			if (Log.IS_LOG) {
				Log.i(TAG, "setAlarmManager for time < 0. return.");
			}
			return;
		}
		
		Intent intent = new Intent(_context, AlarmReceiver.class);
		intent.setAction(AlarmReceiver.ACTION_START_SEND_SMS);
		intent.putExtra(UiConst.EXTRA_PROFILE_ID, profile_id);
		intent.putExtra(UiConst.TURN_ON, turn_on);
		intent.putExtra(UiConst.TIME, time);
		
		// request code base depends on alarm kind, offset by profile id
		int rqcode;
		if (type == 2) {
			rqcode = UiConst.ALARM_RQCODE_RUN;
		} else if (turn_on) {
			rqcode = UiConst.ALARM_RQCODE_START;
		} else {
			rqcode = UiConst.ALARM_RQCODE_STOP;
		}
		// Example: profile 7 stopping uses ALARM_RQCODE_STOP + 7. Setting an alarm again with the
		// same request code updates the extras of the existing PendingIntent because of
		// FLAG_UPDATE_CURRENT.
		rqcode += profile_id;
		
		if (Log.IS_LOG) {
			Log.i(TAG, "setAlarmManager rqcode "+rqcode);
		}
		
		PendingIntent sender = 
			PendingIntent.getBroadcast(_context, rqcode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmReceiver.registerExactAlarm(_context, sender, time);
		
		// The end time of a status type 1 profile is also saved as RESPONDER_END_TIME, which
		// cleanCurrentProfile resets to -1.
		if ((type == 1) && (!turn_on)) {
			settingsHandler.saveInSettings(SettingsHandler.RESPONDER_END_TIME, time, true);
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "setAlarmManager profileId="+profile_id+" turn on is "+turn_on+" time is "+new Date(time).toString());
		}
	}

	/**
	 * Announces that a profile stopped working by broadcasting TYPE_STOP on the shared concurrent
	 * action, tagged with this app's package, after a 100 ms sleep; sendStartProfileWorking is the
	 * TYPE_START counterpart and does not sleep.
	 */
	public void sendStopProfileWorking(Context context) {
		if (Log.IS_LOG) {
			Log.i(TAG, "sendStopProfileWorking");
		}
		try {
			if (Log.IS_LOG) {
				Log.i(TAG, "sleep.......");
			}
			Thread.sleep(100);
		} catch (InterruptedException e) {}
		Intent intent = new Intent(ConcarrentWorkingReceiver.LEMI_RESPONDERS_CONCURRENT_ACTION);
		String currentPackage = CallsAutoresponderApplication.getAppPackageName(context);
		intent.putExtra(UiConst.CONCURRENT_PACKAGE, currentPackage);
		intent.putExtra(UiConst.CONCURRENT_TYPE, ConcarrentWorkingReceiver.TYPE_STOP);
		context.sendBroadcast(intent);
	}
	
	public void sendStartProfileWorking(Context context) {
		if (Log.IS_LOG) {
			Log.i(TAG, "sendProfileWorkingAction start.");
		}
		
		Intent intent = new Intent(ConcarrentWorkingReceiver.LEMI_RESPONDERS_CONCURRENT_ACTION);
		String currentPackage = CallsAutoresponderApplication.getAppPackageName(context);
		intent.putExtra(UiConst.CONCURRENT_PACKAGE, currentPackage);
		intent.putExtra(UiConst.CONCURRENT_TYPE, ConcarrentWorkingReceiver.TYPE_START);
		
		context.sendBroadcast(intent);
	}
	
	/**
	 * Asks other apps on the concurrent action for their ring and notification volumes and ringer
	 * mode, and blocks the calling worker thread until a reply arrives or MAX_WAIT_TIME passes.
	 * The ordered broadcast is sent from a new thread. Its final result receiver runs on the main
	 * thread because no scheduler handler is given; it copies the result extras into the
	 * concurrent* fields and notifies syncObj. Keys missing from the result bundle read as 0,
	 * which later callers treat the same as no forced value.
	 */
	public void getConcurrentRingerNotifVolume(Context context) {
		if (Log.IS_LOG) {
			Log.i(TAG, "getConcurrentRingerNotifVolume start.");
		}
		
		Intent intent = new Intent(ConcarrentWorkingReceiver.LEMI_RESPONDERS_CONCURRENT_ACTION);
		String currentPackage = CallsAutoresponderApplication.getAppPackageName(context);
		intent.putExtra(UiConst.CONCURRENT_PACKAGE, currentPackage);
		intent.putExtra(UiConst.CONCURRENT_TYPE, ConcarrentWorkingReceiver.TYPE_GET_RINGER);
		
		Thread broadcastThread = new Thread() {
			
			@Override
			public void run() {
				if (Log.IS_LOG) {
					Log.i(TAG, "sendOrderedBroadcast to ConcarrentWorkingReceiver");
				}
				Thread.yield();
				// The initial code is -1 and the data and extras are null; getResultExtras(true)
				// creates an empty bundle when no receiver added one.
				context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
					
					@Override
					public void onReceive(Context context, Intent intent) {
						Bundle bundle = getResultExtras(true);
						concurrentRingerVolume = bundle.getInt(ConcarrentWorkingReceiver.RING_VOLUME);
						concurrentNotifVolume = bundle.getInt(ConcarrentWorkingReceiver.NOTIFICATION_VOLUME);
						concurrentRingerMode = bundle.getInt(ConcarrentWorkingReceiver.RINGER_MODE);
						if (Log.IS_LOG) {
							Log.i(TAG, "BroadcastReceiver.onReceive concurrentRingerVolume="+concurrentRingerVolume+" concurrentNotifVolume="+concurrentNotifVolume+" concurrentRingerMode="+concurrentRingerMode);
						}
						synchronized (syncObj) {
							syncObj.notify();
						}
					}
				}, null, -1, null, null);
			}
		};
		broadcastThread.start();
		
		// wait for the ordered broadcast result, at most 50 seconds
		synchronized (syncObj) {
			try {
				if (Log.IS_LOG) {
					Log.i(TAG, "wait......");
				}
				// On a timeout or an interruption the fields keep their previous values, -1 after
				// a reset, and the caller carries on.
				syncObj.wait(ConcarrentWorkingReceiver.MAX_WAIT_TIME);
			} catch (InterruptedException e) {
				if (Log.IS_LOG) {
					Log.e(TAG, "sendProfileWorkingAction.InterruptedException");
				}
			}
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "getConcurrentRingerNotifVolume finish.");
		}
	}
	
	/**
	 * Cancels the start, stop and run alarms of a profile. Extras are not part of PendingIntent
	 * matching, so bare intents with the same action, component and request code as those made in
	 * setAlarmManager are enough.
	 */
	public static void interraptAlarmManager(Context context, int profileId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "interraptAlarmManager");
		}
		
		// These PendingIntents must match the ones made in setAlarmManager to cancel them.
		PendingIntent startPendingIntent = PendingIntent.getBroadcast(
				context, UiConst.ALARM_RQCODE_START + profileId, 
				new Intent(AlarmReceiver.ACTION_START_SEND_SMS, null, context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

		PendingIntent stopPendingIntent = PendingIntent.getBroadcast(
				context, UiConst.ALARM_RQCODE_STOP + profileId, 
				new Intent(AlarmReceiver.ACTION_START_SEND_SMS, null, context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(startPendingIntent);
		alarmManager.cancel(stopPendingIntent);
		alarmManager.cancel(PendingIntent.getBroadcast(
				context, UiConst.ALARM_RQCODE_RUN + profileId, 
				new Intent(AlarmReceiver.ACTION_START_SEND_SMS, null, context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
	}
	
	/**
	 * Runs while a call rings. For a number in list 1 of the current status, the ringtone is
	 * played through MediaService when silence is on, and vibration is started when vibrate-off is
	 * on, in place of the silenced streams. For any other number the ringtone is played only when
	 * vibrate-off is set without silence, because needSilentMode silences the ring stream in that
	 * case too.
	 */
	public void onRingAction(String phoneNumber) {
		if (Log.IS_LOG) {
			Log.i(TAG, "---- onRingAction needSilent="+settData.needSilent+" needVibrateOff="+settData.needVibrateOff);
		}
		
		boolean isEmergency = isNumberInEmergencyList(phoneNumber);
		if (isEmergency) {
			if (Log.IS_LOG) {
				Log.i(TAG, "---- isNumberInEmergencyList TRUE");
			}
			if (settData != null) {
				if (settData.needSilent) {
					MediaService.startMediaPlayer(_context, 
							AudioManager.STREAM_RING, 
							RingtoneManager.TYPE_RINGTONE, 
							true);
				}
				if (settData.needVibrateOff) {
					MediaService.startVibrate(_context, true);
				}
			}
		} else {
			if (Log.IS_LOG) {
				Log.i(TAG, "---- isNumberInEmergencyList FALSE");
			}
			if ((settData != null) && (!settData.needSilent) && (settData.needVibrateOff)) {
				MediaService.startMediaPlayer(_context, 
						AudioManager.STREAM_RING, 
						RingtoneManager.TYPE_RINGTONE, 
						true);
			}
		}
	}

	/**
	 * A call that was answered and then ended gets a reply only when evenAnswered is set.
	 */
	public void onIncomingCallEndedAction(String phoneNumber) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onIncomingCallEndedAction phoneNumber="+phoneNumber);
		}
		if (settData != null && settData.evenAnswered) {
			respond(phoneNumber);			
		}
	}
	
	/**
	 * Stops any ringtone that MediaService started on ring, then replies unless the settings limit
	 * replies to SMS only. With both onlySms and onlyCalls set, calls are still answered.
	 */
	public void onMissedCallAction(String phoneNumber) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onMissedCallAction : " + phoneNumber);
		}
		MediaService.stopMediaPlayer(_context);
		if (settData == null) {
			updateSettData(currentRespProfileId);
		}
		if (settData == null) {
			return;
		}
		if (settData.onlySms && !settData.onlyCalls) {
			if (Log.IS_LOG) {
				Log.i(TAG, "Ignore Calls. NO repponse.");
			}
		} else {
			respond(phoneNumber);
		}
	}
	
	/**
	 * Only stops MediaService playback; no reply follows.
	 */
	public void onStopCallAction() {
		MediaService.stopMediaPlayer(_context);
	}
	
	/**
	 * Sends the automatic reply for a call or a message. The current profile is reloaded from
	 * settings if it is not cached. The number is converted with
	 * geIntarnationalFormattedPhoneNumber for the filter checks and the sent-list key, while the
	 * sending row stores the number as received. A matching personalised contact message replaces
	 * the status message's id and type.
	 */
	private void respond(String phoneNumber) {
		if (Log.IS_LOG) {
			Log.i(TAG, "respond phoneNumber=" + phoneNumber);
		}
		if (currentRespProfile == null) {
			loadCurrentStatus();
			if (currentRespProfile == null) {
				if (Log.IS_LOG) {
					Log.i(TAG, "respond : No working profile. Don't respond.");
				}
				return;
			}
		}
		
		String formattedNumber = CallsAutoresponderApplication.geIntarnationalFormattedPhoneNumber(phoneNumber);
		
		if (!TextUtils.isEmpty(phoneNumber) && mustRespond(formattedNumber)) {
			Status status = currentRespProfile.getStatus();
			
			if (status != null && status.getMessage() != null) {
				Message personMessage = getPersonilizedMessage(currentRespProfile, formattedNumber);
				int messageId = personMessage == null ? status.getMsgId() : personMessage.getId();
				int type = personMessage == null ? status.getMessage().getType() : personMessage.getType();
				
				long sendingId = 
					dbHandler.getSendingMessagesTbl().addForSending(currentRespProfile.getId(), 
							currentRespProfile.getRunId(),
							status.getType(), status.getName(), 
							null, type, phoneNumber, messageId);
				ResponseHadler.sendResponse(_context, type, sendingId);
				
				// The formatted number and current time recorded here are what the onlyOnce and
				// onceInMin checks in mustRespond look up later.
				addToSentRespondNumbersList(sentRespondNumbers, SettingsHandler.SENT_RESPOND_NUMBERS, formattedNumber, System.currentTimeMillis());
			}
		}
	}

	/**
	 * Builds a message from the first contact in the status's list 2 whose lookup key holds the
	 * number, using that contact's message id and text. Returns null when the number is empty or
	 * no contact matches.
	 */
	private Message getPersonilizedMessage(Profile profile, String phoneNumber) {
		if (TextUtils.isEmpty(phoneNumber)) {
			if (Log.IS_LOG) {
				Log.i(TAG, "PersonilizedText not found for empty phone number");
			}
			return null;
		}
		Status status = profile.getStatus();
		ArrayList<ContactData> list = status.getList(2);
		if (list != null) {
			for (ContactData next : list) {
				if (contactsHandler.isContactHasNumber(next.getLookupKey(), phoneNumber)) {
					String text = next.get_personilizedMessage();
					if (Log.IS_LOG) {
						Log.i(TAG, "getPersonilizedText : " + text);
					}
					return new Message(next.getMessageId(), status.getType(), text, status.getId());
				}
			}
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "PersonilizedText not found.");
		}
		return null;
	}

	/**
	 * Adds one to the saved RESPOND_COUNTER for status type 1 profiles; synchronized so that two
	 * calls on this instance cannot both read the same count.
	 */
	public synchronized void incrementRespondCount(int profileId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "incrementRespondCount for profileId=" + profileId);
		}
		Profile profile = dbHandler.getProfile(profileId, false);
		if (Log.IS_LOG) {
			Log.i(TAG, "profile=" + profile);
		}
		if (profile != null && profile.getStatus().getType() == 1) {
			SettingsHandler settHandler = SettingsHandler.getInstance(_context);
			int count = settHandler.getIntFromSettings(SettingsHandler.RESPOND_COUNTER, 0);
			count ++;
			settHandler.saveInSettings(SettingsHandler.RESPOND_COUNTER, count, true);
		}
	}

	/**
	 * Replaces the entry for key with the new time and rewrites the whole map to settingsKey.
	 * Example: {111=500} plus 222 at 900 is saved as "111|500;222|900;" in HashMap iteration
	 * order, and restoreSentNumbersArray reads it back into the same map.
	 */
	public void addToSentRespondNumbersList(HashMap<String, Long> dataHashMap,
			String settingsKey, String key, long time) {
		if (dataHashMap.containsKey(key)) { 
			if (Log.IS_LOG) {
				Log.i(TAG, "Number : " + key + " exist in sentRespondNumbers list. Remove old value.");
			}
			dataHashMap.remove(key);
		}
		Long longValue = time;
		if (Log.IS_LOG) {
			Log.i(TAG, "addToSentRespondNumbersList PUT longValue="+longValue);
		}
		dataHashMap.put(key, longValue);
		if (Log.IS_LOG) {
			Log.i(TAG, "Update sentRespondNumbers : phoneNumber=" + key + " time=" + new Date(time).toString());
		}
		StringBuilder buf = new StringBuilder();
		for (String nextPhone : dataHashMap.keySet()) {
			Long nextTime = dataHashMap.get(nextPhone);
			buf.append(nextPhone).append(TIME_DELIM).append(nextTime).append(PHONE_DELIM);
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "Save sent numbers : " + buf.toString());
		}
		settingsHandler.saveInSettings(settingsKey, buf.toString(), true);
	}

	/**
	 * The keyword quota: used keywords over the paid ones start a warning; KEYWORD_WARNING_INTERWAL
	 * days later every keyword profile is turned off. Returns false when they were turned off.
	 */
	private boolean checkKeywordQuota(long currentTime) {
		long warningTimeStart = settingsHandler.getLongFromSettings(SettingsHandler.WARNING_TIME_START, 0L);
		if (dbHandler.getUsedKeywordsCount() <= dbHandler.getKeywordSubscriptionsTbl().getKeywordCount()) {
			if (warningTimeStart > 0) {
				settingsHandler.saveInSettings(SettingsHandler.WARNING_TIME_START, 0L, true);
				notificationHandler.removeKeywordWarningNotification();
			}
			return true;
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "checkKeywordQuota over quota warningTimeStart="+warningTimeStart);
		}
		// The first message over the quota only starts the warning and is still handled.
		if (warningTimeStart <= 0) {
			settingsHandler.saveInSettings(SettingsHandler.WARNING_TIME_START, currentTime, true);
			notificationHandler.showKeywordWarningNotification();
			return true;
		}
		// Example: with KEYWORD_WARNING_INTERWAL at 3, a warning started 2 days ago still lets the
		// message through; once 3 or more days have passed, every active type 3 profile is turned
		// off below.
		if (currentTime - warningTimeStart < (long) UiConst.KEYWORD_WARNING_INTERWAL * UiConst.DAY_TO_MILISEC) {
			return true;
		}
		// actionOff on each profile also restores the notification volume once no type 3 profile
		// is left working.
		for (Profile profile : dbHandler.getProfilersTbl().getProfilesByType(3)) {
			if (profile.getIsActive()) {
				actionOff(profile.getId(), currentTime);
			}
		}
		SetProfile.refreshScreen();
		settingsHandler.saveInSettings(SettingsHandler.SHOW_KEYWORD_TURN_OFF_DLG, true, true);
		notificationHandler.removeKeywordWarningNotification();
		notificationHandler.showKeywordTurnOffNotification();
		return false;
	}

	/**
	 * Runs the keyword-profile handler and the subscription handler, each only when the app has
	 * that feature, on the same text. Returns true when either of them matched.
	 */
	public boolean onKeywordSmsAction(String phoneNumber, String text) {
		boolean isKeywordProfileWork = false;
		boolean isSubscriptionWork = false;
		
		ArrayList<String> phoneNumbers = new ArrayList<String>();
		phoneNumbers.add(phoneNumber);
		
		if (UiConst.getHasKeywords(_context)) {
			isKeywordProfileWork = onKeywordProfileSmsAction(text, phoneNumber, phoneNumbers);
		}
		
		if (UiConst.getHasSubscription(_context)) {
			isSubscriptionWork = onSubscriptionSmsAction(text, phoneNumber, phoneNumbers);
		}
		
		if (Log.IS_LOG) {
			Log.i(TAG, "isKeywordProfileWork="+isKeywordProfileWork+" isSubscriptionWork="+isSubscriptionWork);
		}
		
		return isKeywordProfileWork || isSubscriptionWork;
	}

	/**
	 * Matches the text against each subscription's subscribe and unsubscribe keyword lists and
	 * records the sender as subscribed or unsubscribed. When both lists of one subscription
	 * contain the text, the unsubscribe call comes second and is the last update.
	 */
	private boolean onSubscriptionSmsAction(String text, String phoneNumber,
			ArrayList<String> phoneNumbers) {
		boolean isKeywordWork = false;
		SubscriptionData[] subscriptions = dbHandler.getSubscriptionsTbl().getSubscriptionsByKeyword(text);
		if (subscriptions == null || subscriptions.length == 0) {
			return false;
		}
		
		for (SubscriptionData nextSubscription : subscriptions) {
			if (includeKeyWord(nextSubscription.getSubscribeKeywords(), text)) {
				dbHandler.getSubscribersTbl().addOrUpdateSubscriber(nextSubscription.getId(), phoneNumber, true);
				isKeywordWork = true;
			}
			if (includeKeyWord(nextSubscription.getUnsubscribeKeywords(), text)) {
				dbHandler.getSubscribersTbl().addOrUpdateSubscriber(nextSubscription.getId(), phoneNumber, false);
				isKeywordWork = true;
			}
		}
		return isKeywordWork;
	}

	/**
	 * Replies for each working keyword profile whose keywords contain the SMS text. Each reply is
	 * throttled per sender and keyword set by onceInMin through sentKeywordsRespondNumbers. A
	 * throttled profile whose keywords match still reports a match, so the caller does not play
	 * the fallback notification sound.
	 */
	private boolean onKeywordProfileSmsAction(String text, String phoneNumber,
			ArrayList<String> phoneNumbers) {
		boolean isKeywordWork = false;
		ArrayList<Profile> profilersWithKeyWord = dbHandler.getProfilersTbl().getWorkingProfilersByKeyword(text);
		if (profilersWithKeyWord != null && !profilersWithKeyWord.isEmpty()) {
			for (Profile next : profilersWithKeyWord) {
				Status status = next.getStatus();
				String keywords = status.getKeyWords();
				// Example: sender "555" and keywords "Info,Help" give the key "555info,help".
				String key = phoneNumber + keywords.toLowerCase();
				if (respondedInMinTimeDiff(sentKeywordsRespondNumbers, key, settData.onceInMin)) {
					if (Log.IS_LOG) {
						Log.i(TAG, "Phone="+phoneNumber+" received answer on keyword="+keywords+" before. MinTimeDiff. Not need send.");
					}
					isKeywordWork = includeKeyWord(keywords, text);
					continue;
				}
				
				if (includeKeyWord(keywords, text)) {
					isKeywordWork = true;
					Message msg = dbHandler.getMessagesTbl().getMessageById(status.getMsgId());
					long sendingId = 
						dbHandler.getSendingMessagesTbl().addForSending(next.getId(), 
								next.getRunId(), 
								status.getType(), 
								status.getName(), 
								null, 
								msg.getType(), 
								phoneNumber, 
								status.getMsgId(), 
								text);
					ResponseHadler.sendResponse(_context, msg.getType(), sendingId);
					addToSentRespondNumbersList(sentKeywordsRespondNumbers, SettingsHandler.SENT_KEYWORDS_RESPOND_NUMBERS, 
							key, System.currentTimeMillis());
				}
			}
		}
		return isKeywordWork;
	}
	
	/**
	 * Returns a profile's settings, or the default-settings row when it has none; the result is
	 * still null when neither exists.
	 */
	private SettingsHandler.Data getSettDataOrDefault(long profileId) {
		SettingsHandler.Data sData = dbHandler.getSettingsTbl().getData(profileId);
		if (sData == null) {
			sData = dbHandler.getSettingsTbl().getData(SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID);
		}
		return sData;
	}

	/**
	 * True when the whole trimmed text equals one comma-separated keyword, ignoring case. Example:
	 * keywords "Info, HELP" match " help " but not "help me"; empty keywords match nothing.
	 */
	private boolean includeKeyWord(String keywords, String text) {
		if (!TextUtils.isEmpty(keywords)) {
			String[] keys = keywords.split(",");
			for (String key : keys) {
				if (key.trim().equalsIgnoreCase(text.trim())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Handles an incoming SMS or MMS for the responder unless onlyCalls is set without onlySms. A
	 * sender in the emergency list gets sound and vibration through MediaService in place of the
	 * silenced streams, and then the reply path runs.
	 */
	public void onSmsAction(String phoneNumber) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onSmsAction : phoneNumber="+phoneNumber);
		}
		if (!TextUtils.isEmpty(phoneNumber)
				&& (settData == null || !settData.onlyCalls || settData.onlySms)) {
			
			if (isNumberInEmergencyList(phoneNumber)) {
				if (settData.needSilent) {
					MediaService.startMediaPlayer(_context, 
							AudioManager.STREAM_NOTIFICATION, 
							RingtoneManager.TYPE_NOTIFICATION, 
							false);
				}
				if (settData.needVibrateOff) {
					MediaService.startVibrate(_context, false);
				}
			}
			
			respond(phoneNumber);
		} else {
			if (Log.IS_LOG) {
				Log.i(TAG, "Ignore SMS. NO response.");
			}
		}
	}

	/**
	 * Reads an SMS aloud: the string resources around the contact name or number, followed by the
	 * message text, at the speech rate from settings; skipTextToSpeech can cancel it.
	 */
	private void speechSms(String phoneNumber, String smsMessage) {
		if (skipTextToSpeech()) {
			if (Log.IS_LOG) {
				Log.i(TAG, "settData="+settData+" getReadSms="+UiConst.getReadSms(_context)+" return.");
			}
			return;
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "speechSms : phoneNumber="+phoneNumber+" message="+smsMessage);
		}
		String callerName = getCallerName(phoneNumber);
		StringBuffer fullSmsText = new StringBuffer()
			.append(_context.getString(R.string.received_sms_from))
			.append(callerName)
			.append(_context.getString(R.string.text_is))
			.append(" ")
			.append(smsMessage);
		TextToSpeachService.speak(_context, settData.speechRate, fullSmsText.toString());
	}

	/**
	 * MMS counterpart of speechSms: only the sender is announced, with no message text.
	 */
	private void speechMms(String phoneNumber) {
		if (skipTextToSpeech()) {
			if (Log.IS_LOG) {
				Log.i(TAG, "settData="+settData+" getReadSms="+UiConst.getReadSms(_context)+" return.");
			}
			return;
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "speechMms : phoneNumber="+phoneNumber);
		}
		String callerName = getCallerName(phoneNumber);
		StringBuffer fullText = new StringBuffer()
			.append(_context.getResources().getString(R.string.mms_received_message))
			.append(callerName);
		TextToSpeachService.speak(_context, settData.speechRate, fullText.toString());
	}

	// true when text-to-speech must be skipped
	private boolean skipTextToSpeech() {
		return (settData == null) || (!settData.needTextToSpeech) || (!UiConst.getReadSms(_context));
	}

	/**
	 * Returns the contact display name for the number, the number itself when no contact matches,
	 * or the unknown-number string when the number is empty.
	 */
	private String getCallerName(String phoneNumber) {
		if (TextUtils.isEmpty(phoneNumber)) {
			phoneNumber = _context.getString(R.string.unknown_number);
		} else {
			String contactName = contactsHandler.getContactDisplayNameByPhoneNumber(phoneNumber);
			if (contactName != null) {
				phoneNumber = contactName;
			}
		}
		return phoneNumber;
	}
	
	/**
	 * Fills the current profile from CURRENT_PROFILE_ID when it is not cached. A negative stored
	 * id leaves it null; if getProfile returns null for a stored id, the id stays set while the
	 * profile stays null.
	 */
	private void loadCurrentStatus() {
		if (currentRespProfile == null) {
			currentRespProfileId = settingsHandler.getIntFromSettings(SettingsHandler.CURRENT_PROFILE_ID, -1);
			if (currentRespProfileId >= 0) {
				currentRespProfile = dbHandler.getProfile(currentRespProfileId, false);
			}
		}
	}

	/**
	 * Searches list 2 of the current status, the same list getPersonilizedMessage uses, so with
	 * onlyPersonilized set replies go only to numbers found there.
	 */
	private boolean numberInPersonilizedList(String phoneNumber) {
		if (Log.IS_LOG) {
			Log.i(TAG, "numberInPersonilizedList phoneNumber=" + phoneNumber);
		}
		
		if (!TextUtils.isEmpty(phoneNumber)) {
			ArrayList<ContactData> list = currentRespProfile.getStatus().getList(2);
			if (list != null) {
				for (ContactData next : list) {
					if (contactsHandler.isContactHasNumber(next.getLookupKey(), phoneNumber)) {
						if (Log.IS_LOG) {
							Log.i(TAG, "numberInPersonilizedList TRUE");
						}
						return true;
					}
				}
			}
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "numberInPersonilizedList FALSE");
		}
		return false;
	}
	
	/**
	 * Applies the reply filters in a fixed order and stops at the first one that refuses: empty
	 * number, block list, personalised-only, emergency numbers with notReplayEmergency, already
	 * answered with onlyOnce, answered within onceInMin minutes, contacts-only, non-contacts-only,
	 * then the length limits. Settings are loaded if they are still missing; setting both contact
	 * flags disables both contact checks.
	 */
	private boolean mustRespond(String phoneNumber) {
		boolean respond = true;
		if (settData == null) {
			updateSettData(currentRespProfileId);
		}
		if (settData == null) {
			return false;
		}
		
		if (Log.IS_LOG) {
			Log.i(TAG, "mustRespond settData.onlyOnce=" + settData.onlyOnce);
		}
		
		if (TextUtils.isEmpty(phoneNumber)) {
			if (Log.IS_LOG) {
				Log.i(TAG, "Phone number is empty. Do nothink.");
			}
			respond = false;
			
		} else if (numberIsBlocked(phoneNumber)) {
			if (Log.IS_LOG) {
				Log.i(TAG, "This number is blocked. Do nothink.");
			}
			respond = false;
			
		} else if ((settData.onlyPersonilized) && (!numberInPersonilizedList(phoneNumber))) {
			if (Log.IS_LOG) {
				Log.i(TAG, "This number not in personilisez list. Respond Only on personilized. Do nothink.");
			}
			respond = false;
			
		} else if (settData.notReplayEmergency && isNumberInEmergencyList(phoneNumber)) {
			if (Log.IS_LOG) {
				Log.i(TAG, "This number in emergency list. Don't respond on emergency numbers. Do nothink.");
			}
			respond = false;
			
		} else if (settData.onlyOnce && (sentRespondNumbers.containsKey(phoneNumber))) {
			if (Log.IS_LOG) {
				Log.i(TAG, "This number was responded before. Do nothink.");
			}
			respond = false;
			
		} else if (respondedInMinTimeDiff(sentRespondNumbers, phoneNumber, settData.onceInMin)) {
			if (Log.IS_LOG) {
				Log.i(TAG, "This number was responded with time difference < min.");
			}
			respond = false;
			
		} else if (settData.onlyContacts && !settData.onlyNonContacts && !contactsHandler.isContactExist(phoneNumber)) {
			if (Log.IS_LOG) {
				Log.i(TAG, "This number isn't in the contacts. REplay on Contacts only. Do nothink.");
			}
			respond = false;
	
		} else if (settData.onlyNonContacts && !settData.onlyContacts && contactsHandler.isContactExist(phoneNumber)) {
			if (Log.IS_LOG) {
				Log.i(TAG, "This number in the contacts. Ignore all contacts. Do nothink.");
			}
			respond = false;
	
		} else if (settData.shorterDigits > 0 && phoneNumber.length() < settData.shorterDigits) {
			if (Log.IS_LOG) {
				Log.i(TAG, "This number too short. Do nothink. shorterDigits : " + settData.shorterDigits
						+" number digits : "+phoneNumber.length());
			}
			respond = false;
	
		} else if (settData.longerDigits > 0 && phoneNumber.length() > settData.longerDigits) {
			if (Log.IS_LOG) {
				Log.i(TAG, "This number too long. Do nothink. longerDigits : " + settData.longerDigits
						+" number digits : "+phoneNumber.length());
			}
			respond = false;
		}
		
		if (Log.IS_LOG) {
			Log.i(TAG, "mustRespond : " + respond);
		}
		return respond;
	}

	/**
	 * True when key was answered less than minDiff minutes ago. Example: with minDiff 5, a reply 3
	 * minutes ago gives true and one 6 minutes ago gives false; minDiff 0 gives false for any past
	 * reply.
	 */
	private boolean respondedInMinTimeDiff(HashMap<String, Long> dataHashMap,
			String key, int minDiff) {
		boolean respondedInMinTimeDiff = false;
		if (!dataHashMap.containsKey(key)) {
			if (Log.IS_LOG) {
				Log.i(TAG, "respondedInMinTimeDiff return false. Number " + key + " not responded before.");
			}
		} else {
			Long respondedTime = dataHashMap.get(key);
			if (Log.IS_LOG) {
				Log.i(TAG, "dataHashMap respondedInMinTimeDiff respondedTime="+respondedTime);
			}
			if (respondedTime != null) {
				if (Log.IS_LOG) {
					Log.i(TAG, "last responded time=" + new Date(respondedTime.longValue()).toString());
				}
				long diff = System.currentTimeMillis() - respondedTime;
				if (diff < UiConst.MIN_TO_MILISEC * minDiff) {
					respondedInMinTimeDiff = true;
				}
				if (Log.IS_LOG) {
					Log.i(TAG, "respondedInMinTimeDiff respond=" + respondedInMinTimeDiff);
				}
			}
		}
		return respondedInMinTimeDiff;
	}
	
	/**
	 * Checks the current status's block list. TYPE_NUMBER entries need an exact string match, and
	 * TYPE_RANGE entries compare the number as a long against start and end, both inclusive.
	 * Example: the range 1000 to 1999 blocks "1500". A number or bound that Long.parseLong
	 * rejects, such as one with spaces, throws; the error is logged, that entry is skipped and
	 * later entries are still checked.
	 */
	private boolean numberIsBlocked(String phoneNumber) {
		if (Log.IS_LOG) {
			Log.i(TAG, "numberIsBlocked for phoneNumber " + phoneNumber);
		}
		if (currentRespProfile == null || currentRespProfile.getStatus() == null) {
			return false;
		}
		ArrayList<BlockData> blockList = currentRespProfile.getStatus().getBlockList();
		if (blockList == null || blockList.isEmpty()) {
			if (Log.IS_LOG) {
				Log.i(TAG, "Block list is empty. Not Blocked.");
			}
			return false;
		}
		if (TextUtils.isEmpty(phoneNumber)) {
			if (Log.IS_LOG) {
				Log.i(TAG, "Phone number is empty. Not blocked.");
			}
			return false;
		}
		for (BlockData data : blockList) {
			int blockType = data.getBlockType();
			if (Log.IS_LOG) {
				Log.i(TAG, "Next Block list data: "+data+" type "+blockType);
			}
			if (blockType == BlockData.TYPE_NUMBER) {
				String blockedNumber = data.getPhone();
				if (!TextUtils.isEmpty(blockedNumber) && (phoneNumber.equals(blockedNumber))) {
					if (Log.IS_LOG) {
						Log.i(TAG, "This phone number blocked.");
					}
					return true;
				}
			} else if (blockType == BlockData.TYPE_RANGE) {
				String startRange = data.getStartRange();
				String endRange = data.getEndRange();
				if (!TextUtils.isEmpty(startRange) && !TextUtils.isEmpty(endRange)) {
					try {
						if (Log.IS_LOG) {
							Log.i(TAG, "startRange "+startRange+" endRange "+endRange);
						}
						long start = Long.parseLong(startRange);
						long end = Long.parseLong(endRange);
						long phoneInt = Long.parseLong(phoneNumber);
						if (start <= phoneInt && phoneInt <= end) {
							if (Log.IS_LOG) {
								Log.i(TAG, "This phone in block range : " 
										+ startRange +" - "+endRange);
							}
							return true;
						}
					} catch (Exception e) {
						if (Log.IS_LOG) {
							Log.e(TAG, "Error range integers : " + e.getMessage());
						}
					}
				} else {
					if (Log.IS_LOG) {
						Log.i(TAG, "Block range is corrapted. start:"+startRange+" end:"+endRange);
					}
				}
			} else {
				if (Log.IS_LOG) {
					Log.i(TAG, "Block data corrapted." + data);
				}
			}
		}
		return false;
	}

	/**
	 * True when a contact in list 1 of the current status has the number; an empty number, no
	 * current profile or no status gives false.
	 */
	private boolean isNumberInEmergencyList(String phoneNumber) {
		boolean respond = false;
		if ((TextUtils.isEmpty(phoneNumber)) || (currentRespProfile == null)) {
			if (Log.IS_LOG) {
				Log.i(TAG, "Return. phoneNumber=" + phoneNumber+" currentRespProfile="+currentRespProfile);
			}
			return respond;
		}
		Status status = currentRespProfile.getStatus();
		if (status == null) {
			if (Log.IS_LOG) {
				Log.i(TAG, "isNumberInEmergencyList for status NULL");
			}
		} else {
			ArrayList<ContactData> list = status.getList(1);
			if (list != null) {
				if (Log.IS_LOG) {
					Log.i(TAG, "isNumberInEmergencyList List size="+list.size());
				}
				for (ContactData next : list) {
					if (Log.IS_LOG) {
						Log.i(TAG, "isNumberInEmergencyList next "+next.contactDataToString());
					}
					if (contactsHandler.isContactHasNumber(next.getLookupKey(), phoneNumber)) {
						respond = true;
						break;
					}
				}
			} else {
				if (Log.IS_LOG) {
					Log.i(TAG, "isNumberInEmergencyList List is null");
				}
			}
			if (Log.IS_LOG) {
				Log.i(TAG, "isNumberInEmergencyList "+phoneNumber+" : "+respond);
			}
		}
		return respond;
	}
	
	/**
	 * Takes down the current responder: its working flag is cleared, the in-memory and saved
	 * current-profile state is wiped, both widgets are refreshed and the responder notification is
	 * removed. Sound is not restored here; callers that need it call restoreRingerAndVibration
	 * while the old settings are still loaded.
	 */
	public void removeCurrentProfile() {
		if (Log.IS_LOG) {
			Log.i(TAG, "removeCurrentProfile currentRespProfileId="+currentRespProfileId);
		}
		if (currentRespProfile != null) {
			if (Log.IS_LOG) {
				Log.i(TAG, "removeCurrentProfile "+currentRespProfile.getId()+" status="+currentRespProfile.getStatus().getName());
			}
			dbHandler.getProfilersTbl().setWorking(currentRespProfileId, false);
			currentRespProfileId = -1;
			currentRespProfile = null;
		}
		
		cleanCurrentProfile(settingsHandler);

		CallsAutoresponderWidget.updateWidget(_context);
		OneStatusWidget.updateWidget(_context);
		notificationHandler.removeResponderNotification();
		if (Log.IS_LOG) {
			Log.i(TAG, "removeCurrentStatus end.");
		}
	}
	
	/**
	 * Reverses setRingerAndVibrationByProfile. The flags are parameters so that updateSettings can
	 * undo the changes made under the previous settings.
	 */
	private void restoreRingerAndVibration(Context context, boolean needVibrateOff, boolean needSilent) {
		if (Log.IS_LOG) {
			Log.i(TAG, "restoreRingerAndVibration needSilent="+needSilent+" needVibrateOff="+needVibrateOff);
		}
		if (needVibrateOff) {
			vibrationControl.restoreVibration(context);
		}
		if (needSilentMode(needSilent, needVibrateOff)) {
			ringerVolumeControl.restoreVolume(context, AudioManager.STREAM_RING);
			ringerVolumeControl.restoreVolume(context, AudioManager.STREAM_NOTIFICATION);
		}
	}
	
	/**
	 * Keyword counterpart of restoreRingerAndVibration, restoring only the notification stream.
	 */
	private void restoreSmsNotifitaction(Context context, boolean needSilentKeyword) {
		if (Log.IS_LOG) {
			Log.i(TAG, "restoreSmsNotifitaction needSilentKeyword="+needSilentKeyword);
		}
		if (needSilentKeyword) {
			ringerVolumeControl.restoreVolume(context, AudioManager.STREAM_NOTIFICATION);
		}
	}
	
	/**
	 * Resets the saved current-profile data: id -1, empty sent list, end time -1 and counter 0,
	 * with only the last write passing true. It also writes the last-event state read from
	 * settings back again and empties both responded-numbers maps, so the onlyOnce and onceInMin
	 * checks start again from nothing.
	 */
	public void cleanCurrentProfile(SettingsHandler settingsHandler) {
		if (Log.IS_LOG) {
			Log.i(TAG, "cleanCurrentStatus");
		}
		currentRespProfileId = -1;
		currentRespProfile = null;
		settingsHandler.saveInSettings(SettingsHandler.CURRENT_PROFILE_ID, -1, false);
		settingsHandler.saveInSettings(SettingsHandler.SENT_RESPOND_NUMBERS, "", false);
		settingsHandler.saveInSettings(SettingsHandler.RESPONDER_END_TIME, -1L, false);
		settingsHandler.saveInSettings(SettingsHandler.RESPOND_COUNTER, 0, true);
		new State(_context).save();
		sentRespondNumbers.clear();
		sentKeywordsRespondNumbers.clear();
	}

	/**
	 * Static read of CURRENT_PROFILE_ID, so code outside the service can tell whether a responder
	 * is current; -1 means none.
	 */
	public static int getCurrentRespProfileId(Context context) {
		int currentRespProfileId = SettingsHandler.getInstance(context)
				.getIntFromSettings(SettingsHandler.CURRENT_PROFILE_ID, -1);
		if (Log.IS_LOG) {
			Log.i(TAG, "currentRespProfileId "+currentRespProfileId);
		}
		return currentRespProfileId;
	}
	
	public static int getRespondCounter(Context context) {
		int count = SettingsHandler.getInstance(context)
			.getIntFromSettings(SettingsHandler.RESPOND_COUNTER, 0);
		if (Log.IS_LOG) {
			Log.i(TAG, "getRespondCounter "+count);
		}
		return count;
	}
	
	/**
	 * Each static starter from here on wraps an action and its extras into an intent for this
	 * service, which handles it later on its worker thread.
	 */
	public static void activateProfile(Context context, int profileId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "activateProfile profileId="+profileId);
		}
		Intent intent = new Intent(context, StatusHandler.class);
		intent.setAction(StatusHandler.ACTION_ON);
		intent.putExtra(UiConst.EXTRA_PROFILE_ID, profileId);
		context.startService(intent);
	}
	
	public static void sentTest(Context context, int statusId, String phoneNumber) {
		if (Log.IS_LOG) {
			Log.i(TAG, "sentTest phoneNumber="+phoneNumber);
		}
		Intent intent = new Intent(context, StatusHandler.class);
		intent.setAction(StatusHandler.ACTION_SEND_TEST);
		intent.putExtra(UiConst.EXTRA_PHONE_NUMBER, phoneNumber);
		intent.putExtra(UiConst.EXTRA_STATUS_ID, statusId);
		context.startService(intent);
	}

	public static void refreshProfile(Context context, int profileId) {
		Intent intent = new Intent(context, StatusHandler.class);
		intent.setAction(StatusHandler.ACTION_REFRESH);
		intent.putExtra(UiConst.EXTRA_PROFILE_ID, profileId);
		context.startService(intent);
	}

	public static void refreshAllProfiles(Context context) {
		Intent intent = new Intent(context, StatusHandler.class);
		intent.setAction(StatusHandler.ACTION_REFRESH_ALL);
		context.startService(intent);
	}

	public static void stopWorkingNotReturnRinger(Context context) {
		Intent intent = new Intent(context, StatusHandler.class);
		intent.setAction(StatusHandler.ACTION_STOP_WORKING_NO_RING_ACT);
		context.startService(intent);
	}
	
	public static void removeProfile(Context context, int profileId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "remove Profile "+profileId);
		}
		Intent intent = new Intent(context, StatusHandler.class);
		intent.setAction(StatusHandler.ACTION_OFF);
		intent.putExtra(UiConst.EXTRA_PROFILE_ID, profileId);
		context.startService(intent);
	}

	public static void finishWorkingProfile(Context context, int profileId, int statusType) {
		if (Log.IS_LOG) {
			Log.i(TAG, "finish working Profile id="+profileId);
		}
		Intent intent = new Intent(context, StatusHandler.class);
		intent.setAction(StatusHandler.ACTION_FINISHED);
		intent.putExtra(UiConst.EXTRA_PROFILE_ID, profileId);
		intent.putExtra(UiConst.EXTRA_STATUS_TYPE, statusType);
		context.startService(intent);
	}
	
	public static void updateSettings(Context context, boolean oldNeedSilent,
			boolean oldNeedVibrateOff) {
		if (Log.IS_LOG) {
			Log.i(TAG, "updateSettings oldNeedSilent="+oldNeedSilent+" oldNeedVibrateOff="+oldNeedVibrateOff);
		}
		
		if (getCurrentRespProfileId(context) > -1) {
			Intent intent = new Intent(context, StatusHandler.class);
			intent.setAction(StatusHandler.ACTION_UPDATE_SETTINGS);
			intent.putExtra(UiConst.EXTRA_NEED_SILENT_OLD, oldNeedSilent);
			intent.putExtra(UiConst.EXTRA_NEED_VIBRATE_OFF_OLD, oldNeedVibrateOff);
			context.startService(intent);
		}
	}
	
	public static void updateKeywordSettings(Context context, boolean oldNeedSilent) {
		Intent intent = new Intent(context, StatusHandler.class);
		intent.setAction(StatusHandler.ACTION_UPDATE_KEYWORD_SETTINGS);
		intent.putExtra(UiConst.EXTRA_NEED_SILENT_OLD, oldNeedSilent);
		context.startService(intent);
	}

	public static void updateCurrentProfileByStatusId(Context context, int statusId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "updateStatusForCurrentProfile statusId="+statusId);
		}
		// A null context falls back to the application's static context.
		if (context == null) {
			context = CallsAutoresponderApplication.getContext();
		}
		if (getCurrentRespProfileId(context) > -1) {
			Intent intent = new Intent(context, StatusHandler.class);
			intent.setAction(StatusHandler.ACTION_UPDATE_PROFILE_BY_STATUS);
			intent.putExtra(UiConst.EXTRA_STATUS_ID, statusId);
			context.startService(intent);
		}
	}
	
	public static void updateProfile(Context context, int profileId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "updateProfile profileId="+profileId);
		}
		if (getCurrentRespProfileId(context) > -1) {
			Intent intent = new Intent(context, StatusHandler.class);
			intent.setAction(StatusHandler.ACTION_UPDATE_PROFILE);
			intent.putExtra(UiConst.EXTRA_PROFILE_ID, profileId);
			context.startService(intent);
		}
	}
	
	/**
	 * Runs on the caller's thread when a call rings. It does nothing when no responder is current.
	 * It forwards the ring unless isDuplicateAction matches the last event, and saves the number
	 * as LAST_INCOMING_CALL_NUMBER for missed-call or ended-call events that may arrive without
	 * one. Static synchronized, so it and the other static event helpers run their duplicate
	 * checks one at a time.
	 */
	public static synchronized void ringAction(Context context, String phoneNumber) {
		if (Log.IS_LOG) {
			Log.i(TAG, "ringAction=" + phoneNumber);
		}
		int currentRespProfileId = getCurrentRespProfileId(context);
		if (currentRespProfileId == -1) {
			if (Log.IS_LOG) {
				Log.i(TAG, "No active status. Return.");
			}
			return;
		}
		
		if (!TextUtils.isEmpty(phoneNumber)) {
			if (!isDuplicateAction(context, ACTION_ON_RING, phoneNumber, null)) {
				Intent intent = createIntentForAction(context, ACTION_ON_RING, phoneNumber);
				context.startService(intent);
			}
		}
		
		if (!TextUtils.isEmpty(phoneNumber)) {
			if (Log.IS_LOG) {
				Log.i(TAG, "save LAST_INCOMING_CALL_NUMBER="+phoneNumber);
			}
			SettingsHandler.getInstance(context).saveInSettings(SettingsHandler.LAST_INCOMING_CALL_NUMBER, phoneNumber, true);
		}
	}

	/**
	 * Ended-call counterpart of missedCallAction: it falls back to the saved ring number when none
	 * is given, and leaves that saved number in place.
	 */
	public static synchronized void incomingCallEnded(Context context, String phoneNumber) {
		if (Log.IS_LOG) {
			Log.i(TAG, "incomingCallEnded phoneNumber="+phoneNumber);
		}
		int currentRespProfileId = getCurrentRespProfileId(context);
		if (currentRespProfileId == -1) {
			if (Log.IS_LOG) {
				Log.i(TAG, "No active status. Return.");
			}
			return;
		}
		
		String callNumber = phoneNumber;
		if (TextUtils.isEmpty(callNumber)) {
			callNumber = SettingsHandler.getInstance(context).getStringFromSettings(
					SettingsHandler.LAST_INCOMING_CALL_NUMBER, null);
			if (Log.IS_LOG) {
				Log.i(TAG, "from settings formattedNumber="+callNumber);
			}
		}
		
		if (!TextUtils.isEmpty(callNumber)) {
			if (!isDuplicateAction(context, ACTION_ON_INCOMING_CALL_ENDED, callNumber, null)) {
				if (Log.IS_LOG) {
					Log.i(TAG, "send ACTION_ON_MISSED_CALL");
				}
				Intent intent = 
					createIntentForAction(context, ACTION_ON_INCOMING_CALL_ENDED, callNumber);
				context.startService(intent);
			}
		}
		
	}
	
	/**
	 * With no current responder it only stops a ringtone that MediaService may still be playing.
	 * Otherwise it forwards the missed call using the given or the saved number, then clears the
	 * saved number so a later event cannot reuse it.
	 */
	public static synchronized void missedCallAction(Context context, String phoneNumber) {
		if (Log.IS_LOG) {
			Log.i(TAG, "missedCallAction=" + phoneNumber);
		}
		int currentRespProfileId = getCurrentRespProfileId(context);
		if (currentRespProfileId == -1) {
			if (Log.IS_LOG) {
				Log.i(TAG, "No active status.");
			}
			if (RingerVolumeControl.getInstance(context).isRinging()) {
				Intent intent = createIntentForAction(context, ACTION_ON_STOP_CALL, "");
				context.startService(intent);
			}
			
		} else {
			
			String callNumber = phoneNumber;
			if (Log.IS_LOG) {
				Log.i(TAG, "formattedNumber="+callNumber);
			}
			if (TextUtils.isEmpty(callNumber)) {
				callNumber = SettingsHandler.getInstance(context).getStringFromSettings(
						SettingsHandler.LAST_INCOMING_CALL_NUMBER, null);
				if (Log.IS_LOG) {
					Log.i(TAG, "from settings formattedNumber="+callNumber);
				}
			}
			
			if (!TextUtils.isEmpty(callNumber)) {
				if (!isDuplicateAction(context, ACTION_ON_MISSED_CALL, callNumber, null)) {
					if (Log.IS_LOG) {
						Log.i(TAG, "send ACTION_ON_MISSED_CALL");
					}
					Intent intent = 
						createIntentForAction(context, ACTION_ON_MISSED_CALL, callNumber);
					context.startService(intent);
				}
			}
			
			if (Log.IS_LOG) {
				Log.i(TAG, "clean LAST_INCOMING_CALL_NUMBER");
			}
			SettingsHandler.getInstance(context).saveInSettings(SettingsHandler.LAST_INCOMING_CALL_NUMBER, "", true);
		}
	}

	/**
	 * Forwards a stop event when a responder is current or the ringer reports ringing, so that any
	 * ringtone MediaService is playing is stopped.
	 */
	public static synchronized void stopCallingAction(Context context) {
		if (Log.IS_LOG) {
			Log.i(TAG, "stopCallingAction");
		}
		int currentRespProfileId = getCurrentRespProfileId(context);
		if ((currentRespProfileId == -1) && (!RingerVolumeControl.getInstance(context).isRinging())) {
			if (Log.IS_LOG) {
				Log.i(TAG, "No active status. No ringing. Return.");
			}
			return;
		}
		
		Intent intent = createIntentForAction(context, ACTION_ON_STOP_CALL, "");
		context.startService(intent);
	}
	
	/**
	 * The duplicate check runs first, for every SMS. Up to two intents follow: a responder SMS
	 * when a profile is current, and a keyword SMS when keyword features exist.
	 */
	public static synchronized void smsAction(Context context, String phoneNumber, String smsMessage) {
		if (Log.IS_LOG) {
			Log.i(TAG, "smsAction=" + phoneNumber+" smsMessage="+smsMessage);
		}
		
		if (!isDuplicateAction(context, ACTION_ON_SMS, phoneNumber, smsMessage)) {

			if (getCurrentRespProfileId(context) > -1) {
				if (Log.IS_LOG) {
					Log.i(TAG, "Responder active. Start SMS action.");
				}
				Intent intent = createIntentForAction(context, ACTION_ON_SMS, phoneNumber);
				intent.putExtra(UiConst.EXTRA_MESSAGE_TEXT, smsMessage);
				context.startService(intent);
			}
			
			if (UiConst.getHasKeywords(context)) {
				if (Log.IS_LOG) {
					Log.i(TAG, "Keywords active. Start Keywords SMS action.");
				}
				Intent intent = createIntentForAction(context, ACTION_ON_KEYWORD_SMS, phoneNumber);
				intent.putExtra(UiConst.EXTRA_MESSAGE_TEXT, smsMessage);
				context.startService(intent);
			}
		}
	}

	/**
	 * MMS counterpart of smsAction, forwarded only while a responder is current.
	 */
	public static synchronized void mmsAction(Context context, String phoneNumber) {
		if (Log.IS_LOG) {
			Log.i(TAG, "mmsAction=" + phoneNumber);
		}
		int currentRespProfileId = getCurrentRespProfileId(context);
		if (currentRespProfileId == -1) {
			if (Log.IS_LOG) {
				Log.i(TAG, "No active status. Return.");
			}
			return;
		}
		
		if (!isDuplicateAction(context, ACTION_ON_MMS, phoneNumber, null)) {
			Intent intent = createIntentForAction(context, ACTION_ON_MMS, phoneNumber);
			context.startService(intent);
		}
	}
	
	/**
	 * All event intents target this service and carry the number in EXTRA_PHONE_NUMBER, which is
	 * empty for stop events.
	 */
	private static Intent createIntentForAction(Context context, String action,
			String phoneNumber) {
		Intent intent = new Intent(context, StatusHandler.class);
		intent.setAction(action);
		intent.putExtra(UiConst.EXTRA_PHONE_NUMBER, phoneNumber);
		return intent;
	}

	/**
	 * Keeps the accepted event both in the static field and in settings.
	 */
	private static synchronized void saveLastState(State newState) {
		lastState = newState;
		lastState.save();
	}
	
	// the same action for the same number and text within 20 seconds is treated as a duplicate
	private static synchronized boolean isDuplicateAction(Context context, String action, String phoneNumber, String smsMessage) {
		if (Log.IS_LOG) {
			Log.i(TAG, "isDuplicateAction for action=" + action+" phoneNumber="+phoneNumber+" lastState="+lastState+" text="+smsMessage);
		}
		// Numbers are compared in the form returned by geIntarnationalFormattedPhoneNumber.
		String formattedNumber = CallsAutoresponderApplication.geIntarnationalFormattedPhoneNumber(phoneNumber);
		if (lastState != null) {
			if (Log.IS_LOG) {
				Log.i(TAG, "lastState.action="+lastState.action+" lastState.phone="+lastState.phone);
			}
		}
		// After a process restart, the last event is read back from settings.
		if (lastState == null) {
			lastState = new State(context);
			if (Log.IS_LOG) {
				Log.i(TAG, "restore last state="+lastState);
			}
		}
		State newState = new State(context, action, formattedNumber, smsMessage, System.currentTimeMillis());
		if (lastState != null && lastState.action != null && lastState.phone != null) {
			long timeDiff = System.currentTimeMillis() - lastState.time;
			if (Log.IS_LOG) {
				Log.i(TAG, "timeDiff="+timeDiff);
			}
			// State.equals ignores time, so the time window is checked here. A duplicate does not
			// replace the saved state, so the window counts from the first of the repeated events;
			// any other event becomes the new last state.
			if (lastState.equals(newState) && (timeDiff < UiConst.SAME_CALL_ACTION_DIFF)) {
				if (Log.IS_LOG) {
					Log.i(TAG, "isDuplicateAction true -> no action");
				}
				return true;
			} else {
				if (Log.IS_LOG) {
					Log.i(TAG, "isDuplicateAction false");
				}
				saveLastState(newState);
				return false;
			}
		} else {
			saveLastState(newState);
			return false;
		}
	}
	
	/**
	 * The callback is static, so a single UI listener at a time receives the showToast texts of
	 * every service instance.
	 */
	public static void addShowInfoInterface(ShowInfoInterface showInfoInterface) {
		StatusHandler.showInfoInterface = showInfoInterface; 
	}
	
	public static void removeShowInfoInterface() {
		showInfoInterface = null;
	}

	/**
	 * Static starter for counting a delivered reply on the widget.
	 */
	public static void incrementAndUpdateWidget(Context context, long sendingId) {
		Intent intent = new Intent(context, StatusHandler.class);
		intent.setAction(StatusHandler.ACTION_INCREMENT_WIDGET);
		intent.putExtra(UiConst.EXTRA_SENDING_MSG_ID, sendingId);
		context.startService(intent);
	}
	
	public static void resendOneErrorMessage(Context context, int sentId, long profileId) {
		Intent intent = new Intent(context, StatusHandler.class);
		intent.setAction(StatusHandler.ACTION_RESEND_ONE);
		intent.putExtra(UiConst.EXTRA_SENT_ID, sentId);
		intent.putExtra(UiConst.EXTRA_PROFILE_ID, profileId);
		context.startService(intent);
	}
	
	public static void resendErrorMessages(Context context, long profileId, int runId) {
		Intent intent = new Intent(context, StatusHandler.class);
		intent.setAction(StatusHandler.ACTION_RESEND);
		intent.putExtra(UiConst.EXTRA_PROFILE_ID, profileId);
		intent.putExtra(UiConst.EXTRA_RUN_ID, runId);
		context.startService(intent);
	}

	/**
	 * Snapshot of one phone or SMS event used by isDuplicateAction and stored in the LAST_CALL_*
	 * settings.
	 */
	private static class State {

		Context _context;
		String action;
		String phone;
		String text;
		long time;

		State(Context context, String inAction, String inPhone, String inText, long inTime) {
			_context = context;
			action = inAction;
			phone = inPhone;
			text = inText;
			time = inTime;
		}

		/**
		 * Rebuilds the last saved event from settings; unset values give null strings and a time
		 * of 0.
		 */
		State(Context context) {
			_context = context;
			if (settingsHandler == null) {
				settingsHandler = SettingsHandler.getInstance(_context);
			}
			action = settingsHandler.getStringFromSettings(SettingsHandler.LAST_CALL_ACTION, null);
			phone = settingsHandler.getStringFromSettings(SettingsHandler.LAST_CALL_PHONE, null);
			text = settingsHandler.getStringFromSettings(SettingsHandler.LAST_CALL_TEXT, null);
			time = settingsHandler.getLongFromSettings(SettingsHandler.LAST_CALL_TIME, 0L);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof State)) {
				return false;
			}
			State other = (State) o;
			if (!action.equals(other.action) || (!phone.equals(other.phone))) {
				return false;
			}
			if (text == null ? other.text != null : !text.equals(other.text)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			return new StringBuffer().append(action).append("_")
				.append(phone).append("_").append(text).append("_")
				.append(time).hashCode();
		}

		/**
		 * Writes all four fields, with only the last write passing true.
		 */
		void save() {
			if (settingsHandler == null) {
				settingsHandler = SettingsHandler.getInstance(_context);
			}
			settingsHandler.saveInSettings(SettingsHandler.LAST_CALL_ACTION, action, false);
			settingsHandler.saveInSettings(SettingsHandler.LAST_CALL_PHONE, phone, false);
			settingsHandler.saveInSettings(SettingsHandler.LAST_CALL_TEXT, text, false);
			settingsHandler.saveInSettings(SettingsHandler.LAST_CALL_TIME, time, true);
		}
		
		@Override
		public String toString() {
			return "State action="+action+" phone="+phone+" text="+text+" time="+time;
		}
	}

}
