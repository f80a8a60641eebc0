/*
 * Loads every book row that has a parent book from the citations content provider into an ordered
 * list and an id-keyed map. It then attaches per-book citation counts and sums them per volume,
 * using the volume book counts from resources. Construction goes only through getSingleton, which
 * keeps one static instance and rebuilds it whenever its book list is shorter or longer than the
 * expected total. It retries construction up to three times on stale-data or illegal-state errors.
 * When a query yields no cursor, or the first row read hits database corruption, the content
 * database file is deleted and construction stops early.
 */
package edu.byu.scriptures.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.StaleDataException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.net.Uri;

import edu.byu.scriptures.R;
import edu.byu.scriptures.util.DeviceIdentity;
import edu.byu.scriptures.util.HttpHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScriptureBookCache extends ContextWrapper
{
    /**
     * The one shared instance; after a corruption early return it can hold an incomplete cache,
     * which getSingleton detects by comparing books.size() with scriptureBooksCount.
     */
    private static ScriptureBookCache sScriptureBookCache = null;

    private static final int MAX_RETRIES = 3;

    public final String[] volumeNames;
    /**
     * Entry i is the number of books in volume i; the constructor indexes it up to
     * volumeNames.length, so it must be at least that long.
     */
    public final int[] volumeBookCounts;
    /**
     * Sum of numCitations over the books whose list position falls inside each volume, filled
     * after the counts are attached.
     */
    public final int[] volumeCitationCounts;
    /**
     * Expected number of books across all volumes; getSingleton reuses the cache only when books
     * holds exactly this many entries.
     */
    public int scriptureBooksCount;
    public final List<Book> books;
    /**
     * Holds the same Book objects as books, keyed by the decimal string of the id, so every lookup
     * must build its key the same way.
     */
    public final Map<String,Book> booksById;

    // private constructor!
    private ScriptureBookCache(Context context) throws StaleDataException, IllegalStateException
    {
        // Stores the application context rather than the caller's, so the static instance does not
        // keep the caller's context reachable.
        super(context.getApplicationContext());

        long startTime = System.currentTimeMillis();

        Resources res = getResources();

        volumeNames = res.getStringArray(R.array.volume_names);
        volumeBookCounts = res.getIntArray(R.array.volume_book_counts);
        volumeCitationCounts = new int[volumeNames.length];

        // index of the first book of each volume
        // TODO put in resource file
        final int [] firstBookIndexes = new int[volumeNames.length];
        // Builds running start positions: with counts {39, 27, 15} the starts are {0, 39, 66} and
        // scriptureBooksCount reaches 81. Books are later assigned to volumes by list position, so
        // the query order must follow volume order.
        for (int volume = 0; volume < firstBookIndexes.length; volume++)
        {
            scriptureBooksCount += volumeBookCounts[volume];
            if (volume > 0) { // it's a sum of the numbers before it
                firstBookIndexes[volume] = firstBookIndexes[volume-1] + volumeBookCounts[volume-1];
            } else { // the very first book
                firstBookIndexes[volume] = 0;
            }
        }

        books = new ArrayList<>();
        booksById = new HashMap<>();

        Cursor cursor = null;
        try {
            // Only rows with a ParentBookID are loaded, sorted by ID; the citation merge below
            // depends on that ascending order.
            cursor = getContentResolver().query(Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "book"), null, "ParentBookID IS NOT NULL", null, "ID");
            // A missing cursor is treated as a damaged database: the file is deleted and the
            // constructor returns with an empty book list and zero volume counts.
            if (cursor == null) {
                deleteCorruptDatabase();
                return;
            }
            boolean hasRows;
            try {
                // Corruption surfaces on the first row read, so only this call is guarded.
                hasRows = cursor.moveToFirst();
            }
            catch (SQLiteDatabaseCorruptException e) {
                deleteCorruptDatabase();
                return;
            }
            if (hasRows) {

                int abbrCol = cursor.getColumnIndexOrThrow("Abbr");
                int backNameCol = cursor.getColumnIndexOrThrow("BackName");
                int citeAbbrCol = cursor.getColumnIndexOrThrow("CiteAbbr");
                int gridNameCol = cursor.getColumnIndexOrThrow("GridName");
                int idCol = cursor.getColumnIndexOrThrow("ID");
                int jstTitleCol = cursor.getColumnIndexOrThrow("JSTTitle");
                int numChaptersCol = cursor.getColumnIndexOrThrow("NumChapters");
                int parentCol = cursor.getColumnIndexOrThrow("ParentBookID");
                int titleCol = cursor.getColumnIndexOrThrow("WebTitle");
                int tocNameCol = cursor.getColumnIndexOrThrow("TOCName");

                do {
                    Book tmpBook = new Book();
                    tmpBook.abbr = cursor.getString(abbrCol);
                    tmpBook.backName = cursor.getString(backNameCol);
                    tmpBook.citeAbbr = cursor.getString(citeAbbrCol);
                    tmpBook.gridName = cursor.getString(gridNameCol);
                    tmpBook.id = cursor.getInt(idCol);
                    tmpBook.jstTitle = cursor.getString(jstTitleCol);
                    tmpBook.numChapters = cursor.getInt(numChaptersCol);
                    tmpBook.parent = cursor.getString(parentCol);
                    tmpBook.title = cursor.getString(titleCol);
                    tmpBook.tocName = cursor.getString(tocNameCol);

                    books.add(tmpBook);
                    booksById.put(tmpBook.id + "", tmpBook);

                } while(cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        // Count number of citations per book
        long beforeCitationsCount = System.currentTimeMillis();
        cursor = null;
        try {
            // Per-book citation totals; a missing cursor gets the same delete-and-return handling,
            // leaving the loaded books without counts.
            cursor = getContentResolver().query(Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "citation3"), new String[] {"BookID", "Count"}, null, null, null);
            if (cursor == null) {
                deleteCorruptDatabase();
                return;
            }
            if (cursor.moveToFirst()) {
                int bookIdCol = cursor.getColumnIndexOrThrow("BookID");
                int countCol = cursor.getColumnIndexOrThrow("Count");

                // Walks books and count rows together like a merge of two sorted lists, and the
                // index only moves forward. For example, with book ids 101, 102 and 103 and a row
                // for 102, the index skips 101 and the count lands on 102. A later row with the
                // same id overwrites that count.
                int bookListIndex = 0;
                do {
                    int bookId = cursor.getInt(bookIdCol);
                    int countValue = cursor.getInt(countCol);

                    // Loop through the books list until we find the matching book
                    // Assume the result set is sorted by ID
                    while (bookListIndex < books.size() && books.get(bookListIndex).id < bookId)
                        bookListIndex++;

                    // Rows whose id is beyond the last book are dropped.
                    if (bookListIndex < books.size())
                        books.get(bookListIndex).numCitations = countValue;

                } while(cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        // Assigns books to volumes by list position. With starts {0, 39, 66}, position 50 fails 50
        // < 39, passes 50 < 66 and counts toward volume 1. Position 70 passes no test, leaves the
        // loop with volume equal to lastVolume and counts toward the last volume.
        final int lastVolume = volumeNames.length-1;
        for (int bookIndex = 0; bookIndex < books.size(); bookIndex++) {
            int volume = 0;
            for (; volume < lastVolume; volume++) {
                if (bookIndex < firstBookIndexes[volume + 1]) {
                    volumeCitationCounts[volume] += books.get(bookIndex).numCitations;
                    break;
                }
            }
            if (volume >= lastVolume)
                volumeCitationCounts[volume] += books.get(bookIndex).numCitations;
        }

        // Sends the total load time and the time spent before citation counting began; any failure
        // while reporting is ignored so construction still completes.
        long loadCacheTime = System.currentTimeMillis() - startTime;
        long citationsCountTime = beforeCitationsCount - startTime;
        try {
            HttpHandler.reportMessage("Book cache load time: " + loadCacheTime + ", " + citationsCountTime, DeviceIdentity.getSharedInstance().getDeviceIdHash());
        }
        catch (Exception e) {
            // reporting is best effort
        }
    }

    /**
     * Returns null when no loaded book has this id.
     */
    Book bookForId(int bookId) {
        return booksById.get(bookId + "");
    }

    /**
     * Removes the locale's content database file from the external files directory; the result of
     * delete and any exception are ignored.
     */
    private void deleteCorruptDatabase() {
        ConfigurationConstants theConstants = Constants.getLocaleConstants();
            try {
                File dbFile = new File(getExternalFilesDir(null), theConstants.getContentDatabaseFilename());
                dbFile.delete();
            }
            catch (Exception e) {}
    }

    /**
     * Returns the stored instance without building one, so it may be null or incomplete.
     */
    static ScriptureBookCache getSharedCache() {
        return sScriptureBookCache;
    }

    public static ScriptureBookCache getSingleton(final Context context) {

        // A stored instance is reused only if its book list holds the full expected count;
        // otherwise a fresh one is built.
        if(sScriptureBookCache != null && sScriptureBookCache.books != null && sScriptureBookCache.books.size() == sScriptureBookCache.scriptureBooksCount)
            return sScriptureBookCache;

        boolean needsRecovery = true;
        int attempt = 0;
        while (needsRecovery)
        {
            attempt++;
            // After three failed attempts the user is told and the OK button ends the process, and
            // the loop stops trying to construct the cache.
            if(attempt > MAX_RETRIES) {
                try {
                    HttpHandler.reportMessage("Unable to load book cache", DeviceIdentity.getSharedInstance().getDeviceIdHash());
                }
                catch (Exception e) {}

                AlertDialog.Builder aleBuilder = new AlertDialog.Builder(context)
                        .setTitle(R.string.dialog_cant_load_title)
                        .setMessage(R.string.dialog_cant_load_message)
                        .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        });
                AlertDialog dialog = aleBuilder.create();
                dialog.show();
                break;
            }
            // Only these two exception types cause a retry; any other exception propagates to the
            // caller. A constructor that returned early after deleting the database throws
            // nothing, so it ends the loop as a success.
            try {
                sScriptureBookCache = new ScriptureBookCache(context);
                needsRecovery = false;
            } catch (IllegalStateException e) {
                continue;
            } catch (StaleDataException e) {
                continue;
            }
        }
        // After the dialog path this is null or an earlier incomplete instance, because a
        // constructor that throws never assigns it.
        return sScriptureBookCache;
    }

    /**
     * True once any instance has been stored, complete or not.
     */
    public static boolean isInitialized() {
        return sScriptureBookCache != null;
    }
}
