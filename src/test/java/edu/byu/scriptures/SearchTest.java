/*
 * Robolectric tests that drive the app's search screen from the user's side. Each UI test first
 * resets the search singletons by reflection and launches the app with data installed, then taps
 * into Search. It types queries through the keyboard's search action and drains the search
 * thread's looper before it reads the hit count or the shown rows. The helpers run in a fixed
 * order: openSearch first, then search, which ends with awaitSearch. A last test needs no UI: it
 * checks that highlight terms parsed from a query survive the URL form and match words split by
 * HTML tags.
 */
package edu.byu.scriptures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.HandlerThread;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import edu.byu.scriptures.controller.activity.DownloadActivity;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.model.search.SearchModel;
import edu.byu.scriptures.search.SearchHelper;
import edu.byu.scriptures.search.SearchHighlights;
import edu.byu.scriptures.search.SearchTerm;
import edu.byu.scriptures.start.Start;

/** Search: a query typed on the search screen lists the matching documents; a result opens highlighted. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Positions in the type and scope spinners, handed straight to setSelection, so they hold only
	 * while those spinners list their entries in this order.
	 */
	private static final int ALL = 0, ANY = 1, PHRASE = 2, TALKS = 0, SCRIPTURES = 1;

	@Test
	public void typedQueryListsResultsThatOpenHighlightedOrAtTheVerse() throws Exception {
		MainActivity activity = openSearch(true);
		search(activity, ALL, TALKS, "pure heart");
		assertNotNull(Start.findText(activity.findViewById(android.R.id.list), "1 result for “pure heart” in talks"));
		Start.tap(activity, "The Pure in Heart");
		// Each query term gets its own highlight class in query order, hg1 for "pure" and hg2 for
		// "heart".
		assertTrue(Start.page(activity.getWindow().getDecorView()).contains("Blessed are the "
				+ "<span id=\"search\" class=\"hg1\">pure</span> in <span id=\"search\" class=\"hg2\">heart</span>"));

		// Going back returns to the search screen, and settling runs that navigation before the
		// next search is typed.
		activity.getOnBackPressedDispatcher().onBackPressed();
		Start.settle();
		search(activity, PHRASE, SCRIPTURES, "light of the world");
		Start.tap(activity, "Matt. 5:14");
		// A scripture hit opens the chapter with the anchor for verse 14 marked as the match.
		assertTrue(Start.page(activity.getWindow().getDecorView()).contains("<a name=\"14\" id=\"match\">"));
	}

	@Test
	public void typeScopeAndOptionsDecideTheHits() throws Exception {
		MainActivity activity = openSearch(true);
		// ALL needs every word and ANY needs just one, so the same words give 1 hit and then 6;
		// PHRASE needs the words side by side in order, which no scripture has here.
		assertEquals(1, search(activity, ALL, TALKS, "faith heart"));
		assertEquals(6, search(activity, ANY, TALKS, "faith heart"));
		assertEquals(3, search(activity, ALL, SCRIPTURES, "created God"));
		assertEquals(0, search(activity, PHRASE, SCRIPTURES, "created God"));
		// A slop of 3 lets "heaven" and "created" stand a few positions apart; with a slop of 2
		// there are none.
		assertEquals(2, search(activity, ALL, SCRIPTURES, "\"heaven created\"~3"));
		assertEquals(0, search(activity, ALL, SCRIPTURES, "\"heaven created\"~2"));

		assertEquals(4, search(activity, ALL, TALKS, "faith"));
		Start.tap(activity, "Options");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner speaker = dialog.findViewById(R.id.speaker);
		for (int i = 0; i < speaker.getCount(); i++) {
			if (speaker.getItemAtPosition(i).equals("Margaret A. Linwood")) speaker.setSelection(i);
		}
		Start.settle();
		dialog.dismiss();
		// Runs the fragment work left by the speaker change and the dismissal before waiting for
		// the new search.
		activity.getSupportFragmentManager().executePendingTransactions();
		awaitSearch(activity);
		assertNotNull(Start.findText(activity.findViewById(android.R.id.list),
				"1 result for “faith” in talks by Margaret A. Linwood"));

		// A query Lucene can't parse: the message, and no result rows.
		search(activity, ALL, TALKS, "\"faith");
		assertNotNull(Start.findText(activity.getWindow().getDecorView(), activity.getString(R.string.search_exception)));
		// Only the row that carries the message remains.
		assertEquals(1, ((RecyclerView) activity.findViewById(android.R.id.list)).getAdapter().getItemCount());
	}

	@Test
	public void unreadableIndexEndsTheSearchInItsMessage() throws Exception {
		MainActivity activity = openSearch(false);
		// With the index folder moved, the helper has no hits object, so search reports -1.
		assertEquals(-1, search(activity, ALL, TALKS, "faith"));
		assertNotNull(Start.findText(activity.getWindow().getDecorView(), activity.getString(R.string.search_exception)));
	}

	@Test
	public void highlightTermsMatchAcrossMarkupAndSurviveTheUrl() {
		SearchHighlights highlights = SearchHighlights.createWithQuery(
				"+\"pure in heart\" +faith* -light \"heaven created\"~3");
		String url = highlights.toUrlString();
		// The excluded term "-light" is dropped, the "+" marks go, and the slop stays on its
		// phrase as "~3".
		assertEquals("pure in heart,faith*,heaven created~3", url);
		assertEquals(url, SearchHighlights.createWithUrlTerms(url).toUrlString());

		String html = "<p>The <b>pure</b> in&nbsp;<i>heart</i> have faithful hearts. The light: heaven he"
				+ " created, then created all the earth and heaven.</p>";
		StringBuilder clean = SearchTerm.cleanHtmlString(html);
		// Cleaning keeps the length, so match offsets in the cleaned text index the raw HTML
		// directly.
		assertEquals(html.length(), clean.length());
		List<String> found = new ArrayList<>();
		for (SearchTerm term : highlights.getSearchTerms()) {
			Matcher m = Pattern.compile(term.getRegularExpression(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(clean);
			while (m.find()) found.add(html.substring(m.start(), m.end()));
		}
		// "faith*" finds "faithful"; "heaven he created" is within slop 3, while the later
		// "created all the earth and heaven" is not, and "light" is never sought.
		assertEquals(Arrays.asList("pure</b> in&nbsp;<i>heart", "faithful", "heaven he created"), found);
	}

	/**
	 * Opens the search screen in a new process: the search singletons are made anew, after the
	 * index folder is moved away unless it is to stay readable.
	 */
	private static MainActivity openSearch(boolean readableIndex) throws Exception {
		// Clearing each sInstance makes the next getInstance build a fresh object, as a new
		// process would.
		for (Class<?> singleton : new Class<?>[] {SearchHelper.class, SearchModel.class}) {
			Field instance = singleton.getDeclaredField("sInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		Start.installData();
		MainActivity activity = (MainActivity) Start.launch(DownloadActivity.class, new Intent(Intent.ACTION_MAIN));
		File data = activity.getExternalFilesDir(null);
		// Renaming the lucene folder leaves the index unreadable, and the assertion makes sure the
		// rename took place.
		if (!readableIndex) assertTrue(new File(data, "lucene").renameTo(new File(data, "lucene.moved")));
		Start.tap(activity, "Search");
		return activity;
	}

	/**
	 * Chooses type and scope while the box is empty (so neither starts a search), then types the
	 * query, presses the keyboard's search key and returns the number of hits.
	 */
	private static int search(MainActivity activity, int type, int scope, String query) throws Exception {
		EditText box = activity.findViewById(R.id.searchText);
		box.setText("");
		((Spinner) activity.findViewById(R.id.searchType)).setSelection(type);
		((Spinner) activity.findViewById(R.id.searchScope)).setSelection(scope);
		// Runs the spinners' selection callbacks while the box is still empty.
		Start.settle();
		box.setText(query);
		// Acts as the keyboard's search key, which starts the search on the helper's thread.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		awaitSearch(activity);
		SearchHelper helper = SearchHelper.getInstance(activity);
		return helper.getHits() == null ? -1 : helper.getHits().totalHits;
	}

	/**
	 * Lets the search thread finish before the main looper runs: the adapter counts its rows from
	 * that thread's state, so a layout while the state changes would be out of step.
	 */
	private static void awaitSearch(MainActivity activity) throws Exception {
		Field thread = SearchHelper.class.getDeclaredField("mSearchThread");
		thread.setAccessible(true);
		// Idles the search thread's own looper through its shadow, so queued search work runs
		// before the main looper is settled.
		shadowOf(((HandlerThread) thread.get(SearchHelper.getInstance(activity))).getLooper()).idle();
		Start.settle();
	}
}
