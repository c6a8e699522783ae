/*
 * Shows either a list of sending runs or the messages of one run, switching between them by hiding
 * one layout and showing the other. Rows come from SentListContentProvider's summary and details
 * URIs, are copied into RunData and DetailData, and are displayed through their toString.
 * _shownRun tells which view is active: refresh reloads both lists and reopens the same run by
 * profile and run id, and back returns from the messages to the runs. Resending goes through
 * StatusHandler, and the static refreshScreen lets other code reload the open screen from any
 * thread.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.callsautoresponder.db.SentListContentProvider;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the sending runs (one row per profile and run, with its message counts by sending state).
 * Tapping a run shows its messages; the failed ones can be sent again, all of a run or one by one.
 */
public class SentList extends BaseActivity {
	private static final String TAG = "SentList";

	/**
	 * The shown screen, refreshed by refreshScreen; null while none is open.
	 */
	private static SentList _instance;

	private ListView _runsList;
	private TextView _emptyList;
	private View _runsView;
	private View _detailsView;
	private TextView _detailsTitle;
	private ListView _detailsList;
	private Button _resendFailed;
	private ArrayAdapter<RunData> _runsAdapter;
	private ArrayAdapter<DetailData> _detailsAdapter;
	private String[] _stateNames;
	private DateFormat _dateFormat;
	/**
	 * The run whose messages are shown, or null while the runs are shown.
	 */
	private RunData _shownRun;

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		if (Log.IS_LOG) Log.i(TAG, "initialization");

		// Cleared in onDestroy; only while this field is set can refreshScreen reach this
		// activity.
		_instance = this;

		setContentView(R.layout.sent_list);
		initToolBar(R.string.menu_sent_list, R.drawable.ic_home_white, false);

		_stateNames = getResources().getStringArray(R.array.sending_state_names);
		_dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

		_runsView = findViewById(R.id.runs_layout);
		_runsList = (ListView) findViewById(R.id.sent_list);
		_emptyList = (TextView) findViewById(R.id.empty_list);
		_detailsView = findViewById(R.id.details_layout);
		_detailsTitle = (TextView) findViewById(R.id.details_title);
		_detailsList = (ListView) findViewById(R.id.details_list);
		_resendFailed = (Button) findViewById(R.id.btn_resend_failed);

