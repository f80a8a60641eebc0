/*
 * Loads every book row that has a parent book, then attaches per-book citation counts and sums
 * them per volume. The result is kept in one static shared instance. getSingleton builds that
 * instance and retries on stale-data or illegal-state errors, while getSharedCache returns
 * whatever is held without loading. Volumes are recognised only by a book's position in the
 * ID-ordered list, so books must arrive in the counts and order the offset constants give. On a
 * corrupt database the file is deleted and a dialog whose OK ends the process is shown.
 */
package edu.byu.scriptures;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.StaleDataException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import edu.byu.scriptures.app.SciApplication;
import edu.byu.scriptures.model.Book;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.HttpHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScriptureBookCache {
	public static final int NUM_SCRIPTURE_BOOKS = 94;
	public static final int NUM_BOOKS_1_OT = 39;
	public static final int NUM_BOOKS_2_NT = 27;
	public static final int NUM_BOOKS_3_BM = 19;
	public static final int NUM_BOOKS_4_DC = 3;
	public static final int NUM_BOOKS_5_PGP = 6;

	public static final int[] BOOK_COUNTS = {
		NUM_BOOKS_1_OT,
		NUM_BOOKS_2_NT,
		NUM_BOOKS_3_BM,
		NUM_BOOKS_4_DC,
		NUM_BOOKS_5_PGP
	};
	
	/**
	 * Offsets are running sums of the counts (0, 39, 66, 85 and 88), so the five volumes cover
	 * list positions 0 to 93, matching NUM_SCRIPTURE_BOOKS.
	 */
	public static final int OFFSET_1_OT = 0;
	public static final int OFFSET_2_NT = NUM_BOOKS_1_OT;
	public static final int OFFSET_3_BM = OFFSET_2_NT + NUM_BOOKS_2_NT;
	public static final int OFFSET_4_DC = OFFSET_3_BM + NUM_BOOKS_3_BM;
	public static final int OFFSET_5_PGP = OFFSET_4_DC + NUM_BOOKS_4_DC;

	public static final int[] BOOK_OFFSETS = {
		OFFSET_1_OT,
		OFFSET_2_NT,
		OFFSET_3_BM,
		OFFSET_4_DC,
		OFFSET_5_PGP
	};
	
	public static final String[] VOLUME_LABELS = {
		"Old Testament",
		"New Testament",
		"Book of Mormon",
		"Doctrine and Covenants",
		"Pearl of Great Price"
	};
	
	/**
	 * Filled in ID order by the constructor; getSingleton treats any size other than 94 as a
	 * failed load.
	 */
	public List<Book> books = new ArrayList<Book>(NUM_SCRIPTURE_BOOKS);
	public int[] volumeCitationCounts = new int[VOLUME_LABELS.length];
	
	public ScriptureBookCache(SciApplication app, final Activity activity) throws StaleDataException, IllegalStateException {
		long startTime = System.currentTimeMillis();
		Cursor c = activity.getContentResolver().query(
			Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "book"),
			null,
			"ParentBookID IS NOT NULL",
			null,
			"ID"
		);
		// On a corrupt database the cursor is closed, with any close error ignored.
		// deleteCorruptDatabase then keeps this thread in a message loop until the user's OK ends
		// the process.
		try {
			c.moveToFirst();
		} catch (SQLiteDatabaseCorruptException sqldbe) {
			try {
				if (c != null) { c.close(); }
			} catch (Exception e) { }
			
			deleteCorruptDatabase(activity);
		}
		int abbrIx = c.getColumnIndexOrThrow("Abbr");
		int backNameIx = c.getColumnIndexOrThrow("BackName");
		int citeAbbrIx = c.getColumnIndexOrThrow("CiteAbbr");
		int fullNameIx = c.getColumnIndexOrThrow("FullName");
		int gridNameIx = c.getColumnIndexOrThrow("GridName");
		int idIx = c.getColumnIndexOrThrow("ID");
		int jstTitleIx = c.getColumnIndexOrThrow("JSTTitle");
		int numChaptersIx = c.getColumnIndexOrThrow("NumChapters");
		int parentIx = c.getColumnIndexOrThrow("ParentBookID");
		int subdivisionIx = c.getColumnIndexOrThrow("Subdiv");
		int titleIx = c.getColumnIndexOrThrow("WebTitle");
		int tocNameIx = c.getColumnIndexOrThrow("TOCName");
		// The do-while reads the first row before any check, so the query needs at least one row.
		do {
			Book b = new Book();
			b.abbr = c.getString(abbrIx);
			b.backName = c.getString(backNameIx);
			b.citeAbbr = c.getString(citeAbbrIx);
			b.fullName = c.getString(fullNameIx);
			b.gridName = c.getString(gridNameIx);
			b.id = c.getInt(idIx);
			b.jstTitle = c.getString(jstTitleIx);
			b.numChapters = c.getInt(numChaptersIx);
			b.parent = c.getString(parentIx);
			b.subdivision = c.getString(subdivisionIx);
			b.title = c.getString(titleIx);
			b.tocName = c.getString(tocNameIx);
			books.add(b);
		}
		while (c.moveToNext());
		c.close();
		long part1Time = System.currentTimeMillis();
		
		c = activity.getContentResolver().query(
			Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "citation3"),
			new String[] { "BookID", "Count" },
			null,
			null,
			null
		);
		c.moveToFirst();
		int bookIdIx = c.getColumnIndexOrThrow("BookID");
		int countAllIx = c.getColumnIndexOrThrow("Count");
		// This relies on citation rows arriving in ascending BookID, matching the ID-ordered
		// books, so bookIx only moves forward and each count lands on the first book whose id is
		// not below the row's BookID. For example, a row for BookID 105 skips books 101 to 104 and
		// sets the count on book 105.
		int bookIx = 0;
		do {
			int bookId = c.getInt(bookIdIx);
			int countAll = c.getInt(countAllIx);
			while (bookIx < books.size() && books.get(bookIx).id < bookId) {
				++bookIx;
			}
			if (bookIx < books.size()) {
				books.get(bookIx).numCitations = countAll;
			}
		}
		while (c.moveToNext());
		c.close();
		// Volume is chosen by list position, not by any book field. Position 70 is at least
		// OFFSET_3_BM (66) but below OFFSET_4_DC (85), so its count adds to index 2, the Book of
		// Mormon total.
		for (int i = 0; i < books.size(); ++i) {
			if (i < OFFSET_2_NT) {
				volumeCitationCounts[0] += books.get(i).numCitations;
			} else if (i < OFFSET_3_BM) {
				volumeCitationCounts[1] += books.get(i).numCitations;
			} else if (i < OFFSET_4_DC) {
				volumeCitationCounts[2] += books.get(i).numCitations;
			} else if (i < OFFSET_5_PGP) {
				volumeCitationCounts[3] += books.get(i).numCitations;
			} else {
				volumeCitationCounts[4] += books.get(i).numCitations;
			}
		}
		// Reports the total load time and the time spent on the book query. Any reporting failure
		// is swallowed so it cannot abort the load.
		long initTime = System.currentTimeMillis();
		try {
			HttpHandler.reportMessage("Book cache load time: " + (initTime - startTime) +
					", " + (part1Time-startTime), app.deviceIdentity.getDeviceIdHash());
		}
		catch (Exception e) {}
	}

	private void deleteCorruptDatabase(final Activity activity) {
		// Delete the corrupt core database
		File f = CitationsProvider.getCoreDatabaseFile();
		f.delete();
		// Show a prompting dialog through a looper on this thread
		Looper.prepare();
		final Handler errorHandler = new Handler();
		errorHandler.post(new Runnable() {
			public void run() {
				AlertDialog alert = new AlertDialog.Builder(activity)
					.setTitle(R.string.dialog_corrupt_db_title)
					.setMessage(R.string.dialog_corrupt_db_message)
					.setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							System.exit(0);
						}
					})
					.create();
				alert.show();
			}
		});
		Looper.loop();

	}

	private static ScriptureBookCache sScriptureBookCache;
	public static ScriptureBookCache getSharedCache() {
		return sScriptureBookCache;
	}

	private static final int MAX_RETRIES = 3;
	public static ScriptureBookCache getSingleton(final SciApplication app, final Activity activity) {
		// Rebuilds when there is no cache or when an earlier load produced a number of books other
		// than 94.
		if (sScriptureBookCache == null || sScriptureBookCache.books == null ||
		sScriptureBookCache.books.size() != NUM_SCRIPTURE_BOOKS)
		{
			int tryCount = 1;
			// tryCount goes up after each pass, so three failed constructions leave it at 4, which
			// triggers the report and dialog before break ends the loop. A failed attempt leaves
			// the field as it was, so the return value can still be null or short of books.
			for (boolean retry = true; retry; ++tryCount) {
				// After three failed attempts the user is told and the process exits on OK; the
				// loop stops once the dialog is shown.
				if (tryCount > MAX_RETRIES) {
					// Report the failure
					try {
						HttpHandler.reportMessage("Unable to load book cache", app.deviceIdentity.getDeviceIdHash());
					}
					catch (Exception e) {}
					// Tell the user and exit
					AlertDialog alert = new AlertDialog.Builder(activity)
						.setTitle(R.string.dialog_cant_load_title)
						.setMessage(R.string.dialog_cant_load_message)
						.setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								System.exit(0);
							}
						})
						.create();
					alert.show();
					break;
				}
				
				retry = false;
				try {
					sScriptureBookCache = new ScriptureBookCache(app, activity);
				}
				catch (IllegalStateException e) {
					retry = true;
				}
				catch (StaleDataException e) {
					retry = true;
				}
			}
		}
		return sScriptureBookCache;
	}
}
