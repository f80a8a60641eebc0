/*
 * Covers bookmarks, reading history, settings, help, the Gospel Library hand-off, and
 * previous/next navigation in MainActivity. launch registers lifecycle callbacks that keep
 * mActivity pointing at the newest MainActivity, so the helpers keep working after night mode
 * recreates it. The dialog helpers read ShadowDialog's latest dialog: rows joins the first lines
 * of its list, info climbs from a label to its row and taps the info icon, and button presses a
 * button of either AlertDialog class. table reads a CitationsProvider table through the content
 * resolver, so tests can check what was stored.
 */
package edu.byu.scriptures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.controller.activity.DownloadActivity;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.fragment.DocumentFragment;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.model.Preferences;
import edu.byu.scriptures.start.Start;
import edu.byu.scriptures.util.PackageManagerHelper;
import edu.byu.scriptures.util.ResourceUtil;

/** Bookmarks, reading history, settings, help, the Gospel Library hand-off and navigation. */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {

	private MainActivity mActivity; // the latest MainActivity created, also after a recreation

	private void open() throws Exception {
		Start.installData();
		launch();
	}

	private void launch() throws Exception {
		// Registered before Start.launch, so the MainActivity that DownloadActivity leads to is
		// caught when it is created.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			// Only MainActivity instances are kept; the DownloadActivity passed on the way is
			// ignored.
			public void onActivityCreated(Activity a, Bundle b) { if (a instanceof MainActivity) mActivity = (MainActivity) a; }
			public void onActivityStarted(Activity a) { }
			public void onActivityResumed(Activity a) { }
			public void onActivityPaused(Activity a) { }
			public void onActivityStopped(Activity a) { }
			public void onActivitySaveInstanceState(Activity a, Bundle b) { }
			public void onActivityDestroyed(Activity a) { }
		});
		Start.launch(DownloadActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	/** Index → Genesis 1 → verse 1 → the talk "In the Beginning" (5001). */
	private void talk() throws Exception {
		Start.tap(mActivity, "Gen\n");
		Start.tap(mActivity, "1\n");
		Start.tap(mActivity, "Gen. 1:1");
		Start.tap(mActivity, "In the Beginning");
	}

	private void menu(int id) throws Exception {
		shadowOf(mActivity).clickMenuItem(id);
		Start.settle();
	}

	private void back() throws Exception {
		mActivity.getOnBackPressedDispatcher().onBackPressed();
		Start.settle();
	}

	private boolean enabled(int menuItem) {
		// Reads the enabled state from the menu item's view in the activity's layout.
		return mActivity.findViewById(menuItem).isEnabled();
	}

	private String title() {
		return mActivity.getTitle().toString();
	}

	private WebView shownWebView() {
		// The view flipper's current child is the WebView on screen.
		return (WebView) ((ViewFlipper) mActivity.findViewById(R.id.view_flipper)).getCurrentView();
	}

	private String page() {
		return Start.page(mActivity.getWindow().getDecorView());
	}

	private DocumentFragment document() {
		// Found by tag; its request holds the URL and scroll target that were last asked for.
		return (DocumentFragment) mActivity.getSupportFragmentManager().findFragmentByTag("documentFragment");
	}

	private static View dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null once the latest dialog has been dismissed.
		return dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
	}

	private static void button(int which) throws Exception {
		// The latest dialog may be a framework AlertDialog or an AndroidX one; both take the same
		// button constants.
		Dialog d = ShadowDialog.getLatestDialog();
		(d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
				: ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
		Start.settle();
	}

	/** Taps the info icon of the bookmark row with this label. */
	private static void info(String label) throws Exception {
		View row = Start.findText(dialog(), label);
		// Climbs from the label's TextView to the enclosing row container, which holds the info
		// icon.
		while (row.getId() != R.id.list_item_container) {
			row = (View) row.getParent();
		}
		row.findViewById(android.R.id.icon2).performClick();
		Start.settle();
	}

	/** The first lines of the rows of the shown dialog's list, joined with "|". */
	private static String rows() {
		ListView list = Start.shown(dialog(), ListView.class);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(android.R.id.text1);
			// A row without a text1 view is itself a TextView, as with the single "No history
			// yet." row.
			rows.append(i > 0 ? "|" : "").append((text != null ? text : (TextView) list.getChildAt(i)).getText());
		}
		return rows.toString();
	}

	private String table(String table, String... columns) {
		StringBuilder rows = new StringBuilder();
		// Sorted by the last column named, so the joined string has a fixed order.
		try (Cursor cursor = mActivity.getContentResolver().query(Uri.withAppendedPath(CitationsProvider.CONTENT_URI,
				table), columns, null, null, columns[columns.length - 1])) {
			while (cursor.moveToNext()) {
				for (int i = 0; i < columns.length; i++) {
					// Columns are joined by a space and rows by |, as in "5001 T:0 In the
					// Beginning".
					rows.append(i > 0 ? " " : rows.length() > 0 ? "|" : "").append(cursor.getString(i));
				}
			}
		}
		return rows.toString();
	}

	@Test
	public void bookmarkAddedListedOpenedUpdatedRenamedDeleted() throws Exception {
		open();
		talk();
		menu(R.id.action_bookmark);
		// On a talk not yet bookmarked, the menu offers Add bookmark after History.
		assertEquals("History|Add bookmark", rows());
		Start.tap(mActivity, "Add bookmark");
		// The new bookmark's label defaults to the talk's title.
		assertEquals("In the Beginning", ((EditText) dialog().findViewById(android.R.id.text1)).getText().toString());
		button(Dialog.BUTTON_POSITIVE);
		// The bookmark is stored as item 5001 of type T:0 under the default label.
		assertEquals("5001 T:0 In the Beginning", table("bookmarks", "item_id", "item_type", "label"));
		// a bookmark saved a quarter of the way down a discourse
		CitationsProvider.addBookmark(mActivity.getContentResolver(), 10001, "T:2500", "A later place", "JD 1:1");

		Start.tap(mActivity, "Contents"); // the talk waits behind: nothing to add, nothing to update
		menu(R.id.action_bookmark);
		// With the contents list in front, Add bookmark is left out and only the saved bookmarks
		// follow History.
		assertEquals("History|A later place|In the Beginning", rows());
		info("In the Beginning");
		assertEquals("Go to bookmark|Rename bookmark|Delete bookmark", rows());
		Start.tap(mActivity, "Go to");
		assertEquals("2015–A:6, MAL", title());

		menu(R.id.action_bookmark);
		// Back on the talk, Add bookmark is offered again even though the talk already has a
		// bookmark.
		assertEquals("History|Add bookmark|A later place|In the Beginning", rows());
		Start.tap(mActivity, "A later place");
		assertEquals("JD 1:1, ETW", title());
		// The stored T:2500 becomes a ratio scroll target of 2500 on the opened discourse.
		assertEquals("RatioScrollTarget(2500)", document().getRequest().getScrollTarget().toString());

		menu(R.id.action_bookmark);
		info("In the Beginning");
		// Update moves the bookmark to the document now shown, JD 1:1 at its top, which is why the
		// final row reads 10001 T:0.
		Start.tap(mActivity, "Update bookmark");
		menu(R.id.action_bookmark);
		info("In the Beginning");
		Start.tap(mActivity, "Rename bookmark");
		((EditText) dialog().findViewById(android.R.id.text1)).setText("Faith");
		button(Dialog.BUTTON_POSITIVE);
		menu(R.id.action_bookmark);
		info("A later place");
		Start.tap(mActivity, "Delete bookmark");
		// Only the updated and renamed bookmark remains; the deleted one was the T:2500 entry.
		assertEquals("10001 T:0 Faith", table("bookmarks", "item_id", "item_type", "label"));
	}

	@Test
	public void historyNewestFirstOpensTalksAndClears() throws Exception {
		open();
		talk();
		// Back returns to the verse's talk list so the JD talk can be opened.
		back();
		Start.tap(mActivity, "JD 1:2");
		menu(R.id.action_bookmark);
		Start.tap(mActivity, "History");
		// History is newest first: the JD discourse, then the conference talk.
		assertEquals("Ezra T. Whitcomb, JD 1:1|Margaret A. Linwood, 2015–A:6", rows());
		Start.tap(mActivity, "Margaret");
		assertEquals("2015–A:6, MAL", title());

		menu(R.id.action_bookmark);
		Start.tap(mActivity, "History");
		// Reopening a talk from history moves it to the top.
		assertEquals("Margaret A. Linwood, 2015–A:6|Ezra T. Whitcomb, JD 1:1", rows());
		Start.tap(mActivity, "Margaret"); // the talk already shown keeps its title
		assertEquals("2015–A:6, MAL", title());

		menu(R.id.action_bookmark);
		Start.tap(mActivity, "History");
		// The negative button of the history dialog clears the history table.
		button(Dialog.BUTTON_NEGATIVE);
		assertEquals("", table("history", "item_id"));
		menu(R.id.action_bookmark);
		Start.tap(mActivity, "History");
		// With no rows, the list shows a single text row.
		assertEquals("No history yet.", rows());
	}

	@Test
	public void settingsNightModeTextSizeAndGospelLibrarySwitches() throws Exception {
		open();
		talk();
		menu(R.id.action_settings);
		SeekBar textSize = dialog().findViewById(R.id.fontSizeSeekBar);
		// 4 is the starting progress. Setting 6 gives the shown WebView a zoom of 130 at once, and
		// 130 is also what is saved as text_zoom; later, 7 gives 150.
		assertEquals(4, textSize.getProgress());
		textSize.setProgress(6);
		assertEquals(130, shownWebView().getSettings().getTextZoom());
		Start.tap(mActivity, "Open scriptures");
		Start.tap(mActivity, "Open conference talks");
		// The positive button saves both Gospel Library switches along with the zoom.
		button(Dialog.BUTTON_POSITIVE);
		android.content.SharedPreferences saved = Preferences.getSharedPreferencesForContext(mActivity);
		assertTrue(saved.getBoolean("open_scrip_gl", false) && saved.getBoolean("open_talks_gl", false));
		assertEquals(130, saved.getInt("text_zoom", 0));

		Start.tap(mActivity, "Contents"); // the talk waits behind the contents list
		menu(R.id.action_settings);
		((SeekBar) dialog().findViewById(R.id.fontSizeSeekBar)).setProgress(7);
		MainActivity day = mActivity;
		// Night mode recreates the activity: mActivity now points at the new instance, and the old
		// one is destroyed.
		Start.tap(mActivity, "Night mode");
		assertNotSame(day, mActivity);
		assertTrue(day.isDestroyed());
		// The recreated activity uses the night theme's talk background.
		assertEquals(0xFF121212, ResourceUtil.getThemeColor(mActivity, R.attr.talkBackground));
		button(Dialog.BUTTON_POSITIVE);
		// Back from the contents returns to the talk, which keeps its title, takes the zoom set
		// before the switch and uses the night stylesheet.
		back();
		assertEquals("2015–A:6, MAL", title());
		assertEquals(150, shownWebView().getSettings().getTextZoom());
		assertTrue(page().contains("href=\"gcen_night.css\""));
	}

	@Test
	public void helpOnNewVersionFromMenuAndSearchOptionsInDayAndNight() throws Exception {
		Start.installData();
		// An older viewed version makes the next launch open help first, and then store the
		// current version name.
		SciApplication.getPreferences().setViewedAppVersion("2.9.22");
		SciApplication.getPreferences().saveAll();
		launch();
		assertTrue(page().contains("<h1>Help</h1>") && page().contains("href=\"help.css\""));
		assertEquals(PackageManagerHelper.getAppVersionName(mActivity), SciApplication.getPreferences().getViewedAppVersion());
		back();
		assertEquals("Index", title());
		menu(R.id.action_help);
		assertTrue(page().contains("<h1>Help</h1>"));
		back();

		Start.tap(mActivity, "Search");
		Start.tap(mActivity, "Options");
		ListView options = Start.shown(dialog(), ListView.class);
		// Scrolls to the last option so the How to search row is on screen.
		options.setSelection(options.getCount() - 1);
		Start.settle();
		Start.tap(mActivity, "How to search");
		// The row opens the help asset scrolled to its searchTarget element.
		assertEquals("file:///android_asset/help", document().getRequest().getUrl());
		assertEquals("ElementScrollTarget(searchTarget)", document().getRequest().getScrollTarget().toString());

		menu(R.id.action_settings);
		Start.tap(mActivity, "Night mode");
		// Help also switches to its night stylesheet.
		assertTrue(page().contains("href=\"help_night.css\""));
	}

	@Test
	public void gospelLibraryGetsConferenceTalksAndChaptersElseTheyShowHere() throws Exception {
		open();
		Preferences preferences = mActivity.getPreferences();
		// Both switches are saved before navigating, so the talk and chapter taps hand off instead
		// of showing here.
		preferences.setOpenTalksInGospelLibrary(true);
		preferences.setOpenScripturesInGospelLibrary(true);
		preferences.saveAll();
		talk();
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		// A conference talk is handed off as an ACTION_VIEW link, and the app stays on the verse's
		// talk list.
		assertEquals("gospellibrary://content/general-conference/2015/04/in-the-beginning?lang=eng", sent.getDataString());
		assertEquals("Genesis 1:1", title());
		Start.tap(mActivity, "JD 1:2"); // not a conference talk
		// The JD talk starts no other app and opens here.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("JD 1:1, ETW", title());

		Start.tap(mActivity, "Contents");
		Start.tap(mActivity, "Scriptures");
		Start.tap(mActivity, "Gen");
		Start.tap(mActivity, "1");
		sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("gospellibrary://content/scriptures/ot/gen/1?lang=eng", sent.getDataString());
		// With activity checking on, no app resolves the link, and the next tap on chapter 1 shows
		// the chapter in this app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app handles the link
		Start.tap(mActivity, "1");
		assertEquals("Gen. 1", title());
		assertTrue(page().contains("In the beginning God created"));
	}

	@Test
	public void previousNextThroughTheDocumentThenUpAndBack() throws Exception {
		open();
		talk();
		// A talk opened from the index has neither a previous nor a next step.
		assertFalse(enabled(R.id.action_previous) || enabled(R.id.action_next));
		// Following the talk's scripture link adds a step, so previous becomes enabled and next
		// does not.
		shadowOf(shownWebView()).getWebViewClient().shouldOverrideUrlLoading(shownWebView(),
				"https://docs.example/getscrip.php?ID=1"); // the talk's link to Genesis 1:1
		Start.settle();
		assertEquals("Gen. 1:1", title());
		assertTrue(enabled(R.id.action_previous) && !enabled(R.id.action_next));
		menu(R.id.action_previous);
		// Previous and next walk those steps without dropping them, so next returns to Gen. 1:1.
		assertEquals("2015–A:6, MAL", title());
		assertTrue(page().contains("By Sister Margaret A. Linwood"));
		assertTrue(!enabled(R.id.action_previous) && enabled(R.id.action_next));
		menu(R.id.action_next);
		assertEquals("Gen. 1:1", title());

		// Up from the verse page goes to the verse's talk list, and Back from there returns to the
		// chapter.
		menu(android.R.id.home);
		assertEquals("Genesis 1:1", title());
		back();
		assertEquals("Genesis 1", title());
		menu(android.R.id.home);
		assertEquals("Genesis", title());
		back();
		assertEquals("Index", title());
		back();
		// Back from the index finishes the activity.
		assertTrue(mActivity.isFinishing());
	}
}
