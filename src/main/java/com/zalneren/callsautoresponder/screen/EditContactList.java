/*
 * Shows the contacts of one status's list and lets the user add and remove them. initialization
 * reads the status id and list type from the intent, builds the views and adapter, loads the rows
 * with initList, and only then calls the parent's initialization, which needs the adapter in
 * place. Adding goes through the system contact picker: onActivityResult reads the picked contact,
 * and onContactPicked stores it and reloads. Deletion uses the inherited delete mode, where
 * checkDeleteItem keeps deleteList and processDelete removes those rows. Subclasses change the
 * list type, the title and what a pick or a tap does.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * Lists the contacts of one status's contact list ("status_id", "list_type": 1 emergency, 3 sender
 * recipients), adds contacts picked from the phone's contacts and deletes checked ones through the
 * inherited delete mode. It always returns RESULT_OK, so the caller recounts its lists.
 */
public class EditContactList extends ListSelectedActivity {
	private static final String TAG = "EditContactList";

	/**
	 * Marks the picker's result in onActivityResult; other request codes go to the parent.
	 */
	protected static final int PICK_CONTACT_REQUEST_CODE = 21;

	protected DbHandler _dbHelper;
	protected int _status_id;
	protected int _list_type;
	/**
	 * The rows last loaded by initList; getSelectedAllIds and subclasses look contacts up in it.
	 */
	protected ArrayList<ContactData> _contacts = new ArrayList<ContactData>();

	private ListView _contactList;
	private Button _addButton;
	private Button _closeButton;
	private View _mainButtonView;

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		_dbHelper = DbHandler.getInstance(_context);

		Intent intent = getIntent();
		// -1 when the caller gives no status id.
		_status_id = intent.getIntExtra(UiConst.EXTRA_STATUS_ID, -1);
		// Without the extra, the list type comes from getDefaultListType, which subclasses
		// override.
		_list_type = intent.getIntExtra(UiConst.LIST_TYPE, getDefaultListType());

		if (Log.IS_LOG) Log.i(TAG, "initialization status_id=" + _status_id + " list_type=" + _list_type);

		setContentView(R.layout.edit_contact_list);
		initToolBar(getTitleResId(), R.drawable.ic_home_white, true);

		_contactList = (ListView) findViewById(R.id.contact_list);
		_addButton = (Button) findViewById(R.id.add_contact);
		_closeButton = (Button) findViewById(R.id.btn_close);
		_mainButtonView = findViewById(R.id.main_button_layout);

		// The parent's row adapter draws the delete checkbox from deleteList and finds row ids
		// through getItemId.
		_selectedListAdapter = new MyArrayAdapter(this, getItemResourceId());
		_contactList.setAdapter(_selectedListAdapter);
		_contactList.setOnItemClickListener(new SelectItemOnClick());
		_contactList.setEmptyView(findViewById(R.id.empty_list));

		initList(savedInstanceState);

		_addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) Log.i(TAG, "onClick add contact");
				Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(pick, PICK_CONTACT_REQUEST_CODE);
			}
		});

		_closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Called last, because the parent's initialization calls setAdapter and restores the
		// delete mode, which needs the adapter built and filled above.
		super.initialization(savedInstanceState);
		return true;
	}

	protected int getDefaultListType() {
		return 1;
	}

	protected int getTitleResId() {
		// Type 3 gets the recipients title; every other type, 1 included, gets the emergency list
		// title.
		return _list_type == 3 ? R.string.label_recipients : R.string.label_emergency_list;
	}

	/**
	 * Reloads the list's contacts from the database into the adapter.
	 */
	protected void initList(Bundle savedInstanceState) {
		_contacts = _dbHelper.getContactListsTbl().getContactList(_status_id, _list_type);
		// When savedInstanceState is given, the selected row id also comes back from it.
		initList(savedInstanceState, _contacts);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_CONTACT_REQUEST_CODE) {
			if (Log.IS_LOG) Log.i(TAG, "onActivityResult pick contact resultCode=" + resultCode);
			// A cancelled pick, or a result without a contact URI, adds nothing.
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				readPickedContact(data.getData());
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Reads the lookup key and the display name of the picked contact and hands them on.
	 */
	private void readPickedContact(Uri contactUri) {
		String lookup = null;
		String displayName = null;
		Cursor c = getContentResolver().query(contactUri,
				new String[] { ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
		if (c != null) {
			try {
				// Only the first row is read; an empty cursor leaves lookup null, so no contact is
				// added.
				if (c.moveToFirst()) {
					lookup = c.getString(0);
					displayName = c.getString(1);
				}
			} finally {
				c.close();
			}
		}
		if (Log.IS_LOG) Log.i(TAG, "readPickedContact lookup=" + lookup + " displayName=" + displayName);
		if (lookup != null) {
			onContactPicked(lookup, displayName);
		}
	}

	protected void onContactPicked(String lookup, String displayName) {
		// -1 is passed as the message id; the personalised list subclass overrides this method and
		// passes the id of its own message.
		_dbHelper.getContactListsTbl().addContact(_status_id, _list_type, lookup, displayName, -1);
		initList(null);
	}

	@Override
	public void finish() {
		setResult(RESULT_OK);
		super.finish();
	}

	/**
	 * Empty: the adapter is already set in initialization.
	 */
	@Override
	protected void setAdapter() {
	}

	/**
	 * Empty: tapping a row outside the delete mode does nothing in this list.
	 */
	@Override
	protected void onListItemClick() {
	}

	@Override
	protected ArrayList<Long> getSelectedAllIds() {
		// The ids of all loaded contacts, in list order.
		ArrayList<Long> ids = new ArrayList<Long>();
		for (ContactData contact : _contacts) {
			ids.add(contact.getId());
		}
		return ids;
	}

	@Override
	protected void reQuery() {
		initList(null);
	}

	@Override
	protected boolean processDelete() {
		if (Log.IS_LOG) Log.i(TAG, "processDelete");
		_dbHelper.getContactListsTbl().deleteContacts(deleteList);
		// The selected row may be among the deleted ones, so the selection is cleared before the
		// reload.
		selectedItemId = -1;
		initList(null);
		return true;
	}

	@Override
	protected void checkDeleteItem(int position, boolean isChecked) {
		long itemId = _selectedListAdapter.getItemId(position);
		if (Log.IS_LOG) Log.i(TAG, "checkDeleteItem position=" + position + " isChecked=" + isChecked + " itemId=" + itemId);
		// getItemId gives -1 for rows that are neither BlockData nor ContactData, and those never
		// go into deleteList.
		if (itemId >= 0) {
			if (isChecked) {
				// The contains check keeps each id in deleteList at most once.
				if (!deleteList.contains(itemId)) {
					deleteList.add(itemId);
				}
			} else {
				// Removes the id by value, not by list position.
				deleteList.remove(Long.valueOf(itemId));
			}
		}
	}

	@Override
	protected void onTurnDeleteMode(boolean toOn) {
		super.onTurnDeleteMode(toOn);
		// The add and close buttons are hidden while the delete mode is on and come back when it
		// ends.
		_mainButtonView.setVisibility(toOn ? View.GONE : View.VISIBLE);
	}

	@Override
	protected boolean isDeleteAvailable() {
		return true;
	}

	@Override
	protected int getItemResourceId() {
		return R.layout.simple_deleted_list_item;
	}
}
