package edu.byu.scriptures.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.controller.activity.DownloadActivity;
import edu.byu.scriptures.model.Preferences;
import edu.byu.scriptures.util.PackageManagerHelper;

/**
 * The start: Robolectric stands in for the Android device. It installs the stand-in data set
 * from stubs/ (unless started with -Dstart.data=none, as on a new device), launches the
 * launcher activity as Android would, follows it to the activity it starts, prints the texts on
 * screen and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		if (!"none".equals(System.getProperty("start.data"))) {
			StubData.install(RuntimeEnvironment.getApplication());
			// Data in place means the app has run to its main screen once, which showed this
			// version's help; the start then opens on the citation index.
			Preferences preferences = SciApplication.getPreferences();
			preferences.setViewedAppVersion(PackageManagerHelper.getAppVersionName(RuntimeEnvironment.getApplication()));
			preferences.saveAll();
		}
		Activity activity = launch(DownloadActivity.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER));
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		printTexts(activity.getWindow().getDecorView());
		screenshot(activity, new File("target", "start.png"));
	}

	/**
	 * Starts the activity and, while it starts another one, follows to that one, running the
	 * main looper and waiting for the activity's background work as the device would.
	 */
	public static Activity launch(Class<? extends Activity> activityClass, Intent intent) throws Exception {
		startWorkManager();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
		for (int i = 0; i < 80; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(controller.get()).getNextStartedActivity();
			if (next != null) {
				controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup();
				i = 0;
			}
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/**
	 * Starts WorkManager for this Robolectric application, as the manifest's WorkManager
	 * initializer does when Android starts the process (Robolectric creates no such provider, and
	 * each test has an application of its own).
	 */
	public static void startWorkManager() {
		Configuration configuration = new Configuration.Builder().build();
		WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
				new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
	}

	/** Prints the text of every shown TextView (buttons included) under the view. */
	public static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
			String html = shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
			System.out.println("  [page] " + html.replaceAll("(?s)<(script|style|head).*?</\\1>|<[^>]*>", " ")
					.replaceAll("\\s+", " ").trim());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
