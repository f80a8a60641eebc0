/*
 * Serves two SQLite databases to other components through content URIs under one authority. The
 * first is a core file of books, citations, conferences, talks, speakers and the jod index tables,
 * found under the storage directory. The second is a small user database holding bookmarks and
 * history. Each request is matched to an integer code by a static UriMatcher, and dbForUri picks
 * the database for that code. query either runs a fixed raw SQL statement for composed views or
 * uses buildQuery to make a SQLiteQueryBuilder with a table, a projection map and an optional id
 * filter. insert, update and delete accept only bookmark and history URIs; update and delete both
 * pass through modify. The static helpers addBookmark and addToHistory call back into the provider
 * through a ContentResolver.
 */
package edu.byu.scriptures.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import edu.byu.scriptures.R;
import edu.byu.scriptures.download.Utilities;

import java.io.File;
import java.util.HashMap;

/**
 * Each instance holds two database handles: the user helper, built in onCreate, and mCitationsDb,
 * opened lazily on the first core URI. The URI routing tables and projection maps are static and
 * are filled once in the static block at the end.
 */
public class CitationsProvider extends ContentProvider {
    private static final String TAG = "CitationsProvider";

    /**
     * Part of CORE_DATABASE_NAME, so changing it changes which file is looked for; 8 gives
     * core.8.db, and only a file with that exact name is opened.
     */
    public static final int CORE_DATABASE_VERSION = 8;
    /**
     * Added to the storage directory path to form the folder that holds the core file.
     */
    private static final String CORE_DATA_DIR = "/sci/core";
    public static final String CORE_DATABASE_NAME = "core." + CORE_DATABASE_VERSION + ".db";
    /**
     * Built by ensureInitialized and shared by all instances and static callers; it stays null
     * until then, so read it through getCoreDatabaseFile or only after ensureInitialized has run.
     */
    private static File sCoreDatabaseFile;

    /**
     * Name of the user database that UserDatabaseHelper creates; it is separate from the core file
     * and holds only the bookmarks and history tables.
     */
    private static final String USER_DATABASE_NAME = "sci-user.db";
    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade when the version stored in an existing
     * file is lower than this one.
     */
    private static final int USER_DATABASE_VERSION = 1;

    /**
     * Null until the first core URI reaches dbForUri; after that, every core request reuses this
     * handle.
     */
    private SQLiteDatabase mCitationsDb;
    /**
     * Set in onCreate; owns the user database that backs the bookmark and history URIs.
     */
    private UserDatabaseHelper mUserDatabaseHelper;

    public static final String AUTHORITY = "edu.byu.scriptures";
    /**
     * Clients append a TABLE_ or TOPIC_ name to this URI to reach a table or view; for example,
     * appending history gives the history list URI that addToHistory uses.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Table names in the core file; the plain table URIs reuse them as their paths.
     */
    public static final String TABLE_BOOKS = "books";
    public static final String TABLE_CITATION = "citation";
    public static final String TABLE_CONF_SESSION = "conf_session";
    public static final String TABLE_CONFERENCE = "conference";
    public static final String TABLE_CORPUS = "corpus";
    public static final String TABLE_DATASETS = "datasets";
    public static final String TABLE_JOD = "jod";
    public static final String TABLE_SPEAKER = "speaker";
    public static final String TABLE_TALK = "talk";
    public static final String TABLE_JDTOPICS = "jdtopics";
    public static final String TABLE_JDCITES = "jdcites";
    public static final String TABLE_JDALSO = "jdalso";

    /**
     * These two tables live in the user database, not in the core file, and are the only ones that
     * insert, update and delete accept.
     */
    public static final String TABLE_BOOKMARKS = "bookmarks";
    public static final String TABLE_HISTORY = "history";

    /**
     * URI path names. Some equal table names, while others choose one of the composed raw queries
     * in query: citation1 to citation4, conference1 and conference2, jod1 and jod2, talk1,
     * talk_history and jdindex.
     */
    public static final String TOPIC_BOOKS = "books";
    public static final String TOPIC_CITATION = "citation";
    public static final String TOPIC_CITATION1 = "citation1";
    public static final String TOPIC_CITATION2 = "citation2";
    public static final String TOPIC_CITATION3 = "citation3";
    public static final String TOPIC_CITATION4 = "citation4";
    public static final String TOPIC_CONF_SESSION = "conf_session";
    public static final String TOPIC_CONFERENCE = "conference";
    public static final String TOPIC_CORPUS = "corpus";
    public static final String TOPIC_DATASETS = "datasets";
    public static final String TOPIC_TOC_GC1 = "conference1";
    public static final String TOPIC_TOC_GC2 = "conference2";
    public static final String TOPIC_TOC_JD1 = "jod1";
    public static final String TOPIC_TOC_JD2 = "jod2";
    public static final String TOPIC_JOD = "jod";
    public static final String TOPIC_SPEAKER = "speaker";
    public static final String TOPIC_TALK = "talk";
    public static final String TOPIC_TALK_ABBR = "talk1";
    public static final String TOPIC_TALK_HISTORY = "talk_history";
    public static final String TOPIC_JDTOPICS = "jdtopics";
    public static final String TOPIC_JDCITES = "jdcites";
    public static final String TOPIC_JDALSO = "jdalso";
    public static final String TOPIC_JDINDEX = "jdindex";

    /**
     * Suffix that makes the UriMatcher accept exactly one numeric segment after the path, as in
     * history/#.
     */
    public static final String TOPIC_WITH_ID = "/#";
    public static final String TOPIC_BOOKMARKS = "bookmarks";
    public static final String TOPIC_HISTORY = "history";

    // Unique codes returned by the UriMatcher for each supported Uri.
    private static final int URI_MATCHER_BOOKS = 1;
    private static final int URI_MATCHER_BOOK_ID = 2;
    private static final int URI_MATCHER_CITATIONS = 3;
    private static final int URI_MATCHER_CITATION_ID = 4;
    private static final int URI_MATCHER_CONF_SESSION = 5;
    private static final int URI_MATCHER_CONF_SESSION_ID = 6;
    private static final int URI_MATCHER_CONFERENCES = 7;
    private static final int URI_MATCHER_CONFERENCE_ID = 8;
    private static final int URI_MATCHER_CORPUS = 9;
    private static final int URI_MATCHER_CORPUS_ID = 10;
    private static final int URI_MATCHER_DATASETS = 11;
    private static final int URI_MATCHER_DATASET_ID = 12;
    private static final int URI_MATCHER_JOD = 13;
    private static final int URI_MATCHER_SPEAKERS = 14;
    private static final int URI_MATCHER_SPEAKER_ID = 15;
    private static final int URI_MATCHER_TALKS = 16;
    private static final int URI_MATCHER_TALK_ID = 17;
    private static final int URI_MATCHER_CITATIONS1 = 18;
    private static final int URI_MATCHER_CITATIONS2 = 19;
    private static final int URI_MATCHER_TOC_GC1 = 20;
    private static final int URI_MATCHER_TOC_GC2 = 21;
    private static final int URI_MATCHER_TOC_JD1 = 22;
    private static final int URI_MATCHER_TOC_JD2 = 23;
    private static final int URI_MATCHER_CITATIONS3 = 24;
    private static final int URI_MATCHER_CITATIONS4 = 25;
    private static final int URI_MATCHER_BOOKMARKS = 26;
    private static final int URI_MATCHER_BOOKMARK_ID = 27;
    private static final int URI_MATCHER_HISTORY = 28;
    private static final int URI_MATCHER_HISTORY_ID = 29;
    private static final int URI_MATCHER_TALK_HISTORY = 30;
    private static final int URI_MATCHER_TALK_ABBR = 31;
    private static final int URI_MATCHER_JDTOPICS = 32;
    private static final int URI_MATCHER_JDTOPIC_ID = 33;
    private static final int URI_MATCHER_JDCITES = 34;
    private static final int URI_MATCHER_JDCITE_ID = 35;
    private static final int URI_MATCHER_JDALSO = 36;
    private static final int URI_MATCHER_JDALSO_ID = 37;
    private static final int URI_MATCHER_JDINDEX = 38;
    /**
     * Index into Uri.getPathSegments() of the numeric id. For bookmarks/5 the segments are
     * bookmarks and 5, so index 1 gives 5.
     */
    private static final int URI_POSITION_ID = 1;

