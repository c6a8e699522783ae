package com.zalneren.callsautoresponder.screen;

/**
 * Edits the responder statuses (type 1) on the shared edit_status layout.
 */
public class EditResponderStatus extends EditStatus {

	/**
	 * Type 1, the responder statuses; each subclass returns its own type.
	 */
	@Override
	protected int getType() {
		return 1;
	}

	/**
	 * No signature option is built for this type; the signature is always saved off.
	 */
	@Override
	protected boolean hasAddSignature() {
		return false;
	}
}
