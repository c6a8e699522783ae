/*
 * Screen with three buttons: two open a contact-list editor for the status received in the intent,
 * and one closes the screen. The status id is read once in initialization. It is forwarded with a
 * list type, 1 for EditContactList and 2 for PersonalizedContactList, so the opened screen knows
 * which status and which list to edit.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponderlib.R;

/**
 * Opens the reply lists of one status ("status_id"): the emergency list and the personalised list.
 */
public class ReplayStatusListsEditor extends BaseActivity {

	private int _status_id;

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		// Without the extra, the id is -1 and is forwarded as it is.
		_status_id = getIntent().getIntExtra(UiConst.EXTRA_STATUS_ID, -1);

		setContentView(R.layout.replay_status_lists_editor);
		initToolBar(R.string.replay_lists_title, R.drawable.ic_home_white, false);

		findViewById(R.id.btn_emergency_list).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openList(EditContactList.class, 1);
			}
		});
		findViewById(R.id.btn_personalized_list).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openList(PersonalizedContactList.class, 2);
			}
		});
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		return true;
	}

	private void openList(Class<?> listClass, int listType) {
		Intent intent = new Intent(_context, listClass);
		intent.putExtra(UiConst.EXTRA_STATUS_ID, _status_id);
		intent.putExtra(UiConst.LIST_TYPE, listType);
		startActivity(intent);
	}
}
