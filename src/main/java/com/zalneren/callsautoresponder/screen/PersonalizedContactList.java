package com.zalneren.callsautoresponder.screen;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.EditText;

import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

/**
 * The personalised list of a status (list type 2): each contact gets its own message, stored in
 * the messages table and linked through the contact row's message id. Tapping a contact edits
 * its message.
 */
public class PersonalizedContactList extends EditContactList {
	private static final String TAG = "PersonalizedContactList";

	/**
	 * Message type of a personalised message: SMS text.
	 */
	private static final int MESSAGE_TYPE_TEXT = 1;

	@Override
	protected int getDefaultListType() {
		return 2;
	}

	@Override
	protected int getTitleResId() {
		return R.string.label_personalized_list;
	}

	/**
	 * The contact is added only once its message is entered.
	 */
	@Override
	protected void onContactPicked(final String lookup, final String displayName) {
		// The contact is added only when a non-empty message is saved. Cancelling adds nothing.
		showContactMessageDialog(displayName, null, new OnMessageEntered() {
			@Override
			public void onMessage(String text) {
				// The message is inserted first, because its id is stored in the contact row.
				long messageId = _dbHelper.getMessagesTbl().insertMessage(MESSAGE_TYPE_TEXT, text, _status_id);
				if (Log.IS_LOG) Log.i(TAG, "add contact " + displayName + " messageId=" + messageId);
				_dbHelper.getContactListsTbl().addContact(_status_id, _list_type, lookup, displayName, (int) messageId);
				initList(null);
			}
		});
	}

	@Override
	protected void onListItemClick() {
		// No match (for example selectedItemId -1) opens nothing.
		final ContactData contact = getContactById(selectedItemId);
		if (contact == null) {
			return;
		}
		showContactMessageDialog(contact.getDisplayName(), contact.get_personilizedMessage(), new OnMessageEntered() {
			@Override
			public void onMessage(String text) {
				if (Log.IS_LOG) Log.i(TAG, "update message " + contact.getMessageId());
				_dbHelper.getMessagesTbl().updateMessage(contact.getMessageId(), MESSAGE_TYPE_TEXT, text);
				initList(null);
			}
		});
	}

	/**
	 * The messages of the deleted contacts are deleted with them.
	 */
	@Override
	protected boolean processDelete() {
		// The messages are deleted before super removes the contacts and reloads _contacts. After
		// that, getContactById would no longer find them.
		for (Long id : deleteList) {
			ContactData contact = getContactById(id);
			if (contact != null) {
				_dbHelper.getMessagesTbl().deleteMessage(contact.getMessageId());
			}
		}
		return super.processDelete();
	}

	private ContactData getContactById(long id) {
		for (ContactData contact : _contacts) {
			if (contact.getId() == id) {
				return contact;
			}
		}
		return null;
	}

	/**
	 * Asks for the message of one contact; an empty text is not taken.
	 */
	private void showContactMessageDialog(String displayName, String text, final OnMessageEntered listener) {
		final EditText input = new EditText(_context);
		input.setHint(R.string.label_message);
		// The text is null for a new contact and the current message when editing.
		input.setText(text);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.personalized_message_title);
		builder.setMessage(displayName);
		builder.setView(input);
		builder.setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String message = input.getText().toString();
				// An empty text calls no listener; the dialog closes and nothing changes.
				if (!TextUtils.isEmpty(message)) {
					listener.onMessage(message);
				}
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private interface OnMessageEntered {
		void onMessage(String text);
	}
}
