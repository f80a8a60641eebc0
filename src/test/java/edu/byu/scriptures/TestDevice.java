package edu.byu.scriptures;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.controller.activity.DownloadActivity;
import edu.byu.scriptures.model.Preferences;
import edu.byu.scriptures.start.Start;
import edu.byu.scriptures.start.StubData;
import edu.byu.scriptures.util.PackageManagerHelper;

/** What the tests do as the device and its user: start with the stand-in data, wait, tap, read a page. */
public final class TestDevice {

	private TestDevice() {}

	/** Installs the stand-in data (help of this version already seen) and starts the launcher. */
	public static Activity startWithData() throws Exception {
		StubData.install(RuntimeEnvironment.getApplication());
		Preferences preferences = SciApplication.getPreferences();
		preferences.setViewedAppVersion(PackageManagerHelper.getAppVersionName(RuntimeEnvironment.getApplication()));
		preferences.saveAll();
		return Start.launch(DownloadActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	/** Runs the main looper while background loaders finish. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown view whose text is the given text, or null. */
	public static TextView findText(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the shown text (the nearest clickable view holding it) and waits. */
	public static void tap(Activity activity, String text) throws InterruptedException {
		View view = findText(activity.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("not on screen: " + text);
		}
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		settle();
	}

	/** The HTML handed to the shown WebView, or null. */
	public static String page(View view) {
		if (view instanceof WebView && view.isShown()
				&& shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
			return shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String html = page(((ViewGroup) view).getChildAt(i));
				if (html != null) {
					return html;
				}
			}
		}
		return null;
	}
}
