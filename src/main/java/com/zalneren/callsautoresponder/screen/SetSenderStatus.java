/*
 * Fills the hooks of SetStatus for a status set to a single moment: one time button and one date
 * button, both bound to startTime. Each picker callback writes its value to startTime and endTime
 * and to both profile strings. cheakBeforeSave refuses to save while the status has no recipients
 * and offers to edit the status instead.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Button;

import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

/**
 * Sets the time of a sender status (type 2): one send time, and one send date when it runs by
 * date. The end is always the same as the start.
 */
public class SetSenderStatus extends SetStatus {
	private static final String TAG = "SetSenderStatus";

	/**
	 * Index into _time_buttons and hour_min.
	 */
	protected static final int SEND_INDEX = 0;

	protected Button _date_button;

	@Override
	protected int getType() {
		return 2;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.set_sender_status;
	}

	@Override
	protected int getTitleTextResId() {
		return R.string.set_sender_status_title;
	}

	@Override
	protected void initTimeButtonListeners() {
		_time_buttons = new Button[1];
		_time_buttons[SEND_INDEX] = (Button) findViewById(R.id.send_time);
		// The index is passed, but onTimeSetImpl ignores it because there is only one time.
		_time_buttons[SEND_INDEX].setOnClickListener(new TimeClickListener(this, SEND_INDEX, startTime));

		_date_button = (Button) findViewById(R.id.send_date_btn);
		_date_button.setOnClickListener(new DayClickListener(this, SEND_INDEX, startTime));
	}

	@Override
	protected void onTimeSetImpl(int index, int hourOfDay, int minute) {
		if (Log.IS_LOG) Log.i(TAG, "onTimeSetImpl " + hourOfDay + ":" + minute);

		startTime.hour = hourOfDay;
		startTime.minute = minute;
		endTime.hour = hourOfDay;
		endTime.minute = minute;
		// One string is built and given to both profile fields, so the two cannot differ.
		String time = Utils.getTimeString(hourOfDay, minute);
		currentProfile.setStartTime(time);
		currentProfile.setEndTime(time);
		initSavedStatusTime(SEND_INDEX, hourOfDay, minute);
	}

	@Override
	protected void onDateSetImpl(int index, int year, int monthOfYear, int dayOfMonth) {
		if (Log.IS_LOG) Log.i(TAG, "onDateSetImpl " + dayOfMonth + "." + monthOfYear + "." + year);

		startTime.year = year;
		startTime.month = monthOfYear;
		startTime.monthDay = dayOfMonth;
		endTime.year = year;
		endTime.month = monthOfYear;
		endTime.monthDay = dayOfMonth;
		String date = Utils.getDateString(dayOfMonth, monthOfYear, year);
		currentProfile.setStartDate(date);
		currentProfile.setEndDate(date);
		showDate();
	}

	/**
	 * The send time saved by onSaveInstanceState wins over the one loaded with the profile. The end
	 * is set to the start either way.
	 */
	@Override
	protected void initDuration(Status status, Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_FROM_TIME)) {
			int[] from = savedInstanceState.getIntArray(KEY_FROM_TIME);
			onTimeSetImpl(SEND_INDEX, from[INDEX_HOUR], from[INDEX_MIN]);
		} else {
			// Even on first load the time goes through onTimeSetImpl, so the profile's end time is
			// set to its start time here.
			onTimeSetImpl(SEND_INDEX, startTime.hour, startTime.minute);
		}
		// Only the in-memory end date is copied here; the profile's date strings change only in
		// onDateSetImpl.
		endTime.year = startTime.year;
		endTime.month = startTime.month;
		endTime.monthDay = startTime.monthDay;
		showDate();
	}

	@Override
	protected void showDate() {
		_date_button.setText(DateFormat.getDateFormat(_context).format(
				Utils.getDate(0, 0, startTime.monthDay, startTime.month, startTime.year)));
	}

	/**
	 * A sender status needs at least one recipient (contact list type 3); dialog 65 opens the
	 * status editor.
	 */
	@Override
	protected boolean cheakBeforeSave(Status shownStatus) {
		// Counted at each save attempt, so recipients added in the editor are seen on the next
		// try.
		int count = DbHandler.getInstance(_context).getContactListsTbl().getContactsCount(shownStatus.getId(), 3);
		if (Log.IS_LOG) Log.i(TAG, "cheakBeforeSave recipients=" + count);
		if (count == 0) {
			AlertDialogFragment.newInstance(65, R.string.warning, R.string.set_status_no_recipients, R.string.btn_edit, R.string.btn_cancel)
					.show(getSupportFragmentManager(), "alertdialog");
			// Returning false keeps the profile unsaved while the dialog is shown.
			return false;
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
		// Only the send time is kept, under the key that initDuration checks; the end is rebuilt
		// from it.
		outState.putIntArray(KEY_FROM_TIME, new int[] { hour_min[SEND_INDEX][INDEX_HOUR], hour_min[SEND_INDEX][INDEX_MIN] });
	}
}
