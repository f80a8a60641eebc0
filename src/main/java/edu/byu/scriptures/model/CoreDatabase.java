/*
 * Static read helpers. Book lookups go through the shared ScriptureBookCache and give null when
 * that cache is absent. Citations and verses are queried through the ContentResolver under
 * CitationsProvider.CONTENT_URI and copied into record objects. Each cursor sits in
 * try-with-resources, which closes it on every return path and simply skips a null cursor.
 */
package edu.byu.scriptures.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class CoreDatabase {

    /**
     * Delegates to the shared cache; gives null when no shared cache is available.
     */
    public static Book bookForId(int id) {

        Book book = null;
        ScriptureBookCache cache = ScriptureBookCache.getSharedCache();

        if (cache != null) {
            book = cache.bookForId(id);
        }
        return book;
    }

    public static Book bookForAbbr(String abbr) {

        Book book = null;
        ScriptureBookCache cache = ScriptureBookCache.getSharedCache();

        if (cache != null) {
            // Underscores become spaces before comparing, so "a_b" matches an abbr of "A B"; the
            // first case-insensitive match in cache order wins, and null means no cache or no
            // match.
            abbr = abbr.replace('_', ' ');
            for (Book b : cache.books) {
                if (abbr.equalsIgnoreCase(b.abbr)) {
                    book = b;
                    break;
                }
            }
        }
        return book;
    }

    public static CitationRecord readCitationForId(int id, Context context) {

        // Id 12 yields CONTENT_URI/citation/12.
        Uri uri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "citation");
        uri = ContentUris.withAppendedId(uri, id);

        try (Cursor c = context.getContentResolver().query(uri,
                new String[] { "BookID", "Chapter", "Verses", "Flag" },
                null, null, null
        )) {
            // No cursor or no row gives an empty record (bookId and chapter 0, verses and flag
            // null), never null; only the first row is read.
            if (c == null || !c.moveToFirst()) {
                return new CitationRecord();
            }

            CitationRecord record = new CitationRecord();
            record.bookId  = c.getInt(c.getColumnIndexOrThrow("BookID"));
            record.chapter = c.getInt(c.getColumnIndexOrThrow("Chapter"));
            record.verses  = c.getString(c.getColumnIndexOrThrow("Verses"));
            record.flag    = c.getString(c.getColumnIndexOrThrow("Flag"));

            return record;
        }
    }

    public static VerseRecord[] readVersesForBook(int bookId, int chapter, boolean isJst, Context context) {
        String selection, sortOrder;
        String[] selectionArgs;
        Uri uri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "scripture");

        // A chapter of 0 or less selects the whole book with no flag filter; otherwise the chapter
        // is matched and the allowed flag set depends on isJst.
        if (chapter <=0) {
            selection = "BookID = ?";
            selectionArgs = new String[] { String.valueOf(bookId) };
        } else {
            if (isJst)
                selection = "BookID = ? AND Chapter = ? AND Flag IN ('F', 'J')";
            else
                selection = "BookID = ? AND Chapter = ? AND Flag IN ('E', 'H', 'S')";
            selectionArgs = new String[] { String.valueOf(bookId), String.valueOf(chapter) };
        }
        sortOrder = "Chapter, Verse";

        try (Cursor c = context.getContentResolver().query(uri,
                new String[]{
                        "ID",
                        "BookID",
                        "Chapter",
                        "Verse",
                        "Flag",
                        "Text"},
                selection, selectionArgs, sortOrder
        )) {
            if (c == null || !c.moveToFirst()) {
                return new VerseRecord[0];
            }
            // The array is sized from the row count, and do-while is used because moveToFirst has
            // already placed the cursor on the first row.
            VerseRecord[] result = new VerseRecord[c.getCount()];

            int index = 0;
            do {
                result[index] = new VerseRecord();
                // Taken from the argument, not read from the row.
                result[index].bookId = bookId;
                result[index].chapter = c.getInt(c.getColumnIndexOrThrow("Chapter"));
                result[index].flag = c.getString(c.getColumnIndexOrThrow("Flag"));
                // Text is stored as a blob and decoded as UTF-8; any exception while reading or
                // decoding stores a placeholder message and the loop goes on.
                try {
                    result[index].html = new String(
                            c.getBlob(c.getColumnIndexOrThrow("Text")), "UTF-8"
                    );
                } catch (Exception e) {
                    result[index].html = "Unreadable record in database.";
                }
                result[index].verse = c.getInt(c.getColumnIndexOrThrow("Verse"));
                index++;
            } while (c.moveToNext());

            return result;
        }
    }
}
