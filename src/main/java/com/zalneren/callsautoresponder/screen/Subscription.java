/*
 * Builds a form of three sections over the general subscription table and fills every field from
 * one read of that table. All sections but the one named by "open_type" are hidden. On save it
 * writes back only the visible sections. Both showSection and save use the same isShown test, so
 * display and write stay in step and a hidden text is never overwritten by whatever its hidden
 * field holds.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zalneren.callsautoresponder.data.GeneralSubscriptionData;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.GeneralSubscriptionTbl;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * Edits the general subscription texts: 4 the legal text, 5 the signature, 7 the privacy policy
 * message and its link. The int extra "open_type" shows only that text; without it all are shown.
 */
public class Subscription extends BaseActivity {
	private static final String TAG = "Subscription";

	private int _openType;
	private EditText _legalText;
	private EditText _signature;
	private EditText _privacyPolicyMsg;
	private EditText _privacyPolicyLink;

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		// -1 is the default when no extra is given, and isShown treats any negative value as "show
		// every section".
		_openType = getIntent().getIntExtra("open_type", -1);
		if (Log.IS_LOG) Log.i(TAG, "initialization open_type=" + _openType);

		setContentView(R.layout.subscription);
		initToolBar(R.string.menu_subscription, R.drawable.ic_home_white, false);

		_legalText = (EditText) findViewById(R.id.legal_text);
		_signature = (EditText) findViewById(R.id.signature);
		_privacyPolicyMsg = (EditText) findViewById(R.id.privacy_policy_msg);
		_privacyPolicyLink = (EditText) findViewById(R.id.privacy_policy_link);

		showSection(R.id.legal_text_layout, GeneralSubscriptionTbl.TYPE_LEGAL_TEXT);
		showSection(R.id.signature_layout, GeneralSubscriptionTbl.TYPE_SIGNATURE);
		showSection(R.id.privacy_policy_layout, GeneralSubscriptionTbl.TYPE_PRIVACY_POLICY);

		// Every field is filled, hidden ones too, because visibility alone does not decide what is
		// saved; save checks isShown again before writing.
		ArrayList<GeneralSubscriptionData> list = getGeneralSubscriptionTbl().getSubscriptions(-1);
		_legalText.setText(GeneralSubscriptionData.getMessageByType(list, GeneralSubscriptionTbl.TYPE_LEGAL_TEXT));
		_signature.setText(GeneralSubscriptionData.getMessageByType(list, GeneralSubscriptionTbl.TYPE_SIGNATURE));
		_privacyPolicyMsg.setText(GeneralSubscriptionData.getMessageByType(list, GeneralSubscriptionTbl.TYPE_PRIVACY_POLICY));
		// The privacy policy row keeps its link in the keyword column, so this field reads the
		// keyword while the one above reads the message of the same row.
		_privacyPolicyLink.setText(GeneralSubscriptionData.getKeywordByType(list, GeneralSubscriptionTbl.TYPE_PRIVACY_POLICY));

		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The table is written before the screen closes, while the cancel button closes
				// without any write.
				save();
				finish();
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

	private GeneralSubscriptionTbl getGeneralSubscriptionTbl() {
		return DbHandler.getInstance(_context).getGeneralSubscriptionTbl();
	}

	private boolean isShown(int type) {
		// With open_type 5 only type 5 passes; with -1 all three pass. An open_type that matches
		// none of the three types hides every section, and save then writes nothing.
		return _openType < 0 || _openType == type;
	}

	private void showSection(int layoutId, int type) {
		findViewById(layoutId).setVisibility(isShown(type) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Saves the shown texts only.
	 */
	private void save() {
		GeneralSubscriptionTbl tbl = getGeneralSubscriptionTbl();
		if (isShown(GeneralSubscriptionTbl.TYPE_LEGAL_TEXT)) {
			// Legal text and signature have no keyword, so "" is passed as the third value.
			tbl.updateSubscription(GeneralSubscriptionTbl.TYPE_LEGAL_TEXT, _legalText.getText().toString(), "");
		}
		if (isShown(GeneralSubscriptionTbl.TYPE_SIGNATURE)) {
			tbl.updateSubscription(GeneralSubscriptionTbl.TYPE_SIGNATURE, _signature.getText().toString(), "");
		}
		if (isShown(GeneralSubscriptionTbl.TYPE_PRIVACY_POLICY)) {
			tbl.updateSubscription(GeneralSubscriptionTbl.TYPE_PRIVACY_POLICY, _privacyPolicyMsg.getText().toString(),
					_privacyPolicyLink.getText().toString());
		}
		if (Log.IS_LOG) Log.i(TAG, "save open_type=" + _openType);
	}
}
