/*
 * Background worker that handles one intent at a time on the IntentService worker thread. It
 * either fetches a JSON menu or finds MMS access-point settings, then reports the outcome to
 * statically registered listeners. The menu path tries a country-specific file, falls back to a
 * generic one, parses menu and in-app billing entries (downloading their images inline), stores
 * them and schedules the next refresh alarm. The APN path reads the device's MMS APN on older
 * platforms; otherwise, or when that is empty, it matches the SIM operator against a per-country
 * JSON list and saves the match in settings. init() runs from onCreate and fills the fields both
 * paths use.
 */
package com.zalneren.callsautoresponder.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.UpdateReceiver;
import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.IaBillingTbl;
import com.zalneren.callsautoresponder.utils.APNHelper;
import com.zalneren.callsautoresponder.utils.APNHelper.Apn;
import com.zalneren.callsautoresponder.utils.HttpRequestHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicMenuService extends IntentService {
	public static final String ACTION_LOAD_APN = "load_apn";
	/**
	 * Action for the menu download, set by updateDynamicMenuData; onHandleIntent ignores intents
	 * with any action other than this and ACTION_LOAD_APN.
	 */
	protected static final String ACTION_LOAD_MENU = "load_menu";
	protected static final String TAG = "DynamicMenuService";

	/**
	 * Base server address and menu file base name, both read from resources in init and joined
	 * into request URLs in onHandleIntent.
	 */
	protected String url;
	protected String fileName;
	
	
	protected HttpRequestHandler request;
	protected DbHandler dbHandler;
	protected SettingsHandler settingsHandler;
	
	protected static final String TAG_IABILLING = "iabilling";
	protected static final String TAG_CATEGORYID = "categoryid";
	protected static final String TAG_FEATURE = "app_feature";
	protected static final String TAG_SKU = "sku";
	protected static final String TAG_IMAGE = "image";
	protected static final String TAG_ICON = "icon";
	protected static final String TAG_LINK = "link";
	protected static final String TAG_MENU = "menu";
	protected static final String TAG_NAME = "name";
	protected static final String TAG_SUBNAME = "subname";
	protected static final String TAG_MCC = "mcc";
	protected static final String TAG_MNC = "mnc";
	protected static final String TAG_MMSC = "mmsc";
	protected static final String TAG_MMSPROXY = "mmsproxy";
	protected static final String TAG_MMSPORT = "mmsport";
	protected static final String TAG_APNS = "apns";

	protected static final String DOT = ".";
	protected static final String UNDERSCORE = "_";
	protected static final String JSON_EXT = "json";
	
	/**
	 * Static, so registrations outlive individual service instances and every run notifies the
	 * same set.
	 */
	private static CopyOnWriteArrayList<DynamicServiceListener> listeners = new CopyOnWriteArrayList<DynamicMenuService.DynamicServiceListener>();

	protected Context _context;

	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public DynamicMenuService(String name) {
		super(name);
	}

	public DynamicMenuService() {
		super(DynamicMenuService.class.getSimpleName());

	}
	
	/**
	 * Registration and removal are synchronized; callback iterates a snapshot of the list, so a
	 * listener may register or unregister meanwhile, also from its own callback.
	 */
	public static synchronized void unregisterListener(DynamicServiceListener dsl){
		listeners.remove(dsl);
	}
	
	public static synchronized void registerListener(DynamicServiceListener dsl){
		if(dsl != null){
		 listeners.add(dsl);
		}
	}

	/**
	 * Resolves helpers from the application context, so nothing here holds the service instance.
	 * When UiConst.getShowLinks is false, the alternate menu file name is used, and it is then
	 * used in both the country-specific and the generic URL.
	 */
	private void init() {
		_context = getApplicationContext();
		request = new HttpRequestHandler();
		settingsHandler = SettingsHandler.getInstance(_context);
		dbHandler = DbHandler.getInstance(_context);
		if (Log.IS_LOG) {
			Log.i(TAG, ("_context=" + _context));
		}

		url = _context.getResources().getString(R.string.menu_url);
		int fileNameId = R.string.menu_file_name;
		if (!UiConst.getShowLinks(_context)) {
			fileNameId = R.string.menu_alt_file_name;
		}
		fileName = _context.getResources().getString(fileNameId);

	}

	/**
	 * IntentService delivers intents only after onCreate returns, so the fields set by init are
	 * filled before onHandleIntent reads them.
	 */
	public void onCreate() {
		super.onCreate();
		init();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null){
			if (Log.IS_LOG) {
				Log.i(TAG, "onHandleIntent NULL. return.");
			}
			return;
		}
		String action = intent.getAction();
		if (Log.IS_LOG) {
			Log.i(TAG, "onHandleIntent dynamic update action : " + action);
		}
		if (ACTION_LOAD_MENU.equals(action)) {
			String jsonRsp = null;
			String country = CallsAutoresponderApplication.getApplication().getLocationCountry();
			if (Log.IS_LOG) {
				Log.i(TAG, "onHandleIntent country=" + country);
			}
			if (!TextUtils.isEmpty(country)) {
				// With base "B", file name "menu" and country "de", this requests "Bmenu_de.json";
				// an empty reply or failure falls through to "Bmenu.json" below.
				String requestStr = url + fileName + UNDERSCORE + country + DOT + JSON_EXT;
				jsonRsp = request.sendGetRequest(requestStr);
			}

			// Also reached when the country is empty, so the generic file is then the only
			// request.
			if (TextUtils.isEmpty(jsonRsp)) {
				String requestStr = url + fileName + DOT + JSON_EXT;
				jsonRsp = request.sendGetRequest(requestStr);
			}
			
			ArrayList<MenuData> menuList = new ArrayList<MenuData>();
			// On success the next refresh is in 28 days; with no
			// answer or on a JSON error it is retried after one day.
			if (getServerUpdateData(jsonRsp, menuList)) {
				// Called only when parsing succeeded, which includes a reply that has no "menu" or
				// "iabilling" array, so the table can then be updated with an empty list.
				DbHandler.getInstance(_context).getMenuTbl().updateMenuData(menuList, true);
				IaBillingService.checkIaBilling(_context);
				UpdateReceiver.setUpdateAlarm(_context, UiConst.DYNAMIC_MENU_UPDATE_INTERVAL, UiConst.UPDATE_MENU);
				callback(action, true);
			} else {
				if (Log.IS_LOG) {
					Log.e(TAG, "Error receive dynamic menu json. Try later.");
				}
				UpdateReceiver.setUpdateAlarm(_context, UiConst.DYNAMIC_MENU_ERROR_UPDATE_INTERVAL, UiConst.UPDATE_MENU);
				callback(action, false);
			}
		} else if(ACTION_LOAD_APN.equals(action)){
			APNHelper apnHalper = APNHelper.getInstance(_context);
			Apn apn = null;
			
			// Reading the APN from the device database is only attempted up to JELLY_BEAN; on
			// newer levels apn stays null and the server lookup always runs.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN){
				apn = apnHalper.getMmsApnFromDb();
			}
			
			if(apn == null || apn.isEmpty()){
				apn = getServerApnData(apnHalper);
			}
			
			if(apn != null && !apn.isEmpty()){
				 // getServerApnData has already saved its own result, so on that path this stores
				 // the same values a second time.
				 apn.saveInSettings(settingsHandler);
				 callback(action, true);
			} else {
				callback(action, false);
			}
		}
	}

	/**
	 * Runs on the worker thread, not the main thread. Listeners are not removed after being
	 * notified, so one registered for a menu load also hears later APN results and must check the
	 * action string.
	 */
	private void callback(String action, boolean is_sucess) {
		if (listeners != null && !listeners.isEmpty()) {
			for (DynamicServiceListener nextListener : listeners) {
				nextListener.onDynamicServiceFinished(action, is_sucess);
			}
		}

	}

	/**
	 * Returns null when the country is unknown, the reply is empty, or no operator entry matches.
	 * A match is saved in settings and APN_FIRST_SEARCH is set before returning.
	 */
	private Apn getServerApnData(APNHelper apnHalper) {
		String url = _context.getResources().getString(R.string.apn_url);
		String country = CallsAutoresponderApplication.getCountry(_context);
		if (country == null) {
			return null;
		}

		String jsonRsp;

		// For Russia, the embedded table APNS_RU is used and no network request is made; the
		// country is lower-cased so "RU" also matches.
		if ("ru".equals(country.toLowerCase())) {
			jsonRsp = APNS_RU;
		} else {
			// replaceFirst treats REPL_STR as a regular expression, and only its first match in
			// the resource URL is replaced by the lower-cased country code.
			url = url.replaceFirst(UiConst.REPL_STR, country.toLowerCase());
			jsonRsp = request.sendGetRequest(url);
		}

		if (jsonRsp == null || jsonRsp.isEmpty()) {
			return null;
		}

		String[] operatorIdentifyerProperties = apnHalper.getOperatorIdentifyerProperties();
		
		Apn apn = findApnPropertiesInJsonResp(jsonRsp, operatorIdentifyerProperties);
		
		if (apn == null || apn.isEmpty()) {
				return null;
		}
		
		apn.saveInSettings(settingsHandler);
		settingsHandler.saveInSettings(SettingsHandler.APN_FIRST_SEARCH, true, true);
		return apn;
			
	}
	
	/**
	 * Returns the first entry whose mcc and mnc both equal the operator values and that yields a
	 * non-empty Apn. For example, operator values {"100", "05"} match an entry with mcc "100" and
	 * mnc "05" but not one with mnc "5", because the comparison is on strings. Any parse error,
	 * including an operator array shorter than two elements, is caught and gives null.
	 */
	private  Apn findApnPropertiesInJsonResp(String jsonStr, String[] operatorIdentifyerProperties){
		Apn apn;
		if(operatorIdentifyerProperties == null){
			if (Log.IS_LOG) {
				Log.e(TAG, "No operatorIdentifyerProperties");
			}
			 return null;
		}
		
		try {
			
			
			JSONObject apnJson = parceJSONObject(jsonStr);

			if (apnJson.has(TAG_APNS)) {
				JSONArray apnArr = apnJson.getJSONArray(TAG_APNS);
				if (apnArr != null) {
					for (int i = 0; i < apnArr.length(); i++) {
						JSONObject apnObj = apnArr.getJSONObject(i);
						if(!apnObj.has(TAG_MCC) || !apnObj.has(TAG_MNC)){ //Skip if no operator
							continue;
						}
						
						String mcc = apnObj.getString(TAG_MCC);
						String mnc = apnObj.getString(TAG_MNC);
						
						if (!mcc.equals(operatorIdentifyerProperties[0]) || !mnc.equals(operatorIdentifyerProperties[1])) {				
							continue;
						}
						
						apn = new Apn();
						if(apnObj.has(TAG_MMSC)){
							apn.setMMSC(apnObj.getString(TAG_MMSC));
						}
						
						if(apnObj.has(TAG_MMSPROXY)){
							apn.setMmsProxy(apnObj.getString(TAG_MMSPROXY));
						}
						if(apnObj.has(TAG_MMSPORT)){
							apn.setMmsPort(apnObj.getString(TAG_MMSPORT));
						}
						
						// A matching entry with no mmsc, proxy or port does not end the search;
						// later entries are still checked.
						if(!apn.isEmpty()){
							return apn;
						}
		
					}
				}
			}
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "findApnPropertiesInJsonResp exception", e);
			}
			
		} 
		return null;
		
	}

	/**
	 * Fills menuList as a side effect and reports success. Individual bad items are skipped inside
	 * the parsers; only a reply that cannot be parsed as a JSON object, even after trimming, gives
	 * false.
	 */
	private boolean getServerUpdateData(String menu, ArrayList<MenuData> menuList) {
		if (Log.IS_LOG) {
			Log.i(TAG, "getServerUpdateData");
		}
		// An empty or null response returns false, so the caller keeps the menu table and retries
		// after a day.
		if (!TextUtils.isEmpty(menu)) {
			JSONObject obj;
			try {
				// creating JSON Object
				obj = parceJSONObject(menu);
				parceMenu(menuList, obj);
				parceInAppBilling(menuList, obj);
			} catch (JSONException e) {
				if (Log.IS_LOG) {
					Log.e(TAG, "JSON error : " + e.getMessage(), e);
				}
				return false;
			}
		}
		return !TextUtils.isEmpty(menu);

	}

	/**
	 * Adds entries of type 2 to the same list as the menu entries. An entry with an app_feature
	 * unknown to the billing table is left out, while an entry without app_feature is kept.
	 */
	private void parceInAppBilling(ArrayList<MenuData> billingList, JSONObject obj) throws JSONException {

		IaBillingTbl billingTbl = dbHandler.getIaBillingTbl();

		if (obj.has(TAG_IABILLING)) {
			JSONArray billingArr = obj.getJSONArray(TAG_IABILLING);
			if (billingArr != null) {
				if (Log.IS_LOG) {
					Log.i(TAG, "billingArr.length=" + billingArr.length());
				}
				for (int i = 0; i < billingArr.length(); i++) {

					try {
						JSONObject nextObj = billingArr.getJSONObject(i);
						MenuData data = new MenuData();
						data.set_type(2);
						data.set_isStatic(false);
						if (nextObj.has(TAG_FEATURE)) {
							String iaBillingFeature = nextObj.getString(TAG_FEATURE);
							
							//Check if app feature implemented in current version
							if (billingTbl.getAppConstsByIaBilling(iaBillingFeature) == null) {
								if (Log.IS_LOG) {
									Log.i(TAG, "Next billing feature=" + iaBillingFeature
											+ " NOT implemented in current version. Continue...");
								}
								continue;
							} else {
								if (Log.IS_LOG) {
									Log.i(TAG, "Next billing feature=" + iaBillingFeature
											+ " implemented in current version.");
								}
							}
							data.setAppFeature(iaBillingFeature);
						}

						if (nextObj.has(TAG_NAME)) {
							data.setName(nextObj.getString(TAG_NAME));
						}
						if (nextObj.has(TAG_SUBNAME)) {
							data.setSubname(nextObj.getString(TAG_SUBNAME));
						}

						if (nextObj.has(TAG_CATEGORYID)) {
							String categoryId = nextObj.getString(TAG_CATEGORYID);
							// An empty category defaults to "1"; a non-numeric value makes
							// Integer.valueOf throw, which the per-item catch turns into skipping
							// this entry.
							if (TextUtils.isEmpty(categoryId)) {
								categoryId = "1";
							}
							data.setCategoryId(Integer.valueOf(categoryId));
						}

						if (nextObj.has(TAG_ICON)) {
							String url = nextObj.getString(TAG_ICON);
							// A failed download returns null, so the entry is still added, just
							// without an icon.
							byte[] imgData = getBitmapByteArr(url);
							data.set_leftImg(imgData);
						}

						if (nextObj.has(TAG_SKU)) {
							data.setSku(nextObj.getString(TAG_SKU));
						}
						if (Log.IS_LOG) {
							Log.i(TAG, "Add billing data: " + data.toString());
						}
						billingList.add(data);
					} catch (Exception e) {
						if (Log.IS_LOG) {
							Log.e(TAG, "Parse exception: " + e.getMessage());
						}
						// Skip billing item if exception
					}
				}
			}
		}
	}

	/**
	 * Builds entries of type 1 in array order. Each icon and image is downloaded synchronously
	 * here, so a long menu means many sequential requests on the worker thread.
	 */
	private void parceMenu(ArrayList<MenuData> menuList, JSONObject obj) throws JSONException {
		if (obj.has(TAG_MENU)) {
			JSONArray menuArr = obj.getJSONArray(TAG_MENU);
			if (menuArr != null) {
				for (int i = 0; i < menuArr.length(); i++) {
					try {
						JSONObject menuObj = menuArr.getJSONObject(i);
						MenuData nextData = new MenuData();

						nextData.set_type(1);
						if (menuObj.has(TAG_NAME)) {
							nextData.setName((menuObj.getString(TAG_NAME)));
						}
						if (menuObj.has(TAG_ICON)) {
							String url = menuObj.getString(TAG_ICON);
							byte[] data = getBitmapByteArr(url);
							nextData.set_leftImg(data);
						}

						if (menuObj.has(TAG_IMAGE)) {
							String url = menuObj.getString(TAG_IMAGE);
							byte[] data = getBitmapByteArr(url);
							nextData.setImage(data);
						}

						if (menuObj.has(TAG_CATEGORYID)) {
							String categoryId = menuObj.getString(TAG_CATEGORYID);
							if (TextUtils.isEmpty(categoryId)) {
								categoryId = "1";
							}
							nextData.setCategoryId(Integer.valueOf(categoryId));
						}

						if (menuObj.has(TAG_LINK)) {
							nextData.setLink(menuObj.getString(TAG_LINK));
						}
						nextData.set_isStatic(false);
						menuList.add(nextData);
					} catch (Exception e) {
						if (Log.IS_LOG) {
							Log.e(TAG, "Parse menu exception: " + e.getMessage());
						}
						// Skip menu item if exception
					}
				}
			}
		}
	}

	/**
	 * If the retry without the first character also fails, its JSONException propagates to the
	 * caller. A one-character input retries on an empty string, which also fails.
	 */
	private JSONObject parceJSONObject(String jsonStr) throws JSONException {

		JSONObject obj;
		try {
			  obj = new JSONObject(jsonStr);

		} catch (JSONException e) {
			// Retry without the first character.
			  obj = new JSONObject(jsonStr.substring(1));

		}
		return obj;
	}

	/**
	 * Returns the whole response body of a 2xx answer, or null on any other status or exception;
	 * the client is shut down either way, which closes its connection.
	 */
	private static byte[] getBitmapByteArr(String url) {
		byte[] data;
		HttpClient httpclient = null;

		try {
			httpclient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpGet);
			int code = response.getStatusLine().getStatusCode();
			// Accepts codes from 200 through 299: a 204 gives an empty array, while a 304 or 404
			// throws and, via the catch, gives null.
			if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
				throw new IOException("response code " + code);
			}

			BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			copy(bis, baos);
			data = baos.toByteArray();
		} catch (Exception e) {
			data = null;
			if (Log.IS_LOG) {
				Log.e(TAG, "Error getBitmaByteArr from url " + url + " : " + e.toString(), e);
			}
		} finally {
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		return data;
	}

	/**
	 * Reads in 64 KiB chunks until read returns -1 at end of stream; a zero-length read just
	 * writes nothing and loops.
	 */
	private static void copy(BufferedInputStream bis, ByteArrayOutputStream baos) throws IOException {

		byte[] buff = new byte[1024 * 64];
		while (true) {
			int n = bis.read(buff);
			if (n < 0) {
				return;
			}
			baos.write(buff, 0, n);
		}
	}

	/**
	 * Starts loading the dynamic menu from the server and registers the listener.
	 * 
	 * @param context
	 * @param dsl
	 */
	public static void updateDynamicMenuData(Context context, DynamicServiceListener dsl) {
		if (Log.IS_LOG) {
			Log.i(TAG, "updateDynamicMenuData");
		}
		Intent intent = new Intent(context, DynamicMenuService.class);
		intent.setAction(ACTION_LOAD_MENU);

		context.startService(intent);
		registerListener(dsl);
	}
	
	/**
	 * Same sequence as updateDynamicMenuData, but for the APN action; the outcome is delivered
	 * through onDynamicServiceFinished with ACTION_LOAD_APN.
	 */
	public static void loadApnData(Context context, DynamicServiceListener dsl) {
		if (Log.IS_LOG) {
			Log.i(TAG, "loadApnData");
		}
		Intent intent = new Intent(context, DynamicMenuService.class);
		intent.setAction(ACTION_LOAD_APN);

		context.startService(intent);
		registerListener(dsl);
	}
	
	/**
	 * Embedded reply for the Russian country code, in the same shape the server returns: an "apns"
	 * array of entries holding mcc, mnc, mmsc, mmsproxy and mmsport.
	 */
	private static String APNS_RU = "{\"apns\":["
			+ "{\"name\":\"mtc\", \"mcc\":\"250\", \"mnc\":\"01\", \"mmsc\":\"http://mmsc\", \"mmsproxy\":\"192.168.192.192\", \"mmsport\":\"8080\" },"
			+ "{\"name\":\"megafon\", \"mcc\":\"250\", \"mnc\":\"02\", \"mmsc\":\"http://mmsc:8002\", \"mmsproxy\":\"10.10.10.10\", \"mmsport\":\"8080\" },"
			+ "{\"name\":\"rostelecom\", \"mcc\":\"250\", \"mnc\":\"03\", \"mmsc\":\"http://mms\", \"mmsproxy\":\"192.2.20.30\", \"mmsport\":\"8080\" },"
			+ "{\"name\":\"bwc\", \"mcc\":\"250\", \"mnc\":\"12\", \"mmsc\":\"http://mmsc/mms\", \"mmsproxy\":\"10.10.17.2\", \"mmsport\":\"8080\" },"
			+ "{\"name\":\"tele2\", \"mcc\":\"250\", \"mnc\":\"20\", \"mmsc\":\"http://mmsc.tele2.ru/\", \"mmsproxy\":\"193.12.40.65\", \"mmsport\":\"8080\" },"
			+ "{\"name\":\"ekaterinburg2000\", \"mcc\":\"250\", \"mnc\":\"35\", \"mmsc\":\"http://mms.ycc.ru\", \"mmsproxy\":\"172.16.2.10\", \"mmsport\":\"8080\" },"
			+ "{\"name\":\"beeline\", \"mcc\":\"250\", \"mnc\":\"99\", \"mmsc\":\"http://mms\", \"mmsproxy\":\"192.168.094.023\", \"mmsport\":\"8080\" },"
			+ "{\"name\":\"Motiv\", \"mcc\":\"250\", \"mnc\":\"35\", \"mmsc\":\"http://mms.ycc.ru\", \"mmsproxy\":\"172.16.2.10\", \"mmsport\":\"8080\" }]}";

	/**
	 * Called once per handled intent with the intent's action and whether it produced data; menu
	 * success means the reply parsed, APN success means a non-empty Apn was saved.
	 */
	public interface DynamicServiceListener {
		public void onDynamicServiceFinished(String action, boolean is_success);
	}
	

}
