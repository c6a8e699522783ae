/*
 * Builds a three-button alert around an inflated layout that holds a "don't show" checkbox. Each
 * button first stores the checkbox choice through SettingsHandler. The buy and invite buttons then
 * report their type to the target fragment through its onActivityResult, while the later button
 * only closes the dialog. The dialog has no other way to return a result, so a caller must set a
 * target fragment and request code before showing it to receive the choice.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

/**
 * Offers to remove the ads: buy it (remove_adds_type 100) or invite friends (200). The choice goes
 * to the target fragment with its request code; "don't show again" stops the reminder.
 */
public class RemoveAddsDialog extends DialogFragment {

	private static final String TAG = "RemoveAddsDialog";

	public static final String EXTRA_REMOVE_ADDS_TYPE = "remove_adds_type";
	public static final int TYPE_BUY = 100;
	public static final int TYPE_INVITE = 200;

	/**
	 * Set in onCreateDialog; saveDontShow allows it to be null.
	 */
	private CheckBox _dontShow;

	public RemoveAddsDialog() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.remove_adds_dialog, null);
		_dontShow = (CheckBox) view.findViewById(R.id.dont_show_cb);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.remove_ads_title);
		builder.setView(view);
		builder.setPositiveButton(R.string.btn_remove_ads, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveDontShow();
				sendResult(TYPE_BUY);
			}
		});
		builder.setNeutralButton(R.string.btn_invite_friends, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveDontShow();
				sendResult(TYPE_INVITE);
			}
		});
		builder.setNegativeButton(R.string.btn_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveDontShow();
			}
		});
		return builder.create();
	}

	private void sendResult(int type) {
		if (Log.IS_LOG) Log.i(TAG, "sendResult type=" + type);
		Fragment target = getTargetFragment();
		if (target != null) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_REMOVE_ADDS_TYPE, type);
			// Called directly rather than through the framework, so the target gets the result at
			// once, during the click. With no target, the choice is only logged.
			target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
		}
	}

	private void saveDontShow() {
		// Writes only when the box is ticked, so an unticked box never clears an earlier "don't
		// show". The write is skipped if the fragment has no activity.
		if (_dontShow != null && _dontShow.isChecked() && getActivity() != null) {
			SettingsHandler.getInstance(getActivity())
					.saveInSettings(SettingsHandler.DONT_SHOW_REMOVE_ADDS_REMINDER, true, true);
		}
	}
}
