/*
 * Shows the user's current keyword subscriptions as a table and offers two purchase actions.
 * initialization inflates the layout, caches the views, starts LoadDashboardDataAsyncTask and
 * wires the buttons, and refresh just starts a new task. The task reads the subscriptions from the
 * database off the UI thread. Back on the UI thread it adds one row per subscription, toggles the
 * empty-list view, and shows the familiar-subscription section only when billing item 2 is active.
 * It reaches the views only through weak references, so the task alone does not keep them
 * reachable.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class KeywordDashboard extends KeywordBillingActivity{
	private static final String TAG = "KeywordDashboard";
	
	private TableLayout subscriptionsTable;
	private Button unblockFamiliarMonthButton;
	private Button buyAdditionalKeywordsButton;
	private View familiarLayout;
	private TextView emptyListView;
	
	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		if(Log.IS_LOG)
			Log.i(TAG, "initialization");
		
		setContentView(R.layout.keyword_dashboard);
		
		initToolBar(
				R.string.menu_keyword_dashboard, 
				R.drawable.ic_home_white,
				false);
		
		subscriptionsTable = (TableLayout) findViewById(R.id.subscriptions_table);
		unblockFamiliarMonthButton = (Button) findViewById(R.id.btn_unlock_month_familiar);
		buyAdditionalKeywordsButton = (Button) findViewById(R.id.btn_buy_additional_keywords);
		familiarLayout = findViewById(R.id.familiar_subscription_layout);
		emptyListView = (TextView) findViewById(R.id.empty_list);
			
		// The view fields above must be assigned first, because the task's constructor captures
		// these exact views.
		initDashboardData();
		initClickListeners();
		return true;
	}

	@Override
	protected void refresh() {
		if(Log.IS_LOG)
			Log.i(TAG, "refresh");
		// Reloads by running a fresh task with the same cached views.
		initDashboardData();
	}
	
	private void initDashboardData(){// loads the subscriptions in the background
		new LoadDashboardDataAsyncTask(
				subscriptionsTable, 
				emptyListView, 
				familiarLayout).execute();
	}
	
	/**
	 * The two stripe colours are resolved once, in the constructor, from the application context.
	 * The constructor runs on the thread that calls initDashboardData, so doInBackground never
	 * touches resources.
	 */
	class LoadDashboardDataAsyncTask  extends AsyncTask<Void, Void, ArrayList<KeywordBillingData>>{
		WeakReference<TableLayout> subscriptionsTableRef;
		WeakReference<TextView> emptyListRef;
		WeakReference<View> familiarLayoutRef;
		int fistBgColor;
		int secondBgColor;
		
		LoadDashboardDataAsyncTask(TableLayout table,
								TextView emptyList,
								View familiarLayout){
			subscriptionsTableRef = new WeakReference<TableLayout>(table);
			emptyListRef =  new WeakReference<TextView>(emptyList);
			familiarLayoutRef = new WeakReference<View>(familiarLayout);
			fistBgColor = CallsAutoresponderApplication.getContext().getResources().getColor(R.color.selected_light_bg);
			secondBgColor = CallsAutoresponderApplication.getContext().getResources().getColor(R.color.selected_bg);
		}
		
		@Override
		protected void onPreExecute(){
			// The progress dialog opened here is dismissed in onPostExecute only after the
			// cancelled and destroyed checks pass.
			showProgressDialog(0, R.string.please_wait_title);					
		}
		@Override
		protected ArrayList<KeywordBillingData> doInBackground(Void... params) {
			if(Log.IS_LOG)
				Log.i(TAG, "LoadDashboardDataAsyncTask.initDashboardData");
			// The list this returns may be null; updateTableView treats null like an empty list.
			ArrayList<KeywordBillingData> subscriptionsList = DbHandler.getInstance(_context).getKeywordSubscriptionsTbl().getCurrentSubscriptions();
			return subscriptionsList;
		}
		
		@Override
		protected void onPostExecute(ArrayList<KeywordBillingData> list){
			// isDestroyed belongs to the enclosing activity. When either check holds, the method
			// returns before touching any view or the progress dialog.
			if(isCancelled() || isDestroyed() ){
				if(Log.IS_LOG)
					Log.i(TAG, "LoadDashboardDataAsyncTask cancelled or finishing -> return");
				return;
			}
			
			dismissProgressDialog();
			if(Log.IS_LOG)
				Log.i(TAG, "LoadDashboardDataAsyncTask.onPostExecute ");
			TableLayout _subscriptionsTable = subscriptionsTableRef.get();
			TextView _emptyList =  emptyListRef.get();
			View _familiarLayout = familiarLayoutRef.get();
			
			// The table and the empty-list view are required. If the collector has cleared either
			// reference, nothing is drawn.
			if(_subscriptionsTable == null || _emptyList == null){
				if(Log.IS_LOG)
					Log.i(TAG, "LoadDashboardDataAsyncTask.onPostExecute on NULL objects");
				return;
			}
			updateTableView(list, _subscriptionsTable, _emptyList, _familiarLayout);
		}
		
		protected void updateTableView(ArrayList<KeywordBillingData> list,
				TableLayout table, TextView emptyRow, View fLayout){
			// Both a null and an empty result show the empty-list view and add no rows.
			if(list == null || list.isEmpty()){
				if(Log.IS_LOG)
					Log.i(TAG, "initDashboardData : empty list");
				emptyRow.setVisibility(View.VISIBLE);
			}else{
				if(Log.IS_LOG)
					Log.i(TAG, "initDashboardData : list size="+list.size());
				emptyRow.setVisibility(View.GONE);
				// Numbering starts at 1, so each row is inserted after table child 0, and the
				// number also picks the stripe. Rows 1, 3 and 5 get secondBgColor; rows 2 and 4
				// get fistBgColor.
				int i=1;
				for(KeywordBillingData data: list){
					int index = i++;
					int color = index%2==0?fistBgColor:secondBgColor;
					addNextDataRaw(table, index, data, color);
				}
			}
			// This runs in both branches, so the familiar section follows billing item 2 even when
			// no subscriptions exist. Item 2 is also the one the unlock button buys.
			boolean familiarBillingActive = DbHandler.getInstance(_context).getKeywordIaBillingTbl().isBillingActive(2);
			fLayout.setVisibility(familiarBillingActive?View.VISIBLE:View.GONE);
		}
		
		/**
		 * Builds one row of two cells, the count string and then the period string from UiUtils,
		 * and inserts it at position index instead of appending.
		 */
		private void addNextDataRaw(TableLayout table, int index, KeywordBillingData data, int color){
			TableRow tr = new TableRow(_context);
			tr.setLayoutParams(new TableRow.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			addTextToRaw(tr, color, UiUtils.getKeywordsCountString(_context, data.getCount()));
			addTextToRaw(tr, color, UiUtils.getMonthesPeriodString(_context, data.getPeriod()));
			
			table.addView(tr, index);
		}

		 /**
		  * Each cell takes the row's stripe colour. Margins and padding are given in raw pixels,
		  * not dp, so their on-screen size varies with screen density.
		  */
		 protected void addTextToRaw(TableRow tr, int color, String text){
			TableRow.LayoutParams lp = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
		             LayoutParams.WRAP_CONTENT);
			lp.setMargins(3, 3, 3, 3);
			
			TextView textView = new TextView(_context);
			textView.setBackgroundColor(color);
			textView.setPadding(20, 10, 10, 10);
			textView.setLayoutParams(lp);
			textView.setText(text);
			tr.addView(textView);
		}
	}

	private void initClickListeners(){
		unblockFamiliarMonthButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Log.IS_LOG)
					Log.i(TAG, "unblockFamiliarMonthButton.onClick");
				
				// Looks up billing item 2 and passes it to runInAppBilling from
				// KeywordBillingActivity, the same item that controls the familiar section's
				// visibility.
				KeywordBillingData billingData = DbHandler.getInstance(_context).getKeywordIaBillingTbl().
						getKeywordBillingDataById(2);
				runInAppBilling(billingData);
			}
		});
		buyAdditionalKeywordsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Log.IS_LOG)
					Log.i(TAG, "buyAdditionalKeywordsButton.onClick");
				
				// Opens BuyKeywords with no extras; the main menu's keyword tile adds
				// showSpecialDialog.
				Intent intent=new Intent(_context, BuyKeywords.class);
		    	startActivity(intent);
			}
		});
		
	}
}
