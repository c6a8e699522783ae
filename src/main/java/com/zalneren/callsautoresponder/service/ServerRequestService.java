/*
 * Static helpers pack each request into an intent with an action and string extras and start the
 * service. onHandleIntent then picks the path by action, builds a form-encoded body and hands it
 * to post. Requests are handled one at a time on the IntentService worker, so a slow server delays
 * the ones queued behind it. A failure is written to android.util.Log and the request is dropped,
 * with no retry.
 */
package com.zalneren.callsautoresponder.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.zalneren.callsautoresponderlib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts log lines (server_url + "log") and one-off messages such as bug reports (server_url +
 * "message") to the app's server, as form fields, on the service's worker thread.
 * com.zalneren.utils.Log calls sendLogToServer for every line, so nothing here logs through it.
 */
public class ServerRequestService extends IntentService {

	private static final String TAG = "ServerRequestService";

	private static final String ACTION_SEND_LOG = "com.zalneren.callsautoresponder.ACTION_SEND_LOG";
	private static final String ACTION_SEND_MESSAGE = "com.zalneren.callsautoresponder.ACTION_SEND_MESSAGE";

	private static final String EXTRA_USER_NAME = "user_name";
	private static final String EXTRA_TYPE = "type";
	private static final String EXTRA_MSG = "msg";

	private static final String PATH_LOG = "log";
	private static final String PATH_MESSAGE = "message";
	private static final String CHARSET = "UTF-8";
	/**
	 * In milliseconds, applied separately to connecting and to reading, so each limit is 15 s on
	 * its own.
	 */
	private static final int TIMEOUT = 15000;

	public ServerRequestService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// Paths are appended directly, so server_url must end with the separator: "X/" gives
		// "X/log".
		String serverUrl = getString(R.string.server_url);
		String action = intent.getAction();
		try {
			// Any other action falls through, and nothing is sent.
			if (ACTION_SEND_LOG.equals(action)) {
				post(serverUrl + PATH_LOG, formField(EXTRA_USER_NAME, intent.getStringExtra(EXTRA_USER_NAME))
						+ "&" + formField(EXTRA_MSG, intent.getStringExtra(EXTRA_MSG)));
			} else if (ACTION_SEND_MESSAGE.equals(action)) {
				post(serverUrl + PATH_MESSAGE, formField(EXTRA_TYPE, intent.getStringExtra(EXTRA_TYPE))
						+ "&" + formField(EXTRA_MSG, intent.getStringExtra(EXTRA_MSG)));
			}
		} catch (IOException e) {
			// UnsupportedEncodingException is a subclass of IOException, so encoding errors also
			// end here.
			android.util.Log.e(TAG, action + " error : " + e.getMessage());
		}
	}

	private static String formField(String name, String value) throws UnsupportedEncodingException {
		// A null value becomes empty. Example: formField("msg", "a b&c") gives "msg=a+b%26c",
		// since URLEncoder turns a space into + and & into %26.
		return name + "=" + URLEncoder.encode(value == null ? "" : value, CHARSET);
	}

	private static void post(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
			byte[] data = body.getBytes(CHARSET);
			// The length is the UTF-8 byte count, not the String length, so multibyte characters
			// are counted right; it must be set before getOutputStream.
			connection.setFixedLengthStreamingMode(data.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(data);
			} finally {
				out.close();
			}
			int code = connection.getResponseCode();
			// The response body is never read, only closed. getInputStream throws for codes of 400
			// and up, so the error stream is used then, and it may be null.
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in != null) {
				in.close();
			}
			if (code >= 400) {
				android.util.Log.e(TAG, "post " + url + " response " + code);
			}
		} finally {
			// Runs even when the write or getResponseCode throws, so the connection is always
			// released.
			connection.disconnect();
		}
	}

	/**
	 * Sends one log line with the debug user name.
	 */
	public static void sendLogToServer(Context context, String userName, String msg) {
		Intent intent = new Intent(context, ServerRequestService.class);
		intent.setAction(ACTION_SEND_LOG);
		intent.putExtra(EXTRA_USER_NAME, userName);
		intent.putExtra(EXTRA_MSG, msg);
		context.startService(intent);
	}

	/**
	 * Sends a message of the given type (for example "bug").
	 */
	public static void sendMessageToServer(Context context, String type, String msg) {
		Intent intent = new Intent(context, ServerRequestService.class);
		intent.setAction(ACTION_SEND_MESSAGE);
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_MSG, msg);
		context.startService(intent);
	}
}
