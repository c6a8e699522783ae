/*
 * Shows the user's profiles in tabs, one tab per enabled profile type, and lets the user activate,
 * deactivate, edit, add and delete them. initialization picks the starting type from the feature
 * flags or the intent, builds ViewPagerAdapter and selects the matching tab, or sends a first-time
 * user to Help and finishes. It then runs either a one-time installed-apps check or a chain of
 * start-up dialogs. turnProfile and activateProfile act on the shared selectedProfile: they check
 * the keyword quota and permissions, fix start and end dates, save the profile, mark it active and
 * hand it to StatusHandler. Dialog ids raised here come back through doPositiveClick and
 * doNegativeClick, and the static _activity lets refreshScreen reach the live instance.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.screen.dialog.SetStatusDialog;
import com.zalneren.callsautoresponder.utils.MarketHandler;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The item-selection callbacks have empty bodies. ShowInfoInterface is registered in onStart and
 * removed in onStop, so info strings from StatusHandler appear as a Snackbar only while the screen
 * is started.
 */
public class SetProfile extends BaseActivity
        implements AdapterView.OnItemSelectedListener, StatusHandler.ShowInfoInterface {
    private static final String TAG = "SetProfile";

    /**
     * Set in initialization and cleared in onDestroy. refreshScreen and openAddProfileScreen go
     * through it, and both do nothing while it is null.
     */
    protected static SetProfile _activity;

    /**
     * Set to true only on the first-run path, which starts Help and finishes before any view is
     * built.
     */
    protected boolean stopInitialization;

    /**
     * The profile that activateProfile, turnProfile, openSetScreen and the status dialogs work on.
     * Only activateProfile checks it for null, so it must be set before the others are called;
     * onDestroy clears it.
     */
    protected Profile selectedProfile;

    /**
     * Profile type (1 to 4) whose tab opens first; it is also the type used by getSelectedAllIds.
     * It stays -1 when no feature flag is on and the intent has no type extra.
     */
    private int currentType = -1;

    private DbHandler _dbHelper;
    private ViewPagerAdapter adapter;

    private ViewPager viewPager;
    /**
     * Taken from the SHOW_ACTIVATE_DIALOG intent extra and read only by
     * needShowActivateDescrDialog.
     */
    private boolean showActivateDescrDialog = false;

    /**
     * Mirrors the USE_PROFILE_LIST_AS_HOME setting and the checkbox. It picks the toolbar icon and
     * makes the home button finish this screen.
     */
    protected boolean useAsHome;

    private CheckBox _useAsHome;
    private View _useAsHomeView;

    /**
     * Request code given to RemoveAddsDialog; onActivityResult uses it to send the result to
     * onRemoveAddsDialogClicked.
     */
    public static final int REQUEST_CODE_REMOVE_ADDS_DIALOG = 11;
    /**
     * Package names of the detected apps, each followed by ';', for example "p1;p2;". It is
     * reported as a tracking event on every onStart while it is non-empty.
     */
    private StringBuilder pkgsNames = new StringBuilder();

    /**
     * Layout and title are protected hooks read by initialization, so a subclass can swap them.
     */
    protected int getLayoutResId() {
        return R.layout.set_profile;
    }

    protected int getTitleStringRes() {
        return R.string.profiles_title;
    }

    /**
     * Returns false when the first-run help redirect finishes the activity; otherwise it builds
     * the screen and returns true.
     */
    protected boolean initialization(Bundle savedInstanceState) {
        if (Log.IS_LOG)
            Log.i(TAG, "initialization");

        _activity = this;
        stopInitialization = false;

        _dbHelper = DbHandler.getInstance(this);

        // The order here (responder 1, keywords 3, sender 2, subscription 4) is the same order in
        // which ViewPagerAdapter adds its tabs, so the default type is the first tab's type.
        int defaultType = -1;
        if (UiConst.getIsResponder(_context)) defaultType = 1;
        else if (UiConst.getHasKeywords(_context)) defaultType = 3;
        else if (UiConst.getIsSender(_context)) defaultType = 2;
        else if (UiConst.getHasSubscription(_context)) defaultType = 4;

        Intent intent = getIntent();
        // An explicit EXTRA_STATUS_TYPE in the intent overrides the flag-based default.
        currentType = intent.getIntExtra(UiConst.EXTRA_STATUS_TYPE, defaultType);

        showActivateDescrDialog = intent.getBooleanExtra(UiConst.SHOW_ACTIVATE_DIALOG, false);
        if (Log.IS_LOG)
            Log.i(TAG, "initialization currentType=" + currentType + " showActivateDescrDialog=" + showActivateDescrDialog);

        // FIRST_RUN defaults to true and is saved as false before finishing, so Help replaces this
        // screen only once.
        if (UiConst.needShowHelpScreenOnStart(_context)
                && mSettings.getBooleanFromSettings(SettingsHandler.FIRST_RUN, true)) {
            stopInitialization = true;

            Intent showTutorial = new Intent(_context, Help.class);
            showTutorial.putExtra(UiConst.FIRST_START, true);
            startActivity(showTutorial);
            mSettings.saveInSettings(SettingsHandler.FIRST_RUN, false, true);
            finish();
            return false;
        } else {
            // The content view is set only on this branch, so no view field is initialized when
            // the method returns false.
            setContentView(getLayoutResId());

            useAsHome = mSettings.getBooleanFromSettings(SettingsHandler.USE_PROFILE_LIST_AS_HOME, false);

            initToolBar(getTitleStringRes(), useAsHome ? R.drawable.ic_exit_white : R.drawable.ic_home_white, true);

            TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
            viewPager = (ViewPager) findViewById(R.id.viewpager);
            setupViewPager(viewPager);

            tabLayout.setupWithViewPager(viewPager);

            // getPositionByType falls back to 0, so a type of -1 or a type without a tab opens the
            // first tab.
            int position = adapter.getPositionByType(currentType);
            if (Log.IS_LOG)
                Log.i(TAG, "initialization currentType position=" + position);

            viewPager.setCurrentItem(position);

            _useAsHome = (CheckBox) findViewById(R.id.use_as_home_cb);

            _useAsHomeView = findViewById(R.id.use_as_home_layout);
            // The use-as-home row is offered only without the keywords feature, and only when this
            // screen is not the main screen or is already used as home; otherwise it is hidden.
            if (!UiConst.getHasKeywords(_context)
                    && (!isSetProfileScreenUsedAsMain() || useAsHome)) {
                _useAsHome.setChecked(useAsHome);

                // A checkbox change is saved to settings at once, updates useAsHome and swaps the
                // toolbar icon. This affects clickOnHomeBtn from then on.
                _useAsHome.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        SettingsHandler.getInstance(_context)
                                .saveInSettings(
                                        SettingsHandler.USE_PROFILE_LIST_AS_HOME, isChecked, true);
                        useAsHome = isChecked;

                        changeToolBarHomeBtn(useAsHome ? R.drawable.ic_exit_white : R.drawable.ic_home_white);
                    }

                });
            } else {
                _useAsHomeView.setVisibility(View.GONE);
            }

            // Records whether the installed-apps check has already run; it is saved as true after
            // the check whatever it finds, so the check happens once.
            boolean appsChecked = mSettings.getBooleanFromSettings(SettingsHandler.SHOW_HAMPER_APPS_WARNING_DLG, false);
            if (Log.IS_LOG) {
                Log.i(TAG, "appsChecked " + appsChecked);
            }

            if (!appsChecked) {
                // Each returned id is an index into the two parallel resource arrays,
                // hamper_app_pkgs and hamper_app_msgs.
                ArrayList<Integer> hamperIds = CallsAutoresponderApplication.checkInstalledApps(_context);
                if (hamperIds != null && !hamperIds.isEmpty()) {
                    Resources res = _context.getResources();
                    String[] pkgs = res.getStringArray(R.array.hamper_app_pkgs);
                    String[] messages = res.getStringArray(R.array.hamper_app_msgs);

                    StringBuilder warningStrBuf = new StringBuilder();

                    warningStrBuf.append(getString(R.string.hamper_app_desc));

                    for (int i = 0; i < hamperIds.size(); i++) {
                        if (Log.IS_LOG) {
                            Log.i(TAG, "next hamperIds " + appsChecked);
                        }
                        // For ids [2, 0] the warning gets msgs[2], a newline, msgs[0] and a
                        // newline, and pkgsNames becomes "pkgs[2];pkgs[0];".
                        warningStrBuf.append(messages[hamperIds.get(i)]);
                        warningStrBuf.append(UiConst.NEW_LINE);

                        pkgsNames.append(pkgs[hamperIds.get(i)]);
                        pkgsNames.append(";");
                    }
                    // Dialog id 36 has no case in doPositiveClick here, so its button clicks go to
                    // the base class.
                    AlertDialogFragment.newInstance(36, R.string.warning,
                            warningStrBuf.toString(), R.string.btn_cancel, 0).show(getSupportFragmentManager(), "alertdialog");

                }
                mSettings.saveInSettings(SettingsHandler.SHOW_HAMPER_APPS_WARNING_DLG, true, true);
            } else if (savedInstanceState == null) {
                initDialogs();
            }
        }
        return true;
    }

    private void setupViewPager(ViewPager viewPager) {
        if (Log.IS_LOG)
            Log.i(TAG, "setupViewPager");

        // The adapter decides its tabs from the feature flags while it is being constructed.
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
    }

    @Override
    protected boolean clickOnHomeBtn() {
        // On the main screen, or when used as home, the screen finishes with result code -10 for
        // its caller. Either way the method returns true.
        if (isSetProfileScreenUsedAsMain() || useAsHome) {
            setResult(-10);
            finish();
        } else {
            super.clickOnHomeBtn();
        }
        return true;
    }

    @Override
    protected void onResume() {
        if (Log.IS_LOG)
            Log.i(TAG, "onResume");

        super.onResume();

        // The refresh is skipped while createProcess is set. It is cleared here so every later
        // resume reloads the tabs.
        if (!createProcess) {
            refresh();
        }
        createProcess = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        StatusHandler.addShowInfoInterface(this);

        // The same tracking event is sent on every start as long as apps were found during
        // initialization.
        if (pkgsNames != null && !pkgsNames.toString().isEmpty()) {
            sendTrackEvent(UiConst.TR_CATEGORY_WARNING,
                    UiConst.TR_ACTION_MENU_PRESS,
                    pkgsNames.toString());
        }
    }

    @Override
    protected void onStop() {
        // Unregisters before the base stop, matching the registration in onStart.
        StatusHandler.removeShowInfoInterface();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (Log.IS_LOG)
            Log.i(TAG, "onDestroy");

        selectedProfile = null;

        // Clearing the adapter drops its fragment and title lists, so a later getItem returns null
        // and getCount returns 0.
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }

        viewPager = null;

        // After this, refreshScreen becomes a no-op until another instance initializes.
        _activity = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * At most one start-up prompt is shown per call, in priority order: keyword dialogs, activate
     * description, update notice, new-in-version notice, the support screen, then the remove-ads
     * reminder. A counter checked by needShowDialog advances only when the chain gets that far.
     */
    private void initDialogs() {
        if (!showKeywordDialogsOnStart()) {
            if (needShowActivateDescrDialog()) {
                showActivateDescrDialog();
            } else if (mSettings.getBooleanFromSettings(SettingsHandler.NEED_UPDATE, false)) {
                AlertDialogFragment.newInstance(41, R.string.update_dialog_title,
                        R.string.update_dialog_main_message, R.string.btn_update,
                        R.string.btn_later)
                        .show(getSupportFragmentManager(), "alertdialog");

                // NEED_UPDATE is cleared once the dialog is shown, so the notice appears once each
                // time the flag is set.
                mSettings.saveInSettings(SettingsHandler.NEED_UPDATE, false, true);
            } else if (!showNewInVersionDlgIfNeed()) {
                // When links are enabled and sharing is not marked done, the SupportUs screen
                // opens each time the share counter wraps.
                if (UiConst.getShowLinks(_context)
                        && initLinksDialogs(SettingsHandler.COUNTER_SHARE_US,
                        SettingsHandler.DONE_SHARE_US, UiConst.COUNT_SHARE_US)) {
                    startActivity(new Intent(_context, SupportUs.class));
                } else if (!mSettings.getBooleanFromSettings("dont_show_remove_adds_reminder", false)
                        && !UiConst.getIsAdsRemoved(_context)) {
                    initRemoveAddsDialog();
                }
            }
        }
    }

    private boolean needShowActivateDescrDialog() {
        boolean dontShowActivateDescription = mSettings.getBooleanFromSettings(SettingsHandler.DONT_SHOW_ACTIVATE_DESCR, false);

        if (Log.IS_LOG) {
            Log.i(TAG, "needShowActivateDescrDialog showActivateDescrDialog=" + showActivateDescrDialog + " dontShowActivateDescription=" + dontShowActivateDescription);
        }

        // Requires both the intent extra and that the user has not ticked the don't-show-again
        // option.
        return showActivateDescrDialog && !dontShowActivateDescription;
    }

    private void showActivateDescrDialog() {
        if (Log.IS_LOG) {
            Log.i(TAG, "showActivateDescrDialog");
        }
        // The don't-show-again choice is stored under DONT_SHOW_ACTIVATE_DESCR, the key
        // needShowActivateDescrDialog reads.
        AlertDialogFragment.newInstanceWihDontShowAgain(74, R.string.info_title,
                R.string.activate_description, R.string.btn_ok, SettingsHandler.DONT_SHOW_ACTIVATE_DESCR).show(getSupportFragmentManager(), "activate_description");
    }

    protected void initRemoveAddsDialog() {
        // With maxCount 7 the dialog appears on every eighth call, because needShowDialog is true
        // only when the count wraps from 7 to 0.
        if (needShowDialog("count_remove_adds", 7)) {
            RemoveAddsDialog dialogFrag = new RemoveAddsDialog();
            // The current page is the target fragment. REQUEST_CODE_REMOVE_ADDS_DIALOG lets
            // onActivityResult recognize the result.
            dialogFrag.setTargetFragment(getCurrentFragment(), REQUEST_CODE_REMOVE_ADDS_DIALOG);
            dialogFrag.show(getSupportFragmentManager(), "remove_adds_dialog");
        }
    }

    private boolean initLinksDialogs(String setting, String doneSetting, int maxCount) {
        boolean is_done = mSettings.getBooleanFromSettings(doneSetting, false);
        // Once the done flag is set, the counter stops advancing and this always returns false.
        return !is_done ? needShowDialog(setting, maxCount) : false;
    }

    // Advances the stored counter; returns true when it wraps back to zero after reaching maxCount.
    protected boolean needShowDialog(String setting, int maxCount) {
        // Trace with maxCount 7 starting from 0: calls one to seven store 1 through 7 and return
        // false, and the eighth finds 7, stores 0 and returns true.
        int count = mSettings.getIntFromSettings(setting, 0);
        if (Log.IS_LOG) {
            Log.i(TAG, "initLinksDialogs count " + count + " setting " + setting + " maxCount " + maxCount);
        }
        if (count >= maxCount) {
            count = 0;
        } else {
            count++;
        }
        // The new count is stored before returning, so each call advances the cycle even when no
        // dialog follows.
        mSettings.saveInSettings(setting, count, true);
        return count == 0;
    }

    private void showKeywordWarningDialog() {
        // Dialog ids 67, 68 and 69 all open BuyKeywords from doPositiveClick; 69 also adds the
        // showSpecialDialog extra.
        AlertDialogFragment.newInstance(67, R.string.warning_title,
                R.string.keyword_warning_msg,
                R.string.btn_buy, R.string.btn_close)
                .show(getSupportFragmentManager(), "keyword_worning");
    }

    private void showKeywordTurnOffDialog() {
        AlertDialogFragment.newInstance(68, R.string.warning_title,
                R.string.keyword_turn_off_msg,
                R.string.btn_buy, R.string.btn_close)
                .show(getSupportFragmentManager(), "keyword_turn_off");
    }

    private void showNeedMoreSubscriptionsDialog() {
        if (Log.IS_LOG) {
            Log.i(TAG, "showNeedMoreSubscriptionsDialog");
        }
        AlertDialogFragment.newInstance(69, R.string.warning_title,
                R.string.keyword_add_subscription,
                R.string.btn_buy, R.string.btn_close)
                .show(getSupportFragmentManager(), "keyword_more_subscription");
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        if (Log.IS_LOG)
            Log.i(TAG, "onContextMenuClosed");

        // Forwards to the visible page first, so its context-menu state is reset before the base
        // handling.
        getCurrentFragment().onContextMenuClosed(menu);
        super.onContextMenuClosed(menu);
    }

    protected ProfileFragment getCurrentFragment() {
        // Needs viewPager and adapter, so this works only between initialization and onDestroy.
        int position = viewPager.getCurrentItem();
        return adapter.getItem(position);
    }

    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Log.IS_LOG)
            Log.i(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

        // The remove-ads result goes to its own handler and skips the reQuery below.
        if (requestCode == REQUEST_CODE_REMOVE_ADDS_DIALOG) {
            onRemoveAddsDialogClicked(data);
        } else {
            // Request code 3 comes from openSetScreen. The edited profile is reloaded into
            // StatusHandler by its id, or -1 when the result has no id.
            if (requestCode == 3 && data != null) {
                int profileId = data.getIntExtra(UiConst.EXTRA_PROFILE_ID, -1);
                StatusHandler.refreshProfile(_context, profileId);
            }

            // Any request answered with RESULT_OK, including code 2 from openAddProfileScreen,
            // reloads all tabs.
            if (resultCode == RESULT_OK)
                reQuery();
        }
    }

    protected void onRemoveAddsDialogClicked(Intent data) {
        // data is read without a null check, so this handler needs a result Intent.
        int type = data.getIntExtra("remove_adds_type", -1);
        if (Log.IS_LOG)
            Log.i(TAG, "onRemoveAddsDialogClicked type=" + type);

        // Type 100 starts in-app billing for the "remove.ads" menu item and 200 starts the invite
        // flow; other types do nothing.
        if (type == 100) {
            MenuData removeAdsData = mMenuTbl.getMenuData("remove.ads");
            this.runInAppBilling(removeAdsData);
        } else if (type == 200) {
            onInviteClicked();
        }
    }

    protected void showSetStatusDialog() {
        // Shown by turnProfile in place of direct activation when the silent-on reminder applies.
        new SetStatusDialog(_context, this).show(getSupportFragmentManager(), "setstatusdialog");
    }

    private void showMarket() {
        // Any failure to open the market is only logged, so the update dialog's positive button
        // can silently do nothing.
        try {
            new MarketHandler(_context).openMarket();
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "Error open market : " + e.getMessage(), e);
        }
    }

    private String buildActivatedStatusMessage(Profile profile) {
        String message = "";

        StringBuilder buf = new StringBuilder();

        StringBuilder durationBuf = new StringBuilder();
        // getStartInString fills durationBuf with the wait until start and returns a code. 0
        // selects the activated-and-running text, 1 the activated plus will-run-in text, and
        // anything else an empty message.
        int startIn = Utils.getStartInString(this, durationBuf, profile,
                false, 0L);
        switch (startIn) {
            case 0: {
                message = getString(R.string.status_activated_and_run);
                message = message.replace(UiConst.REPL_STR, selectedProfile.getStatus()
                        .getName());
                break;
            }
            case 1: {
                String inTime = getString(R.string.status_will_run_in);
                String status = getString(R.string.status_activated);

                buf.append(status.replace(UiConst.REPL_STR, profile.getStatus()
                        .getName()));
                buf.append(" ");
                // Example: status "Meeting" and a duration of "2 h" give the activated text with
                // "Meeting", a space, then the will-run-in text with "2 h".
                buf.append(inTime.replace(UiConst.REPL_STR, durationBuf.toString()));

                message = buf.toString();
                break;
            }
            default:
                // An empty message makes showActivatedDialog show nothing.
                message = "";
                break;
        }
        return message;
    }

    public void refresh() {
        // viewPager is null before setupViewPager and after onDestroy, so calls from refreshScreen
        // or onResume then do nothing.
        if (viewPager != null) {
            // Loops over every tab; a page without its views skips the reload, so only pages that
            // currently have views are refreshed.
            for (int i = 0; i < adapter.getCount(); i++) {
                ProfileFragment profileFragment = adapter.getItem(i);
                if (profileFragment != null) {
                    profileFragment.refresh();
                }
            }
        }
    }

    @Override
    protected void reQuery() {
        // Reloading the screen after a data change is the same as a tab refresh.
        refresh();
    }

    protected void openAddProfileScreen(int type) {
        Class _class = null;

        // Types 1 to 4 map to the add screens for responder, sender, keyword responder and
        // subscription message; any other type leaves _class null.
        switch (type) {
            case 1:
                _class = CallsAutoresponderApplication.getSetResponderStatusClass(_context);
                break;
            case 2:
                _class = CallsAutoresponderApplication.getSetSenderStatusClass(_context);
                break;
            case 3:
                _class = CallsAutoresponderApplication.getSetKeywordResponderStatusClass(_context);
                break;
            case 4:
                _class = CallsAutoresponderApplication.getSetSubscriptionMessageClass(_context);
                break;
        }

        if (Log.IS_LOG)
            Log.i(TAG, "openAddProfileScreen addProfileClass="
                    + _class.getName());

        // The add screen is launched through the static instance with request code 2, whose
        // RESULT_OK triggers reQuery.
        if (_class != null && _activity != null) {
            Intent intent = new Intent(_context, _class);
            _activity.startActivityForResult(intent, 2);
        }
    }

    public static void refreshScreen() {
        // Static entry point for code that holds no reference to the screen; it does nothing when
        // no instance is alive.
        if (_activity != null) {
            _activity.refresh();
        }
    }

    @Override
    protected boolean isDeleteAvailable() {
        return true;
    }

    @Override
    protected ArrayList<Long> getSelectedAllIds() {
        // Select-all for deletion uses currentType, the type chosen in initialization.
        return DbHandler.getInstance(_context).getProfilersTbl().
                getAllNotWorkingProfilersIds(currentType, false);
    }

    @Override
    protected boolean processDelete() {
        if (Log.IS_LOG)
            Log.i(TAG, "processDelete");

        // deleteList holds the ids gathered by the base class's delete mode.
        DbHandler.getInstance(_context).getProfilersTbl().deleteProfilesArr(deleteList);

        return true;
    }

    @Override
    protected void checkDeleteItem(int position, boolean isChecked) {
        // Item checks in delete mode go to the visible page, which owns the list.
        getCurrentFragment().checkDeleteItem(position, isChecked);
    }

    @Override
    protected void onTurnDeleteMode(boolean toOn) {
        // The use-as-home row is hidden while delete mode is on and shown again when it ends.
        if (toOn) {
            _useAsHomeView.setVisibility(View.GONE);
        } else {
            _useAsHomeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPermissionsRequestSucess() {
        // After permissions are granted, the activation that was waiting for them is retried.
        activateProfile();
    }

    @Override
    protected void onPermissionsRequestFailed() {
        // Dialog 79 explains the failure; the refresh reloads the tabs.
        AlertDialogFragment.newInstance(79,
                R.string.error, R.string.no_permissions_for_activate_profile,
                R.string.btn_close, -1).show(getSupportFragmentManager(), "alertdialog");
        refresh();
    }

    /**
     * Returns false when there is no selected profile, when the keyword quota blocks activation,
     * when permissions are missing, or when a responder start lies in the past and dialog 42 is
     * shown. Every other path returns true, including the sender-in-the-past warning.
     */
    public boolean activateProfile() {
        if (selectedProfile == null) return false;

        if (showKeywordDialogs())
            return false;

        if (!isHasPermissions()) {
            return false;
        }

        if (Log.IS_LOG)
            Log.i(TAG, "activateProfile id=" + selectedProfile.getId() + " " + selectedProfile.descString());

        int[] startTime = selectedProfile.getStartTimeArr();
        int[] startDayArr = selectedProfile.getStartDateArr();
        int statusType = selectedProfile.getStatus().getType();

        // A default profile is made active and started at once, with no date handling.
        if (selectedProfile.getIsDefault()) {
            _dbHelper.getProfilersTbl().setActive(selectedProfile.getId(), true);
            StatusHandler.activateProfile(_context, selectedProfile.getId());
            showActivatedAndRunDialog();

        } else {
            if (Log.IS_LOG) {
                Log.i(TAG, "Looking for correct dates.");
            }
            // The copy has its dates cleared, so getCorrectStartAndEndStatusDay computes the next
            // start and end from now; index 0 is the start and index 1 the end in millis.
            Profile tmpProfile = new Profile(selectedProfile);
            tmpProfile.setStartDate(null);
            tmpProfile.setEndDate(null);

            long[] correctStartEndDays = Utils.getCorrectStartAndEndStatusDay(tmpProfile, System.currentTimeMillis());

            // A missing start date is filled with the computed start and saved first, so the start
            // date used below is never null.
            if (startDayArr == null) {
                if (Log.IS_LOG) {
                    Log.i(TAG, "startDayArr is null. Set correct Start date.");
                }
                Utils.setStartDayToProfile(selectedProfile, correctStartEndDays[0]);
                _dbHelper.getProfilersTbl().save(_context, selectedProfile);
                startDayArr = selectedProfile.getStartDateArr();
            }

            int[] endTime = selectedProfile.getEndTimeArr();
            // A missing end date falls back to the computed end without being saved here.
            int[] endDayArr = selectedProfile.getEndDateArr() != null ? selectedProfile.getEndDateArr() : Utils.getDateArr(correctStartEndDays[1]);

            Date startTimeAndDate = Utils.getDate(startTime[UiConst.IND_TIME_HOUR], startTime[UiConst.IND_TIME_MIN],
                    startDayArr[UiConst.IND_DAY_MONTH_DAY], startDayArr[UiConst.IND_DAY_MONTH], startDayArr[UiConst.IND_DAY_YEAR]);
            long now = System.currentTimeMillis();

            if (Log.IS_LOG) {
                Log.i(TAG, "startTimeAndDate=" + startTimeAndDate.toString());
            }
            if (Log.IS_LOG) {
                Log.i(TAG, "now=" + new Date(now).toString());
            }
            boolean saveIt = false;

            // Sender type 1 only has its end day adjusted; correctEndDay reports whether anything
            // changed and needs saving.
            if (selectedProfile.getSenderType() == 1) {
                saveIt = Utils.correctEndDay(selectedProfile);
            } else if (selectedProfile.getSenderType() == 2) {
                if (Log.IS_LOG) {
                    Log.i(TAG, "setStartAndEnd to SENDER_TYPE_REPEAT responder start=" + new Date(correctStartEndDays[0]).toString() +
                            " end=" + new Date(correctStartEndDays[1]).toString());
                }

                // For sender type 2 the computed start replaces the stored one whenever it is
                // positive.
                if (correctStartEndDays[0] > 0) {
                    Utils.setStartDayToProfile(selectedProfile, correctStartEndDays[0]);
                    saveIt = true;
                }

                // The end day is replaced only when no repeat option is set, so repeating profiles
                // keep their stored end.
                if (!selectedProfile.hasRepeat()
                        && !selectedProfile.getRepeateWeekly()
                        && !selectedProfile.getRepeatMonthly()
                        && !selectedProfile.getRepeatYearly()) {
                    Utils.setEndDayToProfile(selectedProfile, correctStartEndDays[1]);
                    saveIt = true;
                }
            }

            if (Log.IS_LOG) {
                Log.i(TAG, "saveIt=" + saveIt);
            }
            if (saveIt) {
                _dbHelper.getProfilersTbl().save(_context, selectedProfile);
            }

            // A status of type 2 has three outcomes: start is now, so it runs at once; start has
            // passed, so dialog 38 warns without activating; start is later, so it is activated
            // and waits.
            if (statusType == 2) {

                if (Utils.isNow(selectedProfile.getStartTimeStr(), selectedProfile.getStartTimeMillis(), now)) {
                    if (Log.IS_LOG) {
                        Log.i(TAG, "sender now = start -> run now");
                    }
                    _dbHelper.getProfilersTbl().setActive(selectedProfile.getId(), true);
                    StatusHandler.activateProfile(_context, selectedProfile.getId());
                    showActivatedAndRunDialog();
                } else if (selectedProfile.getStartTimeMillis() < now) {

                    String msg = getString(R.string.sender_status_in_past);
                    msg = msg.replace(UiConst.REPL_STR, selectedProfile.getStatus()
                            .getName());
                    // Both buttons of dialog 38 only refresh, so the profile stays inactive.
                    AlertDialogFragment.newInstance(38,
                            R.string.warning, msg, R.string.btn_ok, R.string.btn_cancel)
                            .show(getSupportFragmentManager(), "alertdialog");
                } else {
                    _dbHelper.getProfilersTbl().setActive(selectedProfile.getId(), true);
                    StatusHandler.activateProfile(_context, selectedProfile.getId());
                    showActivatedDialog();
                }
            }

            else if (statusType == 1
                    || statusType == 3) {
                // The end of the window comes from the end time and the end day, which may be the
                // computed fallback.
                Date endTimeAndDate = Utils.getDate(endTime[UiConst.IND_TIME_HOUR], endTime[UiConst.IND_TIME_MIN],
                        endDayArr[UiConst.IND_DAY_MONTH_DAY], endDayArr[UiConst.IND_DAY_MONTH], endDayArr[UiConst.IND_DAY_YEAR]);

                long startMillis;
                // Sender type 1 uses the profile's own start millis; other sender types use the
                // freshly computed start.
                if (selectedProfile.getSenderType() == 1) {
                    startMillis = selectedProfile.getStartTimeMillis();
                } else {
                    startMillis = correctStartEndDays[0];
                }

                if (Utils.isRunNow(selectedProfile.getStartTimeStr(), selectedProfile.getEndTimeStr(), startMillis, endTimeAndDate.getTime(), now)) {
                    if (Log.IS_LOG) {
                        Log.i(TAG, "responder now = start -> run now");
                    }
                    _dbHelper.getProfilersTbl().setActive(selectedProfile.getId(), true);
                    StatusHandler.activateProfile(_context, selectedProfile.getId());
                    showActivatedAndRunDialog();
                } else if (startTimeAndDate.getTime() < now) {
                    // A repeating (sender type 2) responder whose start has passed is moved to its
                    // next occurrence and activated.
                    if (selectedProfile.getSenderType() == 2) {
                        startProfileInFeature(getResponderNextDay());
                        showActivatedDialog();
                    } else {
                        if (selectedProfile != null && selectedProfile.getStatus() != null) {
                            // Dialog 42's positive button opens the edit screen for this profile
                            // and its negative button refreshes; activation does not happen.
                            AlertDialogFragment.newInstance(42,
                                    R.string.warning, R.string.responder_activated_in_past,
                                    R.string.btn_ok, R.string.btn_cancel)
                                    .show(getSupportFragmentManager(), "alertdialog");
                            return false;
                        } else {
                            return false;
                        }
                    }
                } else {
                    _dbHelper.getProfilersTbl().setActive(selectedProfile.getId(), true);
                    StatusHandler.activateProfile(_context, selectedProfile.getId());
                    showActivatedDialog();
                }
            }

        }

        return true;
    }

    protected boolean showKeywordDialogs() {
        if (!UiConst.getHasKeywords(_context)) {
            return false;
        } else {
            // The quota check counts the comma-separated keywords of the profile being activated.
            int usedKeywordsCount = _dbHelper.getUsedKeywordsCount();
            int paidKeywordsCount = _dbHelper.getKeywordSubscriptionsTbl().getKeywordCount();
            String currentKeywords = selectedProfile.getStatus().getKeyWords();

            if (!TextUtils.isEmpty(currentKeywords)) {
                String[] keywordsList = currentKeywords.split(",");
                int currentTurnOnProfileKeywordCount = keywordsList.length;

                if (Log.IS_LOG) {
                    Log.i(TAG, "currentTurnOnProfileKeywordCount=" + currentTurnOnProfileKeywordCount +
                            " usedKeywordsCount=" + usedKeywordsCount + " paidKeywordsCount=" + paidKeywordsCount);
                }

                // Example: 3 keywords in use, a profile with "a,b" (2) and 4 paid gives 5 > 4, so
                // dialog 69 appears and activation is blocked. A profile with no keywords never
                // blocks.
                if (usedKeywordsCount + currentTurnOnProfileKeywordCount > paidKeywordsCount) {
                    showNeedMoreSubscriptionsDialog();
                    return true;
                }
            }

            return false;
        }
    }

    protected boolean showKeywordDialogsOnStart() {
        if (!UiConst.getHasKeywords(_context)) {
            return false;
        } else {
            // The turn-off flag shows dialog 68 once and is then cleared.
            boolean turnedOff = mSettings.getBooleanFromSettings("show_keyword_turn_off_dlg", false);
            if (Log.IS_LOG) {
                Log.i(TAG, "showKeywordDialogsOnStart turnedOff=" + turnedOff);
            }

            if (turnedOff) {
                showKeywordTurnOffDialog();
                mSettings.saveInSettings("show_keyword_turn_off_dlg", false, true);
                return true;
            } else {
                int usedKeywordsCount = _dbHelper.getUsedKeywordsCount();
                int paidKeywordsCount = _dbHelper.getKeywordSubscriptionsTbl().getKeywordCount();

                if (Log.IS_LOG) {
                    Log.i(TAG, "showKeywordDialogsOnStart usedKeywordsCount=" + usedKeywordsCount + " paidKeywordsCount=" + paidKeywordsCount);
                }

                // Using more keywords than paid for shows warning 67 on each start. The first
                // time, the current time is also stored under "warninng_time_start".
                if (usedKeywordsCount > paidKeywordsCount) {
                    SettingsHandler _settings = SettingsHandler.getInstance(_context);
                    long warningTimeStart = _settings.getLongFromSettings("warninng_time_start", 0L);

                    long now = System.currentTimeMillis();

                    if (warningTimeStart <= 0) {
                        if (Log.IS_LOG) {
                            Log.i(TAG, "showKeywordDialogsOnStart warningTimeStart=" + warningTimeStart);
                        }
                        _settings.saveInSettings("warninng_time_start", now, true);
                        showKeywordWarningDialog();
                        // A true result ends initDialogs' chain, so no other start-up prompt
                        // appears on that start.
                        return true;
                    }

                    if (Log.IS_LOG) {
                        Log.i(TAG, "showKeywordDialogsOnStart warningTimeStart=" + (new Date(warningTimeStart)).toString());
                    }

                    showKeywordWarningDialog();
                    return true;
                }

                return false;
            }
        }
    }

    protected void doPositiveClick(int id) {
        if (Log.IS_LOG) {
            Log.i(TAG, "doPositiveClick id=" + id);
        }

        // Maps dialog ids raised in this class to their positive action; unknown ids go to the
        // base class.
        switch (id) {
            case 38:
                refresh();
                break;
            case 42:
                // Dialog 42 sends the user to edit the profile whose start lay in the past.
                openSetScreen();
                break;
            case 67:
            case 68:
                startActivity(new Intent(_context, BuyKeywords.class));
                break;
            case 69:
                Intent intent = new Intent(_context, BuyKeywords.class);
                intent.putExtra("showSpecialDialog", true);
                startActivity(intent);
                break;
            case 41:
                showMarket();
                break;
            default:
                super.doPositiveClick(id);
        }
    }

    protected void openSetScreen() {
        if (Log.IS_LOG) {
            Log.i(TAG, "openSetScreen");
        }
        // Needs selectedProfile and its status to be non-null.
        int id = selectedProfile.getId();
        com.zalneren.callsautoresponder.data.Status status = selectedProfile.getStatus();

        openSetScreen(status.getType(), id, status.getId());
    }

    protected void openSetScreen(int type, int id, int statusId) {
        Class _class = getSetStatusScreenClass(type);

        if (_class != null) {
            if (Log.IS_LOG)
                Log.i(TAG, "openSetScreen id=" + id);

            Intent intent = new Intent(_context, _class);
            intent.putExtra(UiConst.EXTRA_PROFILE_ID, id);
            intent.putExtra(UiConst.EXTRA_STATUS_ID, statusId);
            // Request code 3 makes onActivityResult reload this profile in StatusHandler when the
            // editor returns.
            startActivityForResult(intent, 3);
        }
    }

    protected Class getSetStatusScreenClass(int type) {
        // Uses the same type-to-class mapping as openAddProfileScreen; any type other than 1 to 4
        // gives null, and openSetScreen then does nothing.
        return type == 1 ? CallsAutoresponderApplication.getSetResponderStatusClass(_context) : type == 2 ? CallsAutoresponderApplication.getSetSenderStatusClass(_context) :
                type == 3 ? CallsAutoresponderApplication.getSetKeywordResponderStatusClass(_context) :
                        type == 4 ? CallsAutoresponderApplication.getSetSubscriptionMessageClass(_context) : null;
    }

    protected void doNegativeClick(int id) {
        if (Log.IS_LOG) {
            Log.i(TAG, "doNegativeClick id=" + id);
        }

        switch (id) {
            // Cancelling either past-start warning only refreshes, leaving the profile inactive.
            case 38:
            case 42:
                refresh();
                break;
            default:
                super.doNegativeClick(id);
                break;
        }
    }

    private void showActivatedAndRunDialog() {
        String msg = getString(R.string.status_activated_and_run);
        msg = msg.replace(UiConst.REPL_STR, selectedProfile.getStatus().getName());

        // Dialog 40 has no case here, so its buttons go to the base class.
        AlertDialogFragment.newInstance(40,
                R.string.warning, msg,
                R.string.btn_ok, 0).show(getSupportFragmentManager(), "alertdialog");
    }

    private void showActivatedDialog() {
        String msg = buildActivatedStatusMessage(selectedProfile);
        // Shows nothing when buildActivatedStatusMessage returns an empty string.
        if (!TextUtils.isEmpty(msg)) {
            AlertDialogFragment.newInstance(37,
                    R.string.warning, msg,
                    R.string.btn_ok, 0).show(getSupportFragmentManager(), "alertdialog");
        }
    }

    protected boolean turnProfile(boolean active) {
        if (Log.IS_LOG)
            Log.i(TAG, "turnProfile active=" + active + " selectedProfile.getIsActive="
                    + selectedProfile.getIsActive());

        // Nothing happens, and true is returned, when the profile is already in the requested
        // state.
        if (selectedProfile.getIsActive() != active) {
            if (!active) {
                if (Log.IS_LOG)
                    Log.i(TAG, "turn status OFF id=" + selectedProfile.getId());

                // Turning off clears the end date on the in-memory profile, and the start date too
                // for status type 1 or sender type 2, before StatusHandler removes it.
                if (selectedProfile.getStatus().getType() == 1
                        || selectedProfile.getSenderType() == 2) {
                    selectedProfile.setStartDate(null);
                }
                selectedProfile.setEndDate(null);

                StatusHandler.removeProfile(_context,
                        selectedProfile.getId());

                // The isFinishing checks keep dialogs from being shown while the activity is
                // closing.
                if (!isFinishing()) {
                    String msg = getString(R.string.status_deactivated);
                    msg = msg.replace(UiConst.REPL_STR, selectedProfile.getStatus()
                            .getName());
                    AlertDialogFragment.newInstance(39,
                            R.string.warning, msg, R.string.btn_close, 0)
                            .show(getSupportFragmentManager(), "alertdialog");
                }
            } else {
                if (Log.IS_LOG)
                    Log.i(TAG, "process turn status ON id="
                            + selectedProfile.getId());

                boolean silentOn = mSettings
                        .getBooleanFromSettings(SettingsHandler.SILENT_ON_STATUS, SettingsHandler.DEF_SILENT);
                boolean dontRemin = mSettings
                        .getBooleanFromSettings(SettingsHandler.DONT_SHOW_SET_STATUS_REMINDER,
                                false);

                if (Log.IS_LOG)
                    Log.i(TAG, "Show Dialog props : silentOn " + silentOn
                            + " dontRemin " + dontRemin);

                // A type 1 status with silent-on enabled and no opt-out shows SetStatusDialog and
                // returns true without activating here; everything else goes straight to
                // activateProfile.
                if (selectedProfile.getStatus().getType() == 1 && silentOn
                        && !dontRemin) {
                    if (!isFinishing())
                        showSetStatusDialog();
                } else {
                    return activateProfile();
                }
            }
        }
        return true;
    }


    protected void startProfileInFeature(long[] nextTime) {
        if (Log.IS_LOG)
            Log.i(TAG, "startProfileInFeature nextTimeStart=" + new Date(nextTime[0]).toString() +
                    " nextTimeEnd=" + new Date(nextTime[1]).toString());

        // Only the start (index 0) is stored; the end value is used only in the log line.
        Utils.setStartDayToProfile(selectedProfile, nextTime[0]);
        _dbHelper.getProfilersTbl().save(_context, selectedProfile);
        _dbHelper.getProfilersTbl().setActive(selectedProfile.getId(), true);
        StatusHandler.activateProfile(_context, selectedProfile.getId());

        // The refresh shows the profile as active with its new start.
        refresh();
    }

    protected long[] getResponderNextDay() {
        // Same computation as in activateProfile, on a copy so that selectedProfile keeps its
        // dates.
        Profile tmpProfile = new Profile(selectedProfile);
        tmpProfile.setStartDate(null);
        tmpProfile.setEndDate(null);

        long[] startEndDays = Utils.getCorrectStartAndEndStatusDay(tmpProfile, System.currentTimeMillis());
        if (Log.IS_LOG) {
            Log.i(TAG, "getResponderNextDay start=" + new Date(startEndDays[0]).toString() + " end=" + new Date(startEndDays[1]).toString());
        }
        return startEndDays;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void showInfo(String info) {
        // Info text from StatusHandler is shown briefly over the activity's content view.
        Snackbar.make(findViewById(android.R.id.content), info, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Three parallel lists: the fragment, title and profile type at one index all describe the
     * same tab.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private List<ProfileFragment> mFragmentList = new ArrayList<>();
        private List<String> mFragmentTitleList = new ArrayList<>();
        private List<Integer> mTypeList = new ArrayList<>();

        /**
         * Tabs are added in a fixed order and only for enabled features. For example, with only
         * responder and sender enabled, position 0 is type 1 and position 1 is type 2.
         */
        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);

            if (UiConst.getIsResponder(_context)) {
                mFragmentList.add(ProfileFragment.getInstance(
                        1,
                        R.string.add_responder_profile));

                mFragmentTitleList.add(getString(R.string.responder_profile));
                mTypeList.add(1);
            }

            if (UiConst.getHasKeywords(_context)) {
                mFragmentList.add(ProfileFragment.getInstance(
                        3,
                        R.string.add_keyword_profile));

                mFragmentTitleList.add(getString(R.string.keyword_responder_profile));
                mTypeList.add(3);
            }

            if (UiConst.getIsSender(_context)) {
                mFragmentList.add(ProfileFragment.getInstance(
                        2,
                        R.string.add_sender_profile));

                mFragmentTitleList.add(getString(R.string.sender_profile));
                mTypeList.add(2);
            }

            if (UiConst.getHasSubscription(_context)) {
                mFragmentList.add(ProfileFragment.getInstance(
                        4,
                        R.string.add_responder_profile));

                mFragmentTitleList.add(getString(R.string.subscription_message_profile));
                mTypeList.add(4);
            }
        }

        @Override
        public ProfileFragment getItem(int position) {
            // Throws for a position outside the tab list.
            return mFragmentList != null ? mFragmentList.get(position) : null;
        }

        @Override
        public int getCount() {
            // Reports 0 after clear has nulled the list.
            return mFragmentList != null ? mFragmentList.size() : 0;
        }

        /**
         * Keeps the fragment the pager shows in the list; after a recreation that is the restored
         * fragment, not the one made in the constructor.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ProfileFragment fragment = (ProfileFragment) super.instantiateItem(container, position);
            // Replacing the entry keeps getItem, refresh and getCurrentFragment working on the
            // fragment that is on screen.
            mFragmentList.set(position, fragment);
            return fragment;
        }

        /**
         * Adds no entry to mTypeList, so getPositionByType cannot find tabs added this way.
         */
        public void addFrag(ProfileFragment fragment, String title) {
            if (mFragmentList != null && mFragmentTitleList != null) {
                mFragmentList.add(fragment);
                mFragmentTitleList.add(title);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns an empty title once clear has run.
            return mFragmentTitleList != null ? mFragmentTitleList.get(position) : "";
        }

        /**
         * Linear search for the first tab of the given type. With types [1, 2], type 2 gives 1,
         * and an absent type such as 4 gives 0.
         */
        public int getPositionByType(int type) {
            int result = 0;

            for (int i = 0; mTypeList != null && i < mTypeList.size(); i++) {
                Integer nextType = mTypeList.get(i);
                // nextType is unboxed, so this compares values rather than Integer references.
                if (nextType == type) {
                    result = i;
                    break;
                }
            }

            return result;
        }

        /**
         * mTypeList is kept, but getItem returns null and getCount returns 0 afterwards.
         */
        public void clear() {
            mFragmentList.clear();
            mFragmentTitleList.clear();
            mFragmentList = null;
            mFragmentTitleList = null;
        }
    }
}