    /**
     * match returns NO_MATCH for any URI not registered in the static block; insert, getType,
     * dbForUri and modify each reject that case.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // Fields of database tables
    public static final String FIELD_ABBR = "abbr";
    public static final String FIELD_ANNUAL = "annual";
    public static final String FIELD_BACK_NAME = "back_name";
    public static final String FIELD_BOOK_ID = "book_id";
    public static final String FIELD_CHAPTER = "chapter";
    public static final String FIELD_CITATION = "citation";
    public static final String FIELD_CORPUS = "corpus";
    public static final String FIELD_DATE = "date";
    /**
     * Resolves to _id, the key column that cursor adapters expect. Core tables use id and have no
     * _id entry in their projection maps, while the user-table maps alias id to this name.
     */
    public static final String FIELD_DEFAULT_ID = BaseColumns._ID;
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_ID = "id";
    public static final String FIELD_INFO = "info";
    public static final String FIELD_ISSUE_DATE = "issue_date";
    public static final String FIELD_FLAG = "flag";
    public static final String FIELD_FULL_NAME = "full_name";
    public static final String FIELD_GIVEN_NAMES = "given_names";
    public static final String FIELD_GRID_NAME = "grid_name";
    public static final String FIELD_LABEL = "label";
    public static final String FIELD_LAST_NAMES = "last_names";
    public static final String FIELD_MATCH_PATTERN = "match_pattern";
    public static final String FIELD_MAX_VERSE = "max_verse";
    public static final String FIELD_MIN_VERSE = "min_verse";
    public static final String FIELD_NUM_CHAPTERS = "num_chapters";
    public static final String FIELD_JST_NUM_CHAPTERS = "jst_num_chapters";
    public static final String FIELD_JST_TITLE = "jst_title";
    public static final String FIELD_PAGE = "page";
    public static final String FIELD_PAGES = "pages";
    public static final String FIELD_PARENT = "parent";
    public static final String FIELD_REFERENCE = "reference";
    public static final String FIELD_SEQUENCE = "sequence";
    public static final String FIELD_SESSION_ID = "session_id";
    /**
     * The dataset columns carry a d_ prefix in the database, so the column names of these
     * constants differ from their Java names.
     */
    public static final String FIELD_SIZE = "d_size";
    public static final String FIELD_SPEAKER = "speaker";
    public static final String FIELD_SPEAKER_ID = "speaker_id";
    public static final String FIELD_START_PAGE = "start_page";
    public static final String FIELD_START_PAGE_NUM = "start_page_num";
    public static final String FIELD_TALK_DATE = "talk_date";
    public static final String FIELD_TALK_ID = "talk_id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_TOC_NAME = "toc_name";
    public static final String FIELD_URL = "url";
    public static final String FIELD_VERSES = "verses";
    public static final String FIELD_VOLUME = "volume";
    public static final String FIELD_YEAR = "year";
    public static final String FIELD_CITE_ABBR = "cite_abbr";
    public static final String FIELD_SUBDIV = "subdiv";
    public static final String FIELD_END_PAGE = "end_page";
    public static final String FIELD_NAME = "d_name";
    public static final String FIELD_DESC = "d_desc";
    public static final String FIELD_MD5 = "d_md5";
    public static final String FIELD_PUBDATE = "d_pubdate";
    public static final String FIELD_REQUESTED = "d_requested";
    public static final String FIELD_ITEM_TYPE = "item_type";
    public static final String FIELD_ITEM_ID = "item_id";
    public static final String FIELD_VIEWED = "viewed";
    public static final String FIELD_TITLE_SORT = "title_sort";
    public static final String FIELD_PAGE_HEADER = "page_header";
    public static final String FIELD_DISCOURSE = "discourse";
    public static final String FIELD_CONFERENCE_ID = "conference_id";
    /**
     * The jd index tables use camel-case column names, unlike the snake_case columns of the other
     * tables.
     */
    public static final String FIELD_NODE_TYPE = "nodeType";
    public static final String FIELD_TOPIC_TEXT = "topicText";
    public static final String FIELD_PARENT_ID = "parentID";
    public static final String FIELD_TOPIC_ID = "topicID";
    public static final String FIELD_CITE_ID = "citeID";
    public static final String FIELD_ALSO_ID = "alsoID";
    public static final String FIELD_ALSO_TEXT = "alsoText";
    public static final String FIELD_TARGET_ID = "targetID";
    public static final String FIELD_TARGET_VOLUME = "targetVolume";
    public static final String FIELD_TARGET_PAGE = "targetPage";
    public static final String FIELD_TARGET_TYPE = "targetType";
    public static final String FIELD_TEXT1 = "text1";
    public static final String FIELD_TEXT2 = "text2";
    public static final String FIELD_TEXT3 = "text3";
    public static final String FIELD_TARGET1 = "target1";
    public static final String FIELD_TARGET2 = "target2";
    public static final String FIELD_TARGET3 = "target3";

    // generated fields
    public static final String FIELD_COUNT_ALL = "count_all";

    // Projection maps
    private static HashMap<String, String> sBookmarksProjectionMap;
    /**
     * SQLiteQueryBuilder uses each map to rewrite requested column names. A requested column that
     * is missing from the map makes the builder throw IllegalArgumentException, and a null
     * projection selects every mapped value.
     */
    private static HashMap<String, String> sBooksProjectionMap;
    private static HashMap<String, String> sCitationProjectionMap;
    private static HashMap<String, String> sConfSessionProjectionMap;
    private static HashMap<String, String> sConferenceProjectionMap;
    private static HashMap<String, String> sCorpusProjectionMap;
    private static HashMap<String, String> sDatasetsProjectionMap;
    private static HashMap<String, String> sHistoryProjectionMap;
    private static HashMap<String, String> sJodProjectionMap;
    private static HashMap<String, String> sSpeakerProjectionMap;
    private static HashMap<String, String> sTalkProjectionMap;
    private static HashMap<String, String> sJdTopicsProjectionMap;
    private static HashMap<String, String> sJdCitesProjectionMap;
    private static HashMap<String, String> sJdAlsoProjectionMap;

    // Corpus key values
    public static final String CORPUS_GC = "G";
    /**
     * The raw SQL in query tests corpus values such as 'J' and 'T' as literals rather than through
     * these constants.
     */
    public static final String CORPUS_JD = "J";

    // constants for history lists
    private static final int MAX_HISTORY_ITEMS = 100;

    /**
     * Creating an instance does not open or create the file. The first getWritableDatabase call
     * does that and runs onCreate when the file is new.
     */
    private static class UserDatabaseHelper extends SQLiteOpenHelper {
        public UserDatabaseHelper(Context context) {
            super(context, USER_DATABASE_NAME, null, USER_DATABASE_VERSION);
        }

        /**
         * Joins the name and the column list into a CREATE TABLE statement without quoting; both
         * callers pass literal names and column lists.
         */
        private void createTable(SQLiteDatabase db, String name, String cols) {
            db.execSQL("CREATE TABLE " + name + " (" + cols + ");");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Column list shared by both tables: id is an autoincrement row key, item_id and
            // item_type together name the saved item, and label is its display text.
            String cols = "id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER NOT NULL, item_type TEXT NOT NULL, label TEXT NOT NULL";
            createTable(db, "bookmarks", cols);
            // History adds description and viewed. viewed is a millisecond timestamp: addToHistory
            // sets it, and insert sorts by it when trimming the list.
            createTable(db, "history", cols + ", " + FIELD_DESCRIPTION + " TEXT, " + FIELD_VIEWED + " INTEGER NOT NULL");
        }

        /**
         * The body is empty, so a version increase leaves the existing tables exactly as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Builds the path first, so the result is never null, but the file may not exist;
     * coreDatabaseAvailable checks that.
     */
    public static File getCoreDatabaseFile() {
        ensureInitialized();
        return sCoreDatabaseFile;
    }

    /**
     * True only when something at the path exists and is a regular file, so a directory at that
     * path also gives false.
     */
    public static boolean coreDatabaseAvailable() {
        ensureInitialized();
        return sCoreDatabaseFile.isFile();
    }

    /**
     * Idempotent: only a call that finds the field null builds the path. For example, with storage
     * directory /s the file is /s/sci/core/core.8.db.
     */
    public static void ensureInitialized() {
        if (sCoreDatabaseFile == null)
            sCoreDatabaseFile = new File(Utilities.getStorageDirectory() + CORE_DATA_DIR, CORE_DATABASE_NAME);
    }

    /**
     * Does not touch the core file, so the provider starts even when that file is absent; dbForUri
     * opens it later, on the first core request.
     */
    @Override
    public boolean onCreate() {
        boolean ok = true;
        // ok starts true and turns false only if building the helper throws SQLiteException, which
        // is logged.
        try {
            mUserDatabaseHelper = new UserDatabaseHelper(getContext());
        } catch (SQLiteException sqe) {
            Log.e(TAG, "Unable to create user database helper", sqe);
            ok = false;
        }
        return ok;
    }

