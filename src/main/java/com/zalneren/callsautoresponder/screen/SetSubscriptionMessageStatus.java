package com.zalneren.callsautoresponder.screen;

import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponderlib.R;

/**
 * Sets the time of a subscription message status (type 4): one send time, as the sender does.
 */
public class SetSubscriptionMessageStatus extends SetSenderStatus {

	@Override
	protected int getType() {
		// Status type 4 marks a subscription message; everything else about the screen comes from
		// SetSenderStatus.
		return 4;
	}

	@Override
	protected int getTitleTextResId() {
		return R.string.set_subscription_msg_status_title;
	}

	/**
	 * The message goes to the subscribers of the status's offer, not to a recipient list, so there
	 * is nothing more to check here.
	 */
	@Override
	protected boolean cheakBeforeSave(Status shownStatus) {
		return true;
	}
}
