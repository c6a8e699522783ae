/*
 * Shows the about screen with the app version, a close button and an optional web-link button, and
 * keeps two tap gestures behind it. Taps on the version number and on the about image (the image
 * only when keywords are enabled) decrement one shared countdown. Seven taps in total open either
 * the debug-mode form or the promo code form, whichever view receives the last tap. Once fewer
 * than five taps remain, a pause longer than TAP_WAIT_TIME resets the countdown, and the dialogs'
 * buttons reset it too. A static reference to the live screen lets showMessage post a snackbar to
 * it from elsewhere.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.callsautoresponder.service.WriteLogService;
import com.zalneren.callsautoresponder.utils.KeywordUtils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class About extends BaseActivity {

    private static final String TAG = "About";

    // Permission Request
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 111;

    /**
     * Set in initialization and cleared in onDestroy, so it refers to the screen only while that
     * screen exists; showMessage reads it.
     */
    private static About _instance;

    private Button btn_cancel;
    private TextView versionNumber;
    private ImageView aboutImageView;

    private Button btn_visit_web;

    private String aboutUrl = null;

    /**
     * Number of taps the countdown starts from; renewClickCounter restores this value.
     */
    static final int TAPS_TO_START_DEBUG = 7;
    /**
     * Remaining taps before a hidden dialog opens, shared by the image and version listeners. It
     * only goes down while it is above zero, so after it hits zero further taps are ignored until
     * something calls renewClickCounter.
     */
    private int mDevHitCountdown;
    /**
     * Time of the latest tap that armed a timeout check. Each pending check compares against this
     * value, so a newer tap makes older checks do nothing.
     */
    private long mDevHitLastTime;
    /**
     * Milliseconds allowed between taps once the countdown is below five; it is also the delay of
     * each timeout check.
     */
    static final long TAP_WAIT_TIME = 4000;

    /**
     * The one snackbar this screen currently shows. Each new message dismisses it first, so the
     * new one replaces it at once.
     */
    private Snackbar mDevHitSnackbar;

    /**
     * Runs the delayed tap timeout checks; it is created in initialization.
     */
    private Handler handler;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Log.IS_LOG) {
            Log.i(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
        }
        // Only the storage request made from the debug form's neutral button is handled here. A
        // denial or an empty result (a cancelled request) does nothing, and other codes go to the
        // base class.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    WriteLogService.flushLogToFile(_context);
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected boolean initialization(Bundle savedInstanceState) {

        // Published first so showMessage can reach this screen as early as possible; onDestroy
        // clears it.
        _instance = this;

        handler = new Handler();

        // The countdown is full before any tap listener is attached.
        renewClickCounter();

        // The layout must be set before the findViewById calls below, which would otherwise find
        // no views.
        setContentView(R.layout.about);

        if (Log.IS_LOG) {
            Log.i(TAG, "initialization About");
        }

        initToolBar(R.string.app_label, R.drawable.ic_home_white, false);

        versionNumber = (TextView) findViewById(R.id.about_version_number);
        versionNumber.setText(CallsAutoresponderApplication.getVersion(this));

        aboutUrl = getResources().getString(R.string.about_url);

        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_visit_web = (Button) findViewById(R.id.btn_visit_web);

        // A setting decides whether the web link button is shown at all.
        if (!UiConst.getShowLinks(_context)) {
            btn_visit_web.setVisibility(View.GONE);
        }

        // The promo code gesture is wired only when keywords are enabled; otherwise the image has
        // no click listener and only the version number counts taps.
        if (UiConst.getHasKeywords(_context)) {
            initInsertPromocodeProcess();
        }

        initStartDebugListener();

        initButtonListeners();

        return true;
    }

    @Override
    protected void onDestroy() {
        _instance = null;
        super.onDestroy();
    }

    private void initInsertPromocodeProcess() {
        if (Log.IS_LOG) {
            Log.i(TAG, "initInsertPromocodeProcess");
        }
        aboutImageView = (ImageView) findViewById(R.id.about_image);
        aboutImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Log.IS_LOG) {
                    Log.i(TAG, "click on about image mDevHitCountdown=" + mDevHitCountdown);
                }
                // At zero the tap is ignored, and the counter stays there until a dialog button or
                // a timeout refills it.
                if (mDevHitCountdown > 0) {
                    mDevHitCountdown--;
                    // The seventh tap opens the form, after any countdown snackbar is dismissed.
                    if (mDevHitCountdown == 0) {
                        if (mDevHitSnackbar != null) {
                            mDevHitSnackbar.dismiss();
                        }
                        showInsertPromocodeDialog();
                    } else if (mDevHitCountdown > 0 && mDevHitCountdown < 5) {
                        mDevHitLastTime = System.currentTimeMillis();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The reset happens only if no tap has armed a check since this
                                // one was posted, because each such tap moves mDevHitLastTime
                                // forward.
                                if (System.currentTimeMillis() > (mDevHitLastTime + TAP_WAIT_TIME)) {
                                    renewClickCounter();
                                    if (mDevHitSnackbar != null) {
                                        mDevHitSnackbar.dismiss();
                                    }
                                    if (Log.IS_LOG) {
                                        Log.i(TAG, "Break turn debug On process.");
                                    }
                                }
                            }
                        }, TAP_WAIT_TIME);

                        if (mDevHitSnackbar != null) {
                            mDevHitSnackbar.dismiss();
                        }
                        String toastText = _context.getResources().getString(R.string.show_promocode_countdown);
                        // The placeholder in the resource text becomes the remaining count, e.g. 4
                        // after the third tap.
                        toastText = toastText.replace(UiConst.REPL_STR, String.valueOf(mDevHitCountdown));
                        mDevHitSnackbar = Snackbar.make(findViewById(android.R.id.content),
                                toastText, Snackbar.LENGTH_SHORT);
                        mDevHitSnackbar.show();
                    }
                } else if (mDevHitCountdown < 0) {
                    // do nothing
                }

            }
        });
    }

    private void initStartDebugListener() {
        versionNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once server logging is on, every tap only reports that, and the countdown is
                // left untouched.
                if (UiConst.getSendServerLog(_context)) {
                    showAlreadyDebugToast();
                } else {
                    if (Log.IS_LOG) {
                        Log.i(TAG, "click on version number mDevHitCountdown=" + mDevHitCountdown);
                    }
                    if (mDevHitCountdown > 0) {
                        mDevHitCountdown--;
                        if (mDevHitCountdown == 0) {
                            if (mDevHitSnackbar != null) {
                                mDevHitSnackbar.dismiss();
                            }
                            showStartDebugModeDialog();
                        } else if (mDevHitCountdown > 0 && mDevHitCountdown < 5) {
                            mDevHitLastTime = System.currentTimeMillis();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (System.currentTimeMillis() > (mDevHitLastTime + TAP_WAIT_TIME)) {
                                        renewClickCounter();
                                        if (mDevHitSnackbar != null) {
                                            mDevHitSnackbar.dismiss();
                                        }
                                        if (Log.IS_LOG) {
                                            Log.i(TAG, "Break turn debug On process.");
                                        }
                                    }
                                }
                            }, TAP_WAIT_TIME);

                            if (mDevHitSnackbar != null) {
                                mDevHitSnackbar.dismiss();
                            }
                            String toastText = _context.getResources().getString(R.string.show_debug_countdown);
                            toastText = toastText.replace(UiConst.REPL_STR, String.valueOf(mDevHitCountdown));
                            mDevHitSnackbar = Snackbar.make(findViewById(android.R.id.content),
                                    toastText, Snackbar.LENGTH_SHORT);
                            mDevHitSnackbar.show();
                        }
                    } else if (mDevHitCountdown < 0) {
                        showAlreadyDebugToast();
                    }
                }
            }
        });
    }

    private void initButtonListeners() {
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                About.this.finish();
            }
        });
    
        btn_visit_web.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty about_url resource leaves the button without effect. A device with no
                // app for the link only logs the error.
                if (!TextUtils.isEmpty(aboutUrl)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aboutUrl));
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        if (Log.IS_LOG) {
                            Log.e(TAG, "btn_visit_web.onClick ActivityNotFoundException=" + anfe.getMessage(), anfe);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a non-cancelable promo code form, so it closes only through its buttons, and both
     * buttons refill the tap countdown.
     */
    private void showInsertPromocodeDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.insert_promocode, null);
        final EditText promocodeEdit = (EditText) dialoglayout.findViewById(R.id.promo_code);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.insert_promocode_title);
        builder.setView(dialoglayout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.btn_assign, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                renewClickCounter();
                String promocode = promocodeEdit.getText().toString();
                if (Log.IS_LOG) {
                    Log.i(TAG, "PromocodeDialog click on positive button");
                }
                // A code that is already stored is rejected with an error alert before any insert
                // is tried.
                if (KeywordUtils.promocodeExist(_context, promocode)) {
                    BaseActivity.AlertDialogFragment.newInstance(71,
                            R.string.error, R.string.promocode_duplication_error,
                            R.string.btn_close, 0).show(getSupportFragmentManager(), "alertdialog");
                } else {
                    // A null result means the insert failed. Otherwise element 0 is the keyword
                    // count and element 1 the period in months, and both are turned into text for
                    // the success alert.
                    Integer[] insertData = KeywordUtils.insertPromoCode(_context, promocode);
                    if (insertData == null) {
                        BaseActivity.AlertDialogFragment.newInstance(71,
                                R.string.error, R.string.promocode_insert_error,
                                R.string.btn_close, 0).show(getSupportFragmentManager(), "alertdialog");
                    } else {
                        String keywordCountStr = UiUtils.getKeywordsCountString(_context, insertData[0], true);
                        String s = _context.getResources().getString(R.string.promocode_inserted_sucessfull);
                        // The count text replaces the first %s of the success string, and the
                        // period text follows it with a closing full stop.
                        s = s.replaceFirst("%s", keywordCountStr);
                        String monthesPeriodString = UiUtils.getMonthesPeriodString(_context, insertData[1],
                                R.string.unlimited_promocode);
                        BaseActivity.AlertDialogFragment.newInstance(70,
                                R.string.info_title,
                                s + " " + monthesPeriodString + ".",
                                R.string.btn_ok, 0).show(getSupportFragmentManager(), "alertdialog");
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (Log.IS_LOG) {
                    Log.i(TAG, "PromocodeDialog on Button cancel push");
                }
                renewClickCounter();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (Log.IS_LOG) {
                    Log.i(TAG, "PromocodeDialog cancel dialog");
                }
            }
        });

        builder.create().show();

    }

    /**
     * Builds the non-cancelable debug form. OK validates the fields and turns debug mode on,
     * Cancel refills the countdown, and the neutral button writes the log to a file.
     */
    private void showStartDebugModeDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.start_debug_mode, null);
        final EditText userNameEdit = (EditText) dialoglayout.findViewById(R.id.debug_user_name);
        final EditText userEmailEdit = (EditText) dialoglayout.findViewById(R.id.debug_user_email);
        final EditText bugDescriptionEdit = (EditText) dialoglayout.findViewById(R.id.bug_description);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.debug_on_title);
        builder.setView(dialoglayout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                renewClickCounter();
                String userName = userNameEdit.getText().toString();
                String userEmail = userEmailEdit.getText().toString();
                String bugDescription = bugDescriptionEdit.getText().toString();
                if (Log.IS_LOG) {
                    Log.i(TAG, "start Debug Mode userName=" + userName
                            + " userEmail=" + userEmail + " bugDescription=" + bugDescription);
                }

                // All three fields are required. Otherwise alert 43 is shown with only a close
                // button, which doNegativeClick handles by opening this form again.
                if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userEmail)
                        || TextUtils.isEmpty(bugDescription)) {
                    BaseActivity.AlertDialogFragment.newInstance(43,
                            R.string.error, R.string.missing_debug_data,
                            0, R.string.btn_close).show(getSupportFragmentManager(), "alertdialog");
                } else {
                    // modify user name
                    String time = String.valueOf(System.currentTimeMillis());
                    // Keeps the last five digits of the current time in milliseconds and appends
                    // them to the name. For example, 987654321 gives 54321, so a name of bob
                    // becomes bob54321.
                    time = time.substring(time.length() - 5, time.length());
                    userName = userName + time;
                    // Turns on server logging and stores the altered user name that goes with it.
                    mSettings.saveInSettings(SettingsHandler.SEND_SERVER_LOG_KEY, true, false);
                    mSettings.saveInSettings(SettingsHandler.DEBUG_USER_NAME_KEY, userName, false);
                    // log may be sent not only by wifi
                    mSettings.saveInSettings(SettingsHandler.SEND_LOG_BY_WIFI_KEY, false, true);
                    // debug mode start time
                    mSettings.saveInSettings(SettingsHandler.DEBUG_MODE_START_TIME_KEY,
                            System.currentTimeMillis(), true);
                    // init log
                    Log.init(About.this);
                    // send bug
                    StringBuilder debugInfo = new StringBuilder();
                    debugInfo.append("appVersion=").append(CallsAutoresponderApplication.getVersion(_context)).append(" ");
                    debugInfo.append("userName=").append(userName).append(" ");
                    debugInfo.append("userEmail=").append(userEmail).append(" ");
                    debugInfo.append("bugDescription=").append(bugDescription).append(" ");
                    // The report goes through the logger here and is also sent to the server below
                    // as a bug message.
                    Log.i("Start Debug Mode", debugInfo.toString());
                    CallsAutoresponderApplication.checkInstalledApps(_context);
                    ServerRequestService.sendMessageToServer(_context, "bug", debugInfo.toString());

                    if (mDevHitSnackbar != null) {
                        mDevHitSnackbar.dismiss();
                    }
                    mDevHitSnackbar = Snackbar.make(findViewById(android.R.id.content),
                            R.string.debug_turned_on, Snackbar.LENGTH_SHORT);
                    mDevHitSnackbar.show();
                }
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (Log.IS_LOG) {
                    Log.i(TAG, "on Button cancel push");
                }
                renewClickCounter();
            }
        });
        builder.setNeutralButton(R.string.btn_flash_log_to_file, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without storage permission the flush waits for the permission result, which
                // arrives in onRequestPermissionsResult with code 111; with the permission, the
                // log is flushed at once.
                if (ContextCompat.checkSelfPermission(_context,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                } else {
                    CallsAutoresponderApplication.checkInstalledApps(_context);
                    WriteLogService.flushLogToFile(_context);
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (Log.IS_LOG) {
                    Log.i(TAG, "cancel dialog");
                }
            }
        });

        builder.create().show();
    }

    /**
     * Id 43 is the one the missing-data alert is created with. Closing that alert reopens the
     * debug form with empty fields, because a new layout is inflated each time. Other ids go to
     * the base class.
     */
    protected void doNegativeClick(int id) {
        switch (id) {
            case 43:
                // start debug mode
                showStartDebugModeDialog();
                break;
            default:
                super.doNegativeClick(id);
                break;
        }
    }

    /**
     * Replaces any current snackbar with the notice that debug mode is already on.
     */
    private void showAlreadyDebugToast() {
        if (mDevHitSnackbar != null) {
            mDevHitSnackbar.dismiss();
        }
        mDevHitSnackbar = Snackbar.make(findViewById(android.R.id.content),
                R.string.show_debug_already, Snackbar.LENGTH_SHORT);
        mDevHitSnackbar.show();

    }

    /**
     * Refills the countdown to TAPS_TO_START_DEBUG. It is called during setup, by the tap timeout
     * checks and by the dialogs' buttons.
     */
    protected void renewClickCounter() {
        mDevHitCountdown = TAPS_TO_START_DEBUG;
    }

    /**
     * Show message
     */
    private void showSnackbar(final int strRes) {
        // The snackbar is posted to the UI thread so showMessage can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar.make(findViewById(android.R.id.content),
                        strRes, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Provide message for the running About screen.
     * 
     * @param strRes 
     *            String ID of message from resources
     */
    public static void showMessage(final int strRes) {
        // The reference is read into a local once, so a clear by onDestroy between the null check
        // and the call cannot cause a NullPointerException. When no screen exists, the message is
        // dropped.
        About about = _instance;
        if (about != null) {
            about.showSnackbar(strRes);
        }
    }
}