    /**
     * Goes through the resolver, so it ends up in insert with the bookmarks URI. Nothing checks
     * for an existing row, so each call adds a new one even for an item already bookmarked.
     */
    public static void addBookmark(ContentResolver resolver, int itemId, String itemType, String label) {
        ContentValues values = new ContentValues();
        values.put(FIELD_ITEM_ID, itemId);
        values.put(FIELD_ITEM_TYPE, itemType);
        values.put(FIELD_LABEL, label);
        resolver.insert(Uri.withAppendedPath(CONTENT_URI, TABLE_BOOKMARKS), values);
    }

    /**
     * Keeps at most one history row per item_id and item_type pair: it looks the pair up, then
     * updates the matching row or inserts a new one.
     */
    public static void addToHistory(ContentResolver resolver, int itemId, String itemType, String label, String description) {
        // This runs through the default query path with the history projection map, where _ID maps
        // to id AS _id. The item id is passed as a string argument, so 42 becomes "42".
        Cursor cursor = resolver.query(Uri.withAppendedPath(CONTENT_URI, TABLE_HISTORY), new String[]{BaseColumns._ID}, FIELD_ITEM_ID + "=? AND " + FIELD_ITEM_TYPE + " =?", new String[]{itemId + "", itemType}, null);
        try {
            ContentValues values = new ContentValues();
            values.put(FIELD_ITEM_ID, itemId);
            values.put(FIELD_ITEM_TYPE, itemType);
            values.put(FIELD_LABEL, label);
            values.put(FIELD_DESCRIPTION, description);
            // Setting viewed on both paths moves a revisited item to the newest end of the list,
            // which protects it from the trim in insert.
            values.put(FIELD_VIEWED, System.currentTimeMillis());
            // moveToFirst is false for an empty cursor, meaning the pair has no row yet; only the
            // first matching row is used.
            if (cursor.moveToFirst()) {
                // the entry already exists, so update it
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                // Builds history/<id>, which matches HISTORY_ID, so modify narrows the update to
                // that one row.
                Uri uri = ContentUris.withAppendedId(Uri.withAppendedPath(CONTENT_URI, TABLE_HISTORY),
                        id);
                // The selection is null, so the id term added by modify is the only restriction.
                resolver.update(uri, values, null, null);
            } else {
                // the entry does not exist yet, so add it
                resolver.insert(Uri.withAppendedPath(CONTENT_URI, TABLE_HISTORY), values);
            }
        } finally {
            // Closing in finally releases the cursor even when update or insert throws.
            cursor.close();
        }
    }

    /**
     * Passing null values tells modify to delete rows instead of updating them.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return modify(uri, null, selection, selectionArgs);
    }

    /**
     * Maps each matched code to a MIME type, using dir types for list URIs and item types for
     * single rows; an unregistered URI throws.
     */
    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (sUriMatcher.match(uri)) {
            case URI_MATCHER_BOOKS:
                type = "vnd.android.cursor.dir/vnd.ldssci.books";
                break;
            case URI_MATCHER_BOOK_ID:
                type = "vnd.android.cursor.item/vnd.ldssci.books";
                break;
            case URI_MATCHER_CITATIONS:
                type = "vnd.android.cursor.dir/vnd.ldssci.citation";
                break;
            case URI_MATCHER_CITATIONS1:
                type = "vnd.android.cursor.dir/vnd.ldssci.citation1";
                break;
            case URI_MATCHER_CITATIONS2:
                type = "vnd.android.cursor.dir/vnd.ldssci.citation2";
                break;
            case URI_MATCHER_CITATIONS3:
                type = "vnd.android.cursor.dir/vnd.ldssci.cite_count1";
                break;
            case URI_MATCHER_CITATIONS4:
                type = "vnd.android.cursor.dir/vnd.ldssci.cite_count2";
                break;
            case URI_MATCHER_CITATION_ID:
                type = "vnd.android.cursor.dir/vnd.ldssci.citation";
                break;
            case URI_MATCHER_CONF_SESSION:
                type = "vnd.android.cursor.dir/vnd.ldssci.conf_session";
                break;
            case URI_MATCHER_CONF_SESSION_ID:
                type = "vnd.android.cursor.item/vnd.ldssci.conf_session";
                break;
            case URI_MATCHER_CONFERENCES:
                type = "vnd.android.cursor.dir/vnd.ldssci.conferences";
                break;
            case URI_MATCHER_CONFERENCE_ID:
                type = "vnd.android.cursor.item/vnd.ldssci.conferences";
                break;
            case URI_MATCHER_CORPUS:
                type = "vnd.android.cursor.dir/vnd.ldssci.corpus";
                break;
            case URI_MATCHER_CORPUS_ID:
                type = "vnd.android.cursor.item/vnd.ldssci.corpus";
                break;
            case URI_MATCHER_DATASETS:
                type = "vnd.android.cursor.dir/vnd.ldssci.datasets";
                break;
            case URI_MATCHER_DATASET_ID:
                type = "vnd.android.cursor.item/vnd.ldssci.datasets";
                break;
            case URI_MATCHER_JOD:
                type = "vnd.android.cursor.dir/vnd.ldssci.jod";
                break;
            case URI_MATCHER_SPEAKERS:
                type = "vnd.android.cursor.dir/vnd.ldssci.speaker";
                break;
            case URI_MATCHER_SPEAKER_ID:
                type = "vnd.android.cursor.item/vnd.ldssci.speaker";
                break;
            case URI_MATCHER_TALKS:
                type = "vnd.android.cursor.dir/vnd.ldssci.talk";
                break;
            case URI_MATCHER_TALK_ID:
                type = "vnd.android.cursor.item/vnd.ldssci.talk";
                break;
            case URI_MATCHER_TALK_ABBR:
                type = "vnd.android.cursor.dir/vnd.ldssci.talk_abbr";
                break;
            case URI_MATCHER_TOC_GC1:
                type = "vnd.android.cursor.dir/vnd.ldssci.toc_gc1";
                break;
            case URI_MATCHER_TOC_GC2:
                type = "vnd.android.cursor.dir/vnd.ldssci.toc_gc2";
                break;
            case URI_MATCHER_TOC_JD1:
                type = "vnd.android.cursor.dir/vnd.ldssci.toc_jd1";
                break;
            case URI_MATCHER_TOC_JD2:
                type = "vnd.android.cursor.dir/vnd.ldssci.toc_jd2";
                break;
            case URI_MATCHER_BOOKMARKS:
                type = "vnd.android.cursor.dir/vnd.ldssci.bookmarks";
                break;
            case URI_MATCHER_BOOKMARK_ID:
                type = "vnd.android.cursor.item/vnd.ldssci.bookmarks";
                break;
            case URI_MATCHER_HISTORY:
                type = "vnd.android.cursor.dir/vnd.ldssci.history";
                break;
            case URI_MATCHER_HISTORY_ID:
                type = "vnd.android.cursor.item/vnd.ldssci.history";
                break;
            case URI_MATCHER_TALK_HISTORY:
                type = "vnd.android.cursor.dir/vnd.ldssci.talk_history";
                break;
            case URI_MATCHER_JDTOPICS:
                type = "vnd.android.cursor.dir/vnd.ldssci.jdtopics";
                break;
            case URI_MATCHER_JDTOPIC_ID:
                type = "vnd.android.cursor.item/vnd.ldssci.jdtopics";
                break;
            case URI_MATCHER_JDCITES:
                type = "vnd.android.cursor.dir/vnd.ldssci.jdcites";
                break;
            case URI_MATCHER_JDCITE_ID:
                type = "vnd.android.cursor.item/vnd.ldssci.jdcites";
                break;
            case URI_MATCHER_JDALSO:
                type = "vnd.android.cursor.dir/vnd.ldssci.jdalso";
                break;
            case URI_MATCHER_JDALSO_ID:
                type = "vnd.android.cursor.item/vnd.ldssci.jdalso";
                break;
            case URI_MATCHER_JDINDEX:
                type = "vnd.android.cursor.item/vnd.ldssci.jdindex";
                break;
            default:
                throw new IllegalArgumentException(getContext().getString(R.string.content_error_uri) + " " + uri);
        }
        return type;
    }

