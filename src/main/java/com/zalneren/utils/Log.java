package com.zalneren.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.callsautoresponder.service.WriteLogService;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static logger that can echo to logcat and also forwards every message to the server-log and
 * temp-db paths, whether or not echoing is on.
 */
public class Log {

	public static boolean IS_LOG = true;

	private static boolean IS_PRINT_LOG_OUT = UiConst.getIsDebugInitValue();
	public static boolean IS_DEBUG_ON = UiConst.getIsDebugInitValue();
	
	/**
	 * These initializers run before the static block, so they depend on the application context
	 * being available at class load; init then overwrites them.
	 */
	private static String APP_TAG = CallsAutoresponderApplication.getAppPackageName(CallsAutoresponderApplication.getContext()) +
			   CallsAutoresponderApplication.getVersion(CallsAutoresponderApplication.getContext());
	private static SettingsHandler _settings = CallsAutoresponderApplication.getSettingsHandler(CallsAutoresponderApplication.getContext());
	private static Context mContext = CallsAutoresponderApplication.getContext();
	static {
		init(mContext);
    }
	
	/**
	 * A null context is ignored and leaves the earlier values in place. The debug flags are
	 * re-read here, replacing the initial defaults.
	 */
	public static void init(Context cntxt){
		if(cntxt != null){
			mContext = cntxt;
			APP_TAG = CallsAutoresponderApplication.getAppPackageName(cntxt) + CallsAutoresponderApplication.getVersion(cntxt);
			_settings = SettingsHandler.getInstance(cntxt);
			
			IS_PRINT_LOG_OUT = UiConst.getIsDebug(cntxt);
			IS_DEBUG_ON = UiConst.getIsDebug(cntxt);
			// Calling i from init forwards this line too, so it can reach the server and temp db
			// like any other message.
			i("Log", "Init values : IS_LOGGER_ON=" + IS_LOG + " IS_DEBUG_ON=" + IS_DEBUG_ON);
		}
	}
	
	/**
	 * Send a {@link android.util.Log#INFO} log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static void i(String tag, String msg) {
		if (IS_PRINT_LOG_OUT) {
			// The prefixed tag is passed on to sendServerLog and writeLogToTmpDb as well. When
			// echoing is off, the bare tag is passed instead. The same applies to the other level
			// methods.
			if (tag != null) tag = APP_TAG + "/" + tag;
			android.util.Log.i(tag, msg);
		}
		sendServerLog(tag, msg);
		writeLogToTmpDb(tag, msg);
	}

	/**
	 * Send an {@link android.util.Log#ERROR} log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
    public static void e(String tag, String msg) {
    	if (IS_PRINT_LOG_OUT) {
    		if (tag != null) tag = APP_TAG + "/" + tag;
    		android.util.Log.e(tag, msg);
    	}
    	sendServerLog(tag, msg);
    	writeLogToTmpDb(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
    	if (IS_PRINT_LOG_OUT) {
    		if (tag != null) tag = APP_TAG + "/" + tag;
    		android.util.Log.e(tag, msg, tr);
    	}
		// The stack trace goes to the server, but the temp db gets only the message. w with a
		// Throwable sends the trace to both.
		sendServerLog(tag, msg + getStackTraceString(tr));
		writeLogToTmpDb(tag, msg);
    }

    public static void d(String tag, String msg) {
    	if (IS_PRINT_LOG_OUT) {
    		if (tag != null) tag = APP_TAG + "/" + tag;
    		android.util.Log.d(tag, msg);
    	}
    	sendServerLog(tag, msg);
    	writeLogToTmpDb(tag, msg);
    }

    /**
     * Send a {@link android.util.Log#VERBOSE} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void v(String tag, String msg) {
    	if (IS_PRINT_LOG_OUT) {
    		if (tag != null) tag = APP_TAG + "/" + tag;
    		android.util.Log.v(tag, msg);
    	}
    	sendServerLog(tag, msg);
    	writeLogToTmpDb(tag, msg);
    }
    
    public static void w(String tag, String msg) {
    	if (IS_PRINT_LOG_OUT) {
    		if (tag != null) tag = APP_TAG + "/" + tag;
    		android.util.Log.w(tag, msg);
    	}
    	sendServerLog(tag, msg);
    	writeLogToTmpDb(tag, msg);
    }
    
    public static void w(String tag, String msg, Throwable tr) {
    	if (IS_PRINT_LOG_OUT) {
    		if (tag != null) tag = APP_TAG + "/" + tag;
    		android.util.Log.w(tag, msg, tr);
    	}
		sendServerLog(tag, msg + getStackTraceString(tr));
		writeLogToTmpDb(tag, msg + getStackTraceString(tr));
    }
  
    /**
     * Handy function to get a loggable stack trace from a Throwable
     * @param tr An exception to log
     */
    private static String getStackTraceString(Throwable tr) {
        // Returns "" if printing the trace throws. Closing StringWriter never actually fails, so
        // its IOException is swallowed.
        StringWriter sw = null; 
        PrintWriter pw = null;
        try{
          sw = new StringWriter();
          pw = new PrintWriter(sw);
          tr.printStackTrace(pw);
          return sw.toString();
        }
        catch(Exception ex){
        	return "";
        }
        finally{
    		if(pw != null) pw.close();
    		if(sw != null) try {sw.close();} catch (IOException ioe){}  
        }
    }
    
	private static void sendServerLog(String tag, String msg){
		// Sending depends on both stored settings. When wifi-only is set, a message is sent only
		// while wifi is connected.
		if(_settings != null && _settings.getBooleanFromSettings(SettingsHandler.SEND_SERVER_LOG_KEY, UiConst.SEND_SERVER_LOG)){
			// Falls back to the application context, in case init was never called with a usable
			// one.
			if(mContext == null) mContext = CallsAutoresponderApplication.getContext();
			if(mContext != null){
				boolean send_by_wifi = _settings.getBooleanFromSettings(SettingsHandler.SEND_LOG_BY_WIFI_KEY, UiConst.SEND_LOG_BY_WIFI);
				String user_name = _settings.getStringFromSettings(SettingsHandler.DEBUG_USER_NAME_KEY, UiConst.USER_NAME_DEFAULT);
				if(send_by_wifi == false || (send_by_wifi == true && isWifiConnection())){
					ServerRequestService.sendLogToServer(mContext, user_name, tag + ": " + msg);
				}	
			}
		}
	}

    private static void writeLogToTmpDb(String tag, String msg) {
        WriteLogService.addLogLine(mContext, tag + " " + msg);
    }

	private static boolean isWifiConnection() {
		// Defaults to true, so with no application context a wifi-only setting does not block
		// sending.
		boolean wifi = true;
		Context cntxt = CallsAutoresponderApplication.getContext();
		if(cntxt != null){
		    ConnectivityManager connManager = (ConnectivityManager) cntxt
		            .getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    wifi = mWifi != null && mWifi.isConnected();
		}
	    return wifi;
	}
}
