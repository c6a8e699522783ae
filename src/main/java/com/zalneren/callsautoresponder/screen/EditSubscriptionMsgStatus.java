package com.zalneren.callsautoresponder.screen;

/**
 * Edits the subscription message statuses (type 4) on the shared edit_status layout.
 */
public class EditSubscriptionMsgStatus extends EditStatus {

	/**
	 * Type 4, the subscription message statuses; each subclass returns its own.
	 */
	@Override
	protected int getType() {
		return 4;
	}

	/**
	 * No signature option is built for this type; the signature is always saved off.
	 */
	@Override
	protected boolean hasAddSignature() {
		return false;
	}
}
