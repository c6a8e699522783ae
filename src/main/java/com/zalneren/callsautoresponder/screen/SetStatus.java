/*
 * Abstract screen where a profile's status and schedule are chosen and then saved. It loads the
 * profile and status named by the launching intent, builds the views, and picks the repeat mode
 * (time, date or weekdays) from the profile's sender type. It then fills the status spinner and,
 * after a 200 ms delay, syncs the selection into the profile. Listeners for days, radios, pickers
 * and the spinner edit the shared currentProfile, startTime and endTime, and each change rebuilds
 * the "starts in" text. RefreshHandler also rebuilds that text every minute while the screen is in
 * the foreground. Save runs set(), which validates, stores the profile, refreshes it in
 * StatusHandler and opens the activation screen; subclasses supply the type, layout, title,
 * duration and picker handling.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.Attachment;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.ui.CustomSpinner;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as the status spinner's selection listener and as its empty-click listener. Subclasses
 * decide which status type is listed and how times and dates are applied.
 */
public abstract class SetStatus extends BaseActivity implements AdapterView.OnItemSelectedListener, CustomSpinner.OnEmptyClickListener {
	private static String TAG = "SetStatus";

	/**
	 * Request code for the edit-status screen; onActivityResult reads the returned status id only
	 * for this code.
	 */
	private static final int EDIT_STATUS_REQUEST_CODE = 10;

	/**
	 * Message code handled by RefreshHandler to rebuild the start description.
	 */
	protected static final int REFRESH_START_TIME = 1;

	/**
	 * Repeat modes for changeRepeatByVisibility. They are separate from the profile's sender type:
	 * the time and weekday modes both store sender type 2, and the date mode stores 1.
	 */
	private static final int REPEAT_BY_TIME = 1;
	private static final int REPEAT_BY_DATE = 2;
	private static final int REPEAT_BY_WEEK_DAYS = 3;

	/**
	 * Of these keys, only KEY_CURRENT_STATUS_ID is read here, by initStatuses from a restored
	 * bundle.
	 */
	protected static final String KEY_CURRENT_STATUS_ID = "current_state";
	protected static final String KEY_CURRENT_TYPE = "current_type";
	protected static final String KEY_FROM_TIME = "from_time";
	protected static final String KEY_TO_TIME = "to_time";
	protected static final String KEY_TIME_TYPE = "time_type";

	/**
	 * 1000 * 60 * 60 * 2 = 7,200,000 ms. It is added to now for the default end time when
	 * getType() is 1 or 3.
	 */
	protected static final int TO_TIME_DIFF_MSEC = 1000 * 60 * 60 * 2;// two hours

	protected static final int IN_TIME_MIN_DIF = 0;
	protected static final int IN_TIME_HOUR_DIF = 2;

	protected static final int INDEX_HOUR = 0;

	protected static final int INDEX_MIN = 1;

	/**
	 * A time label longer than this has its space replaced by a line break in
	 * initTimeDurationByTipe.
	 */
	protected static final int MAX_FULL_FORMAT_STRING_LENGTH = 9;

	protected CustomSpinner _statuses;
	protected TextView[] _weekDays;
	protected CheckBox _repeatWeekly;
	protected ImageView _add_button;
	protected ImageView _edit_button;
	protected Button _set_button;
	protected Button _cancel_button;
	protected DbHandler _dbHelper;
	protected boolean turnStatusChecked;
	/**
	 * The editable schedule bounds. initCurrentProfile seeds them, and they are read to build date
	 * strings and the start description.
	 */
	protected Time startTime;
	protected Time endTime;
	protected boolean is24Format;
	protected ArrayAdapter<Status> _statusDataAdapter;
	protected boolean _initFinished;
	protected Button[] _time_buttons;
	/**
	 * Three rows, one per time button index, each holding [INDEX_HOUR, INDEX_MIN]. A row is
	 * written by initSavedStatusTime and shown on _time_buttons of the same index.
	 */
	protected int[][] hour_min = new int[3][2];
	protected Handler mHandler;
	protected UiUtils uiUtils;
	protected TextView _startTimeDescription;
	/**
	 * Set by initialization and cleared in onPause. When it is false, onResume reloads the spinner
	 * and state, so the first resume does not repeat the loading that initialization has already
	 * scheduled.
	 */
	protected boolean wasCreated;
	protected boolean stopInitialization;
	/**
	 * Gates the per-minute refresh in RefreshHandler. Once it is false, the chain of delayed
	 * messages stops until onResume starts it again.
	 */
	protected boolean inForeground = false;
	/**
	 * True when the localized "from" and "to" strings together exceed 8 characters. Time labels
	 * are then split onto two lines.
	 */
	protected boolean longFromToString;
	protected RadioButton _choose_repeat_by_time;
	protected RadioButton _choose_repeat_by_date;
	protected RadioButton _choose_repeat_by_week_days;
	protected View _send_date_data;
	protected View _send_repeat_data;
	protected View _run_by_date_description;
	protected Profile currentProfile;
	protected int lastStatusId = 0;

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		// Stays false until initCurrentState finishes on the delayed handler run.
		_initFinished = false;
		wasCreated = true;
		stopInitialization = false;
		is24Format = DateFormat.is24HourFormat(_context);

		if (Log.IS_LOG) Log.i(TAG, "is 24 format : " + is24Format);

