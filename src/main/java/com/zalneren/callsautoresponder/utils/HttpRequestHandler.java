/*
 * Fetches a URL with an HTTP GET and returns the body as text. sendGetRequest opens a connection
 * with fixed timeouts and caching off, and rejects any status outside 200 to 299. It then reads
 * the whole body and decodes it as UTF-8. Any exception becomes null, and the stream and
 * connection are released in finally.
 */
package com.zalneren.callsautoresponder.utils;

import com.zalneren.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET. Blocks, so it is called from background services only.
 */
public class HttpRequestHandler {

	private static final String TAG = "HttpRequestHandler";

	/**
	 * Milliseconds; a call can block about 15 s while connecting and 20 s on each stalled read.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 20000;

	public HttpRequestHandler() {
	}

	/**
	 * Returns the response body (UTF-8) of a successful GET, or null on any error or non-2xx status.
	 */
	public String sendGetRequest(String url) {
		if (Log.IS_LOG) {
			Log.i(TAG, "sendGetRequest url=" + url);
		}
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setUseCaches(false);
			int code = connection.getResponseCode();
			// Any status outside 200 to 299, such as 304 or 404, returns null without reading the
			// body.
			if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
				if (Log.IS_LOG) {
					Log.e(TAG, "sendGetRequest response code " + code + " for " + url);
				}
				return null;
			}
			in = connection.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			// The bytes are decoded only once fully collected, so a UTF-8 character split across
			// two 4096-byte reads stays intact.
			String body = new String(bos.toByteArray(), "UTF-8");
			if (Log.IS_LOG) {
				Log.i(TAG, "sendGetRequest received " + body.length() + " chars");
			}
			return body;
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "sendGetRequest error for " + url + " : " + e.getMessage());
			}
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
			// Releases the connection after every outcome, including early returns on a bad
			// status.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
