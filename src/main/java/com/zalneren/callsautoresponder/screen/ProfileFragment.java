/*
 * Shows the profiles of one status type as a list inside SetProfile and routes every action back
 * to that activity. The type and the add button's text come from the arguments set in getInstance.
 * reload reads the profiles from the database and, only while SetProfile is in the delete mode,
 * which of them may be deleted. The adapter draws each row's name, time, switch and delete
 * checkbox from that state. Taps, switches and context menu choices set SetProfile.selectedProfile
 * or its deleteList and call its methods, and refresh reloads the list after a change.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * One tab of SetProfile: the profiles of one status type with an add button. A row's switch turns
 * the profile on or off, a tap opens its set-status screen, a long press offers edit, settings and
 * delete. In the delete mode the profiles that are not working get a checkbox.
 */
public class ProfileFragment extends Fragment {

	private static final String TAG = "ProfileFragment";

	private static final String ARG_TYPE = "status_type";
	private static final String ARG_ADD_BUTTON_TEXT = "add_button_text";

	/**
	 * Item ids of the context menu, matched in onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_EDIT = 1;
	private static final int CONTEXT_MENU_SETTINGS = 2;
	private static final int CONTEXT_MENU_DELETE = 3;

	private int _type;
	private int _addButtonTextRes;

	private ListView _profilesList;
	private TextView _emptyView;
	private ProfilesAdapter _adapter;

	/** Ids that may be checked in the delete mode (profiles that are not working). */
	private ArrayList<Long> _deletableIds = new ArrayList<Long>();

	/** The profile whose context menu is open; null when none is. */
	private Profile _contextMenuProfile;

	/**
	 * The values go into the arguments bundle rather than into fields, so a fragment the system
	 * rebuilds gets the same type and text in onCreate.
	 */
	public static ProfileFragment getInstance(int type, int addButtonTextRes) {
		ProfileFragment fragment = new ProfileFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_TYPE, type);
		args.putInt(ARG_ADD_BUTTON_TEXT, addButtonTextRes);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Defaults when an argument is missing: type 1 and the responder add text.
		_type = args.getInt(ARG_TYPE, 1);
		_addButtonTextRes = args.getInt(ARG_ADD_BUTTON_TEXT, R.string.add_responder_profile);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (Log.IS_LOG) Log.i(TAG, "onCreateView type=" + _type);
		View view = inflater.inflate(R.layout.profile_fragment, container, false);

		_profilesList = (ListView) view.findViewById(R.id.profiles_list);
		_emptyView = (TextView) view.findViewById(R.id.empty_profiles);
		Button addButton = (Button) view.findViewById(R.id.add_profile);