		_dbHelper = DbHandler.getInstance(_context);

		mHandler = new RefreshHandler();

		uiUtils = new UiUtils(_context);

		Intent intent = getIntent();

		// -1 marks an absent extra. A negative profile id builds a new profile, and a status id of
		// -1 selects the first status of getType().
		int profileId = intent.getIntExtra(UiConst.EXTRA_PROFILE_ID, -1);
		int statusId = intent.getIntExtra(UiConst.EXTRA_STATUS_ID, -1);

		if (Log.IS_LOG) {
			Log.i(TAG, "initialization profileId=" + profileId + " statusId=" + statusId + " type=" + getType());
		}

		// Must run before the repeat-mode block below, because changeRepeatByVisibility reads and
		// writes currentProfile. init() must also run first, because that block touches the views.
		initCurrentProfile(profileId, statusId);

		init();

		// For example, "From" plus "To" is 6 characters, which gives false. A combined length of 9
		// or more gives true.
		longFromToString = getString(R.string.from).length() + getString(R.string.to).length() > 8;

		_send_repeat_data.setVisibility(View.GONE);
		_send_date_data.setVisibility(View.GONE);
		
		//init repeat view
		_send_repeat_data.setVisibility(View.GONE);

		// Sender type 2 with no weekly flag and no repeat days gives the time mode, and with
		// either of them gives the weekday mode. Sender type 1 gives the date mode, and any other
		// value gives the time mode. The date mode also rewrites the dates and clears the repeat
		// flags through setRepeatType(1).
		if (currentProfile.getSenderType() == 2) {
			if (!currentProfile.hasRepeat() && !currentProfile.hasRepeatByDays()) {
				changeRepeatByVisibility(REPEAT_BY_TIME);
			} else {
				changeRepeatByVisibility(REPEAT_BY_WEEK_DAYS);
			}
		} else if (currentProfile.getSenderType() == 1) {
			changeRepeatByVisibility(REPEAT_BY_DATE);
		} else {
			changeRepeatByVisibility(REPEAT_BY_TIME);
		}

		if (Log.IS_LOG) Log.i(TAG, "initialization shown_status_id " + currentProfile.getStatusId());

