package edu.byu.scriptures.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * Each request runs on its own new thread, which is started once and then ends; no pooling or
 * retry.
 */
public class HttpHandler extends Thread {
	private static final String BASE_URL = "https://scriptures.example/";

	private static final String REPORT_USAGE = "sci.php";
	private static final String REPORT_MESSAGE = "scim.php";

	public static final String DEFAULT_ENCODING = "UTF-8";
	private static final String TAG = "HttpHandler";

	private final String mUrlString;

	private HttpHandler(String urlString) {
		mUrlString = urlString;
	}

	/**
	 * Prints a message to the server log file
	 *
	 * @param msg      Message to log
	 * @param deviceId Device id of the source of the message
	 */
	public static void reportMessage(String msg, String deviceId) {
		try {
			StringBuilder urlString;
			// The message is cut to 200 chars before encoding, which keeps the URL length bounded.
			if (msg.length() > 200)
				urlString = new StringBuilder(BASE_URL + REPORT_MESSAGE + "?m=" + URLEncoder.encode(msg.substring(0, 200), DEFAULT_ENCODING));
			else
				urlString = new StringBuilder(BASE_URL + REPORT_MESSAGE + "?m=" + URLEncoder.encode(msg, DEFAULT_ENCODING));

			// A null deviceId makes encode throw; it is caught and logged below.
			urlString.append("&d=").append(URLEncoder.encode(deviceId, DEFAULT_ENCODING));
			sendAsyncHttpMessage(urlString.toString());
		} catch (Exception ex) {
			Log.w("HttpHandler", "reportUsage", ex);
		}
	}

	/**
	 * Sends a http message to a server containing logging information for statistics about how
	 * the application is being used
	 *
	 * @param params Map of parameter key/values to append to the request
	 */
	static void reportUsage(Map<String, String> params) {
		try {
			StringBuilder url = new StringBuilder(BASE_URL + REPORT_USAGE);

			Iterator<String> keys = params.keySet().iterator();
			boolean first = true;
			while (keys.hasNext()) {
				String key = keys.next();
				if (first) {
					url.append("?");
					first = false;
				} else {
					url.append("&");
				}
				// A null value in params makes encode throw, so the whole report is dropped.
				url.append(key).append("=").append(URLEncoder.encode(params.get(key), DEFAULT_ENCODING));
			}
			sendAsyncHttpMessage(url.toString());
		} catch (Exception ex) {
			Log.w("HttpHandler", "reportUsage", ex);
		}
	}

	@Override
	public void run() {
		HttpURLConnection connection;
		try {
			URL url = new URL(mUrlString);
			connection = (HttpURLConnection) url.openConnection();
			// Error responses of 400 or above are read from getErrorStream, which can be null.
			try (InputStream inputStream = connection.getResponseCode() >= 400 ?
					connection.getErrorStream() : connection.getInputStream()) {
				if (inputStream != null) {
					byte[] buffer = new byte[4096];
					// Drain the response
					while (inputStream.read(buffer) >= 0) {
					}
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	private static void sendAsyncHttpMessage(String urlString) {
		new HttpHandler(urlString).start();
	}
}
