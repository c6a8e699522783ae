/*
 * Fills the hooks of SetStatus for a status with two ends: a from and a to time button plus a
 * start and an end date button, each opening a picker bound to startTime or endTime. The picker
 * callbacks write both the in-memory value and the profile's string form, then refresh the shown
 * text. initDuration restores or shows the times and sets up the alarm box that saveProfile later
 * reads. cheakBeforeSave blocks saving a date range whose end does not come after its start, and
 * the times survive recreation through onSaveInstanceState.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

/**
 * Sets the time of a responder status (type 1): a from and a to time, plus a start and an end date
 * when the status runs by date.
 */
public class SetResponderStatus extends SetStatus {
	private static final String TAG = "SetResponderStatus";

	/**
	 * Indexes into _time_buttons, hour_min and _date_buttons.
	 */
	protected static final int FROM_INDEX = 0;
	protected static final int TO_INDEX = 1;

	protected Button[] _date_buttons;
	/**
	 * "Alarm when the status ends", shown once the alarm feature is bought (can_set_alarm).
	 */
	protected CheckBox _need_alarm;

	@Override
	protected int getType() {
		return 1;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.set_responder_status;
	}

	@Override
	protected int getTitleTextResId() {
		return R.string.set_responder_status_title;
	}

	@Override
	protected void initTimeButtonListeners() {
		_time_buttons = new Button[2];
		_time_buttons[FROM_INDEX] = (Button) findViewById(R.id.from_time);
		_time_buttons[TO_INDEX] = (Button) findViewById(R.id.to_time);
		// The time button and the date button of one side share that side's object, so a picker
		// for one side never changes the other.
		_time_buttons[FROM_INDEX].setOnClickListener(new TimeClickListener(this, FROM_INDEX, startTime));
		_time_buttons[TO_INDEX].setOnClickListener(new TimeClickListener(this, TO_INDEX, endTime));

		_date_buttons = new Button[2];
		_date_buttons[FROM_INDEX] = (Button) findViewById(R.id.start_date);
		_date_buttons[TO_INDEX] = (Button) findViewById(R.id.end_date);
		_date_buttons[FROM_INDEX].setOnClickListener(new DayClickListener(this, FROM_INDEX, startTime));
		_date_buttons[TO_INDEX].setOnClickListener(new DayClickListener(this, TO_INDEX, endTime));
	}

	@Override
	protected void onTimeSetImpl(int index, int hourOfDay, int minute) {
		if (Log.IS_LOG) Log.i(TAG, "onTimeSetImpl index=" + index + " " + hourOfDay + ":" + minute);

		if (index == FROM_INDEX) {
			startTime.hour = hourOfDay;
			startTime.minute = minute;
			// Both the field and the profile string are set, so cheakBeforeSave and the saved
			// profile see the same value.
			currentProfile.setStartTime(Utils.getTimeString(hourOfDay, minute));
		} else {
			endTime.hour = hourOfDay;
			endTime.minute = minute;
			currentProfile.setEndTime(Utils.getTimeString(hourOfDay, minute));
		}
		initSavedStatusTime(index, hourOfDay, minute);
	}

	@Override
	protected void onDateSetImpl(int index, int year, int monthOfYear, int dayOfMonth) {
		if (Log.IS_LOG) Log.i(TAG, "onDateSetImpl index=" + index + " " + dayOfMonth + "." + monthOfYear + "." + year);

		if (index == FROM_INDEX) {
			startTime.year = year;
			startTime.month = monthOfYear;
			startTime.monthDay = dayOfMonth;
			currentProfile.setStartDate(Utils.getDateString(dayOfMonth, monthOfYear, year));
		} else {
			endTime.year = year;
			endTime.month = monthOfYear;
			endTime.monthDay = dayOfMonth;
			currentProfile.setEndDate(Utils.getDateString(dayOfMonth, monthOfYear, year));
		}
		showDate();
	}

	/**
	 * Times saved by onSaveInstanceState win over the ones loaded with the profile.
	 */
	@Override
	protected void initDuration(Status status, Bundle savedInstanceState) {
		// After a recreation, the saved values go through onTimeSetImpl, which also rewrites the
		// profile's times. On first load, only the shown times are set, from what the profile
		// already holds.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_FROM_TIME)) {
			int[] from = savedInstanceState.getIntArray(KEY_FROM_TIME);
			int[] to = savedInstanceState.getIntArray(KEY_TO_TIME);
			onTimeSetImpl(FROM_INDEX, from[INDEX_HOUR], from[INDEX_MIN]);
			onTimeSetImpl(TO_INDEX, to[INDEX_HOUR], to[INDEX_MIN]);
		} else {
			initSavedStatusTime(FROM_INDEX, startTime.hour, startTime.minute);
			initSavedStatusTime(TO_INDEX, endTime.hour, endTime.minute);
		}
		showDate();
		// The box is found here, not in initTimeButtonListeners, so saveProfile depends on
		// initDuration having run first.
		_need_alarm = (CheckBox) findViewById(R.id.need_alarm);
		_need_alarm.setVisibility(UiConst.getCanSetAlarm(_context) ? View.VISIBLE : View.GONE);
		_need_alarm.setChecked(currentProfile.getHasAlarm());
	}

	@Override
	protected void saveProfile() {
		// Without the bought feature, the alarm is saved as off even if the box or the profile had
		// it on.
		currentProfile.setHasAlarm(UiConst.getCanSetAlarm(_context) && _need_alarm.isChecked());
		super.saveProfile();
	}

	@Override
	protected void showDate() {
		_date_buttons[FROM_INDEX].setText(getDateText(startTime.monthDay, startTime.month, startTime.year));
		_date_buttons[TO_INDEX].setText(getDateText(endTime.monthDay, endTime.month, endTime.year));
	}

	protected String getDateText(int monthDay, int month, int year) {
		// Hour and minute are 0 because only the date part is shown, in the device's date format.
		return DateFormat.getDateFormat(_context).format(Utils.getDate(0, 0, monthDay, month, year));
	}

	/**
	 * By date the end must come after the start; by time or week days the range may pass midnight.
	 */
	@Override
	protected boolean cheakBeforeSave(Status shownStatus) {
		if (currentProfile.getSenderType() == 1) {
			// Example: a start of 10:00 and an end of 09:00 on the same day gives end < start.
			// Equal times also fail, so a zero-length range is refused.
			long start = Utils.getDate(startTime.hour, startTime.minute, startTime.monthDay, startTime.month, startTime.year).getTime();
			long end = Utils.getDate(endTime.hour, endTime.minute, endTime.monthDay, endTime.month, endTime.year).getTime();
			if (end <= start) {
				if (Log.IS_LOG) Log.i(TAG, "cheakBeforeSave end is not after start");
				showMessageDialog(86, R.string.warning, R.string.set_status_end_before_start);
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onEmptyStatusList() {
		openEditStatusForAdd();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Each array is {hour, minute} taken from hour_min; initDuration reads them back under the
		// same keys.
		outState.putIntArray(KEY_FROM_TIME, new int[] { hour_min[FROM_INDEX][INDEX_HOUR], hour_min[FROM_INDEX][INDEX_MIN] });
		outState.putIntArray(KEY_TO_TIME, new int[] { hour_min[TO_INDEX][INDEX_HOUR], hour_min[TO_INDEX][INDEX_MIN] });
	}
}