		// With simple_list_item_1, ArrayAdapter shows each item's toString, so row text is built
		// in RunData.toString and DetailData.toString.
		_runsAdapter = new ArrayAdapter<RunData>(this, android.R.layout.simple_list_item_1, new ArrayList<RunData>());
		_runsList.setAdapter(_runsAdapter);
		_runsList.setEmptyView(_emptyList);
		_runsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showDetails(_runsAdapter.getItem(position));
			}
		});

		_detailsAdapter = new ArrayAdapter<DetailData>(this, android.R.layout.simple_list_item_1, new ArrayList<DetailData>());
		_detailsList.setAdapter(_detailsAdapter);
		_detailsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DetailData detail = _detailsAdapter.getItem(position);
				// Only failed messages react to a tap; a tap on any other message does nothing.
				if (detail.status == SendingMessagesTbl.STATUS_ERROR) {
					showResendOneDialog(detail);
				}
			}
		});

		_resendFailed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_shownRun != null) {
					if (Log.IS_LOG) Log.i(TAG, "resend run profileId=" + _shownRun.profileId + " runId=" + _shownRun.runId);
					// The list is not reloaded here; it changes only when refresh runs, for
					// example through refreshScreen.
					StatusHandler.resendErrorMessages(_context, _shownRun.profileId, _shownRun.runId);
				}
			}
		});

		refresh();
		return true;
	}

	/**
	 * Reloads the runs, and the shown run's messages if one is shown.
	 */
	protected void refresh() {
		if (Log.IS_LOG) Log.i(TAG, "refresh");

		ArrayList<RunData> runs = loadRuns();
		_runsAdapter.clear();
		_runsAdapter.addAll(runs);
		_runsAdapter.notifyDataSetChanged();

		// The shown run is looked up again in the fresh list by profile id and run id, because the
		// old RunData holds stale counts. For example, after a resend drops a run's error count to
		// 0, showDetails with the new row hides the resend button. If the run is no longer listed,
		// the screen falls back to the runs.
		if (_shownRun != null) {
			RunData shown = null;
			for (RunData run : runs) {
				if (run.profileId == _shownRun.profileId && run.runId == _shownRun.runId) {
					shown = run;
				}
			}
			if (shown == null) {
				showRuns();
			} else {
				showDetails(shown);
			}
		}
	}

	private ArrayList<RunData> loadRuns() {
		ArrayList<RunData> runs = new ArrayList<RunData>();
		// A null cursor gives an empty list, which the empty view then shows.
		Cursor c = getContentResolver().query(SentListContentProvider.CONTENT_URI, null, null, null, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					RunData run = new RunData();
					run.profileId = c.getLong(SentListContentProvider.INDEX_PROFILE_ID);
					run.runId = c.getInt(SentListContentProvider.INDEX_RUN_ID);
					run.name = c.getString(SentListContentProvider.INDEX_PROFILE_NAME);
					run.time = c.getLong(SentListContentProvider.INDEX_SENDING_TIME);
					// A state without messages comes back as NULL, read as 0.
					run.sending = c.getInt(SentListContentProvider.INDEX_SENDING_COUNT);
					run.sent = c.getInt(SentListContentProvider.INDEX_SENT_COUNT);
					run.error = c.getInt(SentListContentProvider.INDEX_ERROR_COUNT);
					run.cancelled = c.getInt(SentListContentProvider.INDEX_CANCEL_COUNT);
					run.inProcess = c.getInt(SentListContentProvider.INDEX_SENDING_PROCESS_COUNT);
					runs.add(run);
				}
			} finally {
				c.close();
			}
		}
		if (Log.IS_LOG) Log.i(TAG, "loadRuns count=" + runs.size());
		return runs;
	}

	private ArrayList<DetailData> loadDetails(RunData run) {
		ArrayList<DetailData> details = new ArrayList<DetailData>();
		// Profile id and run id go, in this order, as selection arguments with a null selection;
		// the provider decides how to use them.
		Cursor c = getContentResolver().query(SentListContentProvider.CONTENT_DETAILS_URI, null, null,
				new String[] { String.valueOf(run.profileId), String.valueOf(run.runId) }, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					DetailData detail = new DetailData();
					detail.id = c.getInt(SentListContentProvider.INDEX_DETAILS_ID);
					detail.profileId = c.getLong(SentListContentProvider.INDEX_DETAILS_PROFILE_ID);
					detail.time = c.getLong(SentListContentProvider.INDEX_DETAILS_SENDING_TIME);
					detail.status = c.getInt(SentListContentProvider.INDEX_DETAILS_STATUS);
					detail.phone = c.getString(SentListContentProvider.INDEX_DETAILS_CONT_NUMBER);
					details.add(detail);
				}
			} finally {
				c.close();
			}
		}
		if (Log.IS_LOG) Log.i(TAG, "loadDetails profileId=" + run.profileId + " runId=" + run.runId + " count=" + details.size());
		return details;
	}

	private void showDetails(RunData run) {
		// Called both from a tap and from refresh; in both cases the messages are reloaded from
		// the provider, not kept from before.
		_shownRun = run;
		_detailsTitle.setText(run.toString());
		_detailsAdapter.clear();
		_detailsAdapter.addAll(loadDetails(run));
		_detailsAdapter.notifyDataSetChanged();
		_resendFailed.setVisibility(run.error > 0 ? View.VISIBLE : View.GONE);
		_runsView.setVisibility(View.GONE);
		_detailsView.setVisibility(View.VISIBLE);
	}

	private void showRuns() {
		_shownRun = null;
		_detailsView.setVisibility(View.GONE);
		_runsView.setVisibility(View.VISIBLE);
	}

	private void showResendOneDialog(final DetailData detail) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sent_list_resend_title);
		builder.setMessage(R.string.sent_list_resend_one_msg);
		builder.setPositiveButton(R.string.btn_send, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (Log.IS_LOG) Log.i(TAG, "resend one id=" + detail.id);
				StatusHandler.resendOneErrorMessage(_context, detail.id, detail.profileId);
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * From a run's messages, back goes to the runs.
	 */
	@Override
	public void onBackPressed() {
		if (_shownRun != null) {
			showRuns();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Without this, the static field would keep the destroyed activity reachable.
		_instance = null;
		super.onDestroy();
	}

	/**
	 * Reloads the open screen on its UI thread; callers may run on any thread.
	 */
	public static void refreshScreen() {
		// Copied to a local so that onDestroy clearing the field between the check and the posted
		// run does no harm. The isFinishing check skips reloading a screen that is closing.
		final SentList instance = _instance;
		if (instance != null) {
			instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!instance.isFinishing()) {
						instance.refresh();
					}
				}
			});
		}
	}

	private String getStateName(int status) {
		// Status 1 maps to the first name. Example with three names: status 3 gives index 2, while
		// status 0 or 4 gives the number itself as text.
		return status >= 1 && status <= _stateNames.length ? _stateNames[status - 1] : String.valueOf(status);
	}

	private String formatTime(long time) {
		// A time of 0 or less shows as empty text.
		return time > 0 ? _dateFormat.format(new Date(time)) : "";
	}

	/**
	 * One summary row of SentListContentProvider.
	 */
	private class RunData {
		long profileId;
		int runId;
		String name;
		long time;
		int sending;
		int sent;
		int error;
		int cancelled;
		int inProcess;

		/**
		 * The class is inner rather than static so it can call formatTime and getString. The
		 * counts fill sent_list_counts in the order sending, sent, error, cancelled, in process.
		 */
		@Override
		public String toString() {
			return name + "\n" + formatTime(time) + "\n"
					+ getString(R.string.sent_list_counts, sending, sent, error, cancelled, inProcess);
		}
	}

	/**
	 * One message of a run.
	 */
	private class DetailData {
		int id;
		long profileId;
		long time;
		int status;
		String phone;

		@Override
		public String toString() {
			// Shows the phone, the state name, then the time; a null phone prints as "null".
			return phone + "\n" + getStateName(status) + "  " + formatTime(time);
		}
	}
}
