package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * A screen showing one list of DB rows with the delete mode: in the delete mode a row tap checks
 * the row for deletion, otherwise it selects the row (selectedItemId) and calls onListItemClick.
 * The subclass builds its layout and _selectedListAdapter and then calls
 * super.initialization.
 */
public abstract class ListSelectedActivity extends BaseActivity {

	private static final String TAG = "ListSelectedActivity";

	private static final String KEY_SELECTED_ITEM_ID = "selected_item_id";

	protected MyArrayAdapter _selectedListAdapter;

	/** DB id of the last selected row, -1 for none. */
	protected long selectedItemId = -1;

	/**
	 * Runs after the subclass built its views: lets it set its adapter and restores a delete mode
	 * that was on.
	 */
	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		if (Log.IS_LOG) Log.i(TAG, "initialization");
		setAdapter();
		restoreDeleteMode(savedInstanceState);
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so that initList can restore the selection after the activity is recreated.
		outState.putLong(KEY_SELECTED_ITEM_ID, selectedItemId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Fills the adapter with items (BlockData or ContactData rows); the selected row id comes back
	 * from savedInstanceState.
	 */
	protected void initList(Bundle savedInstanceState, ArrayList<?> items) {
		if (savedInstanceState != null) {
			// Restored only from a saved state. Reloads pass null and keep the current selection.
			selectedItemId = savedInstanceState.getLong(KEY_SELECTED_ITEM_ID, -1);
		}
		// With notify off, clear and addAll do not each redraw the list. notifyDataSetChanged
		// below draws it once and turns notify back on.
		_selectedListAdapter.setNotifyOnChange(false);
		_selectedListAdapter.clear();
		if (items != null) {
			_selectedListAdapter.addAll(items);
		}
		_selectedListAdapter.notifyDataSetChanged();
		if (Log.IS_LOG) Log.i(TAG, "initList count=" + _selectedListAdapter.getCount());
	}

	@Override
	protected void onTurnDeleteMode(boolean toOn) {
		super.onTurnDeleteMode(toOn);
		// The adapter may not exist yet if the delete mode changes before the subclass has built
		// it.
		if (_selectedListAdapter != null) {
			_selectedListAdapter.notifyDataSetChanged();
		}
	}

	/** Lets the subclass set its list adapter. */
	protected abstract void setAdapter();

	/** A row was selected (selectedItemId) outside the delete mode. */
	protected abstract void onListItemClick();

	/** The layout of one row. */
	protected abstract int getItemResourceId();

	/**
	 * Rows of simple_deleted_list_item: the delete checkbox (shown in the delete mode) and the
	 * item's text.
	 */
	public class MyArrayAdapter extends ArrayAdapter<Object> {

		private int _resource;
		private LayoutInflater _inflater;

		public MyArrayAdapter(Context context, int resource) {
			super(context, resource);
			_resource = resource;
			_inflater = LayoutInflater.from(context);
		}

		/** The DB id of the row's item, -1 when it has none. */
		@Override
		public long getItemId(int position) {
			// Items that are neither BlockData nor ContactData get -1, which checkDeleteItem
			// ignores.
			Object item = getItem(position);
			if (item instanceof BlockData) {
				return ((BlockData) item).getId();
			} else if (item instanceof ContactData) {
				return ((ContactData) item).getId();
			}
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are reused, so the checkbox is set in both branches below. Otherwise a
			// recycled row would keep another row's state.
			View row = convertView != null ? convertView : _inflater.inflate(_resource, parent, false);
			CheckBox deleteCheckBox = (CheckBox) row.findViewById(R.id.delete_cb);
			TextView textView = (TextView) row.findViewById(R.id.item_text);

			Object item = getItem(position);
			textView.setText(item != null ? item.toString() : "");

			if (isDeleteMode()) {
				deleteCheckBox.setVisibility(View.VISIBLE);
				// The checked state comes from deleteList, not from the view, so it survives
				// scrolling and view reuse.
				deleteCheckBox.setChecked(deleteList.contains(getItemId(position)));
			} else {
				deleteCheckBox.setVisibility(View.GONE);
				deleteCheckBox.setChecked(false);
			}
			return row;
		}
	}

	/**
	 * Row taps: toggles the row's delete checkbox in the delete mode, else selects the row.
	 */
	public class SelectItemOnClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (Log.IS_LOG) Log.i(TAG, "onItemClick position=" + position + " deleteMode=" + isDeleteMode());
			if (isDeleteMode()) {
				CheckBox deleteCheckBox = (CheckBox) view.findViewById(R.id.delete_cb);
				// The view is toggled first, then the subclass records the new state, so the view
				// and deleteList agree.
				boolean isChecked = !deleteCheckBox.isChecked();
				deleteCheckBox.setChecked(isChecked);
				checkDeleteItem(position, isChecked);
			} else {
				// Becomes -1 for an item without a DB id.
				selectedItemId = _selectedListAdapter.getItemId(position);
				onListItemClick();
			}
		}
	}
}
