/*
 * Drives MainActivity through the citation index and back, checking the activity title after every
 * step. MainActivity is reached by launching DownloadActivity once Start.installData has run. The
 * tap, back and up helpers each act on the shared mActivity and then compare its title, so every
 * navigation step is also an assertion. The first test follows a verse to a talk and checks the
 * scroll call, the history table and the Back chain. The second checks the JST and whole-chapter
 * rows, the Up chain, and a book whose row opens straight to its talks.
 */
package edu.byu.scriptures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import edu.byu.scriptures.controller.activity.DownloadActivity;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.start.Start;

/** The citation index: a book, its chapters, a chapter's citations, the talks citing a verse, the talk. */
@RunWith(RobolectricTestRunner.class)
public class CitationIndexTest {

	/**
	 * Set by open; every helper reads it, so open must run first in each test.
	 */
	private MainActivity mActivity;

	@Test
	public void bookChapterCitationTalkAndBack() throws Exception {
		open();
		// The tap text ends with a newline, the same form as the grid cells checked below, whose
		// citation count follows on the next line.
		tap("Gen\n", "Genesis");
		// Chapter 1 has five citations and chapter 2 has none; both still appear in the grid.
		assertNotNull(Start.findText(screen(), "1\n[5]"));
		assertNotNull(Start.findText(screen(), "2\n[0]"));
		tap("1\n", "Genesis 1");
		tap("Gen. 1:1", "Genesis 1:1");
		assertNotNull(Start.findText(screen(), "JD 1:2, Ezra T. Whitcomb"));
		tap("In the Beginning", "2015–A:6, MAL");

		// The cited span carries id 1, the id that the scroll call below names.
		assertTrue(Start.page(screen()).contains("<span class=\"citation dest\" id=\"1\">"));
		// The WebView reports the page drawn; the app then scrolls to the cited span.
		WebView webView = Start.shownWebView(screen());
		ShadowWebView shadow = shadowOf(webView);
		shadow.getWebChromeClient().onProgressChanged(webView, 100);
		// The last loaded URL is the scroll call, naming the span id from the page above.
		assertEquals("javascript:scrollToElement('1')", shadow.getLastLoadedUrl());
		// The history table holds exactly one row, for talk 5001, so the index pages visited on
		// the way add no history rows.
		try (Cursor history = mActivity.getContentResolver().query(Uri.parse("content://edu.byu.scriptures/history"),
				new String[] {"item_id"}, null, null, null)) {
			assertTrue(history.moveToFirst());
			assertEquals(5001, history.getInt(0));
			assertEquals(1, history.getCount());
		}

		// Back retraces the steps in reverse order, ending at the Index title.
		back("Genesis 1:1");
		back("Genesis 1");
		back("Genesis");
		back("Index");
	}

	/** JST and whole-chapter rows list only their own talks; Up climbs back; a book without chapters skips the grid. */
	@Test
	public void jstWholeChapterAndBookWithoutChapters() throws Exception {
		open();
		tap("Gen\n", "Genesis");
		tap("1\n", "Genesis 1");
		// The JST row lists only the talk citing the JST verse, not the Journal of Discourses talk
		// that Gen. 1:1 also lists.
		tap("Gen. 1:2 (JST)", "Genesis 1:2 (JST)");
		assertNotNull(Start.findText(screen(), "In the Beginning"));
		assertNull(Start.findText(screen(), "JD "));
		up("Genesis 1");
		// The whole-chapter row shows its own talk and not the talk cited at verse 1.
		tap("Gen. 1", "Genesis 1");
		assertNotNull(Start.findText(screen(), "The Lamp of the Lord"));
		assertNull(Start.findText(screen(), "In the Beginning"));
		up("Genesis 1");
		up("Genesis");
		up("Index");

		// setSelection scrolls the list so the Book of Mormon cells are on screen when Start.tap
		// looks for them.
		ListView books = mActivity.findViewById(android.R.id.list);
		for (int row = 0; row < books.getCount(); row++) {
			if ("Book of Mormon".equals(books.getItemAtPosition(row))) {
				books.setSelection(row);
			}
		}
		Start.settle();
		// Title Page has one citation and no chapters, so the tap goes straight to its talk list,
		// and a single Up returns to Index.
		tap("Title\n[1]", "Title Page");
		assertNotNull(Start.findText(screen(), "Words of Witness"));
		up("Index");
	}

	/**
	 * Data must be installed before the launch; without it the launcher stays on the download
	 * screen (see LauncherTest) and the cast fails.
	 */
	private void open() throws Exception {
		Start.installData();
		mActivity = (MainActivity) Start.launch(DownloadActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	private View screen() {
		return mActivity.getWindow().getDecorView();
	}

	private void tap(String text, String title) throws Exception {
		Start.tap(mActivity, text);
		assertEquals(title, mActivity.getTitle().toString());
	}

	private void back(String title) throws Exception {
		mActivity.getOnBackPressedDispatcher().onBackPressed();
		Start.settle();
		assertEquals(title, mActivity.getTitle().toString());
	}

	/**
	 * Up is the home menu item, distinct from Back; the title is checked only after Start.settle.
	 */
	private void up(String title) throws Exception {
		shadowOf(mActivity).clickMenuItem(android.R.id.home);
		Start.settle();
		assertEquals(title, mActivity.getTitle().toString());
	}

}