    /**
     * Only the bookmarks and history list URIs accept inserts. Null values, an unknown URI or any
     * other known URI throw IllegalArgumentException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stays null when the insert fails.
        Uri newUri = null;
        if (values == null) {
            throw new IllegalArgumentException(getContext().getString(R.string.content_error_insert_values));
        }

        // Checking NO_MATCH here gives an unknown URI the URI error message, while a known but
        // read-only URI reaches the default case below and gets the modify message.
        int type = sUriMatcher.match(uri);
        if (type == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException(getContext().getString(R.string.content_error_uri) + " " + uri);
        }

        String table;
        // Verify that the URI is supported and set the table to use.
        switch (type) {
            case URI_MATCHER_BOOKMARKS:
                table = TABLE_BOOKMARKS;
                break;
            case URI_MATCHER_HISTORY:
                table = TABLE_HISTORY;
                break;
            default:
                throw new IllegalArgumentException(getContext().getString(R.string.content_error_modify_uri));
        }

        // Both accepted codes resolve to the writable user database.
        SQLiteDatabase db = dbForUri(uri);
        // The trim runs before the insert. Its subquery keeps the MAX_HISTORY_ITEMS - 1 newest ids
        // by viewed and deletes the rest, so after the insert there are at most 100 rows. For
        // example, with 100 rows the 99 newest survive, one is deleted, and the new row brings the
        // count back to 100.
        if (type == URI_MATCHER_HISTORY) {
            // limit the number of history items to the maximum, as defined above
            db.delete(TABLE_HISTORY, FIELD_ID + " NOT IN (SELECT " + FIELD_ID + " FROM " + TABLE_HISTORY + " ORDER BY " + FIELD_VIEWED + " DESC LIMIT ?)", new String[]{(MAX_HISTORY_ITEMS - 1) + ""});
        }
        // SQLiteDatabase.insert returns -1 on failure, so only a positive row id produces a URI
        // and a change notification; otherwise null is returned.
        long rowID = db.insert(table, null, values);
        if (rowID > 0) {
            // Appends the row id to the request URI; for example, history plus row 12 gives
            // history/12, which matches HISTORY_ID.
            newUri = ContentUris.withAppendedId(uri, rowID);
            getContext().getContentResolver().notifyChange(newUri, null);
        }
        return newUri;
    }

    /**
     * Errors are logged and swallowed, so a bad URI, a missing core file or malformed SQL makes
     * callers get null instead of an exception.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor c = null;
        try {
            // dbForUri runs first, so an unmatched URI throws here and ends in the catch below.
            SQLiteDatabase db = dbForUri(uri);
            // The raw cases ignore projection, and most ignore sortOrder; their column sets are
            // fixed by the SQL text.
            int type = sUriMatcher.match(uri);
            switch (type) {
                // Lists conferences with the highest id first, with id renamed _id. selection, its
                // arguments and sortOrder are all ignored.
                case URI_MATCHER_TOC_GC1:
                    c = db.rawQuery("SELECT id as '_id', abbr FROM conference " +
                                    " ORDER BY id DESC"
                            , null);
                    break;
                // selectionArgs must hold one value, the conference id for the single placeholder.
                // The inner join keeps only that conference's sessions, and the left joins keep a
                // session row with null talk fields when it has no talks; rows come in session
                // order, then talk order.
                case URI_MATCHER_TOC_GC2:
                    c = db.rawQuery(
                            "SELECT T.id AS '_id', S.given_names || ' ' || S.last_names AS citation, " +
                                    "T.title, E.description " +
                                    "FROM conference F JOIN conf_session E ON (F.id=E.conference_id) " +
                                    "LEFT JOIN talk T ON (T.session_id=E.id) " +
                                    "LEFT JOIN speaker S ON (T.speaker_id=S.id) " +
                                    "WHERE F.id = ? " +
                                    "ORDER BY E.sequence, T.sequence"
                            , selectionArgs);
                    break;
                // One row per distinct volume, with a label made from 'Volume ' and the number;
                // volume 3 gives Volume 3, and the volume also serves as _id.
                case URI_MATCHER_TOC_JD1:
                    c = db.rawQuery(
                            "SELECT DISTINCT volume AS '_id', 'Volume ' || volume AS abbr FROM jod " +
                                    "ORDER BY volume"
                            , null);
                    break;
                // Needs one argument, the volume. _id packs volume and discourse into one number,
                // for example volume 3 and discourse 12 give 30012, which stays unique while
                // discourse is below 10000.
                case URI_MATCHER_TOC_JD2:
                    c = db.rawQuery(
                            "SELECT volume * 10000 + discourse AS '_id', speaker_id AS citation, " +
                                    "page_header AS title, start_page, end_page FROM jod " +
                                    "WHERE volume = ? " +
                                    "ORDER BY discourse"
                            , selectionArgs);
                    break;
                // Builds a label and description for talks chosen by the caller's selection. The
                // selection is pasted after WHERE, so it must be non-empty; an empty one leaves a
                // bare WHERE, the query throws and null is returned. Corpus 'J' gives the names,
                // JD, the id divided by 10000 and the page, so id 30012 with page 45 gives JD
                // 3:45. Any other corpus gives the year from talk_date, an en dash, A or O from
                // annual, and the page.
                case URI_MATCHER_TALK_HISTORY:
                    // The inner join on speaker drops talks whose speaker_id has no match; the
                    // left joins keep talks that have no session or conference, whose annual then
                    // falls to O.
                    c = db.rawQuery(
                            "SELECT CASE T.corpus " +
                                    "WHEN 'J' THEN S.given_names || ' ' || S.last_names || ', JD ' || cast(round(T.id / 10000) as integer) || ':' || T.start_page_num " +
                                    "ELSE S.given_names || ' ' || S.last_names || ', ' || substr(T.talk_date, 1, 4) || '\u2013' || " +
                                    "    CASE F.annual WHEN 'A' THEN 'A' ELSE 'O' END || ':' || T.start_page_num " +
                                    "END AS label, T.title AS description " +
                                    "FROM talk T JOIN speaker S ON (T.speaker_id=S.id) " +
                                    "LEFT JOIN conf_session E ON (T.session_id=E.id) " +
                                    "LEFT JOIN conference F ON (E.conference_id=F.id) " +
                                    "WHERE " + selection
                            , selectionArgs);
                    break;
                // Uses the same joins and non-empty selection rule as talk_history, but the label
                // ends with the speaker abbr. Corpus 'T' uses the id modulo 1000, so id 5123 gives
                // TPJS 123. 'J' uses integer division by 10000, so 30012 gives JD 3:<page>, and
                // other corpora give year, en dash, A or O, and page.
                case URI_MATCHER_TALK_ABBR:
                    c = db.rawQuery(
                            "SELECT CASE T.corpus " +
                                    "WHEN 'T' THEN 'TPJS ' || cast(round(T.id % 1000) as integer) " +
                                    "WHEN 'J' THEN 'JD ' || cast(round(T.id / 10000) as integer) || ':' || T.start_page_num || ', ' || S.abbr " +
                                    "ELSE substr(T.talk_date, 1, 4) || '\u2013' || " +
                                    "CASE F.annual WHEN 'A' THEN 'A' ELSE 'O' END || ':' || T.start_page_num || ', ' || S.abbr " +
                                    "END AS label " +
                                    "FROM talk T JOIN speaker S ON (T.speaker_id=S.id) " +
                                    "LEFT JOIN conf_session E ON (T.session_id=E.id) " +
                                    "LEFT JOIN conference F ON (E.conference_id=F.id) " +
                                    "WHERE " + selection
                            , selectionArgs);
                    break;
                // Groups the citations that match the caller's non-empty selection into one row
                // per chapter and verses pair, with a reference string. A group has no single key,
                // so _id is 16 random bytes written as 32 hex digits, and it changes on every run.
                // With cite_abbr Abc, chapter 1 and verses 3 give Abc 1:3, verses 1000 gives Abc 1
                // Endnote, and chapter 0 gives Abc; flag J appends (JST) and flag H appends
                // Headnote.
                case URI_MATCHER_CITATIONS1:
                    // SQLite takes book_id, id and flag for each group from one of that group's
                    // rows, and the ORDER BY reads its ungrouped columns the same way. The IFNULL
                    // calls drop the chapter or verses part when it is null instead of nulling the
                    // whole reference.
                    c = db.rawQuery(
                            "SELECT hex(randomblob(16)) as '_id', chapter, verses, book_id, c.id, " +
                                    "b.cite_abbr || IFNULL(CASE c.chapter WHEN '0' THEN '' ELSE ' ' || c.chapter || IFNULL(" +
                                    "CASE c.verses WHEN '1000' THEN ' Endnote' ELSE (':' || c.verses) END" +
                                    ",'') END, '') || " +
                                    "(CASE c.flag WHEN 'J' THEN ' (JST)' WHEN 'H' THEN ' Headnote' ELSE '' END) as reference " +
                                    "FROM citation c " +
                                    "JOIN books b ON (c.book_id=b.id) " +
                                    "WHERE " + selection + " " +
                                    "GROUP BY chapter, verses " +
                                    "ORDER BY min_verse, max_verse, LENGTH(verses) DESC, flag, year DESC, volume, page, talk_id, speaker_id"
                            , selectionArgs);
                    break;
                // One row per citation that matches the non-empty selection. The citation label
                // depends on corpus: 'T' gives TPJS, the page and a fixed name; 'J' gives JD
                // volume:page and the speaker's full name; other corpora give year, en dash, A or
                // O, colon, page and name, so 1999, A and 12 give 1999–A:12. All joins are left
                // joins, so a citation without a talk still appears and its title falls back to
                // the fixed IFNULL text. A missing speaker makes the J and default labels null,
                // because || with NULL yields NULL.
                case URI_MATCHER_CITATIONS2:
                    c = db.rawQuery(
                            "SELECT C.id as '_id', C.talk_id, " +
                                    "CASE C.corpus WHEN 'T' THEN 'TPJS ' || C.page || ', Joseph Smith' " +
                                    "WHEN 'J' THEN 'JD ' || C.volume || ':' || C.page || ', ' || S.given_names || ' ' || S.last_names " +
                                    "ELSE C.year || '\u2013' || CASE F.annual WHEN 'A' THEN 'A' ELSE 'O' END || ':' || C.page || ', ' || S.given_names || ' ' || S.last_names " +
                                    "END as citation, IFNULL(T.title,'Teachings of the Prophet Joseph Smith') as title " +
                                    "FROM citation C " +
                                    "LEFT JOIN speaker S ON (C.speaker_id=S.id) " +
                                    "LEFT JOIN talk T ON (C.talk_id=T.id) " +
                                    "LEFT JOIN conf_session E ON (T.session_id=E.id) " +
                                    "LEFT JOIN conference F ON (E.conference_id=F.id) " +
                                    "WHERE " + selection + " " +
                                    "ORDER BY C.year DESC, C.volume DESC, C.page ASC, C.talk_id, T.speaker_id"
                            , selectionArgs);
                    break;
                // Counts citations per book_id over the whole table; selection and sortOrder are
                // ignored.
                case URI_MATCHER_CITATIONS3:
                    c = db.rawQuery(
                            "SELECT book_id, COUNT(*) AS count_all FROM citation GROUP BY book_id"
                            , selectionArgs);
                    break;
                // Counts citations per chapter for one book; selectionArgs must hold exactly that
                // book id for the single placeholder.
                case URI_MATCHER_CITATIONS4:
                    c = db.rawQuery(
                            "SELECT chapter, COUNT(*) AS count_all FROM citation WHERE book_id = ? GROUP BY chapter"
                            , selectionArgs);
                    break;
                // Joins three kinds of child rows with UNION and needs three selectionArgs, one
                // per placeholder: parentID for child topics, then topicID for the also rows and
                // topicID for the cites. _id separates the groups by offset: topic rows add
                // 2000000, cite rows add 1000000 and also rows use alsoID as it is. While ids stay
                // under 1000000, ORDER BY _id therefore lists also rows, then cites, then child
                // topics.
                case URI_MATCHER_JDINDEX:
                    // The columns line up across the branches as target1 to target3 and text1 to
                    // text3. For a topic row, targetType A takes target1 and text3 from the joined
                    // jdalso row, and C takes volume, page, discourse and a speaker plus
                    // volume:pages text from jdcites; any other type points target1 at the topic
                    // itself. Also rows are tagged Y and cite rows Z, and UNION drops rows that
                    // are identical across branches.
                    c = db.rawQuery(
                            "SELECT 2000000 + t.topicID AS _id, " +
                                    "    CASE t.targetType WHEN 'A' THEN a.targetID WHEN 'C' THEN c.targetVolume ELSE t.topicID END AS target1, " +
                                    "    CASE t.targetType WHEN 'C' THEN c.targetPage ELSE 0 END AS target2, " +
                                    "    CASE t.targetType WHEN 'C' THEN c.discourse ELSE 0 END AS target3, " +
                                    "    t.topicText AS text1, NULL AS text2, " +
                                    "    CASE t.targetType WHEN 'A' THEN a.alsoText WHEN 'C' THEN s.given_names || ' ' || s.last_names || ' ' || c.targetVolume || ':' || c.pages ELSE NULL END AS text3, " +
                                    "    t.targetType AS targetType " +
                                    " FROM jdtopics t " +
                                    "    LEFT JOIN jdalso a ON (t.targetID=a.alsoID) " +
                                    "    LEFT JOIN jdcites c ON (t.targetID=c.citeID) " +
                                    "    LEFT JOIN jdtopics ta ON (ta.topicID=a.topicID) " +
                                    "    LEFT JOIN jdtopics tc ON (tc.topicID=c.topicID) " +
                                    "    LEFT JOIN speaker s ON (c.speaker=s.abbr) " +
                                    "  WHERE t.parentID=? " +
                                    "UNION " +
                                    "  SELECT alsoID AS _id, " +
                                    "    targetID AS target1, 0 AS target2, 0 AS target3, " +
                                    "    alsoText AS text1, NULL AS text2, NULL AS text3, 'Y' AS targetType " +
                                    "  FROM jdalso " +
                                    "  WHERE topicID=? " +
                                    "UNION " +
                                    "  SELECT 1000000 + citeID AS _id, " +
                                    "    targetVolume AS target1, targetPage AS target2, c.discourse AS target3, " +
                                    "    s.given_names || ' ' || s.last_names AS text1, " +
                                    "    c.targetVolume || ':' || c.pages AS text2, " +
                                    "    j.page_header AS text3, 'Z' AS targetType " +
                                    "  FROM jdcites c JOIN speaker s ON (c.speaker=s.abbr) " +
                                    "    JOIN jod j ON (c.targetVolume=j.volume AND c.discourse=j.discourse) " +
                                    "  WHERE topicID=? " +
                                    "ORDER BY _id ASC"
                            , selectionArgs);
                    break;
                // Plain table and single-row URIs land here, and buildQuery supplies their table,
                // projection map and any id restriction.
                default:
                    // Most cases are handled with simple query.
                    SQLiteQueryBuilder qb = buildQuery(uri, type);
                    // A sort order starting with GROUP BY is used as the group-by clause instead.
                    String groupBy = null;
                    String sort;
                    // For example, a sortOrder of GROUP BY book_id gives groupBy book_id and no
                    // ORDER BY. The prefix match is case-sensitive and needs the trailing space
                    // that GROUP_BY contains.
                    if (TextUtils.isEmpty(sortOrder)) {
                        sort = "";
                    } else if (sortOrder.startsWith(GROUP_BY)) {
                        sort = "";
                        groupBy = sortOrder.substring(GROUP_BY.length());
                    } else {
                        sort = sortOrder;
                    }
                    // having is always null. The builder skips an empty sort string, so no ORDER
                    // BY clause is added.
                    c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sort);
                    break;
            }
        } catch (RuntimeException e) {
            // Catching RuntimeException also catches the SQLiteException from a missing core file
            // and the IllegalArgumentException thrown for an unknown URI or a column not in the
            // projection map.
            Log.e(TAG, "Error in CitationsProvider.query()", e);
        }
        return c;
    }

    /**
     * Callers put this prefix at the start of sortOrder to have the default query path group rows
     * instead of sorting them.
     */
    public static final String GROUP_BY = "GROUP BY ";

