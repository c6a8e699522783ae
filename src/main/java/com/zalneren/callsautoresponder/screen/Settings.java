/*
 * Drives the settings screen for one autoresponder profile. initialization reads the profile id
 * from the launching intent and falls back to the default profile when that id has no profile. It
 * binds the widgets, shows or hides whole sections by the UiConst feature flags, and fills the
 * widgets from a SettingsHandler.Data loaded in a fixed order: the profile's own row, then the
 * default profile's row, then the older stored settings. ExpandListener instances collapse and
 * expand each section. The save button runs saveSettings, which writes SMS rate limits and APN
 * values to shared settings only for the default profile, stores the per-profile Data row and asks
 * StatusHandler to reapply ringer settings when the edited profile is the one in effect. APN
 * search, the TTS check and the phone-state permission each return through a callback: mHandler,
 * onActivityResult and onRequestPermissionsResult.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.response.CustomSmsUsageMonitor;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.callsautoresponder.ui.CustomSpinner;
import com.zalneren.callsautoresponder.utils.APNHelper;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class Settings extends BaseActivity implements DynamicMenuService.DynamicServiceListener, AdapterView.OnItemSelectedListener
{

	/**
	 * Used to clear the day fields on tap or focus, and as the stored value for any APN field left
	 * blank in saveSettings.
	 */
	private static final String EMPTY_TEXT = "";
	private static final String TAG = "Settings";
	/**
	 * Request code for the ACTION_CHECK_TTS_DATA activity started in startCheckTTSActivity;
	 * onActivityResult passes only this code on to checkTTSResult.
	 */
	private static final int CHECK_TTS_CODE = 1111;
	/**
	 * Handler bound to the looper of the thread that builds the activity. The search button posts
	 * MSG_SHOW_GAUGE and onDynamicServiceFinished posts MSG_STOP_GAUGE, so the progress bar and
	 * Snackbar are always changed on that looper, whatever thread reports the search result.
	 */
	protected final Handler mHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			if (Log.IS_LOG)
				Log.i(TAG, "handleMessage " + msg.what);

			switch (msg.what)
			{
				case MSG_SHOW_GAUGE:
					_progress_bar.setVisibility(ProgressBar.VISIBLE);
					break;
				case MSG_STOP_GAUGE:
					// The APN fields are re-read from stored settings before the gauge is hidden,
					// so values that a successful search stored appear at once; after a failed
					// search the fields are re-read too and simply keep what was stored.
					showApnData();
					_progress_bar.setVisibility(ProgressBar.GONE);
					// arg1 is set by onDynamicServiceFinished to TRUE (1) or FALSE (-1); any value
					// other than 1 picks the "not found" message.
					boolean is_sucess = msg.arg1 == TRUE;

					int messageId;
					messageId = is_sucess ? com.zalneren.callsautoresponderlib.R.string.apn_found_toast
							: com.zalneren.callsautoresponderlib.R.string.apn_not_found_toast;

					Snackbar.make(findViewById(android.R.id.content), messageId, Snackbar.LENGTH_SHORT).show();
					break;
			}
			// Every message counts as handled, including what values that match neither case.
			return true;
		}
	});
	TextView _general_settings_title;
	TextView _send_sms_sett_title;
	TextView _replay_rules_settings_title;
	TextView _dual_sim_replay_rules_settings_title;
	TextView _status_depend_settings_title;
	TextView _ignore_settings_title;
	ImageView _expand_general_sett;
	ImageView _expand_send_sms_sett;
	ImageView _expand_replay_rules_sett;
	ImageView _expand_dual_sim_replay_rules_sett;
	ImageView _expand_status_depend_sett;
	ImageView _expand_ignore_sett;
	ImageView _expand_apn_sett;
	ImageView _status_dependent_tooltip;
	ImageView _ignore_tooltip;
	ImageView _send_sms_tooltip;
	ImageView _dual_sim_tooltip;
	ImageView _apn_tooltip;
	View profileDataView;
	DbHandler dbHandler;
	/**
	 * Self reference for the anonymous listeners below. It is handed to
	 * DynamicMenuService.loadApnData as the result listener and is unregistered with the same
	 * reference in onDestroy.
	 */
	Settings _instance;

	EditText _et_answer_once_in;
	Button _cancel_btn;
	Button _save_btn;
	TextView _profileName;
	TextView _profileTime;
	Button _apn_show_btn;
	Button _apn_search_btn;
	EditText _apn_settings_apn;
	EditText _apn_settings_proxy;
	EditText _apn_settings_port;
	CheckBox _cb_vibrat_off;
	CheckBox _cb_replay_contacts;
	CheckBox _cb_silent_mode;
	CheckBox _cb_text_to_speech;
	CheckBox _cb_replay_non_contacts;
	CheckBox _cb_replay_sms;
	CheckBox _cb_silent_keyword_mode;
	EditText _et_shorter_days;
	CheckBox _cb_replay_once;
	CheckBox _cb_replay_calls;
	CheckBox _cb_not_replay_emergency;
	CheckBox _cb_shorter;
	CheckBox _cb_replay_even_answered;
	CheckBox _cb_replay_only_personilized;
	CheckBox _cb_longer;
	EditText _et_longer_days;
	CheckBox _cb_set_sms_limit;
	CheckBox _cb_set_sms_wait_time;
	CheckBox _cb_set_responder_max_wat_time;
	EditText _et_sms_limit;
	EditText _et_sms_min_wait;
	CustomSpinner _spinner_sms_limit_period;
	EditText _et_sms_responder_max_wait_time;
	ArrayAdapter<String> _smsLimitPeriodAdapter;
	SeekBar _tts_spead_bar;
	View _apn_data;
	View _apn_settings_view;
	TextView _apn_settings_title;
	ProgressBar _progress_bar;
	ScrollView scrollView;
	CustomSpinner _statuses;
	CustomSpinner _dual_sim_response_spinner;
	ArrayAdapter<com.zalneren.callsautoresponder.data.Status> _statusDataAdapter;
	/**
	 * Settings shown on screen. Loaded in initialization and replaced by the newly built Data
	 * after each successful save, so the day-field defaults and the saved SIM number always come
	 * from the latest values.
	 */
	SettingsHandler.Data settData;
	ArrayAdapter<String> _respondFromSimAdapter;
	APNHelper apnHelper;


	/**
	 * Intent extra that picks the section to open first. VIEW_REPLAY_RULES opens both the reply
	 * rules and the status-dependent section. VIEW_APN and VIEW_SEND_SMS have effect only when
	 * their listeners are built, and 0 or an unknown value leaves every section closed.
	 */
	public static final String OPEN_VIEW = "open_view";
	public static final int VIEW_GENERAL = 1;
	public static final int VIEW_SEND_SMS = 2;
	public static final int VIEW_REPLAY_RULES = 3;
	public static final int VIEW_DUAL_REPLAY_RULES = 4;
	public static final int VIEW_IGNORE = 5;
	public static final int VIEW_APN = 6;
	/**
	 * Shared by both day fields: the first focus gain on either field keeps the text that
	 * initSettings put there, and every later gain clears the field for typing.
	 */
	private boolean first_focus = true;
	/**
	 * Replaced in initialization by the intent extra. It also decides whether the global SMS
	 * limits and APN values are shown and saved, which happens only for
	 * DEFAULT_SETTINGS_PROFILE_ID.
	 */
	private int profileId = SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID;
	/**
	 * True only after initDualSimSettings finds at least two active subscriptions. It is saved
	 * into Data and decides whether getRespondFrom reads the SIM spinner.
	 */
	private boolean dualSimModeOn = false;

	/**
	 * Values for Message.arg1 in MSG_STOP_GAUGE; FALSE is -1, not 0, but handleMessage only tests
	 * for equality with TRUE.
	 */
	private static final int TRUE = 1;
	private static final int FALSE = -1;
	private static final int MSG_SHOW_GAUGE = 1;
	private static final int MSG_STOP_GAUGE = 2;

	protected boolean is24Format;

	/**
	 * Request code matched in onRequestPermissionsResult to rerun initDualSimSettings once
	 * READ_PHONE_STATE is granted.
	 */
	private static final int PERMISSION_REQUEST_READ_PHONE_STATE = 10;

	/**
	 * Order matters here. Views are bound first, then sections are shown or hidden, and settData
	 * is loaded before initSettings and initDualSimSettings, which both read it. The method always
	 * returns true.
	 */
	@Override
	protected boolean initialization(Bundle savedInstanceState)
	{
		if (Log.IS_LOG)
			Log.i(TAG, "initialization Settings");

		_instance = this;

		dbHandler = DbHandler.getInstance(this);
		is24Format = DateFormat.is24HourFormat(_context);

		setContentView(com.zalneren.callsautoresponderlib.R.layout.settings);

		initToolBar(com.zalneren.callsautoresponderlib.R.string.settings_title,
				com.zalneren.callsautoresponderlib.R.drawable.ic_home_white, false);

		Intent intent = getIntent();
		// Defaults to 0 when the extra is absent; 0 matches no VIEW_ constant, so every section
		// starts closed.
		int openView = intent.getIntExtra(OPEN_VIEW, 0);
		profileId = intent.getIntExtra(UiConst.EXTRA_PROFILE_ID, SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID);
		Profile profile = dbHandler.getProfile(profileId, false);
		// An id with no stored profile is replaced by the default profile id, so every later
		// profileId check and the settings lookup work on the default profile.
		if (profile == null){
			profileId = SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID;
			profile = dbHandler.getProfile(profileId, false);
		}

		scrollView = (ScrollView) findViewById(com.zalneren.callsautoresponderlib.R.id.scrl);
		profileDataView = findViewById(com.zalneren.callsautoresponderlib.R.id.profile_data);
		_statuses = (CustomSpinner) findViewById(com.zalneren.callsautoresponderlib.R.id.statuses);
		_dual_sim_response_spinner = (CustomSpinner) findViewById(com.zalneren.callsautoresponderlib.R.id.dual_sim_response_spinner);

		_cb_replay_contacts = (CheckBox) findViewById(com.zalneren.callsautoresponderlib.R.id.replay_contacts);
		_cb_replay_non_contacts = (CheckBox) findViewById(com.zalneren.callsautoresponderlib.R.id.replay_non_contacts);
		_cb_replay_once = (CheckBox) findViewById(com.zalneren.callsautoresponderlib.R.id.replay_once);
		_et_answer_once_in = (EditText) findViewById(com.zalneren.callsautoresponderlib.R.id.answer_once_time_min);

		_cb_replay_calls = (CheckBox) findViewById(com.zalneren.callsautoresponderlib.R.id.replay_calls);
		_cb_replay_sms = (CheckBox) findViewById(com.zalneren.callsautoresponderlib.R.id.replay_sms);
		_cb_replay_only_personilized = (CheckBox) findViewById(com.zalneren.callsautoresponderlib.R.id.replay_only_personilized);
		_cb_replay_even_answered = (CheckBox) findViewById(com.zalneren.callsautoresponderlib.R.id.replay_even_answered);
		_cb_not_replay_emergency = (CheckBox) findViewById(com.zalneren.callsautoresponderlib.R.id.not_replay_emergency);

		_cb_silent_mode = (CheckBox) findViewById(com.zalneren.callsautoresponderlib.R.id.silent_mode);
		_cb_vibrat_off = (CheckBox) findViewById(com.zalneren.callsautoresponderlib.R.id.vibration_off);
		_cb_silent_keyword_mode = (CheckBox) findViewById(com.zalneren.callsautoresponderlib.R.id.keyword_silent_mode);

		_cb_shorter = (CheckBox) findViewById(com.zalneren.callsautoresponderlib.R.id.ignore_shorter);
		_cb_longer = (CheckBox) findViewById(com.zalneren.callsautoresponderlib.R.id.ignore_longer);

		_cb_text_to_speech = (CheckBox) findViewById(com.zalneren.callsautoresponderlib.R.id.text_to_speech);
		_et_shorter_days = (EditText) findViewById(com.zalneren.callsautoresponderlib.R.id.shorter_days);
		_et_longer_days = (EditText) findViewById(com.zalneren.callsautoresponderlib.R.id.longer_days);

		_save_btn = (Button) findViewById(com.zalneren.callsautoresponderlib.R.id.btn_save);
		_cancel_btn = (Button) findViewById(com.zalneren.callsautoresponderlib.R.id.btn_cancel);

		_send_sms_tooltip = (ImageView) findViewById(com.zalneren.callsautoresponderlib.R.id.send_sms_tooltip);
		_dual_sim_tooltip = (ImageView) findViewById(com.zalneren.callsautoresponderlib.R.id.dual_sim_tooltip);
		_ignore_tooltip = (ImageView) findViewById(com.zalneren.callsautoresponderlib.R.id.ignore_tooltip);
		_status_dependent_tooltip = (ImageView) findViewById(com.zalneren.callsautoresponderlib.R.id.status_dependent_tooltip);
		_apn_tooltip = (ImageView) findViewById(com.zalneren.callsautoresponderlib.R.id.apn_tooltip);

		_general_settings_title = (TextView) findViewById(com.zalneren.callsautoresponderlib.R.id.general_settings_title);
		_send_sms_sett_title = (TextView) findViewById(com.zalneren.callsautoresponderlib.R.id.settings_send_sms_title);
		_replay_rules_settings_title = (TextView) findViewById(com.zalneren.callsautoresponderlib.R.id.replay_rules_settings_title);
		_dual_sim_replay_rules_settings_title = (TextView) findViewById(com.zalneren.callsautoresponderlib.R.id.dual_sim_replay_rules_settings_title);
		_status_depend_settings_title = (TextView) findViewById(com.zalneren.callsautoresponderlib.R.id.status_dependent_rules_settings_title);
		_ignore_settings_title = (TextView) findViewById(com.zalneren.callsautoresponderlib.R.id.ignore_settings_title);

		_apn_data = findViewById(com.zalneren.callsautoresponderlib.R.id.apn_data);
		_apn_settings_view = findViewById(com.zalneren.callsautoresponderlib.R.id.apn_settings);
		_apn_settings_title = (TextView) findViewById(com.zalneren.callsautoresponderlib.R.id.apn_settings_title);

		_expand_general_sett = (ImageView) findViewById(com.zalneren.callsautoresponderlib.R.id.expand_general_settings);
		_expand_send_sms_sett = (ImageView) findViewById(com.zalneren.callsautoresponderlib.R.id.expand_send_sms_settings);
		_expand_replay_rules_sett = (ImageView) findViewById(com.zalneren.callsautoresponderlib.R.id.expand_replay_rules_settings);
		_expand_dual_sim_replay_rules_sett = (ImageView) findViewById(com.zalneren.callsautoresponderlib.R.id.expand_dual_sim_replay_rules_settings);
		_expand_status_depend_sett = (ImageView) findViewById(com.zalneren.callsautoresponderlib.R.id.expand_status_dependent_settings);
		_expand_ignore_sett = (ImageView) findViewById(com.zalneren.callsautoresponderlib.R.id.expand_ignore_settings);
		_expand_apn_sett = (ImageView) findViewById(com.zalneren.callsautoresponderlib.R.id.expand_apn_settings);

		_apn_settings_apn = (EditText) findViewById(com.zalneren.callsautoresponderlib.R.id.apn_settings_apn);
		_apn_settings_proxy = (EditText) findViewById(com.zalneren.callsautoresponderlib.R.id.apn_settings_proxy);
		_apn_settings_port = (EditText) findViewById(com.zalneren.callsautoresponderlib.R.id.apn_settings_port);
		_apn_show_btn = (Button) findViewById(com.zalneren.callsautoresponderlib.R.id.btn_apn_show);
		_apn_search_btn = (Button) findViewById(com.zalneren.callsautoresponderlib.R.id.btn_apn_search);
		_progress_bar = (ProgressBar) findViewById(com.zalneren.callsautoresponderlib.R.id.apnSearchGauge);
		_tts_spead_bar = (SeekBar) findViewById(com.zalneren.callsautoresponderlib.R.id.tts_spead);
		_cb_set_sms_limit = (CheckBox) findViewById(com.zalneren.callsautoresponderlib.R.id.set_sms_limit);
		_cb_set_sms_wait_time = (CheckBox) findViewById(com.zalneren.callsautoresponderlib.R.id.set_sms_wait_time);
		_cb_set_responder_max_wat_time = (CheckBox) findViewById(com.zalneren.callsautoresponderlib.R.id.set_sms_responder_max_wait_time);
		_et_sms_limit = (EditText) findViewById(com.zalneren.callsautoresponderlib.R.id.sms_limit);
		_spinner_sms_limit_period = (CustomSpinner) findViewById(com.zalneren.callsautoresponderlib.R.id.sms_limit_period);
		_et_sms_min_wait = (EditText) findViewById(com.zalneren.callsautoresponderlib.R.id.sms_min_wait);
		_et_sms_responder_max_wait_time = (EditText) findViewById(com.zalneren.callsautoresponderlib.R.id.sms_responder_max_wait);

		View general_title_layout = findViewById(com.zalneren.callsautoresponderlib.R.id.general_title_layout);
		View general_settings = findViewById(com.zalneren.callsautoresponderlib.R.id.general_settings);
		View resp_ringer_layout = findViewById(com.zalneren.callsautoresponderlib.R.id.resp_ringer_layout);
		View resp_vibr_layout = findViewById(com.zalneren.callsautoresponderlib.R.id.resp_vibration_layout);
		View keyw_ringer_layout = findViewById(com.zalneren.callsautoresponderlib.R.id.keyword_ringer_layout);
		View ringer_vibrdelim = findViewById(com.zalneren.callsautoresponderlib.R.id.ringer_vibration_delim);
		final View general_delim = findViewById(com.zalneren.callsautoresponderlib.R.id.general_delim);
		View ignore_settings_layout = findViewById(com.zalneren.callsautoresponderlib.R.id.ignore_settings_layout);
		View ignore_settings = findViewById(com.zalneren.callsautoresponderlib.R.id.ignore_settings);
		View ignore_delim = findViewById(com.zalneren.callsautoresponderlib.R.id.ignore_delim);
		final View tts_settings = findViewById(com.zalneren.callsautoresponderlib.R.id.tts_settings);
		final View tts_settings_delim = findViewById(com.zalneren.callsautoresponderlib.R.id.tts_settings_delim);
		final View tts_reading_spead = findViewById(com.zalneren.callsautoresponderlib.R.id.tts_reading_spead);

		final View def_status_settings = findViewById(com.zalneren.callsautoresponderlib.R.id.default_status_settings);
		final View def_delim = findViewById(com.zalneren.callsautoresponderlib.R.id.default_delim);

		// The SMS speed limits live in shared settings through mSettings, not in the per-profile
		// table, so only the default profile's screen fills them; other profiles hide both the
		// title and the body.
		if (profileId == SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID){
			initSmsLimit();
		} else {
			findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.send_sms_title_layout);
			findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.send_sms_settings);
		}

		// Must run after the views are bound, because each ExpandListener looks up its section and
		// sets its visibility at once. The feature-flag code below may then hide whole sections
		// that these listeners opened.
		initExpendListeners(openView);

		// Three layouts. A responder gets the general, ignore and optional default-status rows. A
		// keyword-only app gets the general rows without ignore or default status. Any other app
		// hides general, ignore, reply rules and status-dependent sections.
		if (UiConst.getIsResponder(_context)){
			general_title_layout.setVisibility(View.VISIBLE);
			general_settings.setVisibility(View.VISIBLE);
			general_delim.setVisibility(View.VISIBLE);
			resp_ringer_layout.setVisibility(View.VISIBLE);
			resp_vibr_layout.setVisibility(View.VISIBLE);
			if (UiConst.getHasKeywords(_context)){
				keyw_ringer_layout.setVisibility(View.VISIBLE);
				ringer_vibrdelim.setVisibility(View.VISIBLE);
			} else{
				keyw_ringer_layout.setVisibility(View.GONE);
				ringer_vibrdelim.setVisibility(View.GONE);
			}
			ignore_settings_layout.setVisibility(View.VISIBLE);
			ignore_settings.setVisibility(View.VISIBLE);
			ignore_delim.setVisibility(View.VISIBLE);
			// The default-status picker needs every one of these flags and a stored default status
			// id above 0; in all other cases its row and divider are hidden.
			if (UiConst.getHasDefaultStatus(_context) && UiConst.getCanAddDeleteStatuses(_context) && UiConst.getIsResponder(_context)){
				def_status_settings.setVisibility(View.VISIBLE);
				def_delim.setVisibility(View.VISIBLE);
				int defProfileStatusId = dbHandler.getProfilersTbl().getDefaultProfileStatusId();
				if (defProfileStatusId > 0){
					// initStatuses fills the spinner, selects the stored status and installs this
					// activity as the selection listener, so later picks are written at once.
					initStatuses(defProfileStatusId);
				} else{
					def_status_settings.setVisibility(View.GONE);
					def_delim.setVisibility(View.GONE);
				}
			} else{
				def_status_settings.setVisibility(View.GONE);
				def_delim.setVisibility(View.GONE);
			}
		} else if (UiConst.getHasKeywords(_context)){
			general_title_layout.setVisibility(View.VISIBLE);
			general_settings.setVisibility(View.VISIBLE);
			if (UiConst.getIsResponder(_context)){
				resp_ringer_layout.setVisibility(View.VISIBLE);
				resp_vibr_layout.setVisibility(View.VISIBLE);

				keyw_ringer_layout.setVisibility(View.VISIBLE);
				ringer_vibrdelim.setVisibility(View.VISIBLE);
			} else{
				// With keywords but no responder, the responder-only ringer rows, the reply rules,
				// the status-dependent rules and the reply-once row are hidden.
				resp_ringer_layout.setVisibility(View.GONE);
				resp_vibr_layout.setVisibility(View.GONE);
				ringer_vibrdelim.setVisibility(View.GONE);

				findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.replay_rules_title_layout);
				findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.replay_rules_settings);
				findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.replay_rules_delim);

				findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.status_dependent_rules_title_layout);
				findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.status_dependent_rules_settings);

				findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.replay_once_layout);
				findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.replay_once_delim);
			}
			general_delim.setVisibility(View.GONE);
			ignore_settings_layout.setVisibility(View.GONE);
			ignore_settings.setVisibility(View.GONE);
			ignore_delim.setVisibility(View.GONE);

			def_status_settings.setVisibility(View.GONE);
			def_delim.setVisibility(View.GONE);
		} else{
			general_title_layout.setVisibility(View.GONE);
			general_settings.setVisibility(View.GONE);
			general_delim.setVisibility(View.GONE);
			ignore_settings_layout.setVisibility(View.GONE);
			ignore_settings.setVisibility(View.GONE);
			ignore_delim.setVisibility(View.GONE);

			def_status_settings.setVisibility(View.GONE);
			def_delim.setVisibility(View.GONE);

			findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.general_settings_delim);
			findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.status_dependent_rules_title_layout);
			findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.status_dependent_rules_settings);

			findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.answer_once_time_layout);
			findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.answer_once_time_delim);

			findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.replay_rules_title_layout);
			findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.replay_rules_settings);
			findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.replay_rules_delim);
		}

		// The default profile has no profile header. It gets the APN section only below Lollipop
		// and only when the app has MMS.
		if (profileId == SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID){
			profileDataView.setVisibility(View.GONE);
			if (!CallsAutoresponderApplication.isLollipopAndAbove() && UiConst.getHasMms(_context)){
				setApnSettingsVisibility(View.VISIBLE);

				// The APN listener is made here rather than in initExpendListeners, because the
				// APN section exists only in this case.
				ExpandListener apnExpandListener = new ExpandListener(
						_apn_settings_title, _expand_apn_sett,
						com.zalneren.callsautoresponderlib.R.id.apn_settings, openView == VIEW_APN);

				_apn_settings_title.setOnClickListener(apnExpandListener);
				_expand_apn_sett.setOnClickListener(apnExpandListener);

				// Building a second send-SMS listener replaces the one set in initExpendListeners
				// on both views; its constructor reapplies the same open state, so nothing visible
				// changes.
				ExpandListener sendSmsSettExpandListaner = new ExpandListener(
						_send_sms_sett_title, _expand_send_sms_sett,
						com.zalneren.callsautoresponderlib.R.id.send_sms_settings, openView == VIEW_SEND_SMS);
				_send_sms_sett_title.setOnClickListener(sendSmsSettExpandListaner);
				_expand_send_sms_sett.setOnClickListener(sendSmsSettExpandListaner);
			} else{
				setApnSettingsVisibility(View.GONE);
			}
		} else{
			setApnSettingsVisibility(View.GONE);

			// Non-default profiles show a header with the status name and, for timed profiles, the
			// start and end times.
			_profileName = (TextView) findViewById(com.zalneren.callsautoresponderlib.R.id.profile_name);
			_profileTime = (TextView) findViewById(com.zalneren.callsautoresponderlib.R.id.time);

			if (profile != null && !profile.getIsDefault()){
				_profileName.setText(profile.getStatus().getName());
				_profileTime.setVisibility(View.VISIBLE);
				int[] startTimeArr = profile.getStartTimeArr();
				int[] endTimeArr = profile.getEndTimeArr();
				// Each time is formatted by Utils.getShowTimeString with the device's 12- or
				// 24-hour choice, and the two are joined by UiConst.DEF_STR.
				_profileTime.setText(Utils.getShowTimeString(startTimeArr[UiConst.IND_TIME_HOUR], startTimeArr[UiConst.IND_TIME_MIN], is24Format) + UiConst.DEF_STR
						+ Utils.getShowTimeString(endTimeArr[UiConst.IND_TIME_HOUR], endTimeArr[UiConst.IND_TIME_MIN], is24Format));
			} else{
				// For the profile flagged as default, the status name is put into the localized
				// template in place of UiConst.REPL_STR, and the time row is hidden.
				String statusName = profile.getStatus().getName();
				String defaultStatusName = getString(com.zalneren.callsautoresponderlib.R.string.defaul_status_name)
						.replace(UiConst.REPL_STR, statusName);
				_profileName.setText(defaultStatusName);
				_profileTime.setVisibility(View.GONE);
			}
		}

		// Posting defers the scroll until the view hierarchy has been laid out, so fullScroll
		// works on measured content and the screen opens at the top.
		scrollView.post(new Runnable()
		{// smooth scroll to top
			@Override
			public void run()
			{
				scrollView.fullScroll(ScrollView.FOCUS_UP);
			}
		});

		_progress_bar.setVisibility(View.GONE);
		// Fallback chain: the profile's own row, then the default profile's row, then
		// SettingsHandler's older stored data. saveSettings repeats the same chain for oldData.
		settData = dbHandler.getSettingsTbl().getData(profileId);
		if (settData == null && profileId != SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID)
			settData = dbHandler.getSettingsTbl().getData(SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID);
		if (settData == null)
			settData = SettingsHandler.getInstance(this).getSettingsDataOld();

		apnHelper = APNHelper.getInstance(_context);

		// The APN controls are wired only for the default profile; in every other case their
		// section was already set to GONE above.
		if (profileId == SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID){
			showApnData();

			_apn_show_btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the system APN editor. Request code 0 is not handled in
					// onActivityResult, which only acts on CHECK_TTS_CODE.
					startActivityForResult(new Intent(android.provider.Settings.ACTION_APN_SETTINGS), 0);
				}
			});

			_apn_search_btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The gauge is shown through the handler. loadApnData receives this activity
					// as listener, and the search ends when onDynamicServiceFinished posts
					// MSG_STOP_GAUGE.
					mHandler.sendEmptyMessage(MSG_SHOW_GAUGE);
					DynamicMenuService.loadApnData(_context, _instance);
				}
			});

			_apn_tooltip.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showTooltip(_apn_tooltip, com.zalneren.callsautoresponderlib.R.string.apn_tooltip_desc);
				}
			});
		}

		// A tap clears the field for a new value. If the field is left empty, the focus listener
		// below puts the stored or default value back when focus leaves.
		_et_shorter_days.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_et_shorter_days.setText(EMPTY_TEXT);
			}
		});

		_et_longer_days.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_et_longer_days.setText(EMPTY_TEXT);
			}
		});

		_et_shorter_days.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Focus gained (except the first time) clears the field; focus lost on an empty
				// field restores the default through initShorterDayDefValue. Example: stored 0 and
				// field left blank gives DEF_SHORTER_DIGITS.
				if (hasFocus && !first_focus)
				{
					_et_shorter_days.setText(EMPTY_TEXT);
				} else if (!hasFocus)
				{
					if (TextUtils.isEmpty(_et_shorter_days.getText().toString()))
						initShorterDayDefValue();
				}
				first_focus = false;
			}

		});

		_et_longer_days.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus && !first_focus)
				{
					_et_longer_days.setText(EMPTY_TEXT);
				} else if (!hasFocus)
				{
					// Same rule as the shorter field, restoring through initLongerDayDefValue.
					if (TextUtils.isEmpty(_et_longer_days.getText().toString()))
						initLongerDayDefValue();
				}
				first_focus = false;
			}

		});

		_save_btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// saveSettings returns false only after showing its own error dialog (id 75 or
				// 76), so the "saved" dialog appears only when the data was written.
				if (saveSettings())
					AlertDialogFragment.newInstance(33, com.zalneren.callsautoresponderlib.R.string.warning,
							com.zalneren.callsautoresponderlib.R.string.settings_changes_saved, com.zalneren.callsautoresponderlib.R.string.btn_ok,
							0).show(getSupportFragmentManager(), "alertdialog");
			}
		});

		_cancel_btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Closes without saving. The default status picked in the spinner is not undone,
				// because onItemSelected has already written it.
				finish();
			}
		});

		// Runs after settData is loaded so that every checkbox, the speed bar and the number
		// fields reflect the stored row.
		initSettings();
		_send_sms_tooltip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showTooltip(_send_sms_tooltip, com.zalneren.callsautoresponderlib.R.string.sms_speed_limits_tooltip);
			}
		});

		_dual_sim_tooltip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showTooltip(_dual_sim_tooltip, com.zalneren.callsautoresponderlib.R.string.dual_sim_desc);
			}
		});

		_ignore_tooltip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showTooltip(_ignore_tooltip, com.zalneren.callsautoresponderlib.R.string.ignore_desc);
			}
		});

		_status_dependent_tooltip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showTooltip(_status_dependent_tooltip, com.zalneren.callsautoresponderlib.R.string.status_dependent_desc);
			}
		});

		// TTS rows are shown or hidden here, after initSettings has already set the checkbox from
		// settData.
		initTextToSpeachSettings(tts_settings, tts_settings_delim, tts_reading_spead);

		// Runs last because it reads settData.replayFromNumber to restore the chosen SIM.
		initDualSimSettings();

		return true;
	}

	/**
	 * Builds one ExpandListener per section and sets it on both the title and the expander image,
	 * so a click on either toggles the same open flag. Each constructor applies the initial state
	 * at once.
	 */
	private void initExpendListeners(int openView){
		if (Log.IS_LOG)
			Log.i(TAG, "initExpendListeners openView=" + openView);

		ExpandListener generalExpandListener = new ExpandListener(
				_general_settings_title, _expand_general_sett,
				com.zalneren.callsautoresponderlib.R.id.general_settings, openView == VIEW_GENERAL);

		ExpandListener speedLimitListener = new ExpandListener(
				_send_sms_sett_title, _expand_send_sms_sett,
				com.zalneren.callsautoresponderlib.R.id.send_sms_settings, openView == VIEW_SEND_SMS);

		ExpandListener replayRulesExpandListener = new ExpandListener(
				_replay_rules_settings_title, _expand_replay_rules_sett,
				com.zalneren.callsautoresponderlib.R.id.replay_rules_settings, openView == VIEW_REPLAY_RULES);

		ExpandListener dualSimRulesExpandListener = new ExpandListener(
				_dual_sim_replay_rules_settings_title, _expand_dual_sim_replay_rules_sett,
				com.zalneren.callsautoresponderlib.R.id.dual_sim_replay_rules_settings, openView == VIEW_DUAL_REPLAY_RULES);

		// The status-dependent section opens together with reply rules and uses the tooltip
		// variant: the first time it is opened, the tooltip is shown and a false is stored under
		// SHOW_PROFILE_DEPENDENT_TOOLTIP.
		ExpandListener statusDependExpandListener = new ExpandListener(
				_status_depend_settings_title, _expand_status_depend_sett,
				com.zalneren.callsautoresponderlib.R.id.status_dependent_rules_settings, openView == VIEW_REPLAY_RULES
				, SettingsHandler.SHOW_PROFILE_DEPENDENT_TOOLTIP, _status_dependent_tooltip, com.zalneren.callsautoresponderlib.R.string.status_dependent_desc);

		ExpandListener ignoreExpandListener = new ExpandListener(
				_ignore_settings_title, _expand_ignore_sett,
				com.zalneren.callsautoresponderlib.R.id.ignore_settings, openView == VIEW_IGNORE);

		_general_settings_title.setOnClickListener(generalExpandListener);
		_expand_general_sett.setOnClickListener(generalExpandListener);
		_send_sms_sett_title.setOnClickListener(speedLimitListener);
		_expand_send_sms_sett.setOnClickListener(speedLimitListener);
		_replay_rules_settings_title.setOnClickListener(replayRulesExpandListener);
		_expand_replay_rules_sett.setOnClickListener(replayRulesExpandListener);
		_dual_sim_replay_rules_settings_title.setOnClickListener(dualSimRulesExpandListener);
		_expand_dual_sim_replay_rules_sett.setOnClickListener(dualSimRulesExpandListener);
		_status_depend_settings_title.setOnClickListener(statusDependExpandListener);
		_expand_status_depend_sett.setOnClickListener(statusDependExpandListener);
		_ignore_settings_title.setOnClickListener(ignoreExpandListener);
		_expand_ignore_sett.setOnClickListener(ignoreExpandListener);
	}

	/**
	 * Fills the SMS rate-limit widgets from shared settings and links each checkbox to its number
	 * field. Unchecking writes 0 into the field, and typing a positive number checks the box
	 * again. The responder wait row is set up only for responder or keyword apps.
	 */
	private void initSmsLimit()
	{
		boolean hasLimit = mSettings.getBooleanFromSettings(SettingsHandler.HAS_SMS_LIMIT, SettingsHandler.DEF_HAS_SMS_LIMIT);
		boolean hasWaitTime = mSettings.getBooleanFromSettings(SettingsHandler.HAS_SMS_WAIT_TIME, SettingsHandler.DEF_HAS_SMS_WAIT_TIME);

		int smsLimit = mSettings.getIntFromSettings(SettingsHandler.SMS_LIMIT, SettingsHandler.DEF_SMS_LIMIT);
		long smsLimitPeriod = mSettings.getLongFromSettings(SettingsHandler.SMS_LIMIT_PERIOD, SettingsHandler.DEF_SMS_LIMIT_PERIOD);
		int smsMinWait = mSettings.getIntFromSettings(SettingsHandler.SMS_MIN_PERIOD, SettingsHandler.DEF_SMS_MIN_PERIOD);

		if (Log.IS_LOG)
			Log.i(TAG, "initSmsLimit hasLimit=" + hasLimit + " smsLimit=" + smsLimit + " smsLimitPeriod=" + smsLimitPeriod +
					" hasWaitTime=" + hasWaitTime + " smsMinWait=" + smsMinWait);

		_cb_set_sms_limit.setChecked(hasLimit);
		_cb_set_sms_wait_time.setChecked(hasWaitTime);

		_et_sms_limit.setText(String.valueOf(smsLimit));
		_et_sms_min_wait.setText(String.valueOf(smsMinWait));

		// The time_range array must be ordered day, hour, minute, because the spinner positions 0,
		// 1, 2 are mapped to those periods by limitPeriodToSpinnerPosition and
		// spinnerPositionToLimitPeriod.
		String[] dataList = getResources().getStringArray(com.zalneren.callsautoresponderlib.R.array.time_range);
		_smsLimitPeriodAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dataList);

		_smsLimitPeriodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_spinner_sms_limit_period.setAdapter(_smsLimitPeriodAdapter);

		int selectionPosition = limitPeriodToSpinnerPosition(smsLimitPeriod);

		_spinner_sms_limit_period.setSelection(selectionPosition);

		_cb_set_sms_limit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Unchecking zeroes the count and resets the period to position 0 (day). The text
				// watcher then reads 0 and does not check the box again.
				if (!_cb_set_sms_limit.isChecked())
				{
					_et_sms_limit.setText(String.valueOf(0));
					_spinner_sms_limit_period.setSelection(0);
				}
			}
		});

		_et_sms_limit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (s != null)
				{
					// Only a positive number checks the box; empty text or 0 leaves the checkbox
					// as it is, so unchecking by click is not undone.
					if (!TextUtils.isEmpty(s.toString()) && Integer.parseInt(s.toString()) > 0)
					{
						_cb_set_sms_limit.setChecked(true);
					}
				}
			}
		});

		_cb_set_sms_wait_time.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!_cb_set_sms_wait_time.isChecked())
					_et_sms_min_wait.setText(String.valueOf(0));
			}
		});

		_et_sms_min_wait.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (s != null)
				{
					if (!TextUtils.isEmpty(s.toString()) && Integer.parseInt(s.toString()) > 0)
					{
						_cb_set_sms_wait_time.setChecked(true);
					}
				}
			}
		});

		// The responder wait limit applies only when the app responds or has keywords; otherwise
		// its three rows are hidden and their widgets keep their layout defaults.
		if (UiConst.getIsResponder(_context) || UiConst.getHasKeywords(_context))
		{
			boolean hasResponderMaxWaitTime = mSettings.getBooleanFromSettings(SettingsHandler.HAS_SMS_RESPONDER_MAX_WAIT_TIME, SettingsHandler.DEF_HAS_SMS_RESPONDER_MAX_WAIT_TIME);
			int smsRespMaxWait = mSettings.getIntFromSettings(SettingsHandler.SMS_RESP_MAX_PERIOD, SettingsHandler.DEF_SMS_RESP_MAX_PERIOD);
			_cb_set_responder_max_wat_time.setChecked(hasResponderMaxWaitTime);
			_et_sms_responder_max_wait_time.setText(String.valueOf(smsRespMaxWait));

			_cb_set_responder_max_wat_time.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Same link as the other limits: unchecking writes 0, and a positive value
					// typed later checks the box again.
					if (!_cb_set_responder_max_wat_time.isChecked())
						_et_sms_responder_max_wait_time.setText(String.valueOf(0));
				}
			});

			_et_sms_responder_max_wait_time.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					if (s != null)
					{
						if (!TextUtils.isEmpty(s.toString()) && Integer.parseInt(s.toString()) > 0)
						{
							_cb_set_responder_max_wat_time.setChecked(true);
						}
					}
				}
			});

		} else
		{
			findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.sms_to_responder_layout);
			findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.sms_responder_max_wait_layout);
			findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.sms_responder_delim);
		}
	}


	/**
	 * Maps a stored period in milliseconds to a spinner row. Example: HOUR_TO_MILISEC gives 1 and
	 * MIN_TO_MILISEC gives 2; every other value, the day value and 0 included, gives row 0.
	 */
	private int limitPeriodToSpinnerPosition(long period)
	{
		int result = 0;
		if (period == UiConst.MIN_TO_MILISEC)
		{
			result = 2;
		} else if (period == UiConst.HOUR_TO_MILISEC)
		{
			result = 1;
		}

		return result;
	}

	/**
	 * Inverse of limitPeriodToSpinnerPosition. Row 0 gives DAY_TO_MILISEC; any other row, such as
	 * the -1 a spinner reports with no selection, gives 0. A stored 0 therefore loads as row 0 and
	 * is saved back as one day.
	 */
	private long spinnerPositionToLimitPeriod(int position)
	{
		long result;
		switch (position)
		{
			case 0:
				result = UiConst.DAY_TO_MILISEC;
				break;

			case 1:
				result = UiConst.HOUR_TO_MILISEC;
				break;

			case 2:
				result = UiConst.MIN_TO_MILISEC;
				break;

			default:
				result = 0;
				break;
		}

		return result;
	}

	/**
	 * TTS rows appear only when UiConst.getReadSms is set. Checking the box starts the system TTS
	 * data check; if no activity handles that intent, dialog 58 offers to install TTS data.
	 * Unchecking starts nothing.
	 */
	private void initTextToSpeachSettings(final View tts_settings, final View tts_settings_delim, final View tts_reading_spead)
	{
		if (UiConst.getReadSms(_context))
		{
			tts_settings.setVisibility(View.VISIBLE);
			tts_settings_delim.setVisibility(View.VISIBLE);
			tts_reading_spead.setVisibility(View.VISIBLE);

			_cb_text_to_speech.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (_cb_text_to_speech.isChecked())
						if (!startCheckTTSActivity(_instance))
						{
							AlertDialogFragment.newInstance(58, com.zalneren.callsautoresponderlib.R.string.warning, com.zalneren.callsautoresponderlib.R.string.missing_tts_text_dlg,
									com.zalneren.callsautoresponderlib.R.string.btn_add, com.zalneren.callsautoresponderlib.R.string.btn_cancel).show(getSupportFragmentManager(), "alertdialog");
						}
				}
			});
		} else
		{
			tts_settings.setVisibility(View.GONE);
			tts_settings_delim.setVisibility(View.GONE);
			tts_reading_spead.setVisibility(View.GONE);
		}
	}

	/**
	 * Requests READ_PHONE_STATE when it is missing and then falls through to the disabling code;
	 * onRequestPermissionsResult calls this method again once it is granted. With the permission,
	 * on LOLLIPOP_MR1 or later and with more than one active subscription, it enables the section
	 * and fills the SIM spinner.
	 */
	private void initDualSimSettings(){
		if (Log.IS_LOG)
			Log.i(TAG, "initDualSimSettings Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);

		if (ContextCompat.checkSelfPermission(_context, Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(mActivity,
					new String[]{Manifest.permission.READ_PHONE_STATE},
					PERMISSION_REQUEST_READ_PHONE_STATE);
		} else if (Build.VERSION.SDK_INT >= UiConst.LOLLIPOP_MR1){
			List<SubscriptionInfo> siList = SubscriptionManager.from(this).getActiveSubscriptionInfoList();
			if (siList != null && siList.size() > 1){
				if (Log.IS_LOG)
					Log.i(TAG, "initDualSimSettings List siList size=" + siList.size());

				// Set before the spinner is filled. An exception below leaves it true until the
				// fall-through code at the end resets it to false.
				dualSimModeOn = true;

				findAndSetAvailable(com.zalneren.callsautoresponderlib.R.id.dual_sim_replay_rules_settings_title);
				_expand_dual_sim_replay_rules_sett.setEnabled(true);
				_dual_sim_replay_rules_settings_title.setEnabled(true);
				try{

					// Row 0 is the "respond from receiving SIM" label, followed by one row per
					// subscription. Example: two SIMs give three rows, with the numbers in rows 1
					// and 2.
					String dataList[] =  new String[siList.size() + 1];
					dataList[0] = getResources().getString(com.zalneren.callsautoresponderlib.R.string.settings_dual_sim_response_from_receiver);
					for (int i = 0; i < siList.size(); i++){
						SubscriptionInfo infoSim = siList.get(i);
						if (Log.IS_LOG)
							Log.i(TAG, "SubscriptionInfo i=" + i);

						if (infoSim != null){
							// A SIM that reports no number gets an empty row, so the spinner still
							// has one row per SIM. A null SubscriptionInfo leaves its row null.
							dataList[i + 1] = infoSim.getNumber() == null ? "" : infoSim.getNumber();
							if (Log.IS_LOG)
								Log.i(TAG, "infoSim Number=" + infoSim.getNumber() + " displayName=" + infoSim.getDisplayName() + " : " + infoSim.toString());
						} else {
							if (Log.IS_LOG)
								Log.i(TAG, "infoSim == NULL");
						}
					}

					_respondFromSimAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, dataList);
					_respondFromSimAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					_dual_sim_response_spinner.setAdapter(_respondFromSimAdapter);
					// The saved number is matched by string equality. A number no longer in the
					// list gives -1, which leaves the spinner on row 0 (respond from the receiving
					// SIM).
					if (!TextUtils.isEmpty(settData.replayFromNumber)){
						int position = _respondFromSimAdapter.getPosition(settData.replayFromNumber);
						if (position >= 0)
							_dual_sim_response_spinner.setSelection(position);
					}

					// Success returns early, so only the failure paths below disable the section.
					return;
				}catch (Exception e){
					if (Log.IS_LOG)
						Log.e(TAG, "Dual SIN settings init exception : " + e.getMessage(), e);
				}
			} else {
				if (Log.IS_LOG)
					Log.i(TAG, "ActiveSubscriptionInfoList IS NULL OR EMPTY.");
			}
		}

		// Reached when the permission is still pending or denied, on older API levels, with fewer
		// than two subscriptions, or after an exception. The title is greyed, its body hidden and
		// both toggles disabled.
		dualSimModeOn = false;
		if (Log.IS_LOG)
			Log.i(TAG, "Dual Sim not found - settings will be invisible.");

		findAndSetUnavailable(com.zalneren.callsautoresponderlib.R.id.dual_sim_replay_rules_settings_title);
		findAndSetGoneVisibility(com.zalneren.callsautoresponderlib.R.id.dual_sim_replay_rules_settings);
		_expand_dual_sim_replay_rules_sett.setEnabled(false);
		_dual_sim_replay_rules_settings_title.setEnabled(false);
	}

	/**
	 * The title text color signals whether the dual-SIM section can be used; enabling also needs
	 * the setEnabled calls made by the caller.
	 */
	private void findAndSetAvailable(int id){
		TextView v = (TextView) findViewById(id);
		v.setTextColor(getResources().getColor(com.zalneren.callsautoresponderlib.R.color.title_text));
	}

	private void findAndSetUnavailable(int id){
		TextView v = (TextView) findViewById(id);
		v.setTextColor(getResources().getColor(android.R.color.darker_gray));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (Log.IS_LOG)
			Log.i(TAG, "onRequestPermissionsResult requestCode=" + requestCode);

		// Any other request code goes to the superclass. This code always returns early, whether
		// the permission was granted or not.
		switch (requestCode) {
			case PERMISSION_REQUEST_READ_PHONE_STATE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Running the setup again now takes the permission branch and may enable the
					// dual-SIM section.
					initDualSimSettings();
				} else {
					Snackbar.make(findViewById(android.R.id.content), com.zalneren.callsautoresponderlib.R.string.dual_sim_settings_denied, Snackbar.LENGTH_SHORT).show();
				}
				return;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Dialog ids link back to where the dialogs were shown. 58 and 59 come from the TTS checks and
	 * start the TTS data install. 75 and 76 come from saveSettings and uncheck the zero-valued
	 * limit; the user must then press save again.
	 */
	@Override
	protected void doPositiveClick(int id)
	{
		if (Log.IS_LOG)
			Log.i(TAG, "doPositiveClick id=" + id);

		switch (id)
		{
			case 58:
			case 59:
				installTTS();
				break;

			case 75:
				_cb_set_sms_limit.setChecked(false);
				break;

			case 76:
				_cb_set_responder_max_wat_time.setChecked(false);
				break;

			default:
				super.doPositiveClick(id);
		}
	}

	/**
	 * Declining the TTS install unchecks the TTS box, so the next save does not store
	 * text-to-speech as on without voice data.
	 */
	@Override
	protected void doNegativeClick(int id)
	{
		if (Log.IS_LOG)
			Log.i(TAG, "doNegativeClick id=" + id);

		switch (id)
		{
			case 58:
			case 59:
				_cb_text_to_speech.setChecked(false);
				break;

			default:
				super.doNegativeClick(id);
		}
	}

	/**
	 * Starts the system TTS data installer. When no activity handles the intent, the error is only
	 * logged in debug builds and nothing is shown to the user.
	 */
	protected void installTTS()
	{
		Intent installIntent;
		try
		{
			installIntent = new Intent();
			installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			startActivity(installIntent);
		} catch (ActivityNotFoundException anfe)
		{
			if (UiConst.getIsDebug(_context))
				Log.e(TAG, "Add TTS exception : " + anfe.getMessage());
		}

	}

	private void findAndSetGoneVisibility(int id)
	{
		findViewById(id).setVisibility(View.GONE);
	}

	private void findAndSetVisible(int id)
	{
		findViewById(id).setVisibility(View.VISIBLE);
	}

	/**
	 * Fills the default-status spinner from the statuses table and selects the entry whose id is
	 * status_id. getPositionById returns 0 when the id is missing, so the first status is
	 * selected. Because this activity is installed as listener before setSelection, selection
	 * events go to onItemSelected, which stores the status as default.
	 */
	protected int initStatuses(int status_id)
	{
		if (Log.IS_LOG)
			Log.i(TAG, "initStatuses status_id " + status_id);

		ArrayList<com.zalneren.callsautoresponder.data.Status> statusesList;

		statusesList = dbHandler.getStatusesTbl().getStatusData(1);

		_statusDataAdapter = new ArrayAdapter<com.zalneren.callsautoresponder.data.Status>(this, android.R.layout.simple_spinner_item, statusesList);
		_statusDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// With no spinner in the layout, the adapter is built but never attached, and the method
		// still returns status_id.
		if (_statuses == null)
		{
			if (Log.IS_LOG)
				Log.e(TAG, "initStatuses for NULL Custom Spinner.");
		} else
		{
			_statuses.setAdapter(_statusDataAdapter);
			_statuses.setOnItemSelectedListener(this);
			int selectedPosition = getPositionById(statusesList, status_id);
			if (Log.IS_LOG)
				Log.i(TAG, "## selectedPosition " + selectedPosition);

			_statuses.setSelection(selectedPosition);
			_statusDataAdapter.notifyDataSetChanged();
		}

		// Returns its argument unchanged, not the status that ended up selected.
		return status_id;
	}

	/**
	 * Linear search by id. Example: ids [4, 7, 9] and status_id 7 give 1. An id that is not found,
	 * or an empty list, gives 0.
	 */
	protected int getPositionById(ArrayList<com.zalneren.callsautoresponder.data.Status> statusesList, int status_id)
	{
		int position = 0;
		for (int i = 0; i < statusesList.size(); i++)
		{
			com.zalneren.callsautoresponder.data.Status next = statusesList.get(i);
			if (next.getId() == status_id)
			{
				position = i;
				break;
			}// end if
		}// end for

		return position;
	}

	/**
	 * Shows or hides the stored-values block and the APN section as one unit.
	 */
	private void setApnSettingsVisibility(int visibility)
	{
		_apn_data.setVisibility(visibility);
		_apn_settings_view.setVisibility(visibility);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the TTS check is handled here. The APN editor's result (request code 0) goes
		// straight to super.
		if (requestCode == CHECK_TTS_CODE)
		{
			checkTTSResult(requestCode, resultCode, data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Loads the stored MMS APN into the three fields. Nothing changes when none is stored or it is
	 * empty. Proxy and port are written only when non-empty, so text already in those fields
	 * stays.
	 */
	private void showApnData()
	{
		APNHelper.Apn apn = apnHelper.getMmsApnFromSettings();
		if (apn != null && !apn.isEmpty())
		{
			_apn_settings_apn.setText(apn.getMMSC());

			String proxy = apn.getMmsProxy();
			if (!TextUtils.isEmpty(proxy))
				_apn_settings_proxy.setText(proxy);

			String port = apn.getMmsPort();
			if (!TextUtils.isEmpty(port))
				_apn_settings_port.setText(port);
		}
	}

	/**
	 * Copies settData into the widgets. A digit limit of 0 stands for off: the shorter and longer
	 * boxes are checked only for non-zero values, while the fields always show a usable number.
	 */
	private void initSettings()
	{
		if (Log.IS_LOG)
			Log.i(TAG, "initSettings onlyOnce=" + settData.onlyOnce);

		_cb_replay_contacts.setChecked(settData.onlyContacts);
		_cb_replay_non_contacts.setChecked(settData.onlyNonContacts);
		_cb_replay_once.setChecked(settData.onlyOnce);

		_cb_replay_calls.setChecked(settData.onlyCalls);
		_cb_replay_sms.setChecked(settData.onlySms);
		_cb_replay_only_personilized.setChecked(settData.onlyPersonilized);
		_cb_replay_even_answered.setChecked(settData.evenAnswered);
		_cb_not_replay_emergency.setChecked(settData.notReplayEmergency);

		_cb_silent_mode.setChecked(settData.needSilent);
		_cb_vibrat_off.setChecked(settData.needVibrateOff);
		_cb_text_to_speech.setChecked(settData.needTextToSpeech);
		_cb_silent_keyword_mode.setChecked(settData.needSilentKeyword);
		// The stored speech rate is turned into a SeekBar position by
		// UiUtils.speechRateToProgress; saveSettings converts it back with progressToSpeechRate.
		_tts_spead_bar.setProgress(UiUtils.speechRateToProgress(settData.speechRate));

		_cb_shorter.setChecked(settData.shorterDigits != 0);
		initShorterDayDefValue();
		_et_answer_once_in.setText(String.valueOf(settData.onceInMin));

		_cb_longer.setChecked(settData.longerDigits == 0 ? false : true);
		initLongerDayDefValue();
	}

	/**
	 * Shows the stored limit or, when it is 0 (off), DEF_LONGER_DIGITS as a suggestion. That
	 * suggestion is saved only if the longer box is checked, because saveSettings stores 0
	 * otherwise.
	 */
	public void initLongerDayDefValue()
	{
		int longerDigits = settData.longerDigits == 0 ? SettingsHandler.DEF_LONGER_DIGITS : settData.longerDigits;
		_et_longer_days.setText(String.valueOf(longerDigits));
	}

	/**
	 * Same rule as initLongerDayDefValue, using DEF_SHORTER_DIGITS when shorterDigits is 0.
	 */
	private void initShorterDayDefValue()
	{
		int shorterDigits = settData.shorterDigits == 0 ? SettingsHandler.DEF_SHORTER_DIGITS : settData.shorterDigits;
		_et_shorter_days.setText(String.valueOf(shorterDigits));
	}

	/**
	 * Collects the widget state and writes it. APN values and SMS limits go to shared settings
	 * only for the default profile, and the Data row is stored for profileId. It returns false
	 * only when a zero SMS limit or a zero responder wait is rejected by dialog, and in that case
	 * the profile row is not written.
	 */
	private boolean saveSettings()
	{
		if (Log.IS_LOG)
			Log.i(TAG, "saveSettings");

		String apn;
		String proxy;
		String port;

		Editable apnEdt = _apn_settings_apn.getText();
		Editable proxyEdt = _apn_settings_proxy.getText();
		Editable portEdt = _apn_settings_port.getText();

		// Blank fields are stored as EMPTY_TEXT, so the saved Apn always holds three strings,
		// never null.
		if (apnEdt != null && apnEdt.length() > 0)
		{
			apn = apnEdt.toString();
		} else
		{
			apn = EMPTY_TEXT;
		}

		if (proxyEdt != null && proxyEdt.length() > 0)
		{
			proxy = proxyEdt.toString();
		} else
		{
			proxy = EMPTY_TEXT;
		}

		if (portEdt != null && portEdt.length() > 0)
		{
			port = portEdt.toString();
		} else
		{
			port = EMPTY_TEXT;
		}

		// The APN is stored before the validation below, so a save rejected by dialog 75 or 76
		// still keeps the APN values. Only the shared profile's screen fills the APN fields.
		APNHelper.Apn enteredApn = new APNHelper.Apn(apn, proxy, port);

		if (profileId == SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID)
			enteredApn.saveInSettings(mSettings);

		boolean replay_contacts = _cb_replay_contacts.isChecked();
		boolean replay_non_contacts = _cb_replay_non_contacts.isChecked();
		boolean replay_only_once = _cb_replay_once.isChecked();
		boolean replay_calls = _cb_replay_calls.isChecked();
		boolean replay_sms = _cb_replay_sms.isChecked();
		boolean silent_mode = _cb_silent_mode.isChecked();
		boolean vibrate_off = _cb_vibrat_off.isChecked();
		boolean ignore_shorter = _cb_shorter.isChecked();
		boolean ignore_longer = _cb_longer.isChecked();
		boolean text_to_speech = _cb_text_to_speech.isChecked();
		boolean replay_only_personilized = _cb_replay_only_personilized.isChecked();
		boolean replay_even_answered = _cb_replay_even_answered.isChecked();
		boolean not_replay_emergency = _cb_not_replay_emergency.isChecked();
		boolean silent_keyword_mode = _cb_silent_keyword_mode.isChecked();

		Editable onceInMinText = _et_answer_once_in.getText();
		int onceInMinInt = 0;
		int speechRateProgress = _tts_spead_bar.getProgress();

		int intIgnoreShorter = 0;
		int intIgnoreLonger = 0;

		// Only the default profile edits the shared SMS limits; other profiles leave them
		// unchanged.
		if (profileId == SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID){
			boolean has_sms_limit = _cb_set_sms_limit.isChecked();
			boolean has_sms_wait_time = _cb_set_sms_wait_time.isChecked();
			boolean has_sms_resp_max_timeout = _cb_set_responder_max_wat_time.isChecked();

			Editable smsLimit = _et_sms_limit.getText();
			int spinnerPosition = _spinner_sms_limit_period.getSelectedItemPosition();
			Editable smsMinWait = _et_sms_min_wait.getText();
			Editable smsRespMaxWaitTime = _et_sms_responder_max_wait_time.getText();

			int smsLimitInt = 0;
			long smsLimitPeriod = 0;
			int smsMinWaitInt = 0;
			int smsRespMaxWaitTimeInt = 0;

			if (has_sms_limit)
			{
				if (smsLimit != null && smsLimit.length() > 0)
				{
					smsLimitInt = Integer.parseInt(smsLimit.toString());
					// A limit typed as 0 with the box checked is refused; dialog 75 offers to
					// uncheck the box through doPositiveClick.
					if (smsLimitInt == 0){
						AlertDialogFragment.newInstance(75, com.zalneren.callsautoresponderlib.R.string.title_error,
								com.zalneren.callsautoresponderlib.R.string.dont_allow_ziro_limit,
								com.zalneren.callsautoresponderlib.R.string.uncheck_btn, com.zalneren.callsautoresponderlib.R.string.btn_ok).show(getSupportFragmentManager(), "zirolimitdialog");
						return false;
					}
				}

				// The period is stored only with an active limit; an unchecked limit saves period
				// 0 and count 0.
				smsLimitPeriod = spinnerPositionToLimitPeriod(spinnerPosition);
			}

			// An unchecked wait box, or a checked one with an empty field, saves 0.
			if (has_sms_wait_time)
			{
				if (smsMinWait != null && smsMinWait.length() > 0)
				{
					smsMinWaitInt = Integer.parseInt(smsMinWait.toString());
				}
			}

			if (has_sms_resp_max_timeout){
				if (smsRespMaxWaitTime != null && smsRespMaxWaitTime.length() > 0){
					smsRespMaxWaitTimeInt = Integer.parseInt(smsRespMaxWaitTime.toString());
				}
				// Empty or 0 counts as 0 and is refused while the box is checked; dialog 76 offers
				// to uncheck it.
				if (smsRespMaxWaitTimeInt == 0){
					AlertDialogFragment.newInstance(76, com.zalneren.callsautoresponderlib.R.string.title_error,
							com.zalneren.callsautoresponderlib.R.string.dont_allow_ziro_max_waiting,
							com.zalneren.callsautoresponderlib.R.string.uncheck_btn, com.zalneren.callsautoresponderlib.R.string.btn_ok).show(getSupportFragmentManager(), "zirolimitdialog");
					return false;
				}
			}

			if (Log.IS_LOG)
				Log.i(TAG, "saveSettings hasLimit=" + has_sms_limit + " smsLimit=" + smsLimitInt + " smsLimitPeriod=" + smsLimitPeriod +
						" hasWaitTime=" + has_sms_wait_time + " smsMinWait=" + smsMinWait);

			mSettings.saveInSettings(SettingsHandler.HAS_SMS_LIMIT, has_sms_limit, false);
			mSettings.saveInSettings(SettingsHandler.HAS_SMS_WAIT_TIME, has_sms_wait_time, false);
			mSettings.saveInSettings(SettingsHandler.HAS_SMS_RESPONDER_MAX_WAIT_TIME, has_sms_resp_max_timeout, false);
			mSettings.saveInSettings(SettingsHandler.SMS_LIMIT, smsLimitInt, false);
			mSettings.saveInSettings(SettingsHandler.SMS_LIMIT_PERIOD, smsLimitPeriod, false);
			mSettings.saveInSettings(SettingsHandler.SMS_MIN_PERIOD, smsMinWaitInt, false);
			mSettings.saveInSettings(SettingsHandler.SMS_RESP_MAX_PERIOD, smsRespMaxWaitTimeInt, true);

			// The usage monitor re-reads its limits after they have been stored, so new limits
			// apply without a restart.
			CustomSmsUsageMonitor.getInstance(_context).initSettings();
		}

		// An unchecked box saves 0, which initSettings reads back as unchecked. A checked box with
		// an empty field also saves 0.
		if(ignore_shorter)
		{
			Editable shorterDigits = _et_shorter_days.getText();
			if (shorterDigits != null && shorterDigits.length() > 0)
				intIgnoreShorter = Integer.parseInt(shorterDigits.toString());
		}

		if(ignore_longer)
		{
			Editable longerDigits = _et_longer_days.getText();
			if (longerDigits != null && longerDigits.length() > 0)
				intIgnoreLonger = Integer.parseInt(longerDigits.toString());
		}

		// An empty once-in field saves 0.
		if (onceInMinText != null && onceInMinText.length() > 0)
			onceInMinInt = Integer.parseInt(onceInMinText.toString());

		// The previous values are read before the new row is stored, using the same fallback chain
		// as initialization. StatusHandler receives the old silent, vibrate and keyword flags from
		// them.
		SettingsHandler.Data oldData = dbHandler.getSettingsTbl().getData(profileId);
		if (oldData == null)
			oldData = dbHandler.getSettingsTbl().getData(SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID);
		if (oldData == null)
			oldData = SettingsHandler.getInstance(this).getSettingsDataOld();

		String respondFrom = getRespondFrom();

		if (Log.IS_LOG)
			Log.i(TAG, "saveSettings dualSimModeOn=" + dualSimModeOn + " respondFrom=" + respondFrom);

		// The new Data replaces settData, so later focus defaults and the saved SIM choice come
		// from what was just stored.
		settData = new SettingsHandler.Data(
				replay_contacts, replay_non_contacts, replay_only_once,
				onceInMinInt, replay_calls, replay_sms,
				replay_only_personilized, replay_even_answered, not_replay_emergency,
				silent_mode, vibrate_off,
				silent_keyword_mode, intIgnoreShorter,
				intIgnoreLonger, text_to_speech,
				UiUtils.progressToSpeechRate(speechRateProgress),
				dualSimModeOn, respondFrom);

		dbHandler.getSettingsTbl().save(profileId, settData);

		// A value of -1 or less means no profile is in effect. Otherwise the running profile is
		// affected when it is the one edited, or when the default was edited and the running
		// profile has no row of its own. Example: running profile 5 without a row, default edited,
		// so affected.
		int workingProfileId = StatusHandler.getCurrentRespProfileId(_context);
		if (workingProfileId > -1){
			boolean isAffected = false;
			if (profileId > -1 && profileId == workingProfileId)
				isAffected = true;

			if (profileId == SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID && !dbHandler.getSettingsTbl().isExist(workingProfileId))
				isAffected = true;

			if (Log.IS_LOG)
				Log.i(TAG, "saveSettings workingProfileId=" + workingProfileId + " isAffected=" + isAffected);

			if (isAffected)
				StatusHandler.updateSettings(this, oldData.needSilent, oldData.needVibrateOff);
		}

		// Keyword ringer settings are reapplied after every save when keywords exist, whatever
		// profile was edited.
		if (UiConst.getHasKeywords(_context)){
			StatusHandler.updateKeywordSettings(this, oldData.needSilentKeyword);
		}

		return true;
	}

	/**
	 * Returns "" when dual SIM is off or row 0 (respond from the receiving SIM) is selected;
	 * otherwise the number text of the chosen row. Example: row 2 gives the second SIM's number.
	 */
	private String getRespondFrom(){
		String respondFrom = "";
		if (dualSimModeOn){
			int selectedPosition = _dual_sim_response_spinner.getSelectedItemPosition();
			if (selectedPosition > 0)
				respondFrom = _respondFromSimAdapter.getItem(selectedPosition);
		}

		return respondFrom;
	}

	@Override
	public void onDynamicServiceFinished(String action, boolean is_sucess)
	{
		// Menu loads are reported too; only the APN search is this screen's.
		if (!DynamicMenuService.ACTION_LOAD_APN.equals(action))
			return;
		// The result is not handled here but posted to mHandler, which restores the APN fields and
		// hides the gauge on its looper.
		Message msg = mHandler.obtainMessage(MSG_STOP_GAUGE);
		msg.arg1 = is_sucess ? TRUE : FALSE;
		mHandler.sendMessage(msg);
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with loadApnData, which received this same reference as listener.
		DynamicMenuService.unregisterListener(_instance);
		super.onDestroy();

	}

	/**
	 * Returns false only when no activity handles ACTION_CHECK_TTS_DATA. A true result means the
	 * check started, and its answer comes back through onActivityResult with CHECK_TTS_CODE.
	 */
	public boolean startCheckTTSActivity(Activity activity)
	{
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		boolean started = false;
		try
		{
			activity.startActivityForResult(checkIntent, CHECK_TTS_CODE);
			started = true;
		} catch (ActivityNotFoundException e)
		{
		}
		return started;
	}

	/**
	 * A failed check shows dialog 58 (install TTS). A passed check with an app locale creates an
	 * engine: a null engine shows dialog 58 and LANG_MISSING_DATA for the locale shows dialog 59.
	 * Every other availability result, and a null locale, shows nothing.
	 */
	public void checkTTSResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
		{
			if (CallsAutoresponderApplication.getLocale() != null){
				final TextToSpeech mTts = CallsAutoresponderApplication.getApplication().getTextToSpeech(this, null);
				if (mTts == null){
					AlertDialogFragment
							.newInstance(
									58,
									com.zalneren.callsautoresponderlib.R.string.warning,
									com.zalneren.callsautoresponderlib.R.string.missing_tts_text_dlg,
									com.zalneren.callsautoresponderlib.R.string.btn_add,
									com.zalneren.callsautoresponderlib.R.string.btn_cancel).show(getSupportFragmentManager(),
											"alertdialog");
				} else {
					int langAvailability = mTts.isLanguageAvailable(CallsAutoresponderApplication.getLocale());
					// The engine is created only to ask about the language, so it is shut down
					// right after the query.
					mTts.shutdown();
					if (UiConst.getIsDebug(_context))
						Log.i(TAG, "TextToSpeech isLanguageAvailable=" + langAvailability);

					if (langAvailability == TextToSpeech.LANG_MISSING_DATA)
					{
						AlertDialogFragment
								.newInstance(
										59,
										com.zalneren.callsautoresponderlib.R.string.warning,
										com.zalneren.callsautoresponderlib.R.string.missing_tts_lang_text_dlg,
										com.zalneren.callsautoresponderlib.R.string.btn_add,
										com.zalneren.callsautoresponderlib.R.string.btn_cancel).show(getSupportFragmentManager(),
												"alertdialog");
					}
				}
			}
		} else
		{
			AlertDialogFragment.newInstance(58, com.zalneren.callsautoresponderlib.R.string.warning, com.zalneren.callsautoresponderlib.R.string.missing_tts_text_dlg, com.zalneren.callsautoresponderlib.R.string.btn_add, com.zalneren.callsautoresponderlib.R.string.btn_cancel).show(getSupportFragmentManager(), "alertdialog");
		}

	}

	/**
	 * The picked status is stored as the default profile status at once, without waiting for the
	 * save button; Cancel does not undo it.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		com.zalneren.callsautoresponder.data.Status newSelected = _statusDataAdapter.getItem(position);
		if (newSelected != null)
		{
			dbHandler.getProfilersTbl().setDefaultProfileStatus(newSelected.getId());
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	/**
	 * Toggles one collapsible section and its expander icon. Both constructors apply the start
	 * state at once. The tooltip variant shows its tooltip the first time the section is opened
	 * and then stores false under its settings key, so later launches do not show it again.
	 */
	private class ExpandListener implements View.OnClickListener
	{
		ImageView expandImg;
		boolean is_open;
		String settingsName;
		View tooltipView;
		int tooltipResId;
		TextView textView;
		View expandedView;
		boolean showTooltipOnOpenOnce;

		ExpandListener(TextView txtView, ImageView img, int expandedViewId, boolean open, String setting, View tipView, int tooltipId)
		{
			textView = txtView;
			expandImg = img;
			expandedView = findViewById(expandedViewId);
			settingsName = setting;
			tooltipView = tipView;
			tooltipResId = tooltipId;
			is_open = open;
			// Defaults to true, so the tooltip appears until false has been stored under
			// settingsName.
			showTooltipOnOpenOnce = SettingsHandler.getInstance(_context).getBooleanFromSettings(settingsName, true);
			setOpenStateToViews();
		}

		ExpandListener(TextView txtView, ImageView img, int expandedViewId, boolean open)
		{
			textView = txtView;
			expandImg = img;
			expandedView = findViewById(expandedViewId);
			is_open = open;
			// The short form has no tooltip or settings key; this false flag keeps click from
			// using them.
			showTooltipOnOpenOnce = false;
			setOpenStateToViews();
		}

		@Override
		public void onClick(View v)
		{
			click();
		}

		public void click()
		{
			// The tooltip is tied to opening, not closing, and the flag is cleared both in memory
			// and in storage before the state flips.
			if (showTooltipOnOpenOnce && !is_open){
				showTooltip(tooltipView, tooltipResId);
				showTooltipOnOpenOnce = false;
				SettingsHandler.getInstance(_context).saveInSettings(settingsName, false, true);
			}
			is_open = !is_open;
			setOpenStateToViews();
		}

		private void setOpenStateToViews()
		{
			// An open section shows the expander_close icon and a closed one shows expander_open,
			// so the icon shows what a click will do.
			if (is_open)
			{
				expandImg.setBackgroundResource(com.zalneren.callsautoresponderlib.R.drawable.expander_close);
				expandedView.setVisibility(View.VISIBLE);
			} else
			{
				expandImg.setBackgroundResource(com.zalneren.callsautoresponderlib.R.drawable.expander_open);
				expandedView.setVisibility(View.GONE);
			}
		}
	}
}
