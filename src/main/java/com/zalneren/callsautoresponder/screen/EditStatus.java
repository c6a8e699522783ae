package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.Attachment;
import com.zalneren.callsautoresponder.data.GeneralSubscriptionData;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.SubscriptionData;
import com.zalneren.callsautoresponder.data.TagHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.GeneralSubscriptionTbl;
import com.zalneren.callsautoresponder.ui.AttachmentImageSpan;
import com.zalneren.callsautoresponder.utils.APNHelper;
import com.zalneren.callsautoresponder.utils.CustomSpannableStringBuilder;
import com.zalneren.callsautoresponder.utils.FileUtils;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * Subclasses choose which status type is listed and edited through getType, and whether the
 * signature option applies through hasAddSignature. The type-dependent branches below call getType
 * again and again, so it has to return the same value on every call.
 */
public abstract class EditStatus extends BaseActivity implements AdapterView.OnItemSelectedListener {
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. The emergency,
	 * personalized and block codes have no case of their own; they reach the default branch, which
	 * reloads the list counters.
	 */
	private static final int ADD_ATTACHMENT_REQUEST_CODE = 5;
	private static final int EDIT_EMERGENCY_LIST = 2;
	private static final int EDIT_PERSONALIZED_LIST = 3;
	private static final int EDIT_BLOCK_LIST = 4;
	private static final int SHOW_EDIT_LISTS_DIALOD = 6;
	private static final int EDIT_SENDER_LIST = 7;
	private static final int ADD_SUBSCR_REQUEST_CODE = 8;
	/**
	 * Keys for the instance-state Bundle. The three span keys get the span index appended, so the
	 * first attachment is stored under "saved_att_span_start0", "saved_att_span_end0" and
	 * "saved_attachment0", and SAVED_STATE_ATTACHMENT_LENGTH records how many indexes
	 * restoreAttachments should read.
	 */
	private static final String SAVED_STATE_STATUS_NAME = "saved_name";
	private static final String SAVED_STATE_STATUS_MESSAGE = "saved_message";
	private static final String SAVED_STATE_STATUS_KEYWORD = "saved_keyword";
	private static final String SAVED_STATE_ATT_SPAN_START = "saved_att_span_start";
	private static final String SAVED_STATE_ATT_SPAN_END = "saved_att_span_end";
	private static final String SAVED_STATE_ATTACHMENT = "saved_attachment";
	private static final String SAVED_STATE_ATTACHMENT_LENGTH = "saved_att_length";
	/**
	 * Request code for the storage permission asked for in addAttachmentProcess and checked in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 10;
	private static final String TAG = "EditStatus";
	public static final int IMAGE_COMPRESSION_QUALITY = 95;
	/**
	 * Set to this in initialization and cleared in onDestroy; SaveAsyncTask.onPostExecute checks
	 * it for null, so a save that finishes after the screen is destroyed does not try to close it.
	 */
	protected EditStatus _activity;
	protected Handler mHandler;
	/**
	 * True from initialization until the first onPause, so onResume skips re-checking the
	 * subscription options on the resume that directly follows creation and only does it after
	 * returning from another screen.
	 */
	private boolean isFirstCreateProcess;
	private DbHandler _dbHelper;
	private ArrayAdapter<Status> _statusDataAdapter;
	private ArrayAdapter<SubscriptionData> _subscriptionsDataAdapter;
	private Spinner _statuses;
	private EditText _set_name;
	private EditText _assign_msg;
	private EditText _keywords;
	private View _keywordsView;
	private View _responder_list_data;
	private View _sender_list_data;
	private ImageView _add_button;
	private ImageView _delete_button;
	private ImageView _add_attachment_button;
	private ImageView _add_tag_button;
	private ImageView _sender_edit;
	private TextView _sender_count;
	private Button _save_button;
	private Button _set_time_button;
	private Button _send_test_button;
	/**
	 * Kept in a field rather than passed along so that onPermissionsRequestSucess can send the
	 * test to the same number once the permission is granted.
	 */
	private String testPhoneNumber;
	/**
	 * The spinner item whose id equals _status_id, or null when no status matches; saveData, the
	 * subscription options and the warning dialogs all read and change this object.
	 */
	private Status _currentStatus;
	private ImageView _sender_tooltip;
	private View _emergency;
	private ImageView _emergency_tooltip;
	private TextView _emergency_count;
	private View _personalized;
	private ImageView _personalized_tooltip;
	private TextView _personilized_count;
	private View _block;
	private ImageView _block_tooltip;
	private TextView _block_count;
	private ImageView _keyword_tooltip;
	/**
	 * Id of the status being edited, -1 when the caller passed none or after a delete. The
	 * counters, the list screens, the send-test call and the set-time screen all use this value.
	 */
	private int _status_id;
	/**
	 * Set when the caller asked for the add dialog; it is cleared once a status is created, so
	 * cancelling a later add dialog no longer closes the screen.
	 */
	private boolean openAddDialog;
	/**
	 * In-memory copy of the persisted FIRST_APN_CLARIFICATION setting, set to true as soon as the
	 * clarification dialog is shown.
	 */
	private boolean shownMmsClarification = false;
	protected View _senderSubscription;
	/**
	 * Loaded only when the subscription feature is on; the privacy-policy and legal-text checks
	 * look up their message and link in this list by type.
	 */
	private ArrayList<GeneralSubscriptionData> generalSubscrDataList;
	protected CheckBox _addPrivPolicyToOptInCB;
	protected CheckBox _addOptOutMsgCB;
	/**
	 * Progress dialog created by each SaveAsyncTask constructor, so it always refers to the most
	 * recent save; onPostExecute and onDestroy dismiss it.
	 */
	private ProgressDialog dialog;

	// status type: 1 responder, 2 sender, 3 keyword responder, 4 subscription message
	protected abstract int getType();

	protected abstract boolean hasAddSignature();

