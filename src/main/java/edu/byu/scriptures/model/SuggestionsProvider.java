package edu.byu.scriptures.model;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Read-only provider that serves search suggestions, shortcut refreshes and word lookups from
 * SuggestionsDatabase; insert, delete and update always throw.
 */
public class SuggestionsProvider extends ContentProvider {

    /**
     * Item type returned by getType for a single-word Uri; the directory type below goes with the
     * word-list Uri.
     */
    private static final String DEFINITION_MIME_TYPE = "vnd.android.cursor.item/vnd.example.android.searchabledict";
    private static final String WORDS_MIME_TYPE = "vnd.android.cursor.dir/vnd.example.android.searchabledict";

    /* The authority for this content provider */
    private static final String AUTHORITY = "edu.byu.scriptures.model.SuggestionsProvider";

    /* The content Uri this provider will respond to */
    public static final Uri CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + "/dictionary");

    /**
     * Match codes for sURIMatcher; each must stay distinct because query and getType switch on
     * them.
     */
    private static final int SEARCH_WORDS = 0;
    private static final int GET_WORD = 1;
    private static final int SEARCH_SUGGEST = 2;
    private static final int REFRESH_SHORTCUT = 3;
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    //The main database
    private SuggestionsDatabase mDictionary;

    /**
     * Builds up a UriMatcher for search suggestion, shortcut refresh.
     *
     * @return UriMatcher
     */
    private static UriMatcher buildUriMatcher() {
        // Unmatched Uris yield NO_MATCH, which falls to the default branch and throws in both
        // query and getType.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(AUTHORITY, "dictionary", SEARCH_WORDS);
        // "#" accepts only a numeric last segment, so getWord always receives digits as its id.
        matcher.addURI(AUTHORITY, "dictionary/#", GET_WORD);

        //to get suggestions
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // The search framework may or may not append the typed text as a path segment, so both
        // forms map to the same code; the text itself is read from selectionArgs.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);

        //to refresh shortcuts
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
        // A refresh Uri carries the shortcut id as its last segment, which refreshShortcut passes
        // on as the word id.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports a successful start; the database object is built here, before any
        // query can run.
        mDictionary = new SuggestionsDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch(sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                // Only the first selection argument is used as the search text; a null array
                // throws rather than returning an empty cursor.
                if(selectionArgs == null) {
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
                }
                return getSuggestions(selectionArgs[0]);
            case SEARCH_WORDS:
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "selectionArgs must be provided for the Uri: " + uri);
                }
                // Unlike the suggestion path, this projection has no intent data column, so
                // results are meant for listing, not for launching.
                return search(selectionArgs[0]);
            case GET_WORD:
                return getWord(uri);
            case REFRESH_SHORTCUT:
                return refreshShortcut(uri);
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    /**
     * Gets suggestions matching a query from the dictionary.
     *
     * @param query the string to search for
     * @return a Cursor over all matching words
     */
    private Cursor getSuggestions(String query) {
        // Lowercasing makes lookups case-insensitive only if the stored words are lowercase too.
        query = query.toLowerCase();
        // Suggestion rows carry an intent data id so a picked suggestion can be resolved back to a
        // word through GET_WORD.
        String[] columns = new String[] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };

        return mDictionary.getWordMatches(query, columns);
    }

    /**
     * Gets words matching a query from the dictionary.
     *
     * @param query the string to search for
     * @return a Cursor over all matching words
     */
    private Cursor search(String query) {
        query = query.toLowerCase();
        String[] columns = new String[] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2 };

        return mDictionary.getWordMatches(query, columns);
    }

    /**
     * Retrieve a specific word.
     *
     * @param uri the Uri for the specific word
     * @return a Cursor containing the information about the word
     */
    private Cursor getWord(Uri uri) {
        // The matcher guarantees this segment is numeric, but it is passed on as a string.
        String wordId = uri.getLastPathSegment();
        String[] columns = new String[] {
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2
        };

        return mDictionary.getWord(wordId, columns);
    }

    /**
     * Refresh an individual shortcut by re-reading the selected word from the database.
     *
     * @param uri URI passed when requesting a shortcut refresh.
     * @return Cursor pointing to the record with information to be refreshed.
     */
    private Cursor refreshShortcut(Uri uri) {
        String wordId = uri.getLastPathSegment();
        // Shortcut refresh needs the shortcut id and intent data id columns so the refreshed row
        // replaces the cached shortcut.
        String[] columns = new String[] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
        };

        return mDictionary.getWord(wordId, columns);
    }

    @Override
    public String getType(Uri uri) {
        // Must accept the same Uris as query; an unknown Uri throws here as well.
        switch (sURIMatcher.match(uri)) {
            case SEARCH_WORDS:
                return WORDS_MIME_TYPE;
            case GET_WORD:
                return DEFINITION_MIME_TYPE;
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case REFRESH_SHORTCUT:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
