/*
 * Fills one bonus sentence from three formatted values and wires an invite button and a close
 * button; the invite button calls onInviteClicked.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponderlib.R;

/**
 * Tells the keyword bonus for invitations and opens the invite flow.
 */
public class RewardsKeywords extends BaseActivity {

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		setContentView(R.layout.rewards_keywords);
		initToolBar(R.string.label_rewards_keywords, R.drawable.ic_home_white, false);

		// The format resource takes its arguments in this order: the sender's keyword count, the
		// bonus period, then the receiver's keyword count. Reordering the arguments below changes
		// the sentence.
		String period = UiUtils.getMonthesPeriodString(_context, UiConst.KEYWORD_INVITE_BONUS_PERIOD);
		String sendBonus = UiUtils.getKeywordsCountString(_context, UiConst.KEYWORD_SEND_INVITE_BONUS_COUNT);
		String receiveBonus = UiUtils.getKeywordsCountString(_context, UiConst.KEYWORD_RECEIVE_INVITE_BONUS_COUNT);

		TextView bonusText = (TextView) findViewById(R.id.invite_bonus_text);
		bonusText.setText(getString(R.string.rewards_invite_bonus, sendBonus, period, receiveBonus));

		findViewById(R.id.btn_invite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onInviteClicked();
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
}
