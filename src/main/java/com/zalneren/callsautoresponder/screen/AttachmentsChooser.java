package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

/**
 * Lets the user pick a picture, a video or an audio file. Returns RESULT_OK with the file's Uri as
 * data and its kind in the int extra "ExtraType": 1 video, 2 image, 3 audio.
 */
public class AttachmentsChooser extends BaseActivity {
	private static final String TAG = "AttachmentsChooser";

	public static final int TYPE_VIDEO = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_AUDIO = 3;

	/**
	 * The request code is REQUEST_CODE_BASE plus the attachment type.
	 */
	private static final int REQUEST_CODE_BASE = 30;

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		setContentView(R.layout.attachments_chooser);
		initToolBar(R.string.attachments_chooser_title, R.drawable.ic_home_white, false);

		findViewById(R.id.btn_image).setOnClickListener(new PickClickListener(TYPE_IMAGE, "image/*"));
		findViewById(R.id.btn_video).setOnClickListener(new PickClickListener(TYPE_VIDEO, "video/*"));
		findViewById(R.id.btn_audio).setOnClickListener(new PickClickListener(TYPE_AUDIO, "audio/*"));
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel returns no data.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any code outside 31 to 33 belongs to someone else and goes to super.
		int type = requestCode - REQUEST_CODE_BASE;
		if (type == TYPE_VIDEO || type == TYPE_IMAGE || type == TYPE_AUDIO) {
			if (Log.IS_LOG) Log.i(TAG, "onActivityResult type=" + type + " resultCode=" + resultCode + " data=" + data);
			// A cancelled pick leaves the chooser open for another choice.
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				Intent result = new Intent();
				result.setData(data.getData());
				result.putExtra("ExtraType", type);
				setResult(RESULT_OK, result);
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private class PickClickListener implements View.OnClickListener {
		private int _type;
		private String _mimeType;

		PickClickListener(int type, String mimeType) {
			_type = type;
			_mimeType = mimeType;
		}

		@Override
		public void onClick(View v) {
			if (Log.IS_LOG) Log.i(TAG, "pick " + _mimeType);
			// CATEGORY_OPENABLE limits the pick to Uris that can be opened as a stream through
			// ContentResolver.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType(_mimeType);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(intent, REQUEST_CODE_BASE + _type);
		}
	}
}
