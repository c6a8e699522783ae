/*
 * Shows the active keyword packs read from the billing content provider and starts in-app billing
 * for the tapped one. initialization builds the list, fills it through refresh and, on a first
 * start only, may open the special offer dialog. A positive answer to that dialog comes back
 * through doPositiveClick and buys the fixed familiar billing id. Both paths end in buy, which
 * loads the billing data by id from the database and passes it to runInAppBilling.
 */
package com.zalneren.callsautoresponder.screen;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.KeywordBillingContentProvider;
import com.zalneren.callsautoresponder.db.KeywordIaBillingTbl;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * Lists the active keyword packs (count, period, price); tapping one buys it. Started with the
 * extra "showSpecialDialog", it first offers the familiar month, once.
 */
public class BuyKeywords extends KeywordBillingActivity {
	private static final String TAG = "BuyKeywords";

	/**
	 * Id of the special offer dialog, checked in doPositiveClick to tell its buy button apart from
	 * the parent's dialogs.
	 */
	private static final int SPECIAL_OFFER_DIALOG_ID = 83;

	/**
	 * refresh reads these columns by index, so the order here must stay: 0 id, 1 count, 2 period,
	 * 3 price.
	 */
	private static final String[] PACK_COLUMNS = { "_id", "count", "period", "price" };
	private static final String WHERE_ACTIVE = KeywordIaBillingTbl.COLUMN_ACTIVE + "=?";

	private ListView _packsList;
	private ArrayAdapter<PackData> _packsAdapter;

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		if (Log.IS_LOG) Log.i(TAG, "initialization");

		setContentView(R.layout.buy_keywords);
		initToolBar(R.string.label_buy_keywords, R.drawable.ic_home_white, false);

		_packsList = (ListView) findViewById(R.id.packs_list);
		// Each pack is shown through PackData.toString; the adapter starts empty and refresh fills
		// it.
		_packsAdapter = new ArrayAdapter<PackData>(this, android.R.layout.simple_list_item_1, new ArrayList<PackData>());
		_packsList.setAdapter(_packsAdapter);
		_packsList.setEmptyView(findViewById(R.id.empty_list));
		_packsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's id is the billing table's _id, so buy can look it up directly.
				buy(_packsAdapter.getItem(position).id);
			}
		});

		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		refresh();

		// savedInstanceState is null only on a fresh start, so the offer is not opened again after
		// a rotation or restore.
		if (savedInstanceState == null && getIntent().getBooleanExtra("showSpecialDialog", false)) {
			showSpecialOfferDialog();
		}
		return true;
	}

	@Override
	protected void refresh() {
		if (Log.IS_LOG) Log.i(TAG, "refresh");

		ArrayList<PackData> packs = new ArrayList<PackData>();
		// Only rows whose active column equals 1 are read, ordered by _id; a null cursor leaves
		// the list empty and the empty view shows.
		Cursor c = getContentResolver().query(KeywordBillingContentProvider.CONTENT_URI, PACK_COLUMNS, WHERE_ACTIVE,
				new String[] { "1" }, "_id");
		if (c != null) {
			try {
				while (c.moveToNext()) {
					PackData pack = new PackData();
					pack.id = c.getInt(0);
					pack.count = c.getInt(1);
					pack.period = c.getInt(2);
					pack.price = c.getString(3);
					packs.add(pack);
				}
			} finally {
				c.close();
			}
		}
		// The list is replaced whole, so packs that became inactive since the last refresh
		// disappear.
		_packsAdapter.clear();
		_packsAdapter.addAll(packs);
		_packsAdapter.notifyDataSetChanged();
	}

	private void buy(int billingId) {
		// Reads the full billing data from the database, since the shown row holds only display
		// fields.
		KeywordBillingData billingData = DbHandler.getInstance(_context).getKeywordIaBillingTbl().getKeywordBillingDataById(billingId);
		runInAppBilling(billingData);
	}

	/**
	 * Shown while the familiar month can still be bought and the offer was not shown before.
	 */
	private void showSpecialOfferDialog() {
		boolean show = mSettings.getBooleanFromSettings(SettingsHandler.SHOW_SPECIAL_OFFER_DIALOG, true);
		if (Log.IS_LOG) Log.i(TAG, "showSpecialOfferDialog show=" + show);
		if (show && DbHandler.getInstance(_context).getKeywordIaBillingTbl().isBillingActive(KeywordIaBillingTbl.FAMILIAR_BILLING_ID)) {
			// The flag is cleared before the dialog shows, so closing it with the later button
			// still counts as shown.
			mSettings.saveInSettings(SettingsHandler.SHOW_SPECIAL_OFFER_DIALOG, false, true);
			AlertDialogFragment.newInstance(SPECIAL_OFFER_DIALOG_ID, R.string.special_offer_title, R.string.special_offer_msg,
					R.string.btn_buy, R.string.btn_later).show(getSupportFragmentManager(), "alertdialog");
		}
	}

	@Override
	protected void doPositiveClick(int id) {
		if (id == SPECIAL_OFFER_DIALOG_ID) {
			buy(KeywordIaBillingTbl.FAMILIAR_BILLING_ID);
		} else {
			// Any other dialog id is left to the parent class.
			super.doPositiveClick(id);
		}
	}

	/**
	 * One keyword pack: its billing id and what the row shows.
	 */
	private class PackData {
		int id;
		int count;
		int period;
		String price;

		@Override
		public String toString() {
			// E.g. a pack with count 10, period 1 and price text P shows the two formatted strings
			// joined by a comma, then two spaces and P.
			return UiUtils.getKeywordsCountString(_context, count) + ", "
					+ UiUtils.getMonthesPeriodString(_context, period) + "  " + price;
		}
	}
}
