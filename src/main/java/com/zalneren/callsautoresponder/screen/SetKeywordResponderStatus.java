package com.zalneren.callsautoresponder.screen;

import com.zalneren.callsautoresponderlib.R;

/**
 * Sets the time of a keyword responder status (type 3): from and to, as the responder does.
 */
public class SetKeywordResponderStatus extends SetResponderStatus {

	@Override
	protected int getType() {
		// Type 3 uses the responder's buttons, checks and saving; only the title differs.
		return 3;
	}

	@Override
	protected int getTitleTextResId() {
		return R.string.set_keyword_status_title;
	}
}
