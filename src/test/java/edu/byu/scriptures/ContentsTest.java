/*
 * Opens rows of the table of contents from the index and follows each one to a page, checking
 * titles and page HTML. open installs data, launches through the download screen and taps
 * Contents. It then scrolls the list to the given row and taps that row's label, so the later taps
 * find the row on screen. The tests cover conference talks with swipes to neighbouring talks, a
 * discourse by volume, and topic rows that lead to a sub-topic, a see-also topic or a discourse
 * scrolled to a page. They also cover a Teachings page reached through a section grid.
 */
package edu.byu.scriptures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import edu.byu.scriptures.controller.activity.DownloadActivity;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.start.Start;

/** The table of contents: General Conference, Journal of Discourses, its topics, the Teachings. */
@RunWith(RobolectricTestRunner.class)
public class ContentsTest {

	/** Launches the app and opens the given row of the table of contents (scrolled to the top). */
	private MainActivity open(int row, String item) throws Exception {
		// Without installed data the launcher keeps the download screen, and the cast to
		// MainActivity fails.
		Start.installData();
		MainActivity activity = (MainActivity) Start.launch(DownloadActivity.class, new Intent(Intent.ACTION_MAIN));
		// The row passed in is a position in the contents list; scrolling to it first puts the
		// item on screen for the tap that follows.
		Start.tap(activity, "Contents");
		((ListView) activity.findViewById(android.R.id.list)).setSelection(row);
		Start.settle();
		Start.tap(activity, item);
		return activity;
	}

	private static String page(Activity activity) {
		return Start.page(activity.getWindow().getDecorView());
	}

	@Test
	public void conferenceTalkThenNextAndPreviousTalk() throws Exception {
		MainActivity activity = open(1, "General Conference");
		Start.tap(activity, "Apr 2015");
		assertEquals("Apr 2015", activity.getTitle().toString());
		assertNotNull(Start.findText(activity.getWindow().getDecorView(), "Sunday Morning Session"));
		// Taps the talk by part of its speaker's name; the page is then identified by its h1.
		Start.tap(activity, "Margaret");
		assertTrue(page(activity).contains("<h1>In the Beginning</h1>"));

		// Direction -1 and then 1 leave the talk and return to it, so the two directions are
		// opposite moves between neighbouring talks.
		Start.swipe(activity, -1);
		assertTrue(page(activity).contains("<h1>A Way Prepared</h1>"));
		Start.swipe(activity, 1);
		assertTrue(page(activity).contains("<h1>In the Beginning</h1>"));
	}

	@Test
	public void discourseOfVolume() throws Exception {
		MainActivity activity = open(2, "Journal of Discourses");
		Start.tap(activity, "Volume 2");
		// The title puts JD before the volume label.
		assertEquals("JD Volume 2", activity.getTitle().toString());
		Start.tap(activity, "Ezra");
		assertTrue(page(activity).contains("SERVING WITH ALL THE HEART."));
	}

	/** A sub-topic and a "see also" row open topic lists; a citation opens volume*10000+discourse at its page. */
	@Test
	public void topicRowsOpenSubTopicOrDiscourseAtPage() throws Exception {
		MainActivity activity = open(3, "Journal of Discourses Topics");
		Start.tap(activity, "Faith");
		Start.tap(activity, "power of");
		assertEquals("Topic: power of", activity.getTitle().toString());
		// Back from the sub-topic returns to the Faith list, so its see-also row can be tapped.
		activity.getOnBackPressedDispatcher().onBackPressed();
		Start.settle();
		Start.tap(activity, "See also Service");
		assertEquals("Topic: Service", activity.getTitle().toString());
		// The discourse opens scrolled to the span named for its page, here '2a', once the WebView
		// reports full progress.
		Start.tap(activity, "Ezra");

		assertTrue(page(activity).contains("SERVING WITH ALL THE HEART."));
		WebView webView = Start.shownWebView(activity.getWindow().getDecorView());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals("javascript:scrollToElement('2a')", shadowOf(webView).getLastLoadedUrl());
	}

	/** A page of the second section: the grid's rows follow the section arrays. */
	@Test
	public void teachingsPage() throws Exception {
		MainActivity activity = open(4, "Teachings");
		ListView list = activity.findViewById(android.R.id.list);
		// Finds the header row whose text starts with Section Two and scrolls to it, so cell 41 is
		// on screen; String.valueOf lets items of any type be tested.
		for (int i = 0; i < list.getCount(); i++) {
			if (String.valueOf(list.getAdapter().getItem(i)).startsWith("Section Two")) {
				list.setSelection(i);
			}
		}
		Start.settle();
		Start.tap(activity, "41");
		// The page text names the work and the page number that was tapped.
		assertTrue(page(activity).contains("STPJS 41"));
	}

}
