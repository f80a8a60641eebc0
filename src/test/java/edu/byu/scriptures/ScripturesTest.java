/*
 * Reads scripture chapters in MainActivity after installing data and launching through the
 * download screen. Tests reach a page by tapping through the contents, or by calling
 * MainActivity's navigate methods directly with a book number and chapter, and then check the page
 * HTML and the title. They cover the chapter page and its assets, the JST section of a chapter
 * grid, a book without chapters, and swipes that stop at the first and last chapter. They also
 * cover a talk's verse link and sync links back to the citation index.
 */
package edu.byu.scriptures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import edu.byu.scriptures.controller.activity.DownloadActivity;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.start.Start;

/** Reading the scriptures: contents, books, chapters (with JST), the chapter page, adjacent chapters, sync. */
@RunWith(RobolectricTestRunner.class)
public class ScripturesTest {

	@Test
	public void contentsLeadToChapterPage() throws Exception {
		MainActivity activity = open();
		Start.tap(activity, "Contents");
		Start.tap(activity, "Scriptures");
		Start.tap(activity, "Gen");
		Start.tap(activity, "1");

		String html = page(activity);
		// The page links its stylesheet and script, which the WebView client serves in the loop
		// below.
		assertTrue(html.contains("scriptures.css") && html.contains("sci.js"));
		assertTrue(html.contains("God creates the heavens")); // headnote
		assertTrue(html.contains("In the beginning God created the heaven and the earth."));
		assertTrue(html.contains("<span class=\"verseNumber\">27</span>So God created man"));
		// A plain chapter page leaves the JST verses out.
		assertFalse(html.contains("I am the Beginning and the End")); // JST verse
		assertEquals("Gen. 1", activity.getTitle().toString());
		WebView webView = Start.shownWebView(activity.getWindow().getDecorView());
		// Each asset URL under the document base gets a response with data from
		// shouldInterceptRequest, so the page loads them locally.
		for (String asset : new String[] {"scriptures.css", "sci.js", "sync.png"}) {
			assertNotNull(shadowOf(webView).getWebViewClient()
					.shouldInterceptRequest(webView, "https://docs.example/" + asset).getData());
		}
	}

	@Test
	public void jstSectionOfChapterGridShowsJstVerses() throws Exception {
		MainActivity activity = open();
		// Book 101 is the book whose chapter 1 is titled Gen. 1 in these tests.
		activity.navigateToScriptureChapterGrid(101);
		Start.settle();
		ListAdapter grid = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
		// The JST section fills the grid's second half, so count/2 + 1 lands on one of its rows;
		// the page checked below confirms that it opens JST chapter 1.
		ViewGroup jstRow = (ViewGroup) grid.getView(grid.getCount() / 2 + 1, null, null);
		jstRow.getChildAt(0).performClick();
		Start.settle();

		String html = page(activity);
		assertTrue(html.contains("Joseph Smith Translation of Genesis"));
		assertTrue(html.contains("I am the Beginning and the End"));
		assertFalse(html.contains("In the beginning God created"));
		assertFalse(html.contains("God creates the heavens"));
		assertEquals("Gen. 1 (JST)", activity.getTitle().toString());
		// Section header rows are Strings, while chapter rows are int arrays, as the 1 Nephi check
		// shows.
		assertTrue(grid.getItem(0) instanceof String); // section header

		activity.navigateToScriptureChapterGrid(205); // 1 Nephi: no JST section
		Start.settle();
		// Without a JST section the grid starts with a chapter row rather than a header.
		assertTrue(((ListView) activity.findViewById(android.R.id.list)).getAdapter().getItem(0) instanceof int[]);
	}

	@Test
	public void bookWithoutChaptersOpensWholeBookAndSyncsToIt() throws Exception {
		MainActivity activity = open();
		activity.navigateToBookGrid(false, false);
		Start.settle();
		ListAdapter grid = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
		for (int i = 0; i < grid.getCount(); i++) {
			// The cell with view id 201 is the one that opens Title Page; the same number appears
			// in its sync link below.
			View titlePage = grid.getView(i, null, null).findViewById(201);
			if (titlePage != null) {
				titlePage.performClick();
			}
		}
		Start.settle();

		String html = page(activity);
		assertEquals("Title Page", activity.getTitle().toString());
		assertTrue(html.contains("An account written by the hand of Mormon"));
		assertTrue(html.contains("<span class=\"verseNumber\">2</span>Wherefore it is an abridgment"));
		// The sync link of a book without chapters ends at the book number, while a chapter page
		// adds the chapter, as 101/1 shows later.
		assertTrue(html.contains("href=\"https://docs.example/sync/201\""));
		// Following the sync link opens the citation index for the book, where its talk is listed.
		assertTrue(Start.link(activity, "https://docs.example/sync/201"));
		assertNotNull(Start.findText(activity.getWindow().getDecorView(), "Words of Witness"));
	}

	@Test
	public void swipeMovesBetweenChaptersAndStopsAtFirstAndLast() throws Exception {
		MainActivity activity = open();
		activity.navigateToScriptureContent(101, 1, null, false);
		Start.settle();
		// On chapter 1 a swipe with 1 goes nowhere, and -1 moves on to Gen. 2; so -1 steps forward
		// and 1 steps back.
		Start.swipe(activity, 1);
		assertTrue(page(activity).contains("Chapter 1"));
		Start.swipe(activity, -1);
		assertTrue(page(activity).contains("Thus the heavens and the earth were finished"));
		assertEquals("Gen. 2", activity.getTitle().toString());
		Start.swipe(activity, 1);
		assertTrue(page(activity).contains("In the beginning God created"));
		assertEquals("Gen. 1", activity.getTitle().toString());

		// Chapter 50 is the last: -1 leaves the page in place, and 1 steps back to chapter 49.
		activity.navigateToScriptureContent(101, 50, null, false);
		Start.settle();
		Start.swipe(activity, -1);
		assertTrue(page(activity).contains("So Joseph died"));
		Start.swipe(activity, 1);
		assertEquals("Gen. 49", activity.getTitle().toString());
	}

	@Test
	public void verseLinkOpensChapterAtVerseAndSyncOpensIndex() throws Exception {
		MainActivity activity = open();
		// Document 5001 is the talk; its verse link is a relative address, which is followed here
		// under the document base.
		activity.navigateToDocument(5001);
		Start.settle();
		assertTrue(page(activity).contains("href=\"getscrip.php?ID=2\""));
		assertTrue(Start.link(activity, "https://docs.example/getscrip.php?ID=2"));

		String html = page(activity);
		// The linked verse is wrapped in the match div, and the page scrolls to the element named
		// in scrollToElement.
		assertTrue(html.contains("id=\"match\"><div class=\"verse match\"><span class=\"verseNumber\">26"));
		assertTrue(html.contains("scrollToElement('25')"));
		assertTrue(html.contains("href=\"https://docs.example/sync/101/1\""));
		assertTrue(Start.link(activity, "https://docs.example/sync/101/1"));
		// The chapter's sync link opens the index for Genesis 1, which lists the cited range Gen.
		// 1:26-27.
		assertEquals("Genesis 1", activity.getTitle().toString());
		assertNotNull(Start.findText(activity.getWindow().getDecorView(), "Gen. 1:26-27"));
	}

	private static MainActivity open() throws Exception {
		Start.installData();
		return (MainActivity) Start.launch(DownloadActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	private static String page(MainActivity activity) {
		return Start.page(activity.getWindow().getDecorView());
	}

}