    /**
     * Non-null values make modify run an update; a null ContentValues here would run a delete
     * instead, since modify chooses by values alone.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return modify(uri, values, selection, selectionArgs);
    }


    /**
     * Chooses a database by URI code: bookmark and history codes get the helper's writable
     * database, every other registered code gets the core file, and an unregistered URI throws.
     */
    private SQLiteDatabase dbForUri(Uri uri) {
        SQLiteDatabase db = null;
        switch (sUriMatcher.match(uri)) {
            case URI_MATCHER_BOOKMARKS:
            case URI_MATCHER_BOOKMARK_ID:
            case URI_MATCHER_HISTORY:
            case URI_MATCHER_HISTORY_ID:
                // On first use this creates the user file through the helper's onCreate, and it
                // throws if the database cannot be opened for writing.
                db = mUserDatabaseHelper.getWritableDatabase();
                break;
            case URI_MATCHER_BOOKS:
            case URI_MATCHER_BOOK_ID:
            case URI_MATCHER_CITATIONS:
            case URI_MATCHER_CITATIONS1:
            case URI_MATCHER_CITATIONS2:
            case URI_MATCHER_CITATIONS3:
            case URI_MATCHER_CITATIONS4:
            case URI_MATCHER_CITATION_ID:
            case URI_MATCHER_CONF_SESSION:
            case URI_MATCHER_CONF_SESSION_ID:
            case URI_MATCHER_CONFERENCES:
            case URI_MATCHER_CONFERENCE_ID:
            case URI_MATCHER_CORPUS:
            case URI_MATCHER_CORPUS_ID:
            case URI_MATCHER_DATASETS:
            case URI_MATCHER_DATASET_ID:
            case URI_MATCHER_JOD:
            case URI_MATCHER_SPEAKERS:
            case URI_MATCHER_SPEAKER_ID:
            case URI_MATCHER_TALKS:
            case URI_MATCHER_TALK_ID:
            case URI_MATCHER_TALK_ABBR:
            case URI_MATCHER_TALK_HISTORY:
            case URI_MATCHER_TOC_GC1:
            case URI_MATCHER_TOC_GC2:
            case URI_MATCHER_TOC_JD1:
            case URI_MATCHER_TOC_JD2:
            case URI_MATCHER_JDTOPICS:
            case URI_MATCHER_JDTOPIC_ID:
            case URI_MATCHER_JDCITES:
            case URI_MATCHER_JDCITE_ID:
            case URI_MATCHER_JDALSO:
            case URI_MATCHER_JDALSO_ID:
            case URI_MATCHER_JDINDEX:
                // The first core access computes the path and opens the file read-write, and later
                // calls reuse the same handle. If the file is absent the open throws
                // SQLiteException, which query catches.
                if (mCitationsDb == null) {
                    ensureInitialized();
                    mCitationsDb = SQLiteDatabase.openDatabase(sCoreDatabaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                }
                db = mCitationsDb;
                break;
            default:
                // invalid URI supplied
                throw new IllegalArgumentException(getContext().getString(R.string.content_error_uri) + " " + uri);
        }
        return db;
    }

    /**
     * Sets a table and projection map for each code. The _ID codes also add id equal to the
     * numeric path segment as a WHERE term, which the builder ANDs with the caller's selection;
     * only those codes read the URI.
     */
    private SQLiteQueryBuilder buildQuery(Uri url, int type) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (type) {
            case URI_MATCHER_BOOKMARKS:
                qb.setTables(TABLE_BOOKMARKS);
                qb.setProjectionMap(sBookmarksProjectionMap);
                break;
            case URI_MATCHER_HISTORY:
                qb.setTables(TABLE_HISTORY);
                qb.setProjectionMap(sHistoryProjectionMap);
                break;
            case URI_MATCHER_CITATIONS:
                qb.setTables(TABLE_CITATION);
                qb.setProjectionMap(sCitationProjectionMap);
                break;
            case URI_MATCHER_CITATION_ID:
                qb.setTables(TABLE_CITATION);
                qb.setProjectionMap(sCitationProjectionMap);
                // The segment is numeric because the matcher pattern ends in #; for example,
                // citation/77 adds id=77.
                qb.appendWhere(FIELD_ID + "=" + url.getPathSegments().get(URI_POSITION_ID));
                break;
            case URI_MATCHER_BOOKS:
                qb.setTables(TABLE_BOOKS);
                qb.setProjectionMap(sBooksProjectionMap);
                break;
            case URI_MATCHER_BOOK_ID:
                qb.setTables(TABLE_BOOKS);
                qb.setProjectionMap(sBooksProjectionMap);
                qb.appendWhere(FIELD_ID + "=" + url.getPathSegments().get(URI_POSITION_ID));
                break;
            case URI_MATCHER_CONF_SESSION:
                qb.setTables(TABLE_CONF_SESSION);
                qb.setProjectionMap(sConfSessionProjectionMap);
                break;
            case URI_MATCHER_CONF_SESSION_ID:
                qb.setTables(TABLE_CONF_SESSION);
                qb.setProjectionMap(sConfSessionProjectionMap);
                qb.appendWhere(FIELD_ID + "=" + url.getPathSegments().get(URI_POSITION_ID));
                break;
            case URI_MATCHER_CONFERENCES:
                qb.setTables(TABLE_CONFERENCE);
                qb.setProjectionMap(sConferenceProjectionMap);
                break;
            case URI_MATCHER_CONFERENCE_ID:
                qb.setTables(TABLE_CONFERENCE);
                qb.setProjectionMap(sConferenceProjectionMap);
                qb.appendWhere(FIELD_ID + "=" + url.getPathSegments().get(URI_POSITION_ID));
                break;
            case URI_MATCHER_CORPUS:
                qb.setTables(TABLE_CORPUS);
                qb.setProjectionMap(sCorpusProjectionMap);
                break;
            case URI_MATCHER_CORPUS_ID:
                qb.setTables(TABLE_CORPUS);
                qb.setProjectionMap(sCorpusProjectionMap);
                qb.appendWhere(FIELD_ID + "=" + url.getPathSegments().get(URI_POSITION_ID));
                break;
            case URI_MATCHER_DATASETS:
                qb.setTables(TABLE_DATASETS);
                qb.setProjectionMap(sDatasetsProjectionMap);
                break;
            case URI_MATCHER_DATASET_ID:
                qb.setTables(TABLE_DATASETS);
                qb.setProjectionMap(sDatasetsProjectionMap);
                qb.appendWhere(FIELD_ID + "=" + url.getPathSegments().get(URI_POSITION_ID));
                break;
            case URI_MATCHER_JOD:
                qb.setTables(TABLE_JOD);
                qb.setProjectionMap(sJodProjectionMap);
                break;
            case URI_MATCHER_SPEAKERS:
                qb.setTables(TABLE_SPEAKER);
                qb.setProjectionMap(sSpeakerProjectionMap);
                break;
            case URI_MATCHER_SPEAKER_ID:
                qb.setTables(TABLE_SPEAKER);
                qb.setProjectionMap(sSpeakerProjectionMap);
                qb.appendWhere(FIELD_ID + "=" + url.getPathSegments().get(URI_POSITION_ID));
                break;
            case URI_MATCHER_TALKS:
                qb.setTables(TABLE_TALK);
                qb.setProjectionMap(sTalkProjectionMap);
                break;
            case URI_MATCHER_TALK_ID:
                qb.setTables(TABLE_TALK);
                qb.setProjectionMap(sTalkProjectionMap);
                qb.appendWhere(FIELD_ID + "=" + url.getPathSegments().get(URI_POSITION_ID));
                break;
            case URI_MATCHER_BOOKMARK_ID:
                qb.setTables(TABLE_BOOKMARKS);
                qb.setProjectionMap(sBookmarksProjectionMap);
                qb.appendWhere(FIELD_ID + "=" + url.getPathSegments().get(URI_POSITION_ID));
                break;
            case URI_MATCHER_HISTORY_ID:
                qb.setTables(TABLE_HISTORY);
                qb.setProjectionMap(sHistoryProjectionMap);
                qb.appendWhere(FIELD_ID + "=" + url.getPathSegments().get(URI_POSITION_ID));
                break;
            case URI_MATCHER_JDTOPICS:
                qb.setTables(TABLE_JDTOPICS);
                qb.setProjectionMap(sJdTopicsProjectionMap);
                break;
            case URI_MATCHER_JDTOPIC_ID:
                qb.setTables(TABLE_JDTOPICS);
                qb.setProjectionMap(sJdTopicsProjectionMap);
                qb.appendWhere(FIELD_ID + "=" + url.getPathSegments().get(URI_POSITION_ID));
                break;
            case URI_MATCHER_JDCITES:
                qb.setTables(TABLE_JDCITES);
                qb.setProjectionMap(sJdCitesProjectionMap);
                break;
            case URI_MATCHER_JDCITE_ID:
                qb.setTables(TABLE_JDCITES);
                qb.setProjectionMap(sJdCitesProjectionMap);
                qb.appendWhere(FIELD_ID + "=" + url.getPathSegments().get(URI_POSITION_ID));
                break;
            case URI_MATCHER_JDALSO:
                qb.setTables(TABLE_JDALSO);
                qb.setProjectionMap(sJdAlsoProjectionMap);
                break;
            case URI_MATCHER_JDALSO_ID:
                qb.setTables(TABLE_JDALSO);
                qb.setProjectionMap(sJdAlsoProjectionMap);
                qb.appendWhere(FIELD_ID + "=" + url.getPathSegments().get(URI_POSITION_ID));
                break;
            // Every registered code that query passes here has a case, so this is reached only by
            // a code registered without a case in this switch.
            default:
                throw new IllegalArgumentException(getContext().getString(R.string.content_error_uri) + " " + url);
        }
        return qb;
    }

