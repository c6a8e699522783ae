/*
 * Lists the blocked numbers and number ranges stored for one status id, and lets the user add or
 * delete them. The status id comes from the launching intent and keys every database read, insert
 * and id query. Adding goes from the add button to a dialog that picks number or range, then
 * setShowState reveals the matching input panel, and the panel's add button formats the input,
 * inserts it and reloads the list. Deleting goes through the base class's delete mode:
 * checkDeleteItem collects ids in deleteList and processDelete removes them from the database
 * before reloading.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class BlockList extends ListSelectedActivity {

	private static final String TAG = "BlockList";

	/**
	 * Panel states for setShowState; each one shows exactly one of the main buttons, the number
	 * panel or the range panel.
	 */
	private static final int SHOW_MAIN_VIEW = 1;
	private static final int SHOW_ADD_NUMBER = 2;
	private static final int SHOW_ADD_RANGE = 3;

	/**
	 * Must be set before initList runs, because every list load and insert goes through it.
	 */
	private DbHandler _dbHelper;
	/**
	 * Defaults to 0 when the intent has no status extra; a wrong id shows and edits another
	 * status's list.
	 */
	private int _status_id;

	private 	EditText _block_number;
	private 	EditText _start_block_range;
	private 	EditText _end_block_range;
	private 	Button _addToBlockList;
	private 	Button _addNumber;
	private 	Button _addRange;
	private 	Button _cancelAddNumber;
	private 	Button _cancelAddRange;
	private 	Button _cancelButton;
	private 	ListView _blockList;
	/**
	 * Position picked in the block-type dialog; 0 means a single number, and any other position
	 * means a range. Each dialog starts it at 0, the preselected item.
	 */
	private		int   _coosed_state;

	private 	View _addBlockNumberView;
	private 	View _addBlockRangeView;
	private 	View _mainButtonView;

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		_dbHelper = DbHandler.getInstance(_context);

		setContentView(R.layout.block_list);
		initToolBar(R.string.block_list, R.drawable.ic_home_white, true);

		_status_id =  getIntent().getIntExtra(UiConst.EXTRA_STATUS_ID, 0);

		_blockList = (ListView) findViewById(R.id.block_list);
		_block_number = (EditText) findViewById(R.id.block_number);
		_start_block_range = (EditText) findViewById(R.id.start_block_range);
		_end_block_range = (EditText) findViewById(R.id.end_block_range);

		_addToBlockList = (Button) findViewById(R.id.add_btn);
		_addNumber = (Button) findViewById(R.id.add_block_number);
		_addRange = (Button) findViewById(R.id.add_block_range);
		_cancelAddNumber = (Button) findViewById(R.id.cancel_add_btn);
		_cancelAddRange = (Button) findViewById(R.id.cancel_add_range_btn);
		_cancelButton = (Button) findViewById(R.id.cancel_Button);

			_addBlockNumberView = findViewById(R.id.add_block_number_layout);
			_addBlockRangeView = findViewById(R.id.add_block_range_layout);
			_mainButtonView = findViewById(R.id.main_button_layout);

		// The adapter is created before initList so the loaded entries have somewhere to go.
		_selectedListAdapter = new MyArrayAdapter(this, R.layout.simple_deleted_list_item);
		_blockList.setAdapter(_selectedListAdapter);
		_blockList.setEnabled(true);
		_blockList.setSelector(R.drawable.contacts_selector);
		_blockList.setOnItemClickListener(new SelectItemOnClick());
		_blockList.setItemsCanFocus(true);

		// Only this first load passes the saved state on; later reloads pass null.
		initList(savedInstanceState);
		initButtonListeners();

		// Starts with both input panels hidden whatever the layout's initial visibility is.
		setShowState(SHOW_MAIN_VIEW);

		// The base class is initialized last, after the views, adapter and list already exist.
		super.initialization(savedInstanceState);
		return true;
	}

	/**
	 * Reloads every entry for _status_id from the database; each add, delete and reQuery calls it.
	 */
	private void initList(Bundle savedInstanceState) {
		ArrayList<BlockData> blockList = _dbHelper.getBlockListData(_status_id);
		initList(savedInstanceState, blockList);

		// Redraws the list after the base class has filled the adapter.
		_selectedListAdapter.notifyDataSetChanged();
	}

	private void initButtonListeners() {
		_addToBlockList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) Log.i(TAG, "onClick addToBlockList");
				showChooseBlockTypeDialog();
			}
		});

		_cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		_addNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) Log.i(TAG, "onClick addNumber");
				addBlockNumber();
			}
		});

		_addRange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) Log.i(TAG, "onClick addRange");
				addBlockRangeNumbers();
			}
		});

		_cancelAddNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) Log.i(TAG, "onClick cancelAddNumber");
				setShowState(SHOW_MAIN_VIEW);
				// The number field's window token is used to hide the keyboard opened for it.
				closeKeyboard(_block_number.getWindowToken());
			}
		});

		_cancelAddRange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) Log.i(TAG, "onClick cancelAddRange");
				setShowState(SHOW_MAIN_VIEW);
				closeKeyboard(_end_block_range.getWindowToken());
			}
		});
	}

	/**
	 * Asks whether to add a single number or a range. The first item is preselected, so OK without
	 * a tap adds a number.
	 */
	private void showChooseBlockTypeDialog() {
		// Reset here because the field outlives the dialog; a range choice from an earlier dialog
		// would otherwise carry into one that shows the first item checked.
		_coosed_state = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setTitle(R.string.choose_range_type)
				.setSingleChoiceItems(R.array.range_types, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ListView lw = ((AlertDialog) dialog).getListView();
						// Reads the checked position from the dialog's list rather than from
						// which; both identify the tapped row.
						_coosed_state = lw.getCheckedItemPosition();
                       	if (Log.IS_LOG) Log.i(TAG, "Coosed show state : " + _coosed_state);
					}
				})
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int showState = SHOW_ADD_NUMBER;

						// Position 0 opens the single-number panel; any other position, such as 1,
						// opens the range panel.
						if(_coosed_state == 0)	{
							showState = SHOW_ADD_NUMBER;
						}
						else {
							showState = SHOW_ADD_RANGE;
						}

						setShowState(showState);
					}
				})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel leaves the main buttons showing and no input panel.
						setShowState(SHOW_MAIN_VIEW);
					}
				});
		builder.create().show();
	}

	private void setShowState(int state) {
		if (Log.IS_LOG) Log.i(TAG, "setShowState : " + state);

		// A state other than the three constants leaves every panel as it was.
		switch (state) {
			case SHOW_MAIN_VIEW:
				_mainButtonView.setVisibility(View.VISIBLE);
				_addBlockNumberView.setVisibility(View.GONE);
				_addBlockRangeView.setVisibility(View.GONE);
				break;
			case SHOW_ADD_NUMBER:
				_mainButtonView.setVisibility(View.GONE);
				_addBlockNumberView.setVisibility(View.VISIBLE);
				_addBlockRangeView.setVisibility(View.GONE);
				break;
			case SHOW_ADD_RANGE:
				_mainButtonView.setVisibility(View.GONE);
				_addBlockNumberView.setVisibility(View.GONE);
				_addBlockRangeView.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Reads the number and clears the field before saving, so the panel opens empty next time. The
	 * number is put into international format, inserted for _status_id, then the main view
	 * returns, the list reloads from the database and the keyboard closes.
	 */
	private void addBlockNumber() {
		String blockNumber = _block_number.getText().toString();
		_block_number.setText("");
		String formattedNumber = CallsAutoresponderApplication.geIntarnationalFormattedPhoneNumber(blockNumber);

		if (Log.IS_LOG) Log.i(TAG, "Add Block formatted number: " + formattedNumber);
		_dbHelper.getBlockListTbl().insertDataToBlockList(_status_id, formattedNumber);
		setShowState(SHOW_MAIN_VIEW);
		initList(null);
		closeKeyboard(_block_number.getWindowToken());
	}

	/**
	 * Works like addBlockNumber, but formats each end of the range separately and stores the pair
	 * through the three-argument insert.
	 */
	private void addBlockRangeNumbers() {
		String startRange = _start_block_range.getText().toString();
		String endRange = _end_block_range.getText().toString();
		_start_block_range.setText("");
		_end_block_range.setText("");
		String formattedStartRange = CallsAutoresponderApplication.geIntarnationalFormattedPhoneNumber(startRange);
		String formattedEndRange = CallsAutoresponderApplication.geIntarnationalFormattedPhoneNumber(endRange);
	
		if (Log.IS_LOG) Log.i(TAG, "Add Block formatted range: " + formattedStartRange + " - " + formattedEndRange);
		_dbHelper.getBlockListTbl().insertDataToBlockList(_status_id, formattedStartRange, formattedEndRange);
		setShowState(SHOW_MAIN_VIEW);
		initList(null);
		closeKeyboard(_end_block_range.getWindowToken());
	}

	private void deleteBlock() {
		if (Log.IS_LOG) Log.i(TAG, "deleteBlock");
		// With nothing checked it returns before any database call or reload.
		if (deleteList == null || deleteList.size() == 0) {
			return;
		}
		_dbHelper.getBlockListTbl().deleteDataFromBlockList(deleteList);
		selectedItemId = -1;
		initList(null);
	}

	@Override
	protected void setAdapter() {

	}

	@Override
	protected ArrayList<Long> getSelectedAllIds() {
		if (Log.IS_LOG) Log.i(TAG, "getSelectedAllIds ");
		// Takes the ids from the database for this status, not from the adapter's current rows.
		return _dbHelper.getBlockListTbl().getBlockListIds(_status_id);
	}

	@Override
	protected void reQuery() {
		initList(null);
	}

	@Override
	protected void onListItemClick() {

	}

	@Override
	protected boolean processDelete() {
		if (Log.IS_LOG) Log.i(TAG, "processDelete");
		deleteBlock();
		// Returns true even when deleteBlock returned early because nothing was checked.
		return true;
	}

	@Override
	protected void checkDeleteItem(int position, boolean isChecked) {
		if (Log.IS_LOG) Log.i(TAG, "checkDeleteItem position=" + position + " isChecked=" + isChecked);
		long itemId = _selectedListAdapter.getItemId(position);
		// A negative adapter id counts as no item, so it is only logged and deleteList stays
		// unchanged.
		if (itemId < 0) {
			if (Log.IS_LOG) Log.i(TAG, "checkDeleteItem null item");
		} else {
			if (Log.IS_LOG) Log.i(TAG, "checkDeleteItem isChecked=" + isChecked + " position=" + position + " itemId=" + itemId);
			if (isChecked) {
				// The contains check keeps deleteList free of duplicates, so checking the same row
				// twice adds its id once.
				if (!deleteList.contains(itemId)) {
					deleteList.add(itemId);
				}
			} else {
				// Explicit boxing selects remove(Object), so the id is removed by value and not
				// used as a list index.
				deleteList.remove(Long.valueOf(itemId));
			}
		}
	}

	@Override
	protected void onTurnDeleteMode(boolean toOn) {
		super.onTurnDeleteMode(toOn);
		if (Log.IS_LOG) Log.i(TAG, "onTurnDeleteMode toOn=" + toOn);
		if(toOn)  {
			// Entering delete mode hides both input panels through setShowState, then hides the
			// main buttons too, so only the list is left.
			setShowState(SHOW_MAIN_VIEW);
			_mainButtonView.setVisibility(View.GONE);
		} else {
			// Leaving delete mode shows only the main buttons; the input panels stay hidden.
			_mainButtonView.setVisibility(View.VISIBLE);
		}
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
