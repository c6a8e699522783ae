package com.zalneren.callsautoresponder.screen;

/**
 * Edits the keyword responder statuses (type 3) on the shared edit_status layout.
 */
public class EditKeywordRespStatus extends EditStatus {

	/**
	 * Type 3, the keyword responder statuses; each subclass returns its own.
	 */
	@Override
	protected int getType() {
		return 3;
	}

	/**
	 * No signature option is built for this type; the signature is always saved off.
	 */
	@Override
	protected boolean hasAddSignature() {
		return false;
	}
}
