package edu.byu.scriptures.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.controller.activity.DownloadActivity;
import edu.byu.scriptures.model.Preferences;
import edu.byu.scriptures.util.PackageManagerHelper;

/**
 * The start: Robolectric stands in for the Android device. It installs the stand-in data set
 * from stubs/ (unless started with -Dstart.data=none, as on a new device), launches the
 * launcher activity as Android would, follows it to the activity it starts, prints the texts on
 * screen and writes a screenshot to target/start.png. -Dstart.taps="A|B|back|menu:action_help"
 * then taps, in turn, the shown texts starting with A and B, presses Back and picks an options
 * menu item (also type:TEXT, typed into the shown text box and searched, swipe:left and
 * swipe:right across the page, and link:URL, a link of the page followed), printing the screen
 * after each. A download the taps leave enqueued is then finished
 * by the stand-in system download service (SystemDownloads), and the screen printed once more.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		// runClasses honours @RunWith, so the test runs under Robolectric.
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		// The exit status is 0 only if the test passed, which lets scripts check it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// Only the exact value "none" skips the data. Any other value installs it.
		if (!"none".equals(System.getProperty("start.data"))) {
			installData();
		}
		Activity activity = launch(DownloadActivity.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER));
		printScreen(activity);
		String taps = System.getProperty("start.taps", "");
		// An empty property must give no taps. Splitting "" would give one empty tap, which would
		// tap the first shown text.
		for (String tap : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
			System.out.println("> " + tap);
			if (tap.equals("back")) {
				((ComponentActivity) activity).getOnBackPressedDispatcher().onBackPressed();
			} else if (tap.startsWith("swipe:")) {
				// Any "swipe:" other than "swipe:left" swipes right.
				swipe(activity, tap.equals("swipe:left") ? -1 : 1);
			} else if (tap.startsWith("type:")) {
				type(activity, tap.substring(5));
			} else if (tap.startsWith("link:")) {
				link(activity, tap.substring(5));
			} else if (tap.startsWith("menu:")) {
				shadowOf(activity).clickMenuItem(activity.getResources()
						.getIdentifier(tap.substring(5), "id", activity.getPackageName()));
			} else {
				tap(activity, tap);
			}
			// A tap may have started another activity. sController holds the current one, set by
			// the last follow.
			activity = follow(sController);
			printScreen(activity);
		}
		if (shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount() > 0) {
			System.out.println("> (the system download service finishes the download)");
			SystemDownloads.serve(activity, SystemDownloads.zip(activity));
			activity = follow(sController);
			printScreen(activity);
		}
		screenshot(activity, new File("target", "start.png"));
	}

	/**
	 * Written only by follow; the tap loop reads it to continue from the current activity.
	 */
	private static ActivityController<? extends Activity> sController;

	/**
	 * Installs the stand-in data set. Data in place means the app has run to its main screen once,
	 * which showed this version's help; the main screen then opens on the citation index.
	 */
	public static void installData() {
		StubData.install(RuntimeEnvironment.getApplication());
		Preferences preferences = SciApplication.getPreferences();
		preferences.setViewedAppVersion(PackageManagerHelper.getAppVersionName(RuntimeEnvironment.getApplication()));
		preferences.saveAll();
	}

	/** Starts the activity as Android would and follows it to the activities it starts. */
	public static Activity launch(Class<? extends Activity> activityClass, Intent intent) throws Exception {
		startWorkManager();
		SystemDownloads.install();
		return follow(Robolectric.buildActivity(activityClass, intent).setup());
	}

	/**
	 * Runs the main looper, waiting for the activity's background work as the device would, and
	 * while the activity starts another one, goes on to that one.
	 */
	private static Activity follow(ActivityController<? extends Activity> controller) throws Exception {
		// 80 rounds of 25 ms give about two seconds of real time. Starting a new activity resets
		// the count, so every activity gets that long.
		for (int i = 0; i < 80; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(controller.get()).getNextStartedActivity();
			if (next != null) {
				// The intent must name a component. An implicit intent would fail here on null.
				controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup();
				i = 0;
			}
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Recorded so later calls can continue from the activity reached here.
		sController = controller;
		return controller.get();
	}

	/**
	 * Runs the main looper while background loaders finish: at least half a second, and on until
	 * the looper and the loaders' threads have been quiet for a quarter of a second (ten seconds
	 * at most).
	 */
	public static void settle() throws InterruptedException {
		// The loaders' thread pool, a public field of a class that the loader library keeps to itself
		ThreadPoolExecutor loaders = ReflectionHelpers.getStaticField(
				ReflectionHelpers.loadClass(Start.class.getClassLoader(), "androidx.loader.content.ModernAsyncTask"),
				"THREAD_POOL_EXECUTOR");
		// i < 20 is the half-second minimum and quiet < 10 the quarter second of quiet. 400 rounds
		// of 25 ms is the ten-second cap.
		for (int i = 0, quiet = 0; i < 400 && (i < 20 || quiet < 10); i++) {
			// Quiet is judged before idling. A round that finds work pending resets the count even
			// though that work then runs.
			boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && loaders.getActiveCount() == 0;
			quiet = idle ? quiet + 1 : 0;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first shown view whose text starts with the given text, or null. */
	public static TextView findText(View view, String text) {
		return find(view, text, false);
	}

	private static TextView find(View view, String text, boolean exact) {
		// A hidden view is skipped along with all its children.
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && (exact ? ((TextView) view).getText().toString().equals(text)
				: ((TextView) view).getText().toString().startsWith(text))) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text, exact);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Taps the shown text, the same text before a longer one starting with it (the nearest clickable
	 * view holding it; a shown dialog's first) and waits.
	 */
	public static void tap(Activity activity, String text) throws InterruptedException {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = null;
		// The dialog is searched before the activity. Within each root an exact match wins over a
		// prefix match.
		for (View root : new View[] {(dialog != null && dialog.isShowing()) ? dialog.getWindow().getDecorView() : null,
				activity.getWindow().getDecorView()}) {
			if (view == null && root != null) {
				view = find(root, text, true);
				view = (view != null) ? view : findText(root, text);
			}
		}
		if (view == null) {
			throw new AssertionError("not on screen: " + text);
		}
		// Climbs to the nearest ancestor with a click listener. If none has one, the topmost view
		// is clicked.
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		settle();
	}

	/** The first shown view of the type under the view, or null. */
	public static <T extends View> T shown(View view, Class<T> type) {
		if (type.isInstance(view) && view.isShown()) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = shown(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The shown WebView, or null. */
	public static WebView shownWebView(View view) {
		return shown(view, WebView.class);
	}

	/** Types the text into the shown text box and presses the keyboard's search key. */
	public static void type(Activity activity, String text) throws InterruptedException {
		// A shown EditText must exist, or this fails on null.
		EditText box = shown(activity.getWindow().getDecorView(), EditText.class);
		box.setText(text);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A real sleep, so the search's background threads get time to run before settling.
		Thread.sleep(500); // the user's pause while the search runs
		settle();
	}

	/** The HTML handed to the shown WebView, or null. */
	public static String page(View view) {
		WebView webView = shownWebView(view);
		// Null as well when the page came by another load call than loadDataWithBaseURL.
		return (webView == null || shadowOf(webView).getLastLoadDataWithBaseURL() == null) ? null
				: shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	/** Follows a link of the shown page, as the WebView hands it to its client; true if the app took it. */
	public static boolean link(Activity activity, String url) throws InterruptedException {
		WebView webView = shownWebView(activity.getWindow().getDecorView());
		boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		settle();
		return handled;
	}

	/** A horizontal swipe across the shown page: -1 to the left (next), 1 to the right (previous). */
	public static void swipe(Activity activity, int direction) throws InterruptedException {
		int[] xy = new int[2];
		View view = shownWebView(activity.getWindow().getDecorView());
		view.getLocationOnScreen(xy);
		float x = xy[0] + view.getWidth() / 2f, y = xy[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < actions.length; i++) {
			// Four events 10 ms and 40 px apart, from the WebView's centre: 120 px in 30 ms,
			// leftward when direction is -1.
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], x + direction * 40 * i, y, 0));
		}
		// idleFor moves the looper's clock on a second, running what falls due in it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the user's pause between swipes
		settle();
	}

	private static void printScreen(Activity activity) {
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
		printTexts(activity.getWindow().getDecorView());
		String html = page(activity.getWindow().getDecorView());
		if (html != null) {
			// Script, style and head blocks go with their contents, then the remaining tags become
			// spaces.
			System.out.println("  [page] " + html.replaceAll("(?s)<(script|style|head).*?</\\1>|<[^>]*>", " ")
					.replaceAll("\\s+", " ").trim());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  [dialog]");
			printTexts(dialog.getWindow().getDecorView());
		}
	}

	/**
	 * Starts WorkManager for this Robolectric application, as the manifest's WorkManager
	 * initializer does when Android starts the process (Robolectric creates no such provider, and
	 * each test has an application of its own).
	 */
	public static void startWorkManager() {
		Configuration configuration = new Configuration.Builder().build();
		// setDelegate makes WorkManager.getInstance return this instance. It must run before the
		// app asks for WorkManager.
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
		// The window must already be laid out. A zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// target/ need not exist beforehand. The result of mkdirs is ignored, and a failure shows
		// up when the file is opened.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