		if (currentProfile != null) {
			// The spinner adapter is built right away. Selecting the current status and copying it
			// into the profile happens 200 ms later, on the main-thread handler.
			initSavedData(currentProfile.getStatusId(), savedInstanceState);

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (Log.IS_LOG) Log.i(TAG, "run from onCreate activated_status_id " + currentProfile.getStatusId());
					initCurrentState(currentProfile.getStatusId(), savedInstanceState);
				}
			}, 200);
		}
		return true;
	}

	/**
	 * Builds startTime and endTime from the clock, loads the stored profile or makes a new one,
	 * overlays the stored times and dates, and finally attaches the requested status or the first
	 * status of this type.
	 */
	protected void initCurrentProfile(int profileId, int statusId) {
		if (Log.IS_LOG) Log.i(TAG, "initCurrentProfile profileId=" + profileId + " statusId=" + statusId);

		long now = System.currentTimeMillis();
		Time today = new Time();
		today.set(now);

		// For example, at 14:30 startTime is 14:30. endTime is 16:30 for types 1 and 3, and 14:30
		// for any other type.
		startTime = new Time(today);
		if (getType() == 1 || getType() == 3) {
			today.set(System.currentTimeMillis() + TO_TIME_DIFF_MSEC);
		}
		endTime = new Time(today);

		// load profile info
		if (profileId >= 0) {
			currentProfile = _dbHelper.getProfile(profileId, false);
		}
		// Covers both a missing id and an id with no stored profile. The new profile gets this
		// screen's type and the default times as strings.
		if (profileId < 0 || currentProfile == null) {
			currentProfile = new Profile();
			currentProfile.setStatusType(getType());
			currentProfile.setStartTime(Utils.getTimeString(startTime.hour, startTime.minute));
			currentProfile.setEndTime(Utils.getTimeString(endTime.hour, endTime.minute));
		}

		// Each stored time or date array overrides only its own fields of the defaults. A null
		// array leaves the clock-based value in place.
		int[] sTime = currentProfile.getStartTimeArr();
		if (sTime != null) {
			startTime.hour = sTime[UiConst.IND_TIME_HOUR];
			startTime.minute = sTime[UiConst.IND_TIME_MIN];
		}

		int[] sDate = currentProfile.getStartDateArr();
		if (sDate != null) {
			startTime.monthDay = sDate[UiConst.IND_DAY_MONTH_DAY];
			startTime.month = sDate[UiConst.IND_DAY_MONTH];
			startTime.year = sDate[UiConst.IND_DAY_YEAR];
		}

		int[] eTime = currentProfile.getEndTimeArr();
		if (eTime != null) {
			endTime.hour = eTime[UiConst.IND_TIME_HOUR];
			endTime.minute = eTime[UiConst.IND_TIME_MIN];
		}

		int[] eDate = currentProfile.getEndDateArr();
		if (eDate != null) {
			endTime.monthDay = eDate[UiConst.IND_DAY_MONTH_DAY];
			endTime.month = eDate[UiConst.IND_DAY_MONTH];
			endTime.year = eDate[UiConst.IND_DAY_YEAR];
		}

		if (Log.IS_LOG) Log.i(TAG, "initCurrentProfile startTime=" + startTime.format2445() + " endTime=" + endTime.format2445());

		// activate status information
		if (statusId > -1) {
			Status status = _dbHelper.getStatusesTbl().getStatus(statusId);
			currentProfile.setStatusId(statusId);
			currentProfile.setStatusType(status.getType());
			currentProfile.setStatus(status);
		} else {
			Status firstStatus = _dbHelper.getStatusesTbl().getFirstStatus(getType());
			if (firstStatus != null) {
				currentProfile.setStatusId(firstStatus.getId());
				currentProfile.setStatusType(firstStatus.getType());
				currentProfile.setStatus(firstStatus);
			}
		}
	}

	protected abstract int getType();

	protected void setDefaultValues() {
	}

	@Override
	protected void onResume() {
		super.onResume();

		inForeground = true;
		// Reached after a pause, for example on return from the edit-status screen. The status id
		// set in onActivityResult is then used to rebuild the spinner and the state.
		if (!wasCreated) {
			final int status_id = currentProfile.getStatusId();
			initSavedData(status_id, null);

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (Log.IS_LOG) Log.i(TAG, "run from onResume status_id " + status_id);
					initCurrentState(status_id, null);
				}
			}, 200);
		}

		// Restarted on every resume, because the chain in RefreshHandler stops while inForeground
		// is false.
		runFirstStartTimeShow();
	}

	/**
	 * Schedules the first refresh at the start of the next minute; the seconds of refreshTime stay
	 * 0. For example, at 10:15:42.300 refreshTime is 10:16:00, so the delay is 17,700 ms. After
	 * that, RefreshHandler repeats it every minute.
	 */
	protected void runFirstStartTimeShow() {
		long now = System.currentTimeMillis();
		Time time = new Time();
		time.set(now);
		Time refreshTime = new Time();
		refreshTime.year = time.year;
		refreshTime.month = time.month;
		refreshTime.monthDay = time.monthDay;
		refreshTime.hour = time.hour;
		refreshTime.minute = time.minute + 1;

		if (Log.IS_LOG) Log.i(TAG, "runFirstStartTimeShow now " + now + " refresh on " + refreshTime.toMillis(true));

		long delayMillis = refreshTime.toMillis(true) - now;
		mHandler.sendEmptyMessageDelayed(REFRESH_START_TIME, delayMillis);
	}

	@Override
	protected void onPause() {
		wasCreated = false;
		inForeground = false;
		super.onPause();
	}

	/**
	 * The views must exist before any of the listener setters run, since each of them dereferences
	 * the found views.
	 */
	protected void init() {
		initView();

		initTimeButtonListeners();

		initButtonListeners();

		initRepeetListeners();
	}

	protected abstract int getLayoutResId();

	protected abstract int getTitleTextResId();

	protected void initView() {
		setContentView(getLayoutResId());
		initToolBar(getTitleTextResId(), R.drawable.ic_home_white, false);

		_statuses = (CustomSpinner) findViewById(R.id.statuses);
		// Index 0 is Sunday and index 6 is Saturday. This matches the DayRepeatClickListener
		// indexes and the loop in setRepeatData.
		_weekDays = new TextView[7];
		_weekDays[0] = (TextView) findViewById(R.id.w0_sunday);
		_weekDays[1] = (TextView) findViewById(R.id.w1_monday);
		_weekDays[2] = (TextView) findViewById(R.id.w2_tuesday);
		_weekDays[3] = (TextView) findViewById(R.id.w3_wednesday);
		_weekDays[4] = (TextView) findViewById(R.id.w4_thursday);
		_weekDays[5] = (TextView) findViewById(R.id.w5_friday);
		_weekDays[6] = (TextView) findViewById(R.id.w6_saturday);

		_repeatWeekly = (CheckBox) findViewById(R.id.repeat_weekly);
		_add_button = (ImageView) findViewById(R.id.add_status);
		_edit_button = (ImageView) findViewById(R.id.edit_status);
		_set_button = (Button) findViewById(R.id.btn_save);
		_cancel_button = (Button) findViewById(R.id.btn_cancel);

		_startTimeDescription = (TextView) findViewById(R.id.start_time_description);

		_choose_repeat_by_time = (RadioButton) findViewById(R.id.choose_run_by_time);
		_choose_repeat_by_date = (RadioButton) findViewById(R.id.choose_run_by_date);
		_choose_repeat_by_week_days = (RadioButton) findViewById(R.id.choose_run_by_weekdays);

		_send_date_data = findViewById(R.id.send_date);
		_send_repeat_data = findViewById(R.id.repeat_data);
		_run_by_date_description = findViewById(R.id.run_by_date_description);

		// When the app does not allow adding or deleting statuses, both icons are hidden. Their
		// listeners are still attached in initButtonListeners.
		if (!UiConst.getCanAddDeleteStatuses(_context)) {
			_add_button.setVisibility(View.GONE);
			_edit_button.setVisibility(View.GONE);
		}

		initRadioListeners();
	}

	protected void initRadioListeners() {
		// Each radio writes the sender type and then switches panels. changeRepeatByVisibility
		// writes the sender type again for the same mode.
		_choose_repeat_by_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) Log.i(TAG, "onClick repeat by date");
				setRepeatType(2);
				changeRepeatByVisibility(REPEAT_BY_TIME);
			}
		});

		_choose_repeat_by_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) Log.i(TAG, "onClick repeat by date");

				setRepeatType(1);
				changeRepeatByVisibility(REPEAT_BY_DATE);
			}
		});

		_choose_repeat_by_week_days.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) Log.i(TAG, "onClick repeat by week");

				setRepeatType(2);
				changeRepeatByVisibility(REPEAT_BY_WEEK_DAYS);
			}
		});
	}

	/**
	 * Shows the panels for the chosen mode, checks only the matching radio, writes the matching
	 * sender type, and rebuilds the start description. Any other type value changes only the
	 * description.
	 */
	protected void changeRepeatByVisibility(int type) {
		if (Log.IS_LOG) Log.i(TAG, "setRepeatByVisibility type=" + type);

		if (type == REPEAT_BY_TIME) {
			_send_date_data.setVisibility(View.GONE);
			_run_by_date_description.setVisibility(View.GONE);
			_send_repeat_data.setVisibility(View.GONE);

			_choose_repeat_by_time.setChecked(true);
			_choose_repeat_by_date.setChecked(false);
			_choose_repeat_by_week_days.setChecked(false);
			setRepeatType(2);
		} else if (type == REPEAT_BY_DATE) {
			_send_date_data.setVisibility(View.VISIBLE);
			_run_by_date_description.setVisibility(View.VISIBLE);
			_send_repeat_data.setVisibility(View.VISIBLE);
			// The last setVisibility call decides the result: the date mode ends with the repeat
			// panel hidden, and the weekday mode ends with it shown.
			_send_repeat_data.setVisibility(View.GONE);

			_choose_repeat_by_time.setChecked(false);
			_choose_repeat_by_date.setChecked(true);
			_choose_repeat_by_week_days.setChecked(false);
			setRepeatType(1);
		} else if (type == REPEAT_BY_WEEK_DAYS) {
			_send_date_data.setVisibility(View.GONE);
			_run_by_date_description.setVisibility(View.GONE);
			_send_repeat_data.setVisibility(View.GONE);
			_send_repeat_data.setVisibility(View.VISIBLE);

			_choose_repeat_by_time.setChecked(false);
			_choose_repeat_by_date.setChecked(false);
			_choose_repeat_by_week_days.setChecked(true);
			setRepeatType(2);
		}
		
		if (Log.IS_LOG) Log.i(TAG, "changeRepeatByVisibility profile=" + currentProfile.descString());
		initStartStatusDescription();
	}

	protected void initRepeetListeners() {
		// Calendar.SUNDAY is 1, so subtracting 1 gives the 0..6 day indexes used by Profile and by
		// _weekDays.
		_weekDays[0].setOnClickListener(new DayRepeatClickListener(Calendar.SUNDAY - 1));
		_weekDays[1].setOnClickListener(new DayRepeatClickListener(Calendar.MONDAY - 1));
		_weekDays[2].setOnClickListener(new DayRepeatClickListener(Calendar.TUESDAY - 1));
		_weekDays[3].setOnClickListener(new DayRepeatClickListener(Calendar.WEDNESDAY - 1));
		_weekDays[4].setOnClickListener(new DayRepeatClickListener(Calendar.THURSDAY - 1));
		_weekDays[5].setOnClickListener(new DayRepeatClickListener(Calendar.FRIDAY - 1));
		_weekDays[6].setOnClickListener(new DayRepeatClickListener(Calendar.SATURDAY - 1));

		// Writes the weekly flag straight into the profile. It also fires when setRepeatData calls
		// setChecked from code.
		_repeatWeekly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				currentProfile.setIsRepeateWeekly(isChecked);
			}
		});
	}

	/**
	 * Type 2 clears the start and end dates. Type 1 stores the dates of startTime and endTime,
	 * using Time's zero-based month, and clears all repeat settings. Any other value changes
	 * nothing.
	 */
	protected void setRepeatType(int type) {
		if (Log.IS_LOG) Log.i(TAG, "setRepeatType type=" + type);
		if (type == 2) {
			currentProfile.setSenderType(2);
			currentProfile.setStartDate(null);
			currentProfile.setEndDate(null);
		} else if (type == 1) {
			currentProfile.setSenderType(1);
			currentProfile.setStartDate(Utils.getDateString(startTime.monthDay, startTime.month, startTime.year));
			currentProfile.setEndDate(Utils.getDateString(endTime.monthDay, endTime.month, endTime.year));
			cleanRepeating();
		}
	}

	/**
	 * Clears the weekly flag and all seven days, then redraws the day views and the checkbox so
	 * they match the profile.
	 */
	protected void cleanRepeating() {
		currentProfile.setIsRepeateWeekly(false);
		currentProfile.setRepeatByDays(false, false, false, false, false, false, false);
		setRepeatData();
	}

	protected abstract void initTimeButtonListeners();

	protected void onTimeClickImpl(int index) {
	}

	protected void initButtonListeners() {
		if (_add_button != null) {
			_add_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openEditStatusScreen(-1, true);
				}
			});
		}

		if (_edit_button != null) {
			_edit_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openEditStatusScreen(currentProfile.getStatusId(), false);
				}
			});
		}

		// After set() returns true, opens the activation screen for this profile and its status
		// type. NEW_TASK together with CLEAR_TASK starts a fresh task in place of the current one,
		// and this screen finishes.
		if (_set_button != null) {
			_set_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (set()) {
						Class<?> activateClass = CallsAutoresponderApplication.getActivateProfileClass(_context);
						Intent intent = new Intent(_context, activateClass);
						intent.putExtra(UiConst.EXTRA_PROFILE_ID, currentProfile.getId());
						intent.putExtra(UiConst.EXTRA_STATUS_TYPE, currentProfile.getStatus().getType());
						intent.putExtra(UiConst.SHOW_ACTIVATE_DIALOG, true);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

						startActivity(intent);
						finish();
					}
				}
			});
		}

		if (_cancel_button != null) {
			_cancel_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * A status id of -1 together with openAddDialog is used for adding a status. The chosen id
	 * comes back through onActivityResult.
	 */
	protected void openEditStatusScreen(int statusId, boolean openAddDialog) {
		Class<?> editStatusClass = CallsAutoresponderApplication.getEditStatusClass(getType());
		Intent intent = new Intent(_context, editStatusClass);
		intent.putExtra(UiConst.OPEN_ADD_DIALOG, openAddDialog);
		intent.putExtra(UiConst.EXTRA_STATUS_ID, statusId);
		intent.putExtra(UiConst.EXTRA_STATUS_TYPE, getType());

		if (Log.IS_LOG) Log.i(TAG, "open edit status for status id " + statusId);

		startActivityForResult(intent, EDIT_STATUS_REQUEST_CODE);
	}

	/**
	 * Returns true only when the profile was saved. Every failure shows a dialog here, except a
	 * failing cheakBeforeSave.
	 */
	protected boolean set() {
		boolean result = false;

		int selectedPosition = 0;
		if (_statuses != null) {
			selectedPosition = _statuses.getSelectedItemPosition();
		}

		if (Log.IS_LOG) Log.i(TAG, "## set selectedPosition " + selectedPosition);

		// A position of -1 means the spinner has no selection. Dialog 63's positive button leads
		// to openEditStatusForAdd.
		if (selectedPosition < 0) {
			if (!mActivity.isFinishing()) {
				AlertDialogFragment.newInstance(63, R.string.warning, R.string.no_status_error_msg, R.string.btn_go_add_status, 0).show(
						getSupportFragmentManager(), "alertdialog");
			}
		} else {
			Status shownStatus = currentProfile.getStatus();
			if (Log.IS_LOG) Log.i(TAG, "## set shown_status_id " + shownStatus.getId());

			Message message = _dbHelper.getMessagesTbl().getMessageById(shownStatus.getMsgId());
			ArrayList<Attachment> atts = _dbHelper.getAttachmentsTbl().getAttachmentsByMessageId(shownStatus.getMsgId());
			// Reads as: type 4, or a message that has text or at least one attachment. The &&
			// binds tighter than ||, so type 4 passes even when the message is null.
			if (getType() == 4 || message != null && (!TextUtils.isEmpty(message.getMessageText()) || atts != null && !atts.isEmpty())) {
				// The time mode (sender type 2) keeps its null dates. Every other sender type gets
				// the start date refreshed from startTime before the check.
				if (currentProfile.getSenderType() != 2) {
					currentProfile.setStartDate(Utils.getDateString(startTime.monthDay, startTime.month, startTime.year));
				}

				// The subclass check decides whether the save happens. On failure nothing is saved
				// and result stays false.
				if (cheakBeforeSave(shownStatus)) {
					sendTrackEvent(UiConst.TR_CATEGORY_UI, UiConst.TR_ACTION_BUTTON_PRESS, "set_status");
					saveProfile();

					result = true;
				}
			} else {
				if (!mActivity.isFinishing()) {
					AlertDialogFragment
							.newInstance(64, R.string.warning, R.string.set_status_empty_message, R.string.btn_edit, 0).show(getSupportFragmentManager(), "alertdialog");
				}

			}
		}
		return result;
	}

	protected abstract boolean cheakBeforeSave(Status shownStatus);

	/**
	 * Stores the profile and then asks StatusHandler to refresh it by id. Nothing is done when no
	 * status is attached.
	 */
	protected void saveProfile() {
		Status shownStatus = currentProfile.getStatus();

		if (shownStatus != null) {
			if (Log.IS_LOG) Log.i(TAG, "saveProfile " + shownStatus.getName() + " type " + shownStatus.getType());

			_dbHelper.getProfilersTbl().save(_context, currentProfile);

			StatusHandler.refreshProfile(_context, currentProfile.getId());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only logs; no key of this class is added to the bundle.
		if (Log.IS_LOG) Log.i(TAG, "onSaveInstanceState status_id " + currentProfile.getStatusId() + " turn on " + turnStatusChecked);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Opens a date picker seeded from the fields of mInitTime when it is clicked. The chosen date
	 * is passed with the same index to onDateSetImpl.
	 */
	protected class DayClickListener implements View.OnClickListener {
		protected Context mContext;
		protected int index;
		protected Time mInitTime;
		protected DatePickerDialog datePickerDialog;

		public DayClickListener(Context context, int ind, Time initTime) {
			mContext = context;
			index = ind;
			mInitTime = initTime;
		}

		@Override
		public void onClick(View v) {
			onTimeClickImpl(index);

			datePickerDialog = new DatePickerDialog(mContext, new CustomDatePickerListener(index), mInitTime.year, mInitTime.month, mInitTime.monthDay);
			datePickerDialog.show();
		}
	}

	protected class DayRepeatClickListener implements View.OnClickListener {

		protected int _index;

		DayRepeatClickListener(int index) {
			_index = index;
		}

		/**
		 * Toggles one weekday in the profile. If no day is left, the sender type switches to 1,
		 * which also clears the weekly flag. Otherwise it stays 2. For example, with only Monday
		 * set, tapping Monday leaves no days and selects type 1.
		 */
		@Override
		public void onClick(View v) {
			if (Log.IS_LOG) Log.i(TAG, "Click on day " + _index);

			boolean current = currentProfile.getRepeatByDay(_index);
			currentProfile.setRepeatByDay(_index, !current);

			if (!currentProfile.hasRepeatByDays()) {
				setRepeatType(1);
			} else {
				setRepeatType(2);
			}

			// Redraws only the tapped day, showing its new state, the inverse of current.
			uiUtils.setDayOfWeekRepeated(_weekDays, _index, current ? false : true, false);
			initStartStatusDescription();
		}
	};

	protected class CustomDatePickerListener implements DatePickerDialog.OnDateSetListener {
		protected int _index;

		public CustomDatePickerListener(int index) {
			_index = index;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The subclass applies the date, and the description is then rebuilt to match.
			onDateSetImpl(_index, year, monthOfYear, dayOfMonth);
			initStartStatusDescription();
		}
	}

	protected abstract void onDateSetImpl(int index, int year, int monthOfYear, int dayOfMonth);

	protected void showDate() {
	}

	@Override
	protected void doPositiveClick(int id) {
		if (Log.IS_LOG) Log.i(TAG, "doPositiveClick id=" + id);

		// 63 comes from the no-status dialogs, and 64 from the empty-message dialog. 64 and 65
		// both open the current status for editing. Any other id goes to the base class.
		switch (id) {
		case 63:
			openEditStatusForAdd();
			break;

		case 64:
			openEditStatusScreen(currentProfile.getStatusId(), false);
			break;

		case 65:
			openEditStatusScreen(currentProfile.getStatusId(), false);
			break;

		default:
			super.doPositiveClick(id);
		}
	}

	protected abstract void onTimeSetImpl(int index, int hourOfDay, int minute);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Log.IS_LOG) Log.i(TAG, "onActivityResult  requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);

		// Only the id is stored here. onActivityResult runs before onResume, and the pause has
		// cleared wasCreated, so onResume rebuilds the spinner with this id. A missing extra keeps
		// the current id.
		if (requestCode == EDIT_STATUS_REQUEST_CODE && data != null) {
			int returnedStatusId = data.getIntExtra(UiConst.EXTRA_STATUS_ID, currentProfile.getStatusId());
			currentProfile.setStatusId(returnedStatusId);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Does nothing when no edit class exists for this type. Unlike openEditStatusScreen, it sends
	 * no OPEN_ADD_DIALOG extra.
	 */
	protected void openEditStatusForAdd() {
		Class<?> editStatusClass = CallsAutoresponderApplication.getEditStatusClass(getType());
		if (editStatusClass != null) {
			Intent intent = new Intent(_context, editStatusClass);
			intent.putExtra(UiConst.EXTRA_STATUS_ID, -1);
			intent.putExtra(UiConst.EXTRA_STATUS_TYPE, getType());
			startActivityForResult(intent, EDIT_STATUS_REQUEST_CODE);
		}
	}

	/**
	 * Rebuilds the spinner for status_id, then hands the matching status to the subclass's
	 * initDuration. That status is null when the id is not in the new list.
	 */
	protected void initSavedData(int status_id, Bundle savedInstanceState) {
		if (Log.IS_LOG) Log.i(TAG, "initSavedData status_id=" + status_id);

		initStatuses(status_id, savedInstanceState);
		Status status = getStatusById(status_id);

		initDuration(status, savedInstanceState);
	}

	/**
	 * Creates a new adapter on every call and selects the position of status_id, or position 0
	 * when the id is absent.
	 */
	protected int initStatuses(int status_id, Bundle savedInstanceState) {
		if (Log.IS_LOG) Log.i(TAG, "initStatuses status_id " + status_id + " type=" + getType());

		ArrayList<Status> statusesList = initStatusListData();
		_statusDataAdapter = new ArrayAdapter<Status>(this, android.R.layout.simple_spinner_item, statusesList);
		_statusDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		if (_statuses == null) {
			if (Log.IS_LOG) Log.e(TAG, "initStatuses for NULL Custom Spinner.");
		} else {
			_statuses.setAdapter(_statusDataAdapter);
			_statuses.setOnItemSelectedListener(this);
			_statuses.setOnEmptyClickListener(this);

			int selectedPosition = getPositionById(statusesList, status_id);

			if (Log.IS_LOG) Log.i(TAG, "## selectedPosition " + selectedPosition);

			_statuses.setSelection(selectedPosition);
			_statusDataAdapter.notifyDataSetChanged();

			// Only the returned value is changed by the bundle; the spinner selection set above
			// stays as it is.
			if (savedInstanceState != null) {
				status_id = savedInstanceState.getInt(KEY_CURRENT_STATUS_ID, 0);
			}
		}

		return status_id;
	}

	protected ArrayList<Status> initStatusListData() {
		return _dbHelper.getStatusesTbl().getStatusData(getType());
	}

	/**
	 * Falls back to 0, unlike getPosition, which returns -1. For example, with ids [5, 9], id 9
	 * gives 1 and id 7 gives 0.
	 */
	protected int getPositionById(ArrayList<Status> statusesList, int status_id) {
		int i;
		for (i = 0; i < statusesList.size(); i++) {
			Status next = statusesList.get(i);
			if (next.getId() == status_id) {
				return i;
			}
		}

		return 0;
	}

	protected abstract void initDuration(Status status, Bundle savedInstanceState);

	/**
	 * Runs on the delayed handler post after initSavedData. An empty adapter shows dialog 63.
	 * Otherwise the profile takes the selected status, and a position of -1 is clamped to 0.
	 */
	protected void initCurrentState(int status_id, Bundle savedInstanceState) {
		if (Log.IS_LOG) Log.i(TAG, "initCurrentState status_id " + status_id);

		if (_statusDataAdapter.isEmpty()) {
			_initFinished = true;
			AlertDialogFragment.newInstance(63, R.string.warning, R.string.no_status_error_msg, R.string.btn_go_add_status, 0).show(
					getSupportFragmentManager(), "alertdialog");
		} else {
			setCurrentStatusSelection(status_id);

			int selectedPosition = 0;
			if (_statuses != null) {
				selectedPosition = _statuses.getSelectedItemPosition();
				if (selectedPosition < 0) {
					selectedPosition = 0;
				}
			}

			currentProfile.setStatus(_statusDataAdapter.getItem(selectedPosition));
			if (currentProfile.getStatus() == null) {
				currentProfile.setStatus(_statusDataAdapter.getItem(0));
			}

			_initFinished = true;
		}
	}

	protected abstract void onEmptyStatusList();

	/**
	 * An id that is not in the adapter leaves the current selection unchanged.
	 */
	protected void setCurrentStatusSelection(int status_id) {
		if (Log.IS_LOG) Log.i(TAG, "setCurrentStatusSelection for status_id" + status_id);

		int selectedPosition = getPosition(status_id);
		if (_statuses == null || selectedPosition < 0) {
			return;
		}

		if (Log.IS_LOG) Log.i(TAG, "## setCurrentStatusSelection selectedPosition " + selectedPosition);

		_statuses.setSelection(selectedPosition);
	}

	protected int getPosition(int status_id) {
		for (int i = 0; i < _statusDataAdapter.getCount(); i++) {
			Status status = _statusDataAdapter.getItem(i);
			if (status.getId() != status_id) {
				continue;
			}

			if (Log.IS_LOG) Log.i(TAG, "getPosition return " + i + " for status id " + status_id);

			return i;
		}

		return -1;
	}

	/**
	 * Returns null when there is no adapter yet or when no item has status_id.
	 */
	protected Status getStatusById(int status_id) {
		if (_statusDataAdapter != null) {
			for (int i = 0; i < _statusDataAdapter.getCount(); i++) {
				Status item = _statusDataAdapter.getItem(i);
				if (item.getId() != status_id) {
					continue;
				}

				if (Log.IS_LOG) Log.i(TAG, "getPosition return " + i + " for status id " + status_id);

				return item;
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * ind selects a row of hour_min (0..2) and must also be a valid index into _time_buttons,
	 * whose label is updated right away.
	 */
	protected void initSavedStatusTime(int ind, int hour, int min) {
		hour_min[ind][INDEX_HOUR] = hour;
		hour_min[ind][INDEX_MIN] = min;

		initTimeDurationByTipe(ind);
	}

	protected void setRepeatData() {
		for (int i = 0; i < 7; i++) {
			boolean repeated = currentProfile.getRepeatByDay(i);
			uiUtils.setDayOfWeekRepeated(_weekDays, i, repeated, false);
		}

		// repeat weekly
		{
			_repeatWeekly.setChecked(currentProfile.getRepeateWeekly());
		}
	}

	/**
	 * With a label such as "10:30 AM" (8 characters), the text stays on one line unless
	 * longFromToString is set; with it set, the text becomes "10:30" and "AM" on separate lines.
	 */
	protected void initTimeDurationByTipe(int index) {
		String s = getTimeText(hour_min[index][INDEX_HOUR], hour_min[index][INDEX_MIN]);
		if (longFromToString || s.length() > MAX_FULL_FORMAT_STRING_LENGTH) {
			s = s.replace(" ", UiConst.NEW_LINE);
		}
		_time_buttons[index].setText(s);
	}

	protected String getTimeText(int hour, int min) {
		return Utils.getShowTimeString(hour, min, is24Format);
	}

	protected class TimeClickListener implements View.OnClickListener {
		protected Context mContext;
		protected int index;
		protected Time mInitTime;
		protected TimePickerDialog timePickerDialog;

		public TimeClickListener(Context context, int ind, Time initTime) {
			mContext = context;
			index = ind;
			mInitTime = initTime;
		}

		@Override
		public void onClick(View v) {
			onTimeClickImpl(index);
			// Seeds the picker from mInitTime at click time and uses the device's 12/24-hour
			// setting.
			timePickerDialog = new TimePickerDialog(mContext, new CustomTimePickerListener(index), mInitTime.hour, mInitTime.minute, is24Format);
			timePickerDialog.show();
		}
	}

	/**
	 * Writes padded hour and minute joined by TIME_DELIM. This ignores is24Format, unlike
	 * initTimeDurationByTipe.
	 */
	protected void initInDuration(int index) {
		_time_buttons[index].setText(UiUtils.pad(hour_min[index][INDEX_HOUR]) + UiConst.TIME_DELIM + UiUtils.pad(hour_min[index][INDEX_MIN]));
	}

	public class CustomTimePickerListener implements TimePickerDialog.OnTimeSetListener {

		protected int _index;

		public CustomTimePickerListener(int index) {
			_index = index;
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if (Log.IS_LOG) Log.i(TAG, "onTimeSet index=" + _index + " hourOfDay " + hourOfDay + " minute " + minute);
			// The subclass applies the picked time, and the description is then rebuilt.
			onTimeSetImpl(_index, hourOfDay, minute);
			initStartStatusDescription();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Also called when setSelection changes the spinner from code, so initStatuses and
		// setCurrentStatusSelection can lead here. Exceptions are logged instead of being thrown.
		try {
			if (Log.IS_LOG) Log.i(TAG, "SetStatus.onItemSelected position " + position + " id " + id + " was current_status_id " + currentProfile.getStatusId());

			Status newSelected = _statusDataAdapter.getItem(position);

			setStatusToCurrentProfile(newSelected);

			if (Log.IS_LOG) Log.i(TAG, "SetStatus.onItemSelected set status_id " + lastStatusId);
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "SetStatus.onItemSelected exception=" + e.getMessage(), e);
		}
	}

	/**
	 * Attaches the status, lets the subclass reload its duration with no saved bundle, rebuilds
	 * the description and remembers the id.
	 */
	private void setStatusToCurrentProfile(Status newSelected) {
		currentProfile.setStatus(newSelected);

		initDuration(newSelected, null);

		initStartStatusDescription();
		lastStatusId = newSelected.getId();
	}

	protected void initStartStatusDescription() {
		String description = null;
		// The schedule times and the date adjustments are applied to descProfile rather than to
		// currentProfile.
		Profile descProfile = new Profile(currentProfile);
		// When the status id is -1, the description view keeps its previous text and visibility.
		if (currentProfile.getStatusId() != -1) {
			descProfile.setStartTimeAndDate(startTime);
			descProfile.setEndTimeAndDate(endTime);

			setDateForInitStatusDescription(descProfile);

			if (Log.IS_LOG) Log.i(TAG, "initStartStatusDescription for " + descProfile.descString());

			long now = System.currentTimeMillis();
			refreshStartEndDaysForDescription(now, descProfile);
			StringBuilder durationBuf = new StringBuilder();
			// A result of -1 means the start is in the past, 0 means it runs now, and 1 means it
			// starts later, with the duration put in place of REPL_STR. Any other result leaves
			// description null, and the view then shows empty text.
			int startIn = Utils.getStartInString(this, durationBuf, descProfile, true, now);

			switch (startIn) {
			case -1:
				description = getString(R.string.status_run_in_past);
				break;

			case 0:
				description = getString(R.string.status_run_now);
				break;

			case 1:
				description = getString(R.string.status_will_run_in);
				description = description.replace(UiConst.REPL_STR, durationBuf.toString());
				break;
			}

			if (Log.IS_LOG) Log.i(TAG, "initStartStatusDescription description=" + description);

			_startTimeDescription.setText(description);
			_startTimeDescription.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sender type 1 keeps the dates already set on descProfile. Other types get the start and end
	 * days worked out relative to now.
	 */
	protected void refreshStartEndDaysForDescription(long now, Profile descProfile) {
		if (currentProfile.getSenderType() != 1) {
			long[] startEndDays = Utils.getCorrectStartAndEndStatusDay(descProfile, now);
			Utils.setStartEndDaysToProfile(descProfile, startEndDays);
		}
	}

	/**
	 * The base version clears both dates, so the description is built from times only. Subclasses
	 * can override it.
	 */
	protected void setDateForInitStatusDescription(Profile descProfile) {
		descProfile.setStartDate(null);
		descProfile.setEndDate(null);
	}

	protected String getNullDescriptionString() {
		return getString(R.string.status_run_now);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if (Log.IS_LOG) Log.i(TAG, "SetStatus.onNothingSelected ");
	}

	@Override
	public void onEmptyClick(View v) {
		showDialog(63);
	}

	protected class RefreshHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Each REFRESH_START_TIME message rebuilds the text and posts the next one a minute
			// later, but only while inForeground. A message that arrives in the background ends
			// the chain.
			switch (msg.what) {
			case REFRESH_START_TIME:
				if (inForeground) {
					initStartStatusDescription();
					mHandler.sendEmptyMessageDelayed(REFRESH_START_TIME, UiConst.MIN_TO_MILISEC);
				}
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (Log.IS_LOG) Log.i(TAG, "onDestroy");
		// Cleared when the activity is destroyed; after this, posts through this field would
		// throw.
		mHandler = null;
		super.onDestroy();
	}

}
