package com.zalneren.callsautoresponder.screen;

/**
 * Edits the sender statuses (type 2) on the shared edit_status layout.
 */
public class EditSenderStatus extends EditStatus {

	/**
	 * Type 2, the sender statuses; each subclass returns its own type.
	 */
	@Override
	protected int getType() {
		return 2;
	}

	/**
	 * No signature option is built for this type; the signature is always saved off.
	 */
	@Override
	protected boolean hasAddSignature() {
		return false;
	}
}
