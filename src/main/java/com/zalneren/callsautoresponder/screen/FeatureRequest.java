/*
 * A feedback form that checks its three fields, builds one space-separated text and passes it to
 * ServerRequestService, which sends it as a message of the type getMessageType returns; the form
 * then closes. The protected getters supply the title, hint, message type and description key, so
 * a subclass can reuse the whole form by overriding them.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

/**
 * A feedback form (name, email, text) sent to the server as a "feature" message. BugReport sends
 * the same form as a "bug".
 */
public class FeatureRequest extends BaseActivity {
	private static final String TAG = "FeatureRequest";

	private EditText _userName;
	private EditText _userEmail;
	private EditText _description;

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		setContentView(R.layout.feedback_form);
		initToolBar(getTitleResId(), R.drawable.ic_home_white, false);

		_userName = (EditText) findViewById(R.id.feedback_user_name);
		_userEmail = (EditText) findViewById(R.id.feedback_user_email);
		_description = (EditText) findViewById(R.id.feedback_description);
		// The hint comes from a getter so a subclass can show its own.
		_description.setHint(getDescriptionHintResId());

		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		return true;
	}

	protected int getTitleResId() {
		return R.string.menu_request_feature;
	}

	protected int getDescriptionHintResId() {
		return R.string.feedback_feature_hint;
	}

	/**
	 * The message type the server gets.
	 */
	protected String getMessageType() {
		return "feature";
	}

	/**
	 * The key of the description in the sent text.
	 */
	protected String getDescriptionKey() {
		// Includes the equals sign, because send appends the description straight after it.
		return "featureDescription=";
	}

	/**
	 * All three fields are required, as in About's bug report.
	 */
	private void send() {
		String userName = _userName.getText().toString();
		String userEmail = _userEmail.getText().toString();
		String description = _description.getText().toString();
		if (Log.IS_LOG) Log.i(TAG, "send " + getMessageType() + " userName=" + userName + " userEmail=" + userEmail);

		// If any field is empty, an error dialog with id 84 is shown and the form stays open with
		// its text.
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userEmail) || TextUtils.isEmpty(description)) {
			showMessageDialog(84, R.string.error, R.string.missing_debug_data);
			return;
		}

		StringBuilder text = new StringBuilder();
		// E.g. name N, email E and description D give "appVersion=V userName=N userEmail=E
		// featureDescription=D ", each pair followed by one space, where V is the application's
		// version.
		text.append("appVersion=").append(CallsAutoresponderApplication.getVersion(_context)).append(" ");
		text.append("userName=").append(userName).append(" ");
		text.append("userEmail=").append(userEmail).append(" ");
		text.append(getDescriptionKey()).append(description).append(" ");
		ServerRequestService.sendMessageToServer(_context, getMessageType(), text.toString());

		Toast.makeText(_context, R.string.feedback_sent, Toast.LENGTH_SHORT).show();
		// The toast and the close follow straight after the text is handed to the service.
		finish();
	}
}
