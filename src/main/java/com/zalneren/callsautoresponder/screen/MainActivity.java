/*
 * Home menu. On start it may show the first-run help or the profiles list instead. Otherwise it
 * builds a tile menu whose sections appear or hide according to the responder, sender, keyword and
 * subscription flags from UiConst. The create, set-time and activate tiles need a status type: an
 * app with a single type uses it directly, while any other app opens showChooseTypeDialog. That
 * dialog stores the pick in _coosed_type for the OK handler to read, and getChoosedType turns the
 * picked name into a type number. The open* methods map that number to a screen class through
 * CallsAutoresponderApplication. The activate screen is started for a result, so a result code of
 * -10 closes this menu as well.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class MainActivity extends BaseActivity{
	private static final String TAG = "MainActivity";
	
	private View _createView;
	private View _setTimeView;
	private View _activateView;
	private View _groupManagement;
	private View _subscrManagement;
	private View _buyCredits;
	private View _rewardsProgram;
	private View _reports;
	private View _help;
	
	/**
	 * Type number picked in the choose-type dialog, or -1 when nothing usable is pending. The
	 * dialog's item listener writes it, and each tile's OK handler reads it and resets it.
	 */
	private int _coosed_type;
	/**
	 * Position preselected when the choose-type dialog opens; it also seeds _coosed_type before
	 * any click.
	 */
	private int _firstIndex;
	private View _layoutSubcriptionOptions;
	private View _layoutKeywordsOptions;
	private View _buyKeywordCredits;
	private View _rewardsKeywordProgram;
	
	/**
	 * Request code given to the activate screen, so onActivityResult can tell its result apart
	 * from others.
	 */
	private static final int OPEN_ACTIVE_SCREEN = 10;
	
	@Override
	protected  void onActivityResult(final int requestCode,final int resultCode,final Intent intent) {
		if(Log.IS_LOG)
			Log.i(TAG, "onActivityResult requestCode="+requestCode+" resultCode="+resultCode);
		
		if(requestCode == OPEN_ACTIVE_SCREEN && resultCode == -10){
			finish();
		}else{
			// Every other request code or result goes to BaseActivity's handling.
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		boolean showHelp = UiConst.needShowHelpScreenOnStart(_context);
		boolean isFirstRun = mSettings.getBooleanFromSettings(SettingsHandler.FIRST_RUN, true);
		
		if(Log.IS_LOG) Log.i(TAG, "initialization showHelp="+showHelp+
				" isFirstRun="+isFirstRun);
		
		// Help takes over only when both conditions hold. FIRST_RUN is saved as false before
		// finishing, so later starts take the else branch. Both this path and the profiles path
		// return false, telling the caller that no menu was built.
		if(showHelp && isFirstRun){
			Intent in = new Intent(_context, Help.class);
			in.putExtra(UiConst.FIRST_START, true);
			startActivity(in);
			
			mSettings.saveInSettings(SettingsHandler.FIRST_RUN, false, true);
			finish();
		}else{ // init screen
			// When the profiles screen is configured as the main screen, this activity hands over
			// and ends before inflating any layout.
			if(isSetProfileScreenUsedAsMain()){
				CallsAutoresponderApplication.openProfilesListScreen(_context, false);
				finish();
				return false;
			}
			// Subclasses can swap the layout through getLayoutResId; every view looked up below
			// must exist in it.
			setContentView(getLayoutResId());
			
			// The home icon is the exit drawable, matching clickOnHomeBtn, which finishes this
			// activity.
			initToolBar(
					-1, 
					R.drawable.ic_exit_white, 
					false);
			
			_createView = findViewById(R.id.create_layout);
			_setTimeView = findViewById(R.id.set_time_layout);
			_activateView = findViewById(R.id.activate_layout);
			_groupManagement = findViewById(R.id.groups_management);
			_subscrManagement = findViewById(R.id.subscr_management);
			_buyCredits = findViewById(R.id.buy_credits);
			_rewardsProgram = findViewById(R.id.rewards_program);
			_reports = findViewById(R.id.reports);
			_help = findViewById(R.id.help);
			
			_layoutSubcriptionOptions = findViewById(R.id.subscription_layout);
			_layoutKeywordsOptions = findViewById(R.id.keyword_layout);
			_buyKeywordCredits = findViewById(R.id.keywords_buy_credits);
			_rewardsKeywordProgram = findViewById(R.id.keywords_rewards_program);
			
			// The three status tiles below follow one pattern. Only the target opener differs.
			_createView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if(Log.IS_LOG)
						Log.i(TAG, "onClick on create");
					
					if(CallsAutoresponderApplication.isOneStatusTypeApp(_context)){
						openCreateView(CallsAutoresponderApplication.getOneType(_context));
					}else{
						showChooseTypeDialog(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
		            	    	// Nothing opens when the picked name mapped to no type (-1).
		            	    	// Clearing the field after use leaves no stale pick behind.
		            	    	if(_coosed_type!=-1){
		            	    		openCreateView(_coosed_type);
		            	    		_coosed_type=-1;
		            	    	}
		            	    	if(dialog!=null) dialog.cancel();
		            	    }
						});
					}
				}
				
			});
			_setTimeView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if(Log.IS_LOG)
						Log.i(TAG, "onClick on set time");
					if(CallsAutoresponderApplication.isOneStatusTypeApp(_context)){
						openSetTimeView(CallsAutoresponderApplication.getOneType(_context));
					}else{
						showChooseTypeDialog(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								  if(Log.IS_LOG) Log.i(TAG, "onClick _coosed_type="+_coosed_type);
		            	    	  if(_coosed_type!=-1){
		            	    		 openSetTimeView(_coosed_type);
		            	    		 _coosed_type=-1;
		            	    	  }
		            	    	  if(dialog!=null) dialog.cancel();
		            	    }
						});
					}
				}
			});
			_activateView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if(Log.IS_LOG)
						Log.i(TAG, "onClick on activate");
					if(CallsAutoresponderApplication.isOneStatusTypeApp(_context)){
						openActivateView(CallsAutoresponderApplication.getOneType(_context));
					}else{
						showChooseTypeDialog(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if(_coosed_type!=-1){
		            	    		openActivateView(_coosed_type);
		            	    		_coosed_type=-1;
		            	    	}
		            	    	if(dialog!=null) dialog.cancel();
		            	    }
						});
					}
				}
				
			});
			
			// The keyword section is shown and wired only when keywords are enabled; otherwise all
			// three of its views are hidden and get no listeners.
			if(UiConst.getHasKeywords(_context)){
				
				_layoutKeywordsOptions.setVisibility(View.VISIBLE);
				_buyKeywordCredits.setVisibility(View.VISIBLE);
				_rewardsKeywordProgram.setVisibility(View.VISIBLE);
				
				_buyKeywordCredits.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Intent intent=new Intent(_context, BuyKeywords.class);
						intent.putExtra("showSpecialDialog", true);
				    	startActivity(intent);
					}
				});
				
				_rewardsKeywordProgram.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Intent intent=new Intent(_context, RewardsKeywords.class);
				    	startActivity(intent);
					}
				});
			}else{
				_layoutKeywordsOptions.setVisibility(View.GONE);
				_buyKeywordCredits.setVisibility(View.GONE);
				_rewardsKeywordProgram.setVisibility(View.GONE);
			}
			
			// Three cases apply. With a subscription, all subscription tiles stay visible and get
			// listeners. With keywords only, subscription management stays and opens the keyword
			// dashboard while the other four views hide. With neither, the same four views hide
			// and subscription management gets no listener.
			if(UiConst.getHasSubscription(_context)){
				_groupManagement.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// TODO should be implemented : 
					}
				});
				_subscrManagement.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(_context, KeywordDashboard.class);
				    	startActivity(intent);
					}
				});
				_buyCredits.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// TODO should be implemented : 
					}
				});
				_rewardsProgram.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// TODO should be implemented : 
					}
				});
			}else if(UiConst.getHasKeywords(_context)){
				_subscrManagement.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(_context, KeywordDashboard.class);
				    	startActivity(intent);
					}
				});
				
				_layoutSubcriptionOptions.setVisibility(View.GONE);
				_groupManagement.setVisibility(View.GONE);
				_buyCredits.setVisibility(View.GONE);
				_rewardsProgram.setVisibility(View.GONE);
			}else{
				_layoutSubcriptionOptions.setVisibility(View.GONE);
				_groupManagement.setVisibility(View.GONE);
				_buyCredits.setVisibility(View.GONE);
				_rewardsProgram.setVisibility(View.GONE);
			}
			
			
			_reports.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Intent in = new Intent(_context, SentList.class);
					startActivity(in);
				}
			});
			
			_help.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// A true result means the helper submenu handled the tap, so the Help screen
					// is not opened.
					if(showHelperSubmenu(getResources().getString(
			        		R.string.menu_help))){
						return;
					}
					Intent in = new Intent(_context, Help.class);
					startActivity(in);
				}
			});
			
			// The version-news dialog comes first. The stored news flag is checked only when that
			// call returns false, so two dialogs are not stacked at once.
			if(!showNewInVersionDlgIfNeed()){
				// The flag defaults to false, so this dialog appears only after something has
				// stored true. It is cleared right after showing, so it appears once per such
				// setting.
				if(mSettings.getBooleanFromSettings(SettingsHandler.SHOW_VER_51_NEWS_DLG, false)){
					showMessageDialog(50, R.string.info_title, R.string.new_main_screen_msg);
					mSettings.saveInSettings(SettingsHandler.SHOW_VER_51_NEWS_DLG, false, true);
				}	
			}
			return true;
		}
		return false;
	}
	
	@Override
	protected boolean clickOnHomeBtn(){
		finish();
		return true; // action was executed
	}
		
	protected int getLayoutResId(){
		return R.layout.main;
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
//------------------------- type choosing --------------------------------
		  
    private void showChooseTypeDialog(DialogInterface.OnClickListener  positiveClickListener){
    	// Builds a single-choice list of the enabled types. OK runs the caller's listener, while
    	// Cancel only dismisses.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle( R.string.choose_status_type);
		CharSequence[] typesNames = getTypesArr();
		// The pick is preset to the preselected item because pressing OK without touching the list
		// fires no item click.
		_coosed_type = getChoosedType(typesNames, _firstIndex);
    	builder.setSingleChoiceItems(typesNames, _firstIndex, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int which) {
    	    	_coosed_type = getChoosedType(typesNames, which);
    	    }
    	});

    	builder.setPositiveButton(R.string.btn_ok, positiveClickListener);
    	builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int which) {
    	    	if(dialog!=null) dialog.cancel();
    	    }
    	});

    	builder.create().show();
	}
	
    /**
     * Lists only enabled types, in the fixed order of namesArr indices 0 to 3. A dialog position
     * therefore need not equal a namesArr index, which is why getChoosedType matches by name. For
     * example, with only keywords and sender enabled the list is namesArr[1], namesArr[2].
     */
    private CharSequence[] getTypesArr(){
		ArrayList<String> list = new ArrayList<String>();
		String[] namesArr = getResources().getStringArray(R.array.status_types_names);
		
		if(UiConst.getIsResponder(_context))
			list.add(namesArr[0]);
		if(UiConst.getHasKeywords(_context))
			list.add(namesArr[1]);
		if(UiConst.getIsSender(_context))
			list.add(namesArr[2]);
		if(UiConst.getHasSubscription(_context))
			list.add(namesArr[3]);

		return list.toArray(new CharSequence[list.size()]);
	}
	
	/**
	 * Maps a dialog position to a type number by comparing the shown name with the resource array.
	 * Indices 0, 1, 2 and 3 give types 1, 3, 2 and 4. In the keywords-and-sender example, position
	 * 0 is namesArr[1], so the result is 3. A negative position, or a name that matches none,
	 * gives -1.
	 */
	private int getChoosedType(CharSequence[] typesNames, int which){
		 if(Log.IS_LOG)
			 Log.i(TAG, "getChoosedType which=" + which);
		 int result_type=-1;
		 
		 if(which >= 0){
			 CharSequence typeName = typesNames[which];
			 String[] namesArr = getResources().getStringArray(R.array.status_types_names);
			 if (typeName.equals(namesArr[0])){
				 	result_type=1;
				}
				else if (typeName.equals(namesArr[1])){
					result_type=3;
				}
				else if (typeName.equals(namesArr[2])){
					result_type=2;
				}
				else if (typeName.equals(namesArr[3])){
					result_type=4;
				}
		 }
		return result_type;
	}
    
