/*
 * Dialog hosted by a SetProfile activity. Both buttons first store the "don't remind" choice. OK
 * then asks the activity to activate the profile, and cancel asks it to refresh. A dismissal by
 * back press or outside touch also refreshes. The activity comes from the constructor or, after
 * the fragment is re-created through the empty constructor, from getActivity().
 */
package com.zalneren.callsautoresponder.screen.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.screen.SetProfile;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

/**
 * Reminder shown before a responder profile with silent mode is turned on. OK activates the
 * profile, cancel leaves it off; "don't remind me" stops the reminder.
 */
public class SetStatusDialog extends DialogFragment {

	private static final String TAG = "SetStatusDialog";

	private SetProfile _setProfile;
	private CheckBox _dontRemind;

	/** Used by the fragment manager when it re-creates the dialog. */
	public SetStatusDialog() {
	}

	public SetStatusDialog(Context context, SetProfile setProfile) {
		_setProfile = setProfile;
	}

	private SetProfile getSetProfile() {
		if (_setProfile == null) {
			// Filled lazily after re-creation; the cast throws ClassCastException if the host
			// activity is not a SetProfile.
			_setProfile = (SetProfile) getActivity();
		}
		return _setProfile;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.set_status_dialog, null);
		_dontRemind = (CheckBox) view.findViewById(R.id.dont_remind_cb);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.set_status_dialog_title);
		builder.setView(view);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveDontRemind();
				SetProfile setProfile = getSetProfile();
				if (Log.IS_LOG) Log.i(TAG, "confirm -> activateProfile");
				// Only a false result from activateProfile triggers a refresh, so the list again
				// shows the profile's real state; on true nothing more is done here.
				if (setProfile != null && !setProfile.activateProfile()) {
					setProfile.refresh();
				}
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveDontRemind();
				refreshProfiles();
			}
		});
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		refreshProfiles();
	}

	/** The profile stays off: the list shows it off again. */
	private void refreshProfiles() {
		if (Log.IS_LOG) Log.i(TAG, "cancel -> refresh");
		SetProfile setProfile = getSetProfile();
		if (setProfile != null) {
			setProfile.refresh();
		}
	}

	private void saveDontRemind() {
		// Only a checked box is written; leaving it unchecked never clears a true saved earlier.
		// The getActivity check skips the save when the fragment is detached.
		if (_dontRemind != null && _dontRemind.isChecked() && getActivity() != null) {
			SettingsHandler.getInstance(getActivity())
					.saveInSettings(SettingsHandler.DONT_SHOW_SET_STATUS_REMINDER, true, true);
		}
	}
}
