/*
 * Keeps the list of subscription offers in step with the subscriptions table. initList rebuilds
 * the rows from the database and counts each offer's subscribed phones. The add dialog inserts a
 * new offer and the detail dialog deletes one, and both then call initList so the list shows the
 * table's current state. Each row is an OfferRow that holds the offer and its count and renders
 * both as its text.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.zalneren.callsautoresponder.data.SubscriptionData;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * Manages the subscription offers: lists them with their subscriber counts, adds new ones and
 * deletes them.
 */
public class EditSubscriptionMessage extends BaseActivity {
	private static final String TAG = "EditSubscriptionMessage";

	private DbHandler _dbHelper;
	private ListView _offersList;
	/**
	 * Rows show OfferRow.toString, that is the name and the subscriber count.
	 */
	private ArrayAdapter<OfferRow> _offersAdapter;

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		_dbHelper = DbHandler.getInstance(_context);

		setContentView(R.layout.edit_subscription_message);
		initToolBar(R.string.menu_subscription_management, R.drawable.ic_home_white, false);

		_offersList = (ListView) findViewById(R.id.subscriptions_list);
		_offersAdapter = new ArrayAdapter<OfferRow>(this, android.R.layout.simple_list_item_1, new ArrayList<OfferRow>());
		_offersList.setAdapter(_offersAdapter);
		_offersList.setEmptyView(findViewById(R.id.empty_list));
		_offersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row's offer goes to the detail dialog, which can delete it.
				showOfferDialog(_offersAdapter.getItem(position).data);
			}
		});

		findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddDialog();
			}
		});
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		initList();
		return true;
	}

	private void initList() {
		// A null result is treated as no offers.
		ArrayList<SubscriptionData> subscriptions = _dbHelper.getSubscriptionsTbl().getSubscriptions();
		_offersAdapter.clear();
		if (subscriptions != null) {
			for (SubscriptionData data : subscriptions) {
				OfferRow row = new OfferRow();
				row.data = data;
				// The subscribers table is queried once per offer, and the count is the size of
				// the offer's subscribed phone list. It is read when the list is built and stays
				// until the next initList.
				row.subscribers = _dbHelper.getSubscribersTbl().getSubscribedPhones(data.getId()).size();
				_offersAdapter.add(row);
			}
		}
		_offersAdapter.notifyDataSetChanged();
		if (Log.IS_LOG) Log.i(TAG, "initList count=" + _offersAdapter.getCount());
	}

	private void showAddDialog() {
		// A fresh view is inflated for each dialog, so the fields always start empty.
		View view = getLayoutInflater().inflate(R.layout.add_subscription, null);
		final EditText name = (EditText) view.findViewById(R.id.subscription_name);
		final EditText subscribeKeywords = (EditText) view.findViewById(R.id.subscribe_keywords);
		final EditText unsubscribeKeywords = (EditText) view.findViewById(R.id.unsubscribe_keywords);
		final EditText offerMessage = (EditText) view.findViewById(R.id.offer_message);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.subscription_add_title);
		builder.setView(view);
		builder.setPositiveButton(R.string.btn_add, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String nameStr = name.getText().toString();
				String subscribeStr = subscribeKeywords.getText().toString();
				String unsubscribeStr = unsubscribeKeywords.getText().toString();
				String offerStr = offerMessage.getText().toString();
				// All four fields are required; if any is empty, an error dialog with id 85 is
				// shown and nothing is saved. The add dialog closes on either button, so the user
				// opens it again to retry.
				if (TextUtils.isEmpty(nameStr) || TextUtils.isEmpty(subscribeStr) || TextUtils.isEmpty(unsubscribeStr)
						|| TextUtils.isEmpty(offerStr)) {
					showMessageDialog(85, R.string.error, R.string.subscription_fields_missing);
				} else {
					// The returned row id is only logged.
					long id = _dbHelper.getSubscriptionsTbl().addSubscription(nameStr, subscribeStr, unsubscribeStr, offerStr);
					if (Log.IS_LOG) Log.i(TAG, "addSubscription id=" + id);
					initList();
				}
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showOfferDialog(final SubscriptionData data) {
		StringBuilder text = new StringBuilder();
		text.append(data.getName()).append("\n\n");
		text.append(getString(R.string.subscription_subscribe_keywords)).append(": ").append(data.getSubscribeKeywords()).append("\n");
		text.append(getString(R.string.subscription_unsubscribe_keywords)).append(": ").append(data.getUnsubscribeKeywords()).append("\n");
		text.append(getString(R.string.subscription_offer_message)).append(": ").append(data.getOfferMessage());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_subscription_management);
		builder.setMessage(text.toString());
		// The delete button removes the offer at once and then reloads the list.
		builder.setPositiveButton(R.string.subscription_delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (Log.IS_LOG) Log.i(TAG, "deleteSubscription id=" + data.getId());
				_dbHelper.getSubscriptionsTbl().deleteSubscription(data.getId());
				initList();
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
	 * One offer with its subscriber count.
	 */
	private class OfferRow {
		SubscriptionData data;
		int subscribers;

		@Override
		public String toString() {
			// E.g. an offer named N with 3 subscribers shows N on the first line and, on the
			// second, the subscription_subscribers_count string filled with 3.
			return data.getName() + "\n" + getString(R.string.subscription_subscribers_count, subscribers);
		}
	}
}