    /**
     * Perform the update or delete operation indicated.
     */
    private int modify(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only bookmark and history URIs are accepted. ret is the number of rows that delete or
        // update reports.
        int ret = 0;
        String table;
        // Set only for the _ID codes, which then fall through into their list case to pick up the
        // table name.
        boolean appendId = false;

        // Verify that the URI is supported and set the table to use.
        switch (sUriMatcher.match(uri)) {
            // There is no break here, on purpose: control falls into the list case below, which
            // sets the table.
            case URI_MATCHER_BOOKMARK_ID:
                appendId = true;
            case URI_MATCHER_BOOKMARKS:
                table = TABLE_BOOKMARKS;
                break;
            case URI_MATCHER_HISTORY_ID:
                appendId = true;
            case URI_MATCHER_HISTORY:
                table = TABLE_HISTORY;
                break;
            default:
                throw new IllegalArgumentException(getContext().getString(R.string.content_error_modify_uri) + " " + uri);
        }

        // Puts the id term first and wraps any caller selection in parentheses. For example,
        // history/7 with selection item_type=? and args talk becomes id=? AND (item_type=?) with
        // args 7 and talk; with no selection it becomes id=? with args 7.
        if (appendId) {
            // Restrict the operation to the record whose id is given in the Uri
            String id = uri.getPathSegments().get(URI_POSITION_ID);
            // A null or empty selection leaves the id term as the only condition.
            if (TextUtils.isEmpty(selection)) {
                selection = "";
            } else {
                // Use parentheses around the existing selection to make sure it's
                // evaluated first.
                selection = " AND (" + selection + ")";
            }
            selection = FIELD_ID + "=?" + selection;
            // The id goes first in the new array because its placeholder comes first in the
            // rebuilt selection.
            if (selectionArgs != null) {
                String[] newSelectionArgs = new String[selectionArgs.length + 1];
                newSelectionArgs[0] = id;
                System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
                selectionArgs = newSelectionArgs;
            } else {
                // With no caller arguments, the id is the only argument.
                selectionArgs = new String[]{id};
            }
        }

        // Both accepted codes map to the user database, so this is the helper's writable handle.
        SQLiteDatabase db = dbForUri(uri);
        // values alone decides the operation: null deletes and non-null updates, and both return
        // the number of affected rows. A null selection on a list URI affects every row in the
        // table.
        if (values == null)
            ret = db.delete(table, selection, selectionArgs);
        else
            ret = db.update(table, values, selection, selectionArgs);

        // The notification goes out on the request URI even when no rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return ret;
    }

