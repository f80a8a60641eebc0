/*
 * Queues usage reports onto a single background thread. bootstrap creates the one shared instance,
 * which captures the app version and starts a looper thread. report then posts work to that
 * thread, where the device parameters plus the group are gathered into a map and passed to
 * HttpHandler.reportUsage. Calls to report made before bootstrap are silently dropped.
 */
package edu.byu.scriptures.util;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsManager extends ContextWrapper {
	private final String mAppVersion;
	private Handler mHandler;
	private static AnalyticsManager sSharedInstance;

	private AnalyticsManager(Context context) {
		// Keeps only the application context, so the long-lived singleton holds no activity.
		super(context.getApplicationContext());

		mAppVersion = PackageManagerHelper.getAppVersionName(context);

		// Create the Usage Reporting Handler
		try {
			HandlerThread thread = new HandlerThread("SciRep", Process.THREAD_PRIORITY_BACKGROUND);
			thread.start();
			// Tasks posted to this handler run one at a time, in posting order, on the thread
			// above; if setup fails, the field stays null.
			mHandler = new Handler(thread.getLooper());
		} catch (Throwable ignore) {
		}
	}

	private Map<String, String> getDeviceParameters(String page, String appVersion) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("d", DeviceIdentity.getSharedInstance().getDeviceIdHash());
		params.put("m", Build.BRAND);
		params.put("o", Build.MODEL);
		params.put("p", Build.PRODUCT);
		params.put("r", Build.VERSION.RELEASE);
		params.put("s", String.valueOf(Build.VERSION.SDK_INT));
		params.put("v", appVersion);
		params.put("u", page);

		return params;
	}

	/**
	 * Initialize Usage Reporting for the Application.
	 * @param context
	 * @param application
	 */
	public static void bootstrap(Context context, Application application) {
		// Only the first call creates the instance; later calls, even with a different context,
		// keep it.
		if (sSharedInstance == null) {
			sSharedInstance = new AnalyticsManager(context);
		}
	}

	public static void report(String category, String action) {
		try {
			if (sSharedInstance != null) {
				sSharedInstance.reportPage(category, action);
			}
		} catch (Exception ignore) {
		}
	}

	public static void reportLink(String category, String action, String label) {
		// Link reporting is not implemented.
	}

	private void reportPage(final String group, final String page) {
		// Send the report on the background reporting thread
		try {
			mHandler.post(() -> {
				try {
					Map<String, String> params = getDeviceParameters(page, mAppVersion);
					params.put("g", group);
					HttpHandler.reportUsage(params);
				} catch (Throwable ignore) {}
			});
		} catch (Throwable ignore) {}
	}
}
