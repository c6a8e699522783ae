/*
 * Shows one help page per activity instance, taking its image and text from two resource arrays at
 * the index passed in the intent. The back and next buttons start a new instance with the
 * neighbouring index and finish the current one, passing the first-start flag on. The first page
 * also calls checkInvites and asks for any missing permissions. On a first start, back asks for
 * confirmation through dialog 55, and finishing the last page opens the app's first screen.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class Help extends BaseActivity {

	private static final String TAG = "Help";
	private static final int PERMISSIONS_REQUEST = 10;

	private Context _context;
	private int index;
	private boolean isFirstStartHelp;

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Defaults to the first page when no index is passed.
		index = intent.getIntExtra(UiConst.HELP_INDEX, 0);
		isFirstStartHelp= intent.getBooleanExtra(UiConst.FIRST_START, false);
		if (Log.IS_LOG) Log.i(TAG, "open help index " + index);

		_context = this;

		// Invites are checked before the layout is set, and only on the first page.
		if(index==0) {
			checkInvites();
		}

		setContentView(R.layout.help);
		initToolBar(R.string.menu_help, R.drawable.ic_home_white, false);
		
		initData();

		if(index==0) {
			checkPermissions();
		}

		return true;
	}

	/**
	 * When hasAds is false all three permissions count as granted, so nothing is requested.
	 * Otherwise each one is checked, and only the missing ones go into a single request. For
	 * example, if location is granted and the other two are not, the array holds RECORD_AUDIO and
	 * WRITE_SETTINGS.
	 */
	private void checkPermissions() {
		boolean hasAds = CallsAutoresponderApplication.getApplication().hasAds();
		if (Log.IS_LOG) Log.i(TAG, "checkPermissions hasAds=" + hasAds);

		boolean hasLocationPermission;
		if(!hasAds) {
			hasLocationPermission = true;
		} else {
			int permissionCheck = ContextCompat.checkSelfPermission(_context,
					Manifest.permission.ACCESS_FINE_LOCATION);
			hasLocationPermission = permissionCheck == PackageManager.PERMISSION_GRANTED;
		}

		boolean hasMicrophonePermissions;
		if (!hasAds) {
			hasMicrophonePermissions = true;
		} else {
			int permissionCheck = ContextCompat.checkSelfPermission(_context,
					Manifest.permission.RECORD_AUDIO);
			hasMicrophonePermissions = permissionCheck == PackageManager.PERMISSION_GRANTED;
		}

		boolean hasWriteSettingsPermission = true;
		if (hasAds) {
			int permissionCheck = ContextCompat.checkSelfPermission(_context,
					Manifest.permission.WRITE_SETTINGS);
			hasWriteSettingsPermission = permissionCheck == PackageManager.PERMISSION_GRANTED;
		}

		if (Log.IS_LOG)
			Log.i(TAG, "checkPermissions hasLocationPermission=" + hasLocationPermission
					+ " hasMicrophonePermissions=" + hasMicrophonePermissions + " hasStoragePermissions=" + hasWriteSettingsPermission);

		if(!hasLocationPermission || !hasMicrophonePermissions || !hasWriteSettingsPermission) {
			ArrayList<String> permissionsArr = new ArrayList<String>();
			if (!hasLocationPermission) {
				permissionsArr.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			if (!hasMicrophonePermissions) {
				permissionsArr.add(Manifest.permission.RECORD_AUDIO);
			}
			if (!hasWriteSettingsPermission) {
				permissionsArr.add(Manifest.permission.WRITE_SETTINGS);
			}

			String[] permissionsStrArr = permissionsArr.toArray(new String[permissionsArr.size()]);
			ActivityCompat.requestPermissions(mActivity, permissionsStrArr, PERMISSIONS_REQUEST);
		}

	}
	
	private void initData() {
		Resources res = getResources();
		// The typed array is still needed for its length at the last-page check, so recycle must
		// stay after that check.
		TypedArray imageArray = res.obtainTypedArray(R.array.help_images_array);
		String[] text = res.getStringArray(R.array.help_string_array);
		
		ImageView imageView = (ImageView) findViewById(R.id.help_img);
		TextView textView = (TextView) findViewById(R.id.help_text);
		// index must be valid in both arrays, or the text lookup goes out of bounds.
		imageView.setImageResource(imageArray.getResourceId(index, 0));
		textView.setText(text[index]);
		
		ImageView backButton = (ImageView) findViewById(R.id.btn_back);
		ImageView nextButton = (ImageView) findViewById(R.id.btn_next);
		if(index==0)	{
			backButton.setVisibility(View.GONE);
		} else {
			backButton.setOnClickListener(new NavigationClickListener(index-1));
		}
		// The image array's length decides the last page; with 5 images, index 4 gets the finish
		// listener instead of another page.
		if(index==imageArray.length()-1)	{
			nextButton.setOnClickListener(new FinishClickListener());
		} else {
			nextButton.setOnClickListener(new NavigationClickListener(index+1));
		}
		
		imageArray.recycle();	
	}

	@Override
	public void onBackPressed() {
		// On a first start, back does not leave directly; the dialog's OK is handled in
		// doPositiveClick under the same id 55.
		if (isFirstStartHelp) {
			AlertDialogFragment dialog = AlertDialogFragment.newInstance(55, 0,
					R.string.dlg_help_exit_msg, R.string.btn_ok, R.string.btn_cancel);
			dialog.show(getSupportFragmentManager(), "alertdialog");
		} else {
			super.onBackPressed();
		}
	}

	private class NavigationClickListener implements View.OnClickListener {
		private int _next_index;
		
		protected NavigationClickListener(int next_index) {
			_next_index = next_index;
		}
		
		@Override
		public void onClick(View v) {
			// Opening the next page as a new activity and finishing this one keeps the pages from
			// piling up.
			Intent intent =  new Intent(_context, Help.class);
			intent.putExtra(UiConst.HELP_INDEX, _next_index);
			intent.putExtra(UiConst.FIRST_START, isFirstStartHelp);
			startActivity(intent);
			finish();
		}
		
	}
	
	private class FinishClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Only a first start goes on to the app's first screen; otherwise the help just
			// closes.
			if (isFirstStartHelp) {
				CallsAutoresponderApplication.openFirstAppScreen(_context);
			}
			finish();
		}
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (Log.IS_LOG) Log.i(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
		switch (requestCode) {
			case PERMISSIONS_REQUEST:
				// The dynamic menu data is refreshed once the request returns, whatever was
				// granted.
				DynamicMenuService.updateDynamicMenuData(_context, null);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void doPositiveClick(int id) {
		if (Log.IS_LOG) Log.i(TAG, "doPositiveClick id=" + id);
		switch (id) {
			// Matches the id used in onBackPressed: OK opens the first app screen and closes help.
			case 55:
				CallsAutoresponderApplication.openFirstAppScreen(_context);
				finish();
				break;
			default:
				super.doPositiveClick(id);
				break;
		}
	}
}