    static {
        // A # pattern matches exactly one numeric segment, so a path like history/abc gets
        // NO_MATCH.
        sUriMatcher.addURI(AUTHORITY, TABLE_BOOKS, URI_MATCHER_BOOKS);
        sUriMatcher.addURI(AUTHORITY, TABLE_BOOKS + "/#", URI_MATCHER_BOOK_ID);
        sUriMatcher.addURI(AUTHORITY, TABLE_CITATION, URI_MATCHER_CITATIONS);
        // Composed views get their own paths with no table of that name behind them; query sends
        // them to raw SQL.
        sUriMatcher.addURI(AUTHORITY, TOPIC_CITATION1, URI_MATCHER_CITATIONS1);
        sUriMatcher.addURI(AUTHORITY, TOPIC_CITATION2, URI_MATCHER_CITATIONS2);
        sUriMatcher.addURI(AUTHORITY, TABLE_CITATION + "/#", URI_MATCHER_CITATION_ID);
        sUriMatcher.addURI(AUTHORITY, TABLE_CONF_SESSION, URI_MATCHER_CONF_SESSION);
        sUriMatcher.addURI(AUTHORITY, TABLE_CONF_SESSION + "/#", URI_MATCHER_CONF_SESSION_ID);
        sUriMatcher.addURI(AUTHORITY, TABLE_CONFERENCE, URI_MATCHER_CONFERENCES);
        sUriMatcher.addURI(AUTHORITY, TABLE_CONFERENCE + "/#", URI_MATCHER_CONFERENCE_ID);
        sUriMatcher.addURI(AUTHORITY, TABLE_CORPUS, URI_MATCHER_CORPUS);
        sUriMatcher.addURI(AUTHORITY, TABLE_CORPUS + "/#", URI_MATCHER_CORPUS_ID);
        sUriMatcher.addURI(AUTHORITY, TABLE_DATASETS, URI_MATCHER_DATASETS);
        sUriMatcher.addURI(AUTHORITY, TABLE_DATASETS + "/#", URI_MATCHER_DATASET_ID);
        sUriMatcher.addURI(AUTHORITY, TABLE_JOD, URI_MATCHER_JOD);
        sUriMatcher.addURI(AUTHORITY, TABLE_SPEAKER, URI_MATCHER_SPEAKERS);
        sUriMatcher.addURI(AUTHORITY, TABLE_SPEAKER + "/#", URI_MATCHER_SPEAKER_ID);
        sUriMatcher.addURI(AUTHORITY, TABLE_TALK, URI_MATCHER_TALKS);
        sUriMatcher.addURI(AUTHORITY, TABLE_TALK + "/#", URI_MATCHER_TALK_ID);
        sUriMatcher.addURI(AUTHORITY, TOPIC_TOC_GC1, URI_MATCHER_TOC_GC1);
        sUriMatcher.addURI(AUTHORITY, TOPIC_TOC_GC2, URI_MATCHER_TOC_GC2);
        sUriMatcher.addURI(AUTHORITY, TOPIC_TOC_JD1, URI_MATCHER_TOC_JD1);
        sUriMatcher.addURI(AUTHORITY, TOPIC_TOC_JD2, URI_MATCHER_TOC_JD2);
        sUriMatcher.addURI(AUTHORITY, TOPIC_CITATION3, URI_MATCHER_CITATIONS3);
        sUriMatcher.addURI(AUTHORITY, TOPIC_CITATION4, URI_MATCHER_CITATIONS4);
        sUriMatcher.addURI(AUTHORITY, TOPIC_BOOKMARKS, URI_MATCHER_BOOKMARKS);
        // TOPIC_WITH_ID is the same /# suffix that the table URIs above spell out inline.
        sUriMatcher.addURI(AUTHORITY, TOPIC_BOOKMARKS + TOPIC_WITH_ID, URI_MATCHER_BOOKMARK_ID);
        sUriMatcher.addURI(AUTHORITY, TOPIC_HISTORY, URI_MATCHER_HISTORY);
        sUriMatcher.addURI(AUTHORITY, TOPIC_HISTORY + TOPIC_WITH_ID, URI_MATCHER_HISTORY_ID);
        sUriMatcher.addURI(AUTHORITY, TOPIC_TALK_HISTORY, URI_MATCHER_TALK_HISTORY);
        sUriMatcher.addURI(AUTHORITY, TOPIC_TALK_ABBR, URI_MATCHER_TALK_ABBR);
        sUriMatcher.addURI(AUTHORITY, TOPIC_JDTOPICS, URI_MATCHER_JDTOPICS);
        sUriMatcher.addURI(AUTHORITY, TOPIC_JDTOPICS + TOPIC_WITH_ID, URI_MATCHER_JDTOPIC_ID);
        sUriMatcher.addURI(AUTHORITY, TOPIC_JDCITES, URI_MATCHER_JDCITES);
        sUriMatcher.addURI(AUTHORITY, TOPIC_JDCITES + TOPIC_WITH_ID, URI_MATCHER_JDCITE_ID);
        sUriMatcher.addURI(AUTHORITY, TOPIC_JDALSO, URI_MATCHER_JDALSO);
        sUriMatcher.addURI(AUTHORITY, TOPIC_JDALSO + TOPIC_WITH_ID, URI_MATCHER_JDALSO_ID);
        // jdindex has no # form; the topic id arrives through selectionArgs instead.
        sUriMatcher.addURI(AUTHORITY, TOPIC_JDINDEX, URI_MATCHER_JDINDEX);

        // The user-table maps alias id AS _id, so a request for _id returns the row key under the
        // name adapters need. A request for id itself is not in the map and is rejected.
        sBookmarksProjectionMap = new HashMap<String, String>();
        sBookmarksProjectionMap.put(FIELD_DEFAULT_ID, "id AS " + FIELD_DEFAULT_ID);
        sBookmarksProjectionMap.put(FIELD_ITEM_ID, "item_id");
        sBookmarksProjectionMap.put(FIELD_ITEM_TYPE, "item_type");
        sBookmarksProjectionMap.put(FIELD_LABEL, "label");

        // Maps all database column names to themselves for table Books
        sBooksProjectionMap = new HashMap<String, String>();
        // The core maps send each name to the same column, and only the listed columns can be
        // requested through the default query path.
        sBooksProjectionMap.put(FIELD_ID, "id");
        sBooksProjectionMap.put(FIELD_PARENT, "parent");
        sBooksProjectionMap.put(FIELD_ABBR, "abbr");
        sBooksProjectionMap.put(FIELD_CITE_ABBR, "cite_abbr");
        sBooksProjectionMap.put(FIELD_FULL_NAME, "full_name");
        sBooksProjectionMap.put(FIELD_TOC_NAME, "toc_name");
        sBooksProjectionMap.put(FIELD_BACK_NAME, "back_name");
        sBooksProjectionMap.put(FIELD_GRID_NAME, "grid_name");
        sBooksProjectionMap.put(FIELD_TITLE, "title");
        sBooksProjectionMap.put(FIELD_JST_TITLE, "jst_title");
        sBooksProjectionMap.put(FIELD_NUM_CHAPTERS, "num_chapters");
        sBooksProjectionMap.put(FIELD_JST_NUM_CHAPTERS, "jst_num_chapters");
        sBooksProjectionMap.put(FIELD_MATCH_PATTERN, "match_pattern");
        sBooksProjectionMap.put(FIELD_SUBDIV, "subdiv");

        // Maps all database column names to themselves for table Citation
        sCitationProjectionMap = new HashMap<String, String>();
        sCitationProjectionMap.put(FIELD_ID, "id");
        sCitationProjectionMap.put(FIELD_BOOK_ID, "book_id");
        sCitationProjectionMap.put(FIELD_CHAPTER, "chapter");
        sCitationProjectionMap.put(FIELD_VERSES, "verses");
        sCitationProjectionMap.put(FIELD_FLAG, "flag");
        sCitationProjectionMap.put(FIELD_MIN_VERSE, "min_verse");
        sCitationProjectionMap.put(FIELD_MAX_VERSE, "max_verse");
        sCitationProjectionMap.put(FIELD_SPEAKER_ID, "speaker_id");
        sCitationProjectionMap.put(FIELD_TALK_ID, "talk_id");
        sCitationProjectionMap.put(FIELD_YEAR, "year");
        sCitationProjectionMap.put(FIELD_PAGE, "page");
        sCitationProjectionMap.put(FIELD_CORPUS, "corpus");
        sCitationProjectionMap.put(FIELD_VOLUME, "volume");

        // Maps all database column names to themselves for table ConfSession
        sConfSessionProjectionMap = new HashMap<String, String>();
        sConfSessionProjectionMap.put(FIELD_ID, "id");
        sConfSessionProjectionMap.put(FIELD_DESCRIPTION, "description");
        sConfSessionProjectionMap.put(FIELD_ABBR, "abbr");
        sConfSessionProjectionMap.put(FIELD_START_PAGE_NUM, "start_page_num");
        sConfSessionProjectionMap.put(FIELD_DATE, "date");
        sConfSessionProjectionMap.put(FIELD_SEQUENCE, "sequence");
        sConfSessionProjectionMap.put(FIELD_CONFERENCE_ID, "conference_id");

        // Maps all database column names to themselves for table Conference
        sConferenceProjectionMap = new HashMap<String, String>();
        sConferenceProjectionMap.put(FIELD_ID, "id");
        sConferenceProjectionMap.put(FIELD_DESCRIPTION, "description");
        sConferenceProjectionMap.put(FIELD_ABBR, "abbr");
        sConferenceProjectionMap.put(FIELD_YEAR, "year");
        sConferenceProjectionMap.put(FIELD_ANNUAL, "annual");

        // Maps all database column names to themselves for table Corpus
        sCorpusProjectionMap = new HashMap<String, String>();
        sCorpusProjectionMap.put(FIELD_ID, "id");
        sCorpusProjectionMap.put(FIELD_DESCRIPTION, "description");

        // Maps all database column names to themselves for table Datasets
        sDatasetsProjectionMap = new HashMap<String, String>();
        sDatasetsProjectionMap.put(FIELD_ID, "id");
        sDatasetsProjectionMap.put(FIELD_NAME, "d_name");
        sDatasetsProjectionMap.put(FIELD_DESC, "d_desc");
        sDatasetsProjectionMap.put(FIELD_SIZE, "d_size");
        sDatasetsProjectionMap.put(FIELD_MD5, "d_md5");
        sDatasetsProjectionMap.put(FIELD_PUBDATE, "d_pubdate");
        sDatasetsProjectionMap.put(FIELD_REQUESTED, "d_requested");

        // Maps database column names to themselves for table History
        sHistoryProjectionMap = new HashMap<String, String>();
        sHistoryProjectionMap.put(FIELD_DEFAULT_ID, "id AS " + FIELD_DEFAULT_ID);
        sHistoryProjectionMap.put(FIELD_ITEM_ID, "item_id");
        sHistoryProjectionMap.put(FIELD_ITEM_TYPE, "item_type");
        sHistoryProjectionMap.put(FIELD_LABEL, "label");
        sHistoryProjectionMap.put(FIELD_DESCRIPTION, "description");
        sHistoryProjectionMap.put(FIELD_VIEWED, "viewed");

        // Maps all database column names to themselves for table JOD
        sJodProjectionMap = new HashMap<String, String>();
        sJodProjectionMap.put(FIELD_VOLUME, "volume");
        sJodProjectionMap.put(FIELD_DISCOURSE, "discourse");
        sJodProjectionMap.put(FIELD_SPEAKER_ID, "speaker_id");
        sJodProjectionMap.put(FIELD_PAGE_HEADER, "page_header");
        sJodProjectionMap.put(FIELD_DATE, "date");
        sJodProjectionMap.put(FIELD_TITLE_SORT, "title_sort");
        sJodProjectionMap.put(FIELD_START_PAGE, "start_page");
        sJodProjectionMap.put(FIELD_END_PAGE, "end_page");

        // Maps all database column names to themselves for table Speaker
        sSpeakerProjectionMap = new HashMap<String, String>();
        sSpeakerProjectionMap.put(FIELD_ID, "id");
        sSpeakerProjectionMap.put(FIELD_GIVEN_NAMES, "given_names");
        sSpeakerProjectionMap.put(FIELD_LAST_NAMES, "last_names");
        sSpeakerProjectionMap.put(FIELD_ABBR, "abbr");
        sSpeakerProjectionMap.put(FIELD_INFO, "info");

        // Maps all database column names to themselves for table Talk
        sTalkProjectionMap = new HashMap<String, String>();
        sTalkProjectionMap.put(FIELD_ID, "id");
        sTalkProjectionMap.put(FIELD_SPEAKER_ID, "speaker_id");
        sTalkProjectionMap.put(FIELD_SESSION_ID, "session_id");
        sTalkProjectionMap.put(FIELD_SEQUENCE, "sequence");
        sTalkProjectionMap.put(FIELD_START_PAGE_NUM, "start_page_num");
        sTalkProjectionMap.put(FIELD_ISSUE_DATE, "issue_date");
        sTalkProjectionMap.put(FIELD_TALK_DATE, "talk_date");
        sTalkProjectionMap.put(FIELD_URL, "url");
        sTalkProjectionMap.put(FIELD_TITLE, "title");
        sTalkProjectionMap.put(FIELD_CORPUS, "corpus");

        // Maps all database column names to themselves for table JDTopics
        sJdTopicsProjectionMap = new HashMap<String, String>();
        sJdTopicsProjectionMap.put(FIELD_TOPIC_ID, "topicID");
        sJdTopicsProjectionMap.put(FIELD_PARENT_ID, "parentID");
        sJdTopicsProjectionMap.put(FIELD_NODE_TYPE, "nodeType");
        sJdTopicsProjectionMap.put(FIELD_TOPIC_TEXT, "topicText");
        sJdTopicsProjectionMap.put(FIELD_CITE_ID, "citeID");
        sJdTopicsProjectionMap.put(FIELD_TOPIC_ID, "topicID");
        sJdTopicsProjectionMap.put(FIELD_SPEAKER, "speaker");
        sJdTopicsProjectionMap.put(FIELD_PAGES, "pages");
        sJdTopicsProjectionMap.put(FIELD_TARGET_VOLUME, "targetVolume");
        sJdTopicsProjectionMap.put(FIELD_TARGET_PAGE, "targetPage");
        sJdTopicsProjectionMap.put(FIELD_DISCOURSE, "discourse");
        sJdTopicsProjectionMap.put(FIELD_TARGET_TYPE, "targetType");

        sJdCitesProjectionMap = new HashMap<String, String>();

        // Maps all database column names to themselves for table JdAlso
        sJdAlsoProjectionMap = new HashMap<String, String>();
        sJdAlsoProjectionMap.put(FIELD_ALSO_ID, "alsoID");
        sJdAlsoProjectionMap.put(FIELD_ALSO_TEXT, "alsoText");
        sJdAlsoProjectionMap.put(FIELD_TOPIC_ID, "topicID");
        sJdAlsoProjectionMap.put(FIELD_TARGET_ID, "targetID");
    }
}