//------------------------ openCreateView/openSetTimeView/openActivateView --------------------------

    protected void openCreateView(int type){
    	if(Log.IS_LOG) Log.i(TAG, "openCreateView type="+type);
		// A null class for the type means no screen is opened.
		Class createEditClass = CallsAutoresponderApplication.getEditStatusClass(type);
		if(createEditClass != null){
		   Intent in = new Intent(_context, createEditClass);
		   startActivity(in);
		}
	}
	
    protected void openSetTimeView(int type){
    	if(Log.IS_LOG) Log.i(TAG, "openSetTimeView type="+type);
    	
    	// Unlike openCreateView, this lookup also takes the context; a null result again opens
    	// nothing.
    	Class setTimeClass = CallsAutoresponderApplication.getSetStatusTimeClass(_context, type);
		if(setTimeClass != null){
		   Intent in = new Intent(_context, setTimeClass);
		   startActivity(in);
		}
	}
    
    protected void openActivateView(int type){
    	if(Log.IS_LOG) Log.i(TAG, "openActivateView type="+type);
    	
    	// One activate class serves every type, and the type travels in EXTRA_STATUS_TYPE. The
    	// request code lets onActivityResult react to the screen's result.
    	Class activateClass = CallsAutoresponderApplication.getActivateProfileClass(_context);
    	Intent intent = new Intent(_context, activateClass);
    	intent.putExtra(UiConst.EXTRA_STATUS_TYPE, type);
        startActivityForResult(intent,OPEN_ACTIVE_SCREEN);

	}
    
}
