package com.zalneren.callsautoresponder.screen;

import com.zalneren.callsautoresponderlib.R;

/**
 * The feedback form sent to the server as a "bug" message.
 */
public class BugReport extends FeatureRequest {

	@Override
	protected int getTitleResId() {
		return R.string.menu_bug_report;
	}

	@Override
	protected int getDescriptionHintResId() {
		return R.string.label_bug_description;
	}

	@Override
	protected String getMessageType() {
		return "bug";
	}

	@Override
	protected String getDescriptionKey() {
		return "bugDescription=";
	}
}