	/**
	 * Runs only after a successful save that asked to close: it hands the id of _currentStatus
	 * back to the calling screen with RESULT_OK and then finishes.
	 */
	private void setStatusResultAndClose() {
		if (Log.IS_LOG) {
			Log.i(TAG, "setStatusResultAndClose");
		}
		Intent returnIntent = new Intent();
		returnIntent.putExtra(UiConst.EXTRA_STATUS_ID, _currentStatus.getId());
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Hook for subclasses; initialization calls it only when hasAddSignature returns true, and
	 * here it does nothing.
	 */
	protected void initAddSignatureCB() {
	}

	/**
	 * Order matters here. Every view is looked up before any visibility is set, the data is loaded
	 * before the listeners are attached, and the saved instance state is applied after the
	 * database values so that unsaved edits win. The add dialog is considered last, once the
	 * adapter is known to be empty or not. Returns true in every case.
	 */
	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		if (Log.IS_LOG) {
			Log.i(TAG, "initialization");
		}
		_activity = this;
		_dbHelper = DbHandler.getInstance(_context);
		mHandler = new Handler();
		isFirstCreateProcess = true;
		setContentView(R.layout.edit_status);
		initToolBar(R.string.edit_status, R.drawable.ic_home_white, false);

		Intent intent = getIntent();
		// Without the extra, _status_id is -1 and getCurrentStatus picks the only status when
		// exactly one exists.
		openAddDialog = intent.getBooleanExtra(UiConst.OPEN_ADD_DIALOG, false);
		_status_id = intent.getIntExtra(UiConst.EXTRA_STATUS_ID, -1);

		_statuses = findViewById(R.id.statuses);
		_add_button = findViewById(R.id.add_status);
		_delete_button = findViewById(R.id.delete_status);
		_set_name = findViewById(R.id.set_name);
		_assign_msg = findViewById(R.id.assign_msg);
		_save_button = findViewById(R.id.btn_save);
		_set_time_button = findViewById(R.id.btn_set_time);
		_send_test_button = findViewById(R.id.btn_send_test);
		_sender_list_data = findViewById(R.id.sender_list_data);
		_sender_tooltip = findViewById(R.id.sender_tooltip);
		_sender_edit = findViewById(R.id.sender_edit);
		_sender_count = findViewById(R.id.sender_count);
		_add_attachment_button = findViewById(R.id.add_attachment);
		_add_tag_button = findViewById(R.id.add_tag);
		_responder_list_data = findViewById(R.id.responder_list_data);
		_emergency = findViewById(R.id.emergency);
		_personalized = findViewById(R.id.personalized);
		_block = findViewById(R.id.block);
		_emergency_tooltip = findViewById(R.id.emergency_tooltip);
		_personalized_tooltip = findViewById(R.id.personalized_tooltip);
		_block_tooltip = findViewById(R.id.block_tooltip);
		_emergency_count = findViewById(R.id.emergency_count);
		_personilized_count = findViewById(R.id.personilized_count);
		_block_count = findViewById(R.id.block_count);
		_keywordsView = findViewById(R.id.keywords_layout);
		_keyword_tooltip = findViewById(R.id.keyword_tooltip);
		_keywords = findViewById(R.id.keywords);
		_senderSubscription = findViewById(R.id.sender_subscription);
		_addPrivPolicyToOptInCB = findViewById(R.id.add_priv_policy_to_opt_in_cb);
		_addOptOutMsgCB = findViewById(R.id.add_opt_out_msg_cb);

		ScrollView scrl = findViewById(R.id.scrl);
		// Lets the multi-line message field scroll its own text inside the ScrollView: while a
		// finger is down the parent may not steal the gesture, and on ACTION_UP it may again.
		// Returning false keeps the EditText's own touch handling, such as cursor placement and
		// selection.
		_assign_msg.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				// to prevent scrool on touch
				if (view.getId() == R.id.assign_msg) {
					view.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_UP:
							view.getParent().requestDisallowInterceptTouchEvent(false);
							break;
					}
				}
				return false;
			}
		});

		if (hasAddSignature()) {
			initAddSignatureCB();
		}

		// The keyword field starts hidden for the sender type and for the responder type; the
		// subscription block below then sets the final visibility for each type.
		if (getType() == 2) {
			_keywordsView.setVisibility(View.GONE);
		} else if (getType() == 1) {
			if (!UiConst.getHasKeywords(_context) || getType() != 3) {
				_keywordsView.setVisibility(View.GONE);
			}
		}

		// When the subscription feature is off, every type except the keyword responder loses both
		// the keyword field and the subscription options. Type 3 always reaches the else branch,
		// so its keyword field is shown whatever the subscription flag is, while the sender type
		// is the only one that shows the subscription options. The subscription message type
		// matches no branch there and keeps the visibility set above.
		if (!UiConst.getHasSubscription(_context) && getType() != 3) {
			_keywordsView.setVisibility(View.GONE);
			_senderSubscription.setVisibility(View.GONE);
		} else {
			if (getType() == 2) {
				_keywordsView.setVisibility(View.GONE);
				_senderSubscription.setVisibility(View.VISIBLE);
			} else if (getType() == 1) {
				_keywordsView.setVisibility(View.GONE);
				_senderSubscription.setVisibility(View.GONE);
			} else if (getType() == 3) {
				_keywordsView.setVisibility(View.VISIBLE);
				_senderSubscription.setVisibility(View.GONE);
			}
		}

		if (UiConst.getHasTags(_context)) {
			_add_tag_button.setVisibility(View.VISIBLE);
		} else {
			_add_tag_button.setVisibility(View.GONE);
		}

		// The APN check runs at start-up only on devices below Lollipop and only after the MMS
		// clarification has already been seen once; before that, addAttachmentProcess shows the
		// clarification first.
		if (UiConst.getHasMms(_context)) {
			_add_attachment_button.setVisibility(View.VISIBLE);
			shownMmsClarification = mSettings.getBooleanFromSettings(SettingsHandler.FIRST_APN_CLARIFICATION, false);
			if (!CallsAutoresponderApplication.isLollipopAndAbove() && shownMmsClarification) {
				checkMmsApn();
			}
		} else {
			if (_add_attachment_button != null) {
				_add_attachment_button.setVisibility(View.GONE);
			}
		}

		if (!UiConst.getCanAddDeleteStatuses(_context)) {
			View add_delete_view = findViewById(R.id.add_delete_view);
			if (add_delete_view != null) {
				add_delete_view.setVisibility(View.GONE);
			}
		}

		// initData has to run before setSelectedSubscription, because it is what sets
		// _currentStatus.
		initData();
		initTooltip();
		initButtonListeners();
		initSubscriptionsOffers();
		setSelectedSubscription();

		// Applied after the database load, so text the user typed before a rotation replaces the
		// stored values.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}

		// The dialog opens either because the caller asked for it, or because no id was given and
		// this type has no statuses at all; cancelling it in either case finishes the screen
		// through closeEmptyEditStatusScreen.
		if (openAddDialog || (_status_id < 0 && _statusDataAdapter.isEmpty())) {
			showAddStatusDialog();
		}
		if (UiConst.getHasSubscription(_context)) {
			generalSubscrDataList = DbHandler.getInstance(_context).getGeneralSubscriptionTbl().getSubscriptions(-1);
		}
		return true;
	}

	/**
	 * Called from initialization and again from onRestoreInstanceState with the same Bundle, which
	 * leaves the same text and spans in place. The plain strings go in first, then
	 * restoreAttachments replaces the message with a spanned version when attachments were saved.
	 */
	protected void restoreState(Bundle savedInstanceState) {
		if (Log.IS_LOG) {
			Log.i(TAG, "restoreState");
		}
		String savedName = savedInstanceState.getString(SAVED_STATE_STATUS_NAME);
		String savedMessage = savedInstanceState.getString(SAVED_STATE_STATUS_MESSAGE);
		String savedKeywords = savedInstanceState.getString(SAVED_STATE_STATUS_KEYWORD);
		_set_name.setText(savedName);
		_assign_msg.setText(savedMessage);
		_keywords.setText(savedKeywords);
		restoreAttachments(savedInstanceState, savedMessage);
	}

	/**
	 * Rebuilds the attachment spans on the plain saved message at the offsets captured by
	 * saveAttachmentsToBundle, which stay valid because they were taken from the same text.
	 * Example: a message whose first character carries an image span was saved with start0 = 0 and
	 * end0 = 1, so the span goes back over character 0. With a count of 0, or a Bundle without
	 * that key (getInt returns 0), the plain text is left as it is.
	 */
	private void restoreAttachments(Bundle savedInstanceState, String message) {
		int attCount = savedInstanceState.getInt(SAVED_STATE_ATTACHMENT_LENGTH);
		if (Log.IS_LOG) {
			Log.i(TAG, "restoreAttachments attCount=" + attCount);
		}
		if (attCount > 0) {
			SpannableStringBuilder builder = new CustomSpannableStringBuilder(message);
			for (int i = 0; i < attCount; i++) {
				int startSpan = savedInstanceState.getInt(SAVED_STATE_ATT_SPAN_START + i);
				int endSpan = savedInstanceState.getInt(SAVED_STATE_ATT_SPAN_END + i);
				AttachmentImageSpan span = savedInstanceState.getParcelable(SAVED_STATE_ATTACHMENT + i);
				builder.setSpan(span, startSpan, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			_assign_msg.setText(builder);
			_assign_msg.invalidate();
		}
	}

	/**
	 * Stores the flag before it shows the dialog, so the clarification appears at most once across
	 * launches. Returning true tells addAttachmentProcess to stop; the dialog's OK button calls
	 * addAttachmentProcess again, which this time gets past this check.
	 */
	private boolean showMmsClarificationOnce() {
		if (UiConst.getHasMms(_context) && !shownMmsClarification) {
			mSettings.saveInSettings(SettingsHandler.FIRST_APN_CLARIFICATION, true, true);
			shownMmsClarification = true;
			showMmsClarificationDialog();
			return true;
		}
		return false;
	}

	/**
	 * Warns once ever about a missing MMS APN: the APN_WARNING_SHOWN flag is saved right after the
	 * dialog, so later launches stay silent even if the APN is still empty.
	 */
	private void checkMmsApn() {
		APNHelper.Apn apn = APNHelper.getInstance(_context).getMmsApnFromSettings();
		if ((apn == null || apn.isEmpty()) && !mSettings.getBooleanFromSettings(SettingsHandler.APN_WARNING_SHOWN, false)) {
			if (Log.IS_LOG) {
				Log.i(TAG, "No Apn config. Show warning.");
			}
			showNoApnDialog();
			mSettings.saveInSettings(SettingsHandler.APN_WARNING_SHOWN, true, true);
		}
	}

	/**
	 * Once the screen has paused, the next onResume is treated as a return from another screen.
	 */
	@Override
	protected void onPause() {
		isFirstCreateProcess = false;
		super.onPause();
	}

	/**
	 * After coming back from another screen, such as the subscription editor opened by the warning
	 * dialogs, re-reads the general subscription data and switches off each option whose backing
	 * content is still missing. Example: the user confirms the privacy-policy warning (flag set
	 * true), opens the editor and returns without a link; the flag is cleared and the checkbox
	 * unchecked.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (Log.IS_LOG) {
			Log.i(TAG, "onResume");
		}
		if (!isFirstCreateProcess && UiConst.getHasSubscription(_context) && _currentStatus != null) {
			// The adapter is built by initSubscriptionsOffers under the same subscription flag
			// checked above, so it exists whenever this line runs.
			if (_currentStatus.isSendOptIn() && _subscriptionsDataAdapter.isEmpty()) {
				_currentStatus.setSendOptIn(false);
			}

			if (UiConst.getHasSubscription(_context)) {
				generalSubscrDataList = DbHandler.getInstance(_context).getGeneralSubscriptionTbl().getSubscriptions(-1);

			}

			if (_currentStatus.isAddLegalText()) {
				String legalText = GeneralSubscriptionData.getMessageByType(generalSubscrDataList, GeneralSubscriptionTbl.TYPE_LEGAL_TEXT);
				if (TextUtils.isEmpty(legalText)) {
					_currentStatus.setAddLegalText(false);
				}
			}
			if (_currentStatus.isAddProvacyPolicy()) {
				String provacyPolicyMsg = GeneralSubscriptionData.getMessageByType(generalSubscrDataList, GeneralSubscriptionTbl.TYPE_PRIVACY_POLICY);
				String provacyPolicyLink = GeneralSubscriptionData.getKeywordByType(generalSubscrDataList, GeneralSubscriptionTbl.TYPE_PRIVACY_POLICY);
				if (TextUtils.isEmpty(provacyPolicyMsg) || TextUtils.isEmpty(provacyPolicyLink)) {
					_currentStatus.setAddProvacyPolicy(false);
					_addPrivPolicyToOptInCB.setChecked(false);
				}
			}
		}
	}

	/**
	 * Runs on every start until the MMS clarification has been shown: when no MMS APN is stored
	 * and the operator codes can be read, it sends a tracking event labelled with the MCC and MNC
	 * taken from the first two array entries.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (UiConst.getHasMms(_context) && !shownMmsClarification) {
			APNHelper apnHelper = APNHelper.getInstance(_context);
			APNHelper.Apn apn = apnHelper.getMmsApnFromSettings();
			if (apn == null || apn.isEmpty()) {
				String[] mcc_mnc = apnHelper.getOperatorIdentifyerProperties();
				if (mcc_mnc != null) {
					sendTrackEvent(UiConst.TR_CATEGORY_WARNING, UiConst.TR_ACTION_APN_INFO, UiConst.TR_LABEL_APN_NOT_FOUND + "mcc=" + mcc_mnc[0] + " mnc=" + mcc_mnc[1]);
				}
			}
		}
	}

	/**
	 * Returns false, saving nothing, when there is no current status or when validation fails and
	 * a dialog is shown; otherwise it starts the background save and returns true at once, before
	 * the save has finished. The field values and a spannable copy of the message are captured
	 * here on the UI thread so the task does not read the widgets later. The opt-in, legal-text
	 * and signature flags are passed as false from this method, while privacy policy and opt-out
	 * come from the two checkboxes.
	 */
	private boolean saveData(boolean refresh, boolean closeAfterFinish, boolean openSetTimeScreen) {
		if (Log.IS_LOG) {
			Log.i(TAG, "saveData refresh=" + refresh + " closeAfterFinish=" + closeAfterFinish);
		}
		if (_currentStatus == null) {
			return false;
		}

		int statusId = _currentStatus.getId();
		int msg_id = _currentStatus.getMsgId();
		String statusName = _set_name.getText().toString();
		String message = _assign_msg.getText().toString();
		SpannableStringBuilder spannableText = new CustomSpannableStringBuilder(_assign_msg.getEditableText());
		String keywords = _keywords.getText().toString();
		int subscrId = _currentStatus.getSubscrId();
		boolean sendOptInCB = false;
		boolean addLegalTextToOptInCB = false;
		boolean addPrivPolicyToOptInCB = _addPrivPolicyToOptInCB.isChecked();
		boolean addOptOutMsgCB = _addOptOutMsgCB.isChecked();
		boolean addSignature = false;
		if (!checkUpdatedStatusData(statusName, message, keywords)) {
			return false;
		}
		new SaveAsyncTask(_context, refresh, statusId, msg_id, statusName, message, spannableText, keywords, subscrId, sendOptInCB,
				addLegalTextToOptInCB, addPrivPolicyToOptInCB, addOptOutMsgCB, addSignature, closeAfterFinish, openSetTimeScreen).execute();
		return true;
	}

	/**
	 * Checks the name, then the message, then the keywords, and only the first failure shows its
	 * dialog. The keyword check applies to any status type whenever the keywords feature flag is
	 * on. Protected so a subclass can add its own rules.
	 */
	protected boolean checkUpdatedStatusData(String statusName, String message, String keywords) {
		if (TextUtils.isEmpty(statusName)) {
			showMessageDialogWithBtn(4, R.string.edit_status_no_empty_name, R.string.btn_ok);
		} else if (TextUtils.isEmpty(message)) {
			AlertDialogFragment.newInstance(64, R.string.warning, R.string.set_status_empty_message, R.string.btn_close, 0)
					.show(getSupportFragmentManager(), "alertdialog");
		} else if (UiConst.getHasKeywords(_context) && TextUtils.isEmpty(keywords)) {
			AlertDialogFragment.newInstance(72, R.string.warning, R.string.keywords_empty_message, R.string.btn_close, 0)
					.show(getSupportFragmentManager(), "alertdialog");
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Writes the span count first, then one indexed start, end and span per attachment. Null
	 * entries are skipped and attIndex only advances for stored spans, so stored indexes stay
	 * consecutive from 0.
	 */
	private void saveAttachmentsToBundle(Bundle outState, SpannableStringBuilder spannableText) {
		if (spannableText != null) {
			if (Log.IS_LOG) {
				Log.i(TAG, "save spannableText=" + spannableText.toString() + " length " + spannableText.length());
			}
			AttachmentImageSpan[] spans = spannableText.getSpans(0, spannableText.length(), AttachmentImageSpan.class);
			if (spans == null || spans.length == 0) {
				if (Log.IS_LOG) {
					Log.i(TAG, "Span list is empty");
				}
				outState.putInt(SAVED_STATE_ATTACHMENT_LENGTH, 0);
			} else {
				outState.putInt(SAVED_STATE_ATTACHMENT_LENGTH, spans.length);
				int attIndex = 0;
				for (AttachmentImageSpan ais : spans) {
					if (Log.IS_LOG) {
						Log.i(TAG, "next span " + ais);
					}
					if (ais == null) {
						continue;
					}
					int spanStart = spannableText.getSpanStart(ais);
					int spanEnd = spannableText.getSpanEnd(ais);
					outState.putInt(SAVED_STATE_ATT_SPAN_START + attIndex, spanStart);
					outState.putInt(SAVED_STATE_ATT_SPAN_END + attIndex, spanEnd);
					outState.putParcelable(SAVED_STATE_ATTACHMENT + attIndex, ais);
					if (Log.IS_LOG) {
						Log.i(TAG, "saveAttachmentsToBundle spanStart=" + spanStart + " spanEnd=" + spanEnd + " span=" + ais);
					}
					attIndex++;
				}
			}
		}
	}

	/**
	 * Splits the spanned message into alternating attachment rows: each stretch of plain text
	 * before a span, and the tail after the last one, is written to a file in the app attachment
	 * folder and stored as type 4, and each span is stored with its own type and uri. Example:
	 * "Hello", an image span at 5..6, then "\nBye" gives rows text "Hello", image, text "\nBye",
	 * with the text files numbered 0 and 1. Adjacent spans leave no empty text file. Files of this
	 * message not named in attFileNames are deleted at the end.
	 */
	private synchronized String saveMessageStringAndAttachments(int msgId, SpannableStringBuilder spannableText, AttachmentImageSpan[] spans) {
		if (Log.IS_LOG) {
			Log.i(TAG, "getMessageStringAndSaveAttachments spannableText=" + spannableText.toString() + " spans count=" + spans.length);
		}
		StringBuilder message = new StringBuilder();
		if (spans.length == 0) {
			message.append(_assign_msg.getText().toString());
		} else {
			if (Log.IS_LOG) {
				Log.i(TAG, "Save attachments for message " + msgId);
			}
			// current is the offset just after the last span handled; attCount counts only the
			// text pieces and numbers their file names.
			int current = 0;
			int attCount = 0;
			String fileName;
			String path;
			ArrayList<String> attFileNames = new ArrayList<>();
			for (AttachmentImageSpan ais : spans) {
				if (Log.IS_LOG) {
					Log.i(TAG, "next span " + ais);
				}
				if (ais == null) {
					continue;
				}
				int spanStart = spannableText.getSpanStart(ais);
				int spanEnd = spannableText.getSpanEnd(ais);
				if (spanStart > current) {
					// save attachment as text
					String text = spannableText.subSequence(current, spanStart).toString();
					if (Log.IS_LOG) {
						Log.i(TAG, "span " + attCount + " text : " + text);
					}
					fileName = FileUtils.createTextAttachmentFileName(msgId, attCount);
					path = FileUtils.createFile(FileUtils.getApplicationFolder(UiConst.APP_ATTACHM_DIR, -1), fileName, text);
					_dbHelper.getAttachmentsTbl().addNewAttachment(msgId, 4, fileName, path);
					attFileNames.add(fileName);
					attCount++;
				}
				// save image attachment
				String attImagePath = ais.getAttachmentUri().toString();
				_dbHelper.getAttachmentsTbl().addNewAttachment(msgId, ais.getAttachmentType(), ais.getAttachmentFileName(), attImagePath);
				attFileNames.add(FileUtils.getFileName(ais.getAttachmentUri()));
				current = spanEnd;
			}
			if (current < spannableText.length()) {
				// save rest of message as text
				String text = spannableText.subSequence(current, spannableText.length()).toString();
				fileName = FileUtils.createTextAttachmentFileName(msgId, attCount);
				path = FileUtils.createFile(FileUtils.getApplicationFolder(UiConst.APP_ATTACHM_DIR, -1), fileName, text);
				_dbHelper.getAttachmentsTbl().addNewAttachment(msgId, 4, fileName, path);
				attFileNames.add(fileName);
				attCount++;
			}
			FileUtils.deleteUnusedAttachments(msgId, attFileNames);
			if (Log.IS_LOG) {
				Log.i(TAG, "getMessageStringAndSaveAttachments return message: " + message.toString());
			}
		}
		return message.toString();
	}

	/**
	 * Reloads the spinner and the selected status, then the counters; used at start-up and after a
	 * status is added or deleted.
	 */
	private void initData() {
		if (Log.IS_LOG) {
			Log.i(TAG, "initData ");
		}
		initStatuses();
		initListsCounters();
	}

	/**
	 * List type 1 is the emergency list and 2 the personalized list, both counted for _status_id;
	 * the block list is counted from its own table.
	 */
	protected void initListsCounters() {
		if (Log.IS_LOG) {
			Log.i(TAG, "initListsCounters");
		}
		initListCounters(1, _emergency_count);
		initListCounters(2, _personilized_count);
		initBlockCounter();
	}

	private void initBlockCounter() {
		int count = _dbHelper.getBlockListTbl().getCount(_status_id);
		if (Log.IS_LOG) {
			Log.i(TAG, "initBlockCounter");
		}
		_block_count.setText(String.valueOf(count));
	}

	/**
	 * Shows how many contacts of list_type belong to the current status; showScreenByStatusType
	 * also uses it with type 3 for the sender list.
	 */
	private void initListCounters(int list_type, TextView tv) {
		if (Log.IS_LOG) {
			Log.i(TAG, "initListCounters " + list_type);
		}
		int count = _dbHelper.getContactListsTbl().getContactsCount(_status_id, list_type);
		tv.setText(String.valueOf(count));
	}

	/**
	 * Results from the list screens are handled whatever the result code, since they may return
	 * without RESULT_OK, but a chooser result is used only with RESULT_OK; a cancelled chooser
	 * just logs. Inside the attachment case, missing data falls through to the error snackbar. An
	 * "ExtraType" of 0, the default when the extra is absent, matches no span type, so
	 * addAttachment also ends in the error snackbar.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Log.IS_LOG) {
			Log.i(TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode);
		}
		if ((resultCode == RESULT_OK) || (requestCode != ADD_ATTACHMENT_REQUEST_CODE)) {
			switch (requestCode) {
				case ADD_ATTACHMENT_REQUEST_CODE: {
					if (resultCode == RESULT_OK) {
						if (data != null) {
							int contentType = data.getIntExtra("ExtraType", 0);
							Uri resultUri = data.getData();
							String fileName = FileUtils.getMediaFileNameFor(_context, resultUri);
							addAttachment(contentType, fileName, resultUri);
							break;
						}
					}
					showErrorAttachmentSnackbar(R.string.toast_attachment_error);
					break;
				}
				case SHOW_EDIT_LISTS_DIALOD: {
					if (Log.IS_LOG) {
						Log.i(TAG, "Lists edited.");
					}
					break;
				}
				// The sender list screen may have changed the count, so the status is resolved
				// again and showScreenByStatusType recounts the sender list.
				case EDIT_SENDER_LIST: {
					_currentStatus = getCurrentStatus();
					if (_currentStatus != null) {
						showScreenByStatusType(_currentStatus.getType());
					}
					break;
				}
				case ADD_SUBSCR_REQUEST_CODE: {
					initSubscriptionsOffers();
					break;
				}
				default:
					initListsCounters();
					break;
			}
		} else {
			if (Log.IS_LOG) {
				Log.i(TAG, "No attachment return.");
			}
		}
	}

	/**
	 * super is not called, so the screen closes only through this dialog. The positive button,
	 * labelled cancel, leaves without saving; the negative one, labelled save, runs a full save
	 * and closes only after it succeeds, which keeps the screen open when validation fails.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.leave_without_saving);
		builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setNegativeButton(R.string.btn_save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveData(true, true, false);
			}
		});
		builder.create().show();
	}

	private void showErrorAttachmentSnackbar(int resId) {
		Snackbar.make(findViewById(android.R.id.content), resId, Snackbar.LENGTH_SHORT).show();
	}

	/**
	 * Needs both a uri and a current status. The media is first checked against the size and count
	 * limits, then copied into the app folder for this message using its orientation, and the span
	 * is built from the copied uri. If the copy returns null, getAttachmentImageSpanByType returns
	 * null and the error snackbar appears.
	 */
	private void addAttachment(int contentType, String fileName, Uri resultUri) {
		if ((resultUri != null) && (_currentStatus != null)) {
			if (Log.IS_LOG) {
				Log.i(TAG, "addAttachment type " + contentType + " uri " + resultUri.toString());
			}
			if (isAttachmentsSizeOrCountExceeded(contentType, resultUri)) {
				showMessageDialogWithBtn(8, R.string.toast_attachment_max_count_reached, R.string.btn_cancel);
			} else {
				int msg_id = _currentStatus.getMsgId();
				int orientation = FileUtils.getOrientation(this, resultUri);
				resultUri = FileUtils.copyToAppFolder(this, msg_id, contentType, resultUri, orientation);
				AttachmentImageSpan span = getAttachmentImageSpanByType(contentType, fileName, resultUri, orientation);
				if (span != null) {
					addAttachmentToUi(span);
				} else {
					showErrorAttachmentSnackbar(R.string.toast_attachment_error);
				}
			}
		} else {
			showErrorAttachmentSnackbar(R.string.toast_attachment_error);
		}
	}

	/**
	 * Measures only the spans already in the message field plus the candidate, so text length does
	 * not count toward either limit.
	 */
	private boolean isAttachmentsSizeOrCountExceeded(int newAttType, Uri newAttUri) {
		SpannableStringBuilder spannableText = new CustomSpannableStringBuilder(_assign_msg.getEditableText());
		AttachmentImageSpan[] spans = spannableText.getSpans(0, spannableText.length(), AttachmentImageSpan.class);
		return isAttachmentsSizeExceeded(spans, newAttType, newAttUri) || isMessageAttachmentCountExceeded(spans);
	}

	/**
	 * Adds the size of every existing span to the size of the new attachment and compares the
	 * total with UiConst.MAX_MMS_SIZE. Each image counts as at most UiConst.IMAGE_MAX_SIZE,
	 * however large the original file is.
	 */
	private boolean isAttachmentsSizeExceeded(AttachmentImageSpan[] spans, int newAttType, Uri newAttUri) {
		int totalSize = 0;
		for (AttachmentImageSpan next : spans) {
			totalSize += getAttachmentSize(next.getAttachmentType(), next.getAttachmentUri());
		}
		totalSize += getAttachmentSize(newAttType, newAttUri);
		boolean isExceeded = totalSize > UiConst.MAX_MMS_SIZE;
		if (Log.IS_LOG) {
			Log.i(TAG, "isAttachmentsSizeExceeded " + isExceeded + " totalSize:" + totalSize + " max size:" + UiConst.MAX_MMS_SIZE);
		}
		return isExceeded;
	}

	/**
	 * Video and audio are measured through the media store, images from their original size but
	 * capped at IMAGE_MAX_SIZE, and type 4 text files from the file itself; any other type logs
	 * and returns 0.
	 */
	private long getAttachmentSize(int type, Uri uri) {
		long size = 0;
		switch (type) {
			case AttachmentsChooser.TYPE_VIDEO:
			case AttachmentsChooser.TYPE_AUDIO:
				size = FileUtils.getMediaSizeForUri(this, uri);
				break;
			case AttachmentsChooser.TYPE_IMAGE:
				size = FileUtils.getOriginalImageSize(this, uri);
				if (size > UiConst.IMAGE_MAX_SIZE) {
					return UiConst.IMAGE_MAX_SIZE;
				}
				break;
			case 4:
				size = FileUtils.getFileSizeForUri(uri);
			default:
				if (Log.IS_LOG) {
					Log.i(TAG, "Cannot get size from unknown type");
				}
				break;
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "AttachmentSize " + uri.getPath() + " is " + size);
		}
		return size;
	}

	/**
	 * The test is >= because it runs before the new attachment is added: with a limit of N and N
	 * spans already present, the new one is refused.
	 */
	private boolean isMessageAttachmentCountExceeded(AttachmentImageSpan[] spans) {
		int attachment_count = 0;
		if (spans != null) {
			attachment_count = spans.length;
		}
		boolean result = attachment_count >= UiConst.MAX_ATTACHMENTS_COUNT;
		if (Log.IS_LOG) {
			Log.i(TAG, "attachment count : " + attachment_count + " is exceeded " + result);
		}
		return result;
	}

	/**
	 * Video and audio get fixed drawable icons and images get a thumbnail; any other type,
	 * including text type 4, returns null, which addAttachment reports as an error and
	 * initSpannableMessage skips.
	 */
	private AttachmentImageSpan getAttachmentImageSpanByType(int type, String fileName, Uri resultUri, int orientation) {
		if (resultUri == null) {
			return null;
		}
		AttachmentImageSpan span = null;
		switch (type) {
			case AttachmentsChooser.TYPE_VIDEO:
				span = createAttachmentImageSpan(R.drawable.attachments_video, AttachmentsChooser.TYPE_VIDEO, resultUri);
				break;
			case AttachmentsChooser.TYPE_IMAGE:
				span = createAttachmentImageSpan(fileName, resultUri, orientation);
				break;
			case AttachmentsChooser.TYPE_AUDIO:
				span = createAttachmentImageSpan(R.drawable.attachments_audio, AttachmentsChooser.TYPE_AUDIO, resultUri);
				break;
		}
		return span;
	}

	private AttachmentImageSpan createAttachmentImageSpan(int resourceId, int type, Uri uri) {
		AttachmentImageSpan span = new AttachmentImageSpan(this, resourceId);
		span.setAttachmentType(type);
		span.setAttachmentUri(uri);
		return span;
	}

	/**
	 * The thumbnail is decoded from the uri with the given orientation (initSpannableMessage
	 * passes -1); when decoding returns null the generic image drawable is used, so the span
	 * always has a bitmap.
	 */
	private AttachmentImageSpan createAttachmentImageSpan(String fileName, Uri imageUri, int orientation) {
		if (Log.IS_LOG) {
			Log.i(TAG, "createAttachmentImageSpan imageUri: " + imageUri.toString());
		}
		Bitmap bitmap = FileUtils.getBitmapTumbFromUri(this, imageUri, orientation);
		if (bitmap == null) {
			if (Log.IS_LOG) {
				Log.i(TAG, "create default attachment image span bitmap");
			}
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.attachments_image);
		}
		AttachmentImageSpan span = new AttachmentImageSpan(this, bitmap);
		span.setAttachmentType(AttachmentsChooser.TYPE_IMAGE);
		span.setAttachmentFileName(fileName);
		span.setAttachmentUri(imageUri);
		return span;
	}

	/**
	 * Inserts the chosen tag's text at the end of the current selection, or at the end of the
	 * message when there is none, then puts the cursor right after it. Example: cursor at 3 and a
	 * tag text of length 6 leave the cursor at 9.
	 */
	private void insertTag(int which) {
		CharSequence text = null;
		if (_assign_msg != null) {
			text = _assign_msg.getText();
		}
		SpannableStringBuilder builder = new CustomSpannableStringBuilder(text);
		int pos = Selection.getSelectionEnd(text);
		if (pos < 0) {
			pos = text.length();
		}
		String insertText = TagHandler.getInsertText(which);
		builder.insert(pos, insertText);
		_assign_msg.setText(builder);
		_assign_msg.invalidate();
		Selection.setSelection(_assign_msg.getEditableText(), pos + insertText.length());
	}

	/**
	 * The first attachment always goes to the very start of the message, whatever the cursor
	 * position; later ones go to the selection end, or to the end of the text when there is no
	 * selection. A newline is added before when the previous character is not one, and always
	 * after, and the span covers only the tag character. Example: "Hi" with no spans becomes tag,
	 * newline, "Hi", with the cursor at 1.
	 */
	private void addAttachmentToUi(AttachmentImageSpan span) {
		if (Log.IS_LOG) {
			Log.i(TAG, "--addAttachmentToUi");
		}

		CharSequence text = null;
		if (_assign_msg != null) {
			text = _assign_msg.getText();
		}
		SpannableStringBuilder builder = new CustomSpannableStringBuilder(text);
		AttachmentImageSpan[] spans = builder.getSpans(0, builder.length(), AttachmentImageSpan.class);
		int pos = 0;
		if (spans != null && spans.length != 0) {
			pos = Selection.getSelectionEnd(text);
		}
		if (pos < 0) {
			pos = text.length();
		}

		// insert before attachment new line if previous char is not new line
		// char
		if (pos > 0 && builder.charAt(pos - 1) != UiConst.NEW_LINE_CHAR) {
			builder.insert(pos, UiConst.NEW_LINE);
			pos++;
		}

		builder.insert(pos, UiConst.TAG_IMAGE);
		// add new line after attachment
		builder.insert(pos + 1, UiConst.NEW_LINE);
		// index positions in this sample are matching with the single
		// character we inseted;
		// this means the inserted character has index 'pos'
		builder.setSpan(span, pos, pos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (Log.IS_LOG) {
			Log.i(TAG, "--addAttachmentToUi _assign_msg setText " + builder);
		}
		_assign_msg.setText(builder);
		_assign_msg.invalidate();
		Selection.setSelection(_assign_msg.getEditableText(), pos + 1);
	}

	/**
	 * Stops when the screen is finishing, since SaveAsyncTask can call this late. An empty list
	 * disables and clears the editor; either way the adapter is rebuilt and the selection resolved
	 * again, which is how new, renamed and deleted statuses reach the spinner.
	 */
	private void initStatuses() {
		if (Log.IS_LOG) {
			Log.i(TAG, "initStatuses _status_id " + _status_id + " type=" + getType());
		}
		if (isFinishing()) {
			return;
		}
		ArrayList<Status> statusesList = _dbHelper.getStatusesTbl().getStatusData(getType());
		if (statusesList != null && !statusesList.isEmpty()) {
			setEditEnabled(true);
		} else {
			setEditEnabled(false);
		}

		_statusDataAdapter = new ArrayAdapter<Status>(this, android.R.layout.simple_spinner_item, statusesList);
		_statusDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_statuses.setAdapter(_statusDataAdapter);

		initSelectedData();
	}

	/**
	 * The adapter is only created when the subscription feature is on and stays null otherwise, so
	 * every reader checks the same flag first.
	 */
	private void initSubscriptionsOffers() {
		if (UiConst.getHasSubscription(_context)) {
			ArrayList<SubscriptionData> subscriptionList = _dbHelper.getSubscriptionsTbl().getSubscriptions();
			_subscriptionsDataAdapter = new ArrayAdapter<SubscriptionData>(_context, android.R.layout.simple_spinner_item, subscriptionList);
			_subscriptionsDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
	}

	/**
	 * Does the lookup only when the feature is on, a status is selected and its subscription id is
	 * above 0.
	 */
	private void setSelectedSubscription() {
		if (UiConst.getHasSubscription(_context) && _currentStatus != null && _currentStatus.getSubscrId() > 0) {
			getSubscriptionPosition(_currentStatus.getSubscrId());
		}
	}

	/**
	 * Disabling also empties the name, message and keyword fields, so text from a deleted status
	 * does not remain, and the save button is disabled with them.
	 */
	private void setEditEnabled(boolean enable) {
		if (Log.IS_LOG) {
			Log.i(TAG, "-- setEditEnabled enable=" + enable);
		}
		if (!enable) {
			_set_name.setText("");
			_assign_msg.setText("");
			_keywords.setText("");
		}
		_set_name.setEnabled(enable);
		_assign_msg.setEnabled(enable);
		_save_button.setEnabled(enable);
	}

	/**
	 * getCurrentStatus moves the spinner before this screen is set as its listener, and the
	 * spinner may still report that selection later; onItemSelected then sees the same id and does
	 * nothing. Message type 1 is plain text, while other types are rebuilt from the attachment
	 * rows. On responder and keyword screens, the keyword field follows the type of the status
	 * itself.
	 */
	private void initSelectedData() {
		if (Log.IS_LOG) {
			Log.i(TAG, "--initSelectedData");
		}
		_currentStatus = getCurrentStatus();
		if (Log.IS_LOG) {
			Log.i(TAG, "--initSelectedData _currentStatus : " + (_currentStatus == null ? "null" : _currentStatus.descString()));
		}
		_statuses.setOnItemSelectedListener(this);
		if (_currentStatus != null) {
			_set_name.setText(_currentStatus.getName());
			showScreenByStatusType(_currentStatus.getType());
			Message msg = _dbHelper.getMessagesTbl().getMessageById(_currentStatus.getMsgId());
			if (msg != null) {
				if (msg.getType() == 1) {
					_assign_msg.setText(msg.getMessageText());
				} else {
					initSpannableMessage(_currentStatus.getMsgId());
				}
			} else {
				if (Log.IS_LOG) {
					Log.i(TAG, "--initSelectedData clear _assign_msg text");
				}
				_assign_msg.setText("");
			}
			if (getType() == 1 || getType() == 3) {
				if (_currentStatus.getType() == 3) {
					_keywords.setText(_currentStatus.getKeyWords());
					_keywordsView.setVisibility(View.VISIBLE);
				} else {
					_keywords.setText("");
					_keywordsView.setVisibility(View.GONE);
				}
			}
			initSubscriptionOptions();
		} else {
			showScreenByStatusType(getType());
		}
	}

	/**
	 * The checkboxes are set from the status before the listener is attached, so loading a status
	 * with privacy policy on does not open the warning. Afterwards, checking the box when the
	 * general privacy-policy message or link is empty opens the warning dialog.
	 */
	private void initSubscriptionOptions() {
		if (UiConst.getHasSubscription(_context)) {
			_addPrivPolicyToOptInCB.setChecked(_currentStatus.isAddProvacyPolicy());
			_addOptOutMsgCB.setChecked(_currentStatus.isAddOptOut());
			if (hasAddSignature()) {
			}
			if (_currentStatus.isSendOptIn()) {
			}
			_addPrivPolicyToOptInCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						String provacyPolicyMsg = GeneralSubscriptionData.getMessageByType(generalSubscrDataList, GeneralSubscriptionTbl.TYPE_PRIVACY_POLICY);
						String provacyPolicyLink = GeneralSubscriptionData.getKeywordByType(generalSubscrDataList, GeneralSubscriptionTbl.TYPE_PRIVACY_POLICY);
						if (TextUtils.isEmpty(provacyPolicyMsg) || TextUtils.isEmpty(provacyPolicyLink)) {
							showWarningGeneralPpLinkDialog();
						}
					}
				}
			});
			if (hasAddSignature()) {
			}
		}
	}

	/**
	 * Type 1 shows the emergency, personalized and block lists, except on the keyword responder
	 * screen; type 2 shows the sender list and recounts it; any other type hides both sections.
	 */
	private void showScreenByStatusType(int type) {
		if (type == 1) {
			if (getType() == 3) {
				_responder_list_data.setVisibility(View.GONE);
			} else {
				_responder_list_data.setVisibility(View.VISIBLE);
			}
			_sender_list_data.setVisibility(View.GONE);
		} else if (type == 2) {
			_sender_list_data.setVisibility(View.VISIBLE);
			_responder_list_data.setVisibility(View.GONE);
			initListCounters(3, _sender_count);
		} else {
			_sender_list_data.setVisibility(View.GONE);
			_responder_list_data.setVisibility(View.GONE);
		}
		if (UiConst.getHasMms(_context)) {
			_add_attachment_button.setVisibility(View.VISIBLE);
		} else {
			_add_attachment_button.setVisibility(View.GONE);
		}
	}

	/**
	 * The keyword tooltip gets a listener only when the keywords feature is on.
	 */
	private void initTooltip() {
		_emergency_tooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTooltip(_emergency_tooltip, R.string.emergency_desc, findViewById(R.id.rlc));
			}
		});

		_personalized_tooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTooltip(_personalized_tooltip, R.string.personalized_desc, findViewById(R.id.rlc));
			}
		});

		_block_tooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTooltip(_block_tooltip, R.string.blocklist_desc, findViewById(R.id.rlc));
			}
		});

		if (UiConst.getHasKeywords(_context)) {
			_keyword_tooltip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTooltip(_keyword_tooltip, R.string.keyword_desc, findViewById(R.id.rlc));
				}
			});
		}
	}

	/**
	 * Rebuilds the message in the stored order of the attachment rows: text rows (type 4) are read
	 * from their files and appended, and each media row becomes one space character carrying its
	 * span. Example: rows "Hello", an image, "\nBye" give "Hello", a spanned space, then "\nBye".
	 * Empty text files add nothing, and media of other types are left out.
	 */
	private void initSpannableMessage(int msgId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "initSpannableMessage msgId=" + msgId);
		}
		ArrayList<Attachment> atts = _dbHelper.getAttachmentsTbl().getAttachmentsByMessageId(msgId);
		SpannableStringBuilder builder = new CustomSpannableStringBuilder();
		if (atts != null) {
			String text;
			AttachmentImageSpan imageSpan;
			for (Attachment nextAtt : atts) {
				if (nextAtt.getType() == 4) {
					text = FileUtils.fileToString(nextAtt.getUrl());
					if (Log.IS_LOG) {
						Log.i(TAG, "append text =" + text);
					}
					if (!TextUtils.isEmpty(text)) {
						builder.append(text);
					}
				} else {
					// create picture attachment image span
					if (Log.IS_LOG) {
						Log.i(TAG, "append image attachment: " + nextAtt.toString());
					}
					imageSpan = getAttachmentImageSpanByType(nextAtt.getType(), nextAtt.getFileName(), Uri.parse(nextAtt.getUrl()), -1);
					if (imageSpan != null) {
						int pos = builder.length();
						builder.insert(pos, " ");
						builder.setSpan(imageSpan, pos, pos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		_assign_msg.setText(builder);
		if (Log.IS_LOG) {
			Log.i(TAG, "initSpannableMessage assign spannable message text=" + _assign_msg.getText());
		}
	}

	/**
	 * When no id is set and the spinner holds exactly one status, that status is chosen and its id
	 * stored in _status_id. A found status is also selected in the spinner as a side effect.
	 * Returns null when the id is not in the adapter, or when no id is set and there are zero or
	 * several statuses.
	 */
	private Status getCurrentStatus() {
		Status currentStatus = null;
		if (_status_id < 0 && _statusDataAdapter.getCount() == 1) {
			// select first status if other is not selected
			_status_id = _statusDataAdapter.getItem(0).getId();
		}
		if (_status_id >= 0) {
			int selectedPosition = getPosition(_status_id);
			if (selectedPosition >= 0) {
				_statuses.setSelection(selectedPosition);
				currentStatus = _statusDataAdapter.getItem(selectedPosition);
			}
		}
		return currentStatus;
	}

	/**
	 * Saves the old status silently before switching (no progress, no close); it has to run while
	 * _currentStatus and the fields still hold the old values. Selecting the status already being
	 * edited does nothing, which absorbs the callbacks caused by setSelection.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		if (Log.IS_LOG) {
			Log.i(TAG, "EditStatus.onItemSelected " + pos + " " + id);
		}
		Status newSelected = _statusDataAdapter.getItem(pos);
		if (_status_id != newSelected.getId()) {
			saveData(false, false, false);
			_status_id = newSelected.getId();
			initSelectedData();
			initListsCounters();
			setSelectedSubscription();
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Linear search through the adapter; -1 when the id is not listed.
	 */
	private int getPosition(int status_id) {
		for (int i = 0; i < _statusDataAdapter.getCount(); i++) {
			Status status = _statusDataAdapter.getItem(i);
			if (status.getId() == status_id) {
				return i;
			}
		}
		return -1;
	}

	private int getSubscriptionPosition(int subscr_id) {
		for (int i = 0; i < _subscriptionsDataAdapter.getCount(); i++) {
			SubscriptionData data = _subscriptionsDataAdapter.getItem(i);
			if (data.getId() == subscr_id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Set time saves without refreshing and opens the set-time screen after the save succeeds;
	 * send test opens the number dialog only when saveData accepted the input; the attachment
	 * listener is added only when MMS is on.
	 */
	private void initButtonListeners() {

		_sender_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) {
					Log.i(TAG, "_sender_edit.onClick --> open EditContactList listType=3");
				}
				Intent intent = new Intent(_context, EditContactList.class);
				intent.putExtra(UiConst.EXTRA_STATUS_ID, _status_id);
				intent.putExtra(UiConst.LIST_TYPE, 3);
				startActivityForResult(intent, EDIT_SENDER_LIST);
			}
		});

		_sender_tooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTooltip(_sender_tooltip, R.string.sender_list_tooltip);
			}
		});

		_add_tag_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChooseTagsDialog();
			}
		});

		_add_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddStatusDialog();
			}
		});

		_delete_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) {
					Log.i(TAG, "_delete_button.onClick");
				}
				// The delete is refused through an error dialog when the status is used by an
				// active or default profile.
				Status currentStatus = getCurrentStatus();
				if (currentStatus == null || currentStatus.getId() == -1) {
					return;
				}
				if (_dbHelper.getProfilersTbl().hasActiveOrDefaultProfilersByStatus(_context, currentStatus.getId())) {
					showDeleteCurrentStatusErrorDialog();
				} else {
					showDeleteStatusDialog();
				}
			}
		});

		_save_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveData(true, true, false);
			}
		});

		if (_add_attachment_button != null && UiConst.getHasMms(_context)) {
			_add_attachment_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addAttachmentProcess();
				}
			});
		}

		_emergency.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openEmergencyList();
			}
		});

		_personalized.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPersonilizedList();
			}
		});

		_block.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openBlockList();
			}
		});

		_set_time_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveData(false, false, true);
			}
		});

		if (_send_test_button != null) {
			_send_test_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (saveData(false, false, false)) {
						showSendMeTestDialog();
					}
				}
			});
		}
	}

	/**
	 * The message is stored as plain text plus separate span records, and restoreAttachments joins
	 * them again.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onSaveInstanceState");
		}
		super.onSaveInstanceState(outState);
		String savedName = _set_name.getText().toString();
		String assign_msg = _assign_msg.getText().toString();
		String keywords = _keywords.getText().toString();
		SpannableStringBuilder spannableText = new CustomSpannableStringBuilder(_assign_msg.getEditableText());
		outState.putString(SAVED_STATE_STATUS_NAME, savedName);
		outState.putString(SAVED_STATE_STATUS_MESSAGE, assign_msg);
		outState.putString(SAVED_STATE_STATUS_KEYWORD, keywords);
		saveAttachmentsToBundle(outState, spannableText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onRestoreInstanceState");
		}
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
	}

	/**
	 * The personalized list is list type 2 and the emergency list type 1; the block list needs
	 * only the status id. Results from all three reach the default branch of onActivityResult.
	 */
	private void openPersonilizedList() {
		Intent intent = new Intent(_context, PersonalizedContactList.class);
		intent.putExtra(UiConst.EXTRA_STATUS_ID, _status_id);
		intent.putExtra(UiConst.LIST_TYPE, 2);
		startActivityForResult(intent, EDIT_PERSONALIZED_LIST);
	}

	private void openBlockList() {
		Intent intent = new Intent(_context, BlockList.class);
		intent.putExtra(UiConst.EXTRA_STATUS_ID, _status_id);
		startActivityForResult(intent, EDIT_BLOCK_LIST);
	}

	private void openEmergencyList() {
		Intent intent = new Intent(_context, EditContactList.class);
		intent.putExtra(UiConst.EXTRA_STATUS_ID, _status_id);
		intent.putExtra(UiConst.LIST_TYPE, 1);
		startActivityForResult(intent, EDIT_EMERGENCY_LIST);
	}

	private void openAddAttachmentDialog() {
		Intent intent = new Intent(_context, AttachmentsChooser.class);
		startActivityForResult(intent, ADD_ATTACHMENT_REQUEST_CODE);
	}

	private void openEditStatusListsDialog() {
		Intent intent = new Intent(_context, ReplayStatusListsEditor.class);
		intent.putExtra(UiConst.EXTRA_STATUS_ID, _status_id);
		startActivityForResult(intent, SHOW_EDIT_LISTS_DIALOD);
	}

	private void showEmptySendMeTestNumber() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.empty_test_number_error);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				showSendMeTestDialog();
			}
		});
		builder.create().show();
	}

	/**
	 * The number field accepts digits only; Send stores it in testPhoneNumber before calling
	 * sendTest.
	 */
	private void showSendMeTestDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.send_test_title);

		builder.setMessage(R.string.enter_test_number_title);

		final EditText input = new EditText(_context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		input.setHint(R.string.enter_test_number_default_text);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		builder.setView(input);

		builder.setPositiveButton(R.string.btn_send, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				testPhoneNumber = input.getText().toString();
				sendTest();
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * An empty number opens dialog 17 of the base activity. The test is sent here only when
	 * isHasPermissions returns true; onPermissionsRequestSucess sends to the same stored number.
	 */
	private void sendTest() {
		if (TextUtils.isEmpty(testPhoneNumber)) {
			showDialog(17);
		} else {
			if (isHasPermissions()) {
				if (Log.IS_LOG) {
					Log.i(TAG, "sendTest");
				}
				StatusHandler.sentTest(_context, _status_id, testPhoneNumber);
			}
		}
	}

	@Override
	protected void onPermissionsRequestSucess() {
		StatusHandler.sentTest(_context, _status_id, testPhoneNumber);
	}

	@Override
	protected void onPermissionsRequestFailed() {
		Snackbar.make(findViewById(android.R.id.content), R.string.send_test_denied, Snackbar.LENGTH_LONG).show();
	}

	/**
	 * OK marks the status for a signature and opens the subscription editor at the signature
	 * section.
	 */
	private void showWarningGeneralSignatureDialog() {
		if (Log.IS_LOG) {
			Log.i(TAG, "createWarningGeneralSignatureDialog");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.missing_signature_dlg_text);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				_currentStatus.setAddSignature(true);
				Intent intent = new Intent(_context, Subscription.class);
				intent.putExtra("open_type", GeneralSubscriptionTbl.TYPE_SIGNATURE);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * OK keeps privacy policy on and opens the editor at the privacy-policy section; if it is
	 * still incomplete when the user returns, onResume turns the option off again. Cancel just
	 * unchecks the box.
	 */
	private void showWarningGeneralPpLinkDialog() {
		if (Log.IS_LOG) {
			Log.i(TAG, "showWarningGeneralPpLinkDialog");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.missing_pp_msg_or_link_dlg_text);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				_currentStatus.setAddProvacyPolicy(true);
				Intent intent = new Intent(_context, Subscription.class);
				intent.putExtra("open_type", GeneralSubscriptionTbl.TYPE_PRIVACY_POLICY);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				_addPrivPolicyToOptInCB.setChecked(false);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * OK marks legal text and opens its editor; onResume clears the flag if the text is still
	 * empty on return.
	 */
	private void showWarningGeneralLegalTextDialog() {
		if (Log.IS_LOG) {
			Log.i(TAG, "createWarningGeneralSubscriptionDialog");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.missing_legal_text_dlg_text);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				_currentStatus.setAddLegalText(true);
				Intent intent = new Intent(_context, Subscription.class);
				intent.putExtra("open_type", GeneralSubscriptionTbl.TYPE_LEGAL_TEXT);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * OK sets opt-in and opens the subscription message editor for a result;
	 * ADD_SUBSCR_REQUEST_CODE then rebuilds the adapter, and onResume clears opt-in if none were
	 * added.
	 */
	private void showWarningNoSubscriptionsDialog() {
		if (Log.IS_LOG) {
			Log.i(TAG, "showWarningNoSubscriptionsDialog");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.missing_subscriptions_dlg_text);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				_currentStatus.setSendOptIn(true);
				startActivityForResult(new Intent(_context, EditSubscriptionMessage.class), ADD_SUBSCR_REQUEST_CODE);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * The index chosen in the list is passed to TagHandler.getInsertText, so it relies on that
	 * method and getTagsDesc using the same order.
	 */
	private void showChooseTagsDialog() {
		if (Log.IS_LOG) {
			Log.i(TAG, "showChooseTagsDialog");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_tag_title);
		builder.setItems(TagHandler.getTagsDesc(_context), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				insertTag(which);
			}
		});
		builder.setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * OK runs addAttachmentProcess again, which now gets past the clarification because the flag
	 * is already saved.
	 */
	private void showMmsClarificationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.mms_first_clarification);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				addAttachmentProcess();
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showNoDataEnabledDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.no_data_enabled);
		builder.setPositiveButton(R.string.btn_set_data, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showNoApnDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.apn_config_miss);
		builder.setPositiveButton(R.string.btn_apn_config, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				Intent showApnSettings = new Intent(_context, Settings.class);
				showApnSettings.putExtra(Settings.OPEN_VIEW, Settings.VIEW_APN);
				startActivity(showApnSettings);
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * An empty name shows a warning whose OK reopens this dialog, while a duplicate name only
	 * shows a message. A valid name creates a status of this screen's type, makes it current
	 * through initData and clears openAddDialog. Cancel and the back key both go through
	 * closeEmptyEditStatusScreen.
	 */
	private void showAddStatusDialog() {
		View dialoglayout = getLayoutInflater().inflate(R.layout.add_status, null);

		final EditText input = dialoglayout.findViewById(R.id.new_status_name);
		input.setHint(R.string.status_name);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.add_status_title);
		builder.setView(dialoglayout);

		builder.setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				int cteate_status_type = getType();
				if (Log.IS_LOG) {
					Log.i(TAG, "Enter new status: " + value);
				}
				if (TextUtils.isEmpty(value)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(R.string.warning);
					builder.setMessage(R.string.edit_status_no_empty_name);
					builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							showAddStatusDialog();
						}
					});
					builder.create().show();
				} else if (_dbHelper.getStatusesTbl().existStatusName(value)) {
					showMessageDialogWithBtn(5, R.string.edit_status_duplicate_name, R.string.btn_cancel);
				} else {
					// The new row id is returned as a long and narrowed to int to match every
					// other status id here.
					_status_id = (int) _dbHelper.getStatusesTbl().createNewStatus(value, cteate_status_type);
					initData();
					openAddDialog = false;
				}
			}
		});

		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeEmptyEditStatusScreen();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (Log.IS_LOG) {
					Log.i(TAG, "onCancel dialog");
				}
				closeEmptyEditStatusScreen();
			}
		});

		builder.create().show();
	}

	/**
	 * The screen closes only when it was opened for adding, or has nothing to edit; otherwise
	 * cancelling just returns to the status already shown.
	 */
	private void closeEmptyEditStatusScreen() {
		if (Log.IS_LOG) {
			Log.i(TAG, "closeEmptyEditStatusScreen openAddDialog=" + openAddDialog + " _status_id=" + _status_id);
		}
		if (openAddDialog || (_status_id < 0 && _statusDataAdapter.isEmpty())) {
			finish();
		}
	}

	private void showDeleteCurrentStatusErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_active_status);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.create().show();
	}

	/**
	 * The placeholder UiConst.REPL_STR in the message is replaced by the status name. OK deletes
	 * the status and its profilers, resets _status_id to -1 and reloads; if exactly one status is
	 * left, getCurrentStatus selects it. The profile screen is then refreshed.
	 */
	private void showDeleteStatusDialog() {
		Status currentStatus = getCurrentStatus();
		if (currentStatus == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete_title);
		String message = getString(R.string.delete_status_message);
		message = message.replace(UiConst.REPL_STR, currentStatus.getName());
		builder.setMessage(message);

		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				_dbHelper.getStatusesTbl().deleteStatus(_status_id);
				_dbHelper.getProfilersTbl().deleteProfilersByStatus(_status_id);
				_status_id = -1;
				initData();
				SetProfile.refreshScreen();
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.create().show();
	}

	/**
	 * Gates run in this order: mobile data must be on, the first-use clarification is shown once,
	 * devices below Lollipop need a stored MMS APN, and the storage permission must be granted
	 * before the chooser opens.
	 */
	private void addAttachmentProcess() {
		if (!Utils.isMobileDataEnabled(_context)) {
			showNoDataEnabledDialog();
		} else {
			// show first mms clarification
			if (showMmsClarificationOnce()) {
				// the clarification dialog restarts this process on OK
			} else {
				APNHelper.Apn apn = APNHelper.getInstance(_context).getMmsApnFromSettings();
				if (CallsAutoresponderApplication.isLollipopAndAbove() || (apn != null && !apn.isEmpty())) {
					if (ContextCompat.checkSelfPermission(_context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(mActivity, new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
					} else {
						openAddAttachmentDialog();
					}
				} else {
					showNoApnDialog();
				}
			}
		}
	}

	/**
	 * Only the first grant result is checked, since a single permission was requested.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
		}
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openAddAttachmentDialog();
				} else {
					Snackbar.make(findViewById(android.R.id.content), R.string.no_send_test_permissions, Snackbar.LENGTH_SHORT).show();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * The progress dialog is dismissed so it does not outlive the window. Clearing _activity makes
	 * a save still running skip its close step.
	 */
	@Override
	protected void onDestroy() {
		if (Log.IS_LOG) {
			Log.i(TAG, "onDestroy");
		}

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		_statusDataAdapter = null;
		_subscriptionsDataAdapter = null;
		generalSubscrDataList = null;
		_activity = null;
		super.onDestroy();
	}

	/**
	 * Each type opens its own set-time screen for _status_id and then finishes this one; an
	 * unknown type does nothing and the screen stays open.
	 */
	protected void openSetTimeScreen() {
		Class setStatusClass = null;
		switch (getType()) {
			case 1:
				setStatusClass = CallsAutoresponderApplication.getSetResponderStatusClass(_context);
				break;
			case 2:
				setStatusClass = CallsAutoresponderApplication.getSetSenderStatusClass(_context);
				break;
			case 3:
				setStatusClass = CallsAutoresponderApplication.getSetKeywordResponderStatusClass(_context);
				break;
			case 4:
				setStatusClass = CallsAutoresponderApplication.getSetSubscriptionMessageClass(_context);
				break;
		}
		if (setStatusClass != null) {
			Intent intent = new Intent(_context, setStatusClass);
			intent.putExtra(UiConst.EXTRA_STATUS_ID, _status_id);
			_activity.startActivity(intent);
			finish();
		}
	}

	/**
	 * Copies the id of the chosen spinner item into the current status; saveData later reads
	 * getSubscrId, so the choice is written with the next save.
	 */
	protected class SubscriptionItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (Log.IS_LOG) {
				Log.i(TAG, "SubscriptionItemSelectedListener.onItemSelected position=" + position + " id=" + id);
			}
			if (_currentStatus != null) {
				_currentStatus.setSubscrId((int) id);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Saves one status off the UI thread. The message and attachments are written first, then the
	 * status row, then the current profile is refreshed.
	 */
	class SaveAsyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Snapshot of the screen taken on the UI thread when the task is created; doInBackground
		 * works only from these copies, apart from the shared database helper.
		 */
		private boolean _refresh;
		private int _status_id;
		private int _msg_id;
		private String _statusName;
		private String _message;
		private SpannableStringBuilder _spannableText;
		private String _keywords;
		private int _subscrId;
		private boolean _sendOptInCB;
		private boolean _addLegalTextToOptInCB;
		private boolean _addPrivPolicyToOptInCB;
		private boolean _addOptOutMsgCB;
		private boolean _addSignature;
		private String dialogMessage;
		private boolean _closeAfterFinish;
		private boolean _openSetTimeScreen;
		public static final int TYPE_NO_DIALOG = 1;
		public static final int TYPE_DLG_SAVED = 2;
		public static final int TYPE_DLG_SEND_ME_TEST = 3;

		/**
		 * Creates a new progress dialog and stores it in the outer field, replacing the one from
		 * any earlier save, so onDestroy can always reach the latest.
		 */
		public SaveAsyncTask(Context context, boolean refresh, int statusId, int msgId, String statusName, String message,
				SpannableStringBuilder spannableText, String keywords, int subscrId, boolean sendOptInCB, boolean addLegalTextToOptInCB,
				boolean addPrivPolicyToOptInCB, boolean addOptOutMsgCB, boolean addSignature, boolean closeAfterFinished, boolean openSetTimeScreen) {
			if (Log.IS_LOG) {
				Log.i(TAG, "SaveAsyncTask id=" + statusId + " keywords=" + keywords);
			}
			_refresh = refresh;
			_status_id = statusId;
			_msg_id = msgId;
			_statusName = statusName;
			_message = message;
			_spannableText = spannableText;
			_keywords = keywords;
			_subscrId = subscrId;
			_sendOptInCB = sendOptInCB;
			_addLegalTextToOptInCB = addLegalTextToOptInCB;
			_addPrivPolicyToOptInCB = addPrivPolicyToOptInCB;
			_addOptOutMsgCB = addOptOutMsgCB;
			_addSignature = addSignature;
			dialog = new ProgressDialog(context);
			dialogMessage = context.getResources().getString(R.string.wait);
			_closeAfterFinish = closeAfterFinished;
			_openSetTimeScreen = openSetTimeScreen;
		}

		/**
		 * The progress dialog cannot be cancelled and appears only for refreshing saves; silent
		 * saves from a spinner switch show nothing.
		 */
		@Override
		protected void onPreExecute() {
			if (_refresh) {
				dialog.setMessage(dialogMessage);
				dialog.setCancelable(false);
				dialog.show();
			}
		}

		/**
		 * An empty message deletes the message row and stores -1, which unlinks it from the
		 * status. Otherwise the old attachment rows are dropped, the message is stored as type 2
		 * when it holds spans and type 1 when not, and the attachment rows are rebuilt from the
		 * spans. After that the status row is written and the current profile refreshed. Returns
		 * false only when there is no spannable copy.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			if (Log.IS_LOG) {
				Log.i(TAG, "SaveAsyncTask.doInBackground message=" + _message + " keywords=" + _keywords);
			}
			// save status
			// save message attachments
			if (TextUtils.isEmpty(_message)) {
				_dbHelper.getMessagesTbl().deleteMessage(_msg_id);
				_msg_id = -1;
			} else {
				_dbHelper.getAttachmentsTbl().deleteAllAttachmentsByMessageId(_msg_id);
				if (_spannableText == null) {
					return false;
				}
				SpannableStringBuilder spannableText = _spannableText;
				if (Log.IS_LOG) {
					Log.i(TAG, "spannableText=" + spannableText.toString() + " length " + spannableText.length());
				}
				int type;
				AttachmentImageSpan[] spans = spannableText.getSpans(0, spannableText.length(), AttachmentImageSpan.class);
				if (spans != null && spans.length > 0) {
					type = 2;
				} else {
					type = 1;
				}
				// An id of 0 or below means no message row exists yet, so one is inserted and
				// linked to this status.
				if (_msg_id <= 0) {
					_msg_id = (int) _dbHelper.getMessagesTbl().insertMessage(type, _message, _status_id);
				} else {
					if (_msg_id > 0) {
						_dbHelper.getMessagesTbl().updateMessage(_msg_id, type, _message);
					}
				}
				_message = saveMessageStringAndAttachments(_msg_id, spannableText, spans);
			}
			_dbHelper.getStatusesTbl().updateStatus(_status_id, _statusName, _msg_id, _keywords, _subscrId, _sendOptInCB, _addLegalTextToOptInCB,
					_addPrivPolicyToOptInCB, _addSignature, _addOptOutMsgCB);
			// refresh current profile for this status
			StatusHandler.updateCurrentProfileByStatusId(_context, _status_id);
			return true;
		}

		/**
		 * A cancelled task changes nothing. The spinner is reloaded on a refreshing save, or when
		 * the saved name differs from the name of the selected status, so that a rename shows up.
		 * The progress dialog is dismissed only while the screen is still alive, and the set-time
		 * screen and the close both require success.
		 */
		@Override
		protected void onPostExecute(Boolean success) {
			if (isCancelled()) {
				return;
			}
			if (_refresh || !_statusName.equals(_currentStatus.getName())) {
				initStatuses();
			}
			if (dialog != null && dialog.isShowing() && _activity != null && _activity.isFinishing() == false) {
				dialog.dismiss();
			}
			if (_openSetTimeScreen && success) {
				openSetTimeScreen();
			}
			if (_closeAfterFinish && success && _activity != null) {
				setStatusResultAndClose();
			}
		}
	}
}