		addButton.setText(_addButtonTextRes);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetProfile activity = getSetProfile();
				// The add button does nothing while the delete mode is on.
				if (activity != null && !activity.isDeleteMode()) {
					activity.openAddProfileScreen(_type);
				}
			}
		});

		_adapter = new ProfilesAdapter(getActivity());
		_profilesList.setAdapter(_adapter);
		_profilesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View rowView, int position, long id) {
				onProfileClick(rowView, position);
			}
		});
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(_profilesList);

		refresh();
		return view;
	}

	@Override
	public void onDestroyView() {
		// Nulled with the view; reload checks _adapter and returns early until onCreateView runs
		// again.
		_profilesList = null;
		_emptyView = null;
		_adapter = null;
		super.onDestroyView();
	}

	private SetProfile getSetProfile() {
		// null while the fragment is not attached to an activity.
		return (SetProfile) getActivity();
	}

	/**
	 * Reloads the profiles of this type; does nothing before the view exists. StatusHandler calls
	 * it from its worker thread, so the reload runs on the UI thread.
	 */
	public void refresh() {
		SetProfile activity = getSetProfile();
		if (activity == null) {
			return;
		}
		// The adapter may only be touched on the UI thread; when the call is already on it,
		// runOnUiThread runs the reload at once.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				reload();
			}
		});
	}

	private void reload() {
		SetProfile activity = getSetProfile();
		if (_adapter == null || activity == null) {
			return;
		}
		DbHandler dbHandler = DbHandler.getInstance(activity);
		ArrayList<Profile> profiles = dbHandler.getProfilersTbl().getProfilesByType(_type);

		// Cleared on every reload, so outside the delete mode no row is deletable.
		_deletableIds.clear();
		if (activity.isDeleteMode()) {
			// Only profiles that are not working are offered for deletion; a null result leaves
			// none.
			ArrayList<Long> ids = dbHandler.getProfilersTbl().getAllNotWorkingProfilersIds(_type, false);
			if (ids != null) {
				_deletableIds.addAll(ids);
			}
		}

		// Stops clear and addAll from each redrawing the list; the single notifyDataSetChanged
		// below redraws it once.
		_adapter.setNotifyOnChange(false);
		_adapter.clear();
		if (profiles != null) {
			_adapter.addAll(profiles);
		}
		_adapter.notifyDataSetChanged();
		// The empty text shows only when this type has no profiles.
		_emptyView.setVisibility(_adapter.isEmpty() ? View.VISIBLE : View.GONE);
		if (Log.IS_LOG) Log.i(TAG, "refresh type=" + _type + " count=" + _adapter.getCount());
	}

	private void onProfileClick(View rowView, int position) {
		SetProfile activity = getSetProfile();
		Profile profile = _adapter.getItem(position);
		if (activity == null || profile == null) {
			return;
		}
		if (activity.isDeleteMode()) {
			// In the delete mode, taps on rows outside _deletableIds are ignored. The long cast
			// boxes the id as a Long; a boxed Integer would never equal the list's Long entries.
			if (_deletableIds.contains((long) profile.getId())) {
				CheckBox deleteCheckBox = (CheckBox) rowView.findViewById(R.id.delete_cb);
				boolean isChecked = !deleteCheckBox.isChecked();
				deleteCheckBox.setChecked(isChecked);
				// The checkbox is flipped on the row itself and the same state is written to
				// deleteList, so a redraw of the row shows it too.
				checkDeleteItem(position, isChecked);
			}
		} else {
			openSetScreen(profile);
		}
	}

	/**
	 * Adds the profile at position to the activity's deleteList, or removes it.
	 */
	public void checkDeleteItem(int position, boolean isChecked) {
		SetProfile activity = getSetProfile();
		// Out-of-range positions and a detached or view-less fragment are ignored.
		if (activity == null || _adapter == null || position < 0 || position >= _adapter.getCount()) {
			return;
		}
		// deleteList belongs to SetProfile, so checks made in any of its profile tabs go into the
		// same list.
		Long profileId = Long.valueOf(_adapter.getItem(position).getId());
		if (Log.IS_LOG) Log.i(TAG, "checkDeleteItem profileId=" + profileId + " isChecked=" + isChecked);
		if (isChecked) {
			// The contains check keeps each id at most once.
			if (!activity.deleteList.contains(profileId)) {
				activity.deleteList.add(profileId);
			}
		} else {
			activity.deleteList.remove(profileId);
		}
	}

	private void openSetScreen(Profile profile) {
		SetProfile activity = getSetProfile();
		Status status = profile.getStatus();
		// The activity gets the selected profile first, then opens the set screen with the status
		// type, profile id and status id.
		activity.selectedProfile = profile;
		activity.openSetScreen(status.getType(), profile.getId(), status.getId());
	}

	private void openSettings(Profile profile) {
		Intent intent = new Intent(getActivity(), Settings.class);
		// Settings opens with the profile id only.
		intent.putExtra(UiConst.EXTRA_PROFILE_ID, profile.getId());
		startActivity(intent);
	}

	private void deleteProfile(Profile profile) {
		if (Log.IS_LOG) Log.i(TAG, "deleteProfile id=" + profile.getId());
		ArrayList<Long> ids = new ArrayList<Long>();
		// The table deletes by a list of ids, so the one id goes in a one-element list; refresh
		// then drops the row.
		ids.add(Long.valueOf(profile.getId()));
		DbHandler.getInstance(getActivity()).getProfilersTbl().deleteProfilesArr(ids);
		refresh();
	}

	private void turnProfile(Profile profile, boolean isChecked) {
		SetProfile activity = getSetProfile();
		if (activity == null) {
			return;
		}
		if (Log.IS_LOG) Log.i(TAG, "turnProfile id=" + profile.getId() + " on=" + isChecked);
		// selectedProfile is set first, because turnProfile receives only the new state.
		activity.selectedProfile = profile;
		// When turnProfile returns false, the list is reloaded so the switch goes back to the
		// state stored for the profile.
		if (!activity.turnProfile(isChecked)) {
			refresh();
		}
	}

	// ------------------------------ context menu ------------------------------

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		SetProfile activity = getSetProfile();
		// No menu appears in the delete mode, or when the press did not come from an adapter row.
		if (activity == null || activity.isDeleteMode() || !(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
			return;
		}
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		// Remembers the pressed profile for onContextItemSelected, because the menu item alone
		// does not identify it.
		_contextMenuProfile = _adapter.getItem(position);
		menu.setHeaderTitle(_contextMenuProfile.getStatus().getName());
		menu.add(Menu.NONE, CONTEXT_MENU_EDIT, 1, R.string.btn_edit);
		menu.add(Menu.NONE, CONTEXT_MENU_SETTINGS, 2, R.string.menu_settings);
		// A running profile is turned off before it can be deleted.
		if (!_contextMenuProfile.getIsActive() && !_contextMenuProfile.getIsDefault()) {
			// The default profile never gets the delete item either.
			menu.add(Menu.NONE, CONTEXT_MENU_DELETE, 3, R.string.menu_delete_profile);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every attached page gets the item; only the one that opened the menu handles it.
		if (_contextMenuProfile == null) {
			return false;
		}
		Profile profile = _contextMenuProfile;
		// Cleared before acting, so a later item from another page's menu is not taken as this
		// profile's.
		_contextMenuProfile = null;
		switch (item.getItemId()) {
			case CONTEXT_MENU_EDIT:
				openSetScreen(profile);
				return true;
			case CONTEXT_MENU_SETTINGS:
				openSettings(profile);
				return true;
			case CONTEXT_MENU_DELETE:
				deleteProfile(profile);
				return true;
		}
		// An unknown item id is not handled, and the remembered profile is already cleared.
		return false;
	}

	/** Called by SetProfile when a context menu closes. */
	public void onContextMenuClosed(Menu menu) {
		_contextMenuProfile = null;
	}

	/**
	 * The remove-ads dialog (request 11) answers this fragment; SetProfile handles its result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Log.IS_LOG) Log.i(TAG, "onActivityResult requestCode=" + requestCode);
		if (requestCode == SetProfile.REQUEST_CODE_REMOVE_ADDS_DIALOG) {
			SetProfile activity = getSetProfile();
			if (activity != null) {
				activity.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			// Any other request code goes to the fragment's normal handling.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// ------------------------------ adapter ------------------------------

	private class ProfilesAdapter extends ArrayAdapter<Profile> {

		private LayoutInflater _inflater;
		private boolean _is24Format;

		ProfilesAdapter(Context context) {
			super(context, R.layout.profile_list_item);
			_inflater = LayoutInflater.from(context);
			// Read once, when the adapter is made; the time format is not checked again while the
			// adapter lives.
			_is24Format = DateFormat.is24HourFormat(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView : _inflater.inflate(R.layout.profile_list_item, parent, false);
			final Profile profile = getItem(position);
			SetProfile activity = getSetProfile();
			boolean deleteMode = activity != null && activity.isDeleteMode();

			CheckBox deleteCheckBox = (CheckBox) row.findViewById(R.id.delete_cb);
			TextView nameView = (TextView) row.findViewById(R.id.profile_name);
			TextView timeView = (TextView) row.findViewById(R.id.profile_time);
			CompoundButton onOffSwitch = (CompoundButton) row.findViewById(R.id.profile_switch);

			nameView.setText(profile.getStatus().getName());
			timeView.setText(getTimeText(profile));

			// The checkbox shows only for deletable rows in the delete mode, checked from
			// deleteList. Otherwise it is hidden and unchecked, so a recycled row keeps no old
			// state.
			if (deleteMode && _deletableIds.contains((long) profile.getId())) {
				deleteCheckBox.setVisibility(View.VISIBLE);
				deleteCheckBox.setChecked(activity.deleteList.contains((long) profile.getId()));
			} else {
				deleteCheckBox.setVisibility(View.GONE);
				deleteCheckBox.setChecked(false);
			}

			// The listener is removed before setChecked; on a recycled row the old listener would
			// otherwise fire for the previous profile and turn it on or off.
			onOffSwitch.setOnCheckedChangeListener(null);
			onOffSwitch.setChecked(profile.getIsActive());
			// The switch is locked while the delete mode is on.
			onOffSwitch.setEnabled(!deleteMode);
			onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					turnProfile(profile, isChecked);
				}
			});
			return row;
		}

		/**
		 * "start - end" (the sender type has only a start); the default profile has no time.
		 */
		private String getTimeText(Profile profile) {
			// A default profile shows the default label and no times.
			if (profile.getIsDefault()) {
				return getString(R.string.label_default_status);
			}
			StringBuilder buf = new StringBuilder();
			int[] start = profile.getStartTimeArr();
			if (start != null) {
				buf.append(Utils.getShowTimeString(start[UiConst.IND_TIME_HOUR], start[UiConst.IND_TIME_MIN], _is24Format));
			}
			int[] end = profile.getEndTimeArr();
			// Type 2 shows only the start, even when an end is stored. E.g. start 8:30 and end
			// 17:00 on a type 1 profile give both formatted times joined by " - ". A null start
			// with an end leaves the text starting with " - ".
			if (profile.getStatus().getType() != 2 && end != null) {
				buf.append(" - ").append(Utils.getShowTimeString(end[UiConst.IND_TIME_HOUR], end[UiConst.IND_TIME_MIN], _is24Format));
			}
			return buf.toString();
		}
	}
}
