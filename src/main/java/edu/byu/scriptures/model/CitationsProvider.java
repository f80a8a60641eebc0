/*
 * Serves scripture citation data to the app through Android's ContentProvider interface, backed by
 * three SQLite databases: a core citations database and a content database, both opened from
 * locale-specific files in the app's external files directory, and a user database of bookmarks,
 * history and saved queries managed by UserDatabaseHelper. Every call first turns its URI into an
 * integer code with sUriMatcher, and dbForUri uses that code to pick the right database and open
 * it lazily. query either runs a SQL template from string resources for the special codes or falls
 * back to buildQuery, which pairs a table with its projection map. insert, update and delete
 * accept only the user tables, and update and delete both go through modify. The static helpers at
 * the top wrap ContentResolver calls so callers need not build URIs or ContentValues themselves.
 */
package edu.byu.scriptures.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import edu.byu.scriptures.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CitationsProvider extends ContentProvider {
    /**
     * Log tag used when the user database helper cannot be created and when query swallows a
     * runtime error.
     */
    private static final String TAG = "CitationsProvider";
    /**
     * Authority that every URI registered in sUriMatcher is matched against; it must agree with
     * the authority the provider is registered under, or the resolver never routes calls here.
     */
    public static final String AUTHORITY = "edu.byu.scriptures";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);


// The user database contains tables to keep track of things that the user
// does: bookmarks, history and queries.

    private static final String USER_DATABASE_NAME = "sci-user.db";

    /** Current database version.
        Version 2:
            Add queries table to user database.
            Create an index on queries.
        Version 3:
            Added description column to bookmarks table
     */
    private static final int USER_DATABASE_VERSION = 3;

    /** History keeping is limited to the most recent MAX_HISTORY_ITEMS.
        This is enforced every time a new item is added to the history.
     */
    public static final int MAX_HISTORY_ITEMS = 100;


    /**
     * Resolves the two database files the first time any core or content URI is used and caches
     * them in static fields, so the paths come from the locale constants in effect at that moment
     * and are not recomputed later in the process. Only File objects are built here; nothing
     * checks that the files exist, so a missing file shows up later, when dbForUri calls
     * openDatabase.
     */
    static private void ensureInitialized(Context context) {
        if (sContentDatabaseFile == null) {
            ConfigurationConstants localeConstants = Constants.getLocaleConstants();
            // Both files share one parent, the app-specific external files directory with a null
            // type, and differ only in the filename supplied by the locale configuration.
            sContentDatabaseFile = new File(context.getExternalFilesDir(null), localeConstants.getContentDatabaseFilename());
        }
        if (sCoreDatabaseFile == null) {
            ConfigurationConstants localeConstants = Constants.getLocaleConstants();
            sCoreDatabaseFile = new File(context.getExternalFilesDir(null), localeConstants.getCoreDatabaseFilename());
        }
    }


    // GroupBy marker in the "sort order" string.
    private static final String GROUP_BY = "GROUP BY ";


    static public final String TOPIC_BOOK                =          "book";
    static public final String TOPIC_BOOKMARKS           =     "bookmarks";
    static public final String TOPIC_CITATION            =      "citation";
    static public final String TOPIC_CITATION1           =     "citation1";
    static public final String TOPIC_CITATION2           =     "citation2";
    static public final String TOPIC_CITATION3           =     "citation3";
    static public final String TOPIC_CITATION5           =     "citation5";
    static public final String TOPIC_CONFERENCE          =    "conference";
    static public final String TOPIC_CONF_SESSION        =  "conf_session";
    static public final String TOPIC_CONFERENCE_TALK     = "conference_talk";
    static public final String TOPIC_JDALSO              =       "jdalso";
    static public final String TOPIC_JDCITE              =       "jdcite";
    static public final String TOPIC_JDINDEX             =      "jdindex";
    static public final String TOPIC_JDTOPIC             =      "jdtopic";
    static public final String TOPIC_JDTOPIC1            =     "jdtopic1";
    static public final String TOPIC_JOD_DISCOURSE       = "jod_discourse";
    static public final String TOPIC_NEXT_CHAPTER        =  "next_chapter";
    static public final String TOPIC_NEXT_TALK           =     "next_talk";
    static public final String TOPIC_SCRIPTURE           =     "scripture";
    static public final String TOPIC_SPEAKER             =       "speaker";
    static public final String TOPIC_STPJS_PAGE          =    "stpjs_page";
    static public final String TOPIC_TALK                =          "talk";
    static public final String TOPIC_TALK_BODY           =      "talkbody";
    /**
     * The numbered topics such as conference1 or jod_discourse2 have no table of their own; query
     * serves them with raw SQL templates from string resources.
     */
    static public final String TOPIC_TOC_GC1             =    "conference1";
    static public final String TOPIC_TOC_GC2             =    "conference2";
    static public final String TOPIC_TOC_JD1             = "jod_discourse1";
    static public final String TOPIC_TOC_JD2             = "jod_discourse2";
    static public final String TOPIC_HISTORY             =         "history";
    static public final String TOPIC_TALK_HISTORY        =    "talk_history";
    static public final String TOPIC_QUERIES             =         "queries";
    static public final String TOPIC_SPEAKERS            =        "speaker1";

    /**
     * Short segments for the talk description and single-scripture queries; like the numbered
     * topics they have no projection map and are answered only by raw SQL in query.
     */
    static public final String TOPIC_TALK_DESCRIPTION1   = "QP1";
    static public final String TOPIC_TALK_DESCRIPTION2   = "QP2";

    static public final String TOPIC_SCRIPTURE1          = "S1";

    static public final String CORPUS_GC = "G";
    static public final String CORPUS_JD = "J";

    /**
     * Appended to a topic to register its single-row form; the "#" wildcard of UriMatcher accepts
     * only a numeric segment, so "book/7" matches URI_MATCHER_BOOK_ID while "book/abc" matches
     * nothing and yields NO_MATCH.
     */
    private static final String TOPIC_WITH_ID = "/#";

    /**
     * Codes returned by sUriMatcher.match. They must stay distinct from each other and from
     * UriMatcher.NO_MATCH, which is -1, because insert treats -1 specially and every switch in
     * this class dispatches on these values.
     */
    private static final int URI_MATCHER_BOOK             =  1;
    private static final int URI_MATCHER_BOOK_ID          =  2;
    private static final int URI_MATCHER_CITATION         =  3;
    private static final int URI_MATCHER_CITATION_ID      =  4;
    private static final int URI_MATCHER_CITATION1        =  5;
    private static final int URI_MATCHER_CITATION2        =  6;
    private static final int URI_MATCHER_CITATION3        =  7;
    private static final int URI_MATCHER_CITATION5        =  8;
    private static final int URI_MATCHER_CONF_SESSION     =  9;
    private static final int URI_MATCHER_CONF_SESSION_ID = 10;
    private static final int URI_MATCHER_CONFERENCE       = 11;
    private static final int URI_MATCHER_CONFERENCE_ID    = 12;
    private static final int URI_MATCHER_CONFERENCE_TALK        = 13;
    private static final int URI_MATCHER_CONFERENCE_TALK_ID     = 14;
    private static final int URI_MATCHER_JDALSO            = 15;
    private static final int URI_MATCHER_JDALSO_ID         = 16;
    private static final int URI_MATCHER_JDCITE            = 17;
    private static final int URI_MATCHER_JDCITE_ID         = 18;
    private static final int URI_MATCHER_JDINDEX           = 19;
    private static final int URI_MATCHER_JDTOPIC           = 20;
    private static final int URI_MATCHER_JDTOPIC1          = 21;
    private static final int URI_MATCHER_JDTOPIC_ID        = 22;
    private static final int URI_MATCHER_JOD_DISCOURSE     = 23;
    private static final int URI_MATCHER_JOD_DISCOURSE_ID  = 24;
    private static final int URI_MATCHER_NEXT_CHAPTER      = 25;
    private static final int URI_MATCHER_NEXT_CHAPTER_ID   = 26;
    private static final int URI_MATCHER_NEXT_TALK         = 27;
    private static final int URI_MATCHER_NEXT_TALK_ID      = 28;
    private static final int URI_MATCHER_SCRIPTURE         = 29;
    private static final int URI_MATCHER_SCRIPTURE_ID      = 30;
    private static final int URI_MATCHER_SPEAKER           = 31;
    private static final int URI_MATCHER_SPEAKER_ID        = 32;
    private static final int URI_MATCHER_STPJS_PAGE        = 33;
    private static final int URI_MATCHER_STPJS_PAGE_ID     = 34;
    private static final int URI_MATCHER_TALK              = 35;
    private static final int URI_MATCHER_TALK_ID           = 36;
    private static final int URI_MATCHER_TALK_BODY         = 37;
    private static final int URI_MATCHER_TALK_BODY_ID      = 38;
    private static final int URI_MATCHER_TOC_GC1           = 39;
    private static final int URI_MATCHER_TOC_GC2           = 40;
    private static final int URI_MATCHER_TOC_JD1           = 41;
    private static final int URI_MATCHER_TOC_JD2           = 42;
    private static final int URI_MATCHER_BOOKMARK          = 43;
    private static final int URI_MATCHER_BOOKMARK_ID       = 44;
    private static final int URI_MATCHER_HISTORY           = 45;
    private static final int URI_MATCHER_HISTORY_ID        = 46;
    private static final int URI_MATCHER_TALK_HISTORY      = 47;
    private static final int URI_MATCHER_QUERIES           = 48;
    private static final int URI_MATCHER_SPEAKERS          = 49;
    private static final int URI_MATCHER_TALK_DESCRIPTION1 = 50;
    private static final int URI_MATCHER_TALK_DESCRIPTION2 = 51;
    private static final int URI_MATCHER_SCRIPTURE1        = 52;


    /**
     * Locations of the core and content database files, filled lazily by ensureInitialized and
     * shared by every provider instance in the process.
     */
    private static File sContentDatabaseFile = null;
    private static File sCoreDatabaseFile = null;


    /** Support class to hold constants defining the core database schema.
     *
     * This class holds all of the database schema-specific constants.
     */
    public static class Core {

        /** The ID field is the primary key field of most tables, so promoting it to a constant
         *  makes sense.
         */
        public static final String FIELD_ID            = "ID";

        // The field names for every table.

        // TABLE_BOOK
        public static final String FIELD_ABBR          = "Abbr";
        public static final String FIELD_BACK_NAME     = "BackName";
        public static final String FIELD_CITE_ABBR     = "CiteAbbr";
        public static final String FIELD_CITEFULL      = "CiteFull";
        public static final String FIELD_GRID_NAME     = "GridName";
        public static final String FIELD_FULL_NAME     = "FullName";
        public static final String FIELD_JST_TITLE     = "JSTTitle";
        public static final String FIELD_NUM_CHAPTERS  = "NumChapters";
        public static final String FIELD_PARENT_BOOK_ID = "ParentBookID";
        public static final String FIELD_SUBDIV        = "Subdiv";
        public static final String FIELD_TOC_NAME      = "TOCName";
        public static final String FIELD_URL_PATH      = "URLPath";
        public static final String FIELD_WEB_TITLE     = "WebTitle";

        // TABLE_BOOKMARK

        public static final String FIELD_ITEM_ID           = "item_id";
        /**
         * The bookmark and history tables use these lowercase names; FIELD_LEGACY_LABEL and
         * FIELD_LEGACY_DESCRIPTION are the ones the helpers, the CREATE TABLE statements and the
         * projection maps write and read. SQLite compares column names without regard to case, so
         * "Label" and "label" name the same column.
         */
        public static final String FIELD_ITEM_TYPE         = "item_type";
        public static final String FIELD_LABEL             = "Label";
        public static final String FIELD_LEGACY_LABEL      = "label";
        public static final String FIELD_LEGACY_DESCRIPTION= "description";

        // TABLE_CITATION
        public static final String FIELD_BOOK_ID       = "BookID";
        public static final String FIELD_CHAPTER       = "Chapter";
        public static final String FIELD_COLUMN_AB     = "ColumnAB";
        public static final String FIELD_FLAG          = "Flag";
        public static final String FIELD_MAX_VERSE     = "MaxVerse";
        public static final String FIELD_MIN_VERSE     = "MinVerse";
        public static final String FIELD_PAGE          = "Page";
        public static final String FIELD_TALK_ID       = "TalkID";
        public static final String FIELD_VERSES        = "Verses";
        public static final String FIELD_VOLUME        = "Volume";

        /**
         * gBookProjectionMap passes CitationCount through under its own name, so a book projection
         * may list it alongside the table's fixed columns.
         */
        public static final String FIELD_CITATION_COUNT = "CitationCount";
        public static final String FIELD_COUNT         = "Count";

        public static final String FIELD_DATE          = "Date";
        public static final String FIELD_DESCRIPTION   = "Description";

        // TABLE_CONFERENCE
        public static final String FIELD_ANNUAL        = "Annual";
        public static final String FIELD_YEAR          = "Year";

        // TABLE_CONF_SESSION
        public static final String FIELD_CONFERENCE_ID = "ConferenceID";
        public static final String FIELD_SESSION_ID    = "SessionID";

        // TABLE_CONFERENCE_TALK
        public static final String FIELD_END_PAGE_NUM  = "EndPageNum";
        public static final String FIELD_START_PAGE_NUM= "StartPageNum";

        public static final String FIELD_ISSUE_DATE    = "IssueDate";
        public static final String FIELD_SEQUENCE      = "Sequence";

        // TABLE_HISTORY
        public static final String FIELD_VIEWED        = "viewed";

        // TABLE_JD_ALSO
        public static final String FIELD_ALSO_TEXT          = "AlsoText";
        public static final String FIELD_JDTOPIC_ID         = "JdtopicID";
        public static final String FIELD_TARGET_JDTOPIC_ID  = "TargetJdtopicID";

        // TABLE_JD_CITE
        public static final String FIELD_PAGES         = "Pages";
        public static final String FIELD_REFERENCE     = "Reference";
        public static final String FIELD_SPEAKER_ID    = "SpeakerID";
        public static final String FIELD_SPEAKER_NAME  = "SpeakerName";
        public static final String FIELD_TARGET_VOLUME = "TargetVolume";
        public static final String FIELD_TARGET_PAGE   = "TargetPage";
        public static final String FIELD_TARGET_DISCOURSE="TargetDiscourse";

        // TABLE_JD_INDEX
        public static final String FIELD_TEXT1         = "text1";
        public static final String FIELD_TEXT2         = "text2";
        public static final String FIELD_TEXT3         = "text3";

        // TABLE_JD_TOPIC
        public static final String FIELD_CITATION      = "Citation";
        public static final String FIELD_PARENT_ID     = "ParentID";
        public static final String FIELD_TARGET1       = "target1";
        public static final String FIELD_TARGET2       = "target2";
        public static final String FIELD_TARGET3       = "target3";
        public static final String FIELD_TOPIC_TEXT    = "TopicText";
        public static final String FIELD_TARGET_ID     = "TargetID";
        public static final String FIELD_TARGET_TYPE   = "TargetType";

        // TABLE_JOD_DISCOURSE
        public static final String FIELD_DISCOURSE     = "Discourse";
        public static final String FIELD_PAGE_HEADER   = "PageHeader";
        public static final String FIELD_TITLE_SORT    = "TitleSort";

        // TABLE_NEXT_CHAPTER
        public static final String FIELD_BOOK_CHAPTER      = "BookChapter";
        public static final String FIELD_NEXT_BOOK_CHAPTER = "NextBookChapter";
        public static final String FIELD_PREV_BOOK_CHAPTER = "PrevBookChapter";

        // TABLE_NEXT_TALK
        public static final String FIELD_NEXT_TALK_ID  = "NextTalkID";
        public static final String FIELD_PREV_TALK_ID  = "PrevTalkID";

        // TABLE_SCRIPTURE
        public static final String FIELD_TEXT          = "Text";
        public static final String FIELD_VERSE         = "Verse";

        // TABLE_SPEAKER
        public static final String FIELD_GIVEN_NAMES   = "GivenNames";
        public static final String FIELD_LAST_NAMES    = "LastNames";
        public static final String FIELD_INFO          = "Info";
        public static final String FIELD_NAME_SORT     = "NameSort";

        // TABLE_STPJS_PAGE // shares FIELD_TALK_ID and FIELD_PAGE with TABLE_CITATION

        // TABLE_TALK
        public static final String FIELD_CORPUS        = "Corpus";
        public static final String FIELD_LISTEN_URL    = "ListenURL";
        public static final String FIELD_TITLE         = "Title";
        public static final String FIELD_URL           = "URL";
        public static final String FIELD_WATCH_URL     = "WatchURL";

        // TABLE_TALK_BODY // shares FIELD_TALK_ID with TABLE_TALK
        // TABLE_TALK_BODY uses FIELD_TEXT from TABLE_SCRIPTURE

        // TABLE_QUERIES
        public static final String FIELD_QUERY         = "query";

        public static final String FIELD_DEFAULT_ID    = "_id"; // When the primary key is not the required "_id", the
                                // primary key's name must be changed to this "_id" name as a column alias.


        public static final String TABLE_BOOK            =             "book";
        /**
         * Bookmarks, history and queries live in the user database and talkbody in the content
         * database; the remaining tables are read from the core database, as dbForUri routes them.
         */
        public static final String TABLE_BOOKMARK        =        "bookmarks";
        public static final String TABLE_CITATION        =         "citation";
        public static final String TABLE_CONFERENCE      =       "conference";
        public static final String TABLE_CONF_SESSION    =     "conf_session";
        public static final String TABLE_CONFERENCE_TALK =    "conference_talk";
        public static final String TABLE_HISTORY         =            "history";
        public static final String TABLE_JDALSO          =          "jdalso";
        public static final String TABLE_JDCITE          =          "jdcite";
        public static final String TABLE_JDTOPIC         =         "jdtopic";
        public static final String TABLE_JOD_DISCOURSE   =    "jod_discourse";
        public static final String TABLE_NEXT_CHAPTER    =     "next_chapter";
        public static final String TABLE_NEXT_TALK       =        "next_talk";
        public static final String TABLE_QUERIES         =            "queries";
        public static final String TABLE_SCRIPTURE       =        "scripture";
        public static final String TABLE_SPEAKER         =          "speaker";
        public static final String TABLE_STPJS_PAGE      =       "stpjs_page";
        public static final String TABLE_TALK            =             "talk";
        public static final String TABLE_TALK_BODY       =         "talkbody";


        // Values of item_type in bookmark and history records.
        public static final String BOOKMARK_TYPE_SCRIPTURE   = "S";
        /**
         * These values go in item_type; addToHistory uses the literal "T", equal to
         * BOOKMARK_TYPE_TALK, both when looking up and when storing a history row.
         */
        public static final String BOOKMARK_TYPE_TALK        = "T";

        // These are partially assembled WHERE clauses.
        public static final String CITATION2_WHERE_BOOK            =
                                        "AND (C." + Core.FIELD_CHAPTER + " IS NULL OR C." + Core.FIELD_CHAPTER + "=0) AND C." + Core.FIELD_VERSES + " IS NULL";
        /**
         * Each fragment starts with AND so it can follow an existing condition, and names the
         * citation table through the alias C, so the surrounding SQL must use that alias. The
         * book-level fragment treats a NULL or zero chapter alike; the other two bind the chapter
         * and then the verses through ? placeholders in that order.
         */
        public static final String CITATION2_WHERE_BOOK_CHAPTER    =
                                        "AND C." + Core.FIELD_CHAPTER + "=? AND C." + Core.FIELD_VERSES + " IS NULL";
        public static final String CITATION2_WHERE_BOOK_CHAPTER_VERSES =
                                        "AND C." + Core.FIELD_CHAPTER + "=? AND C." + Core.FIELD_VERSES + "=?";


    }


    /**
     * This method adds a bookmark with the data inserted into the bookmarks table. The label
     * (short description) and description (long description) should be customized for the
     * bookmark.
     *
     * @param resolver Content resolver
     * @param itemId The ID field of the hit
     * @param itemType Content type of the hit
     * @param label Text that will appear in the list view for the bookmark
     * @param description Text for the long description for the item (~ a few sentences)
     */
    static public void addBookmark(ContentResolver resolver, int itemId, String itemType, String label, String description) {
        // Column names are the lowercase ones the bookmarks table was created with. Label and
        // description are both NOT NULL there, so a null for either makes SQLiteDatabase.insert
        // fail and return -1, and the provider's insert returns null without an exception reaching
        // the caller.
        ContentValues values = new ContentValues();

        values.put(Core.FIELD_ITEM_ID, itemId);
        values.put(Core.FIELD_ITEM_TYPE, itemType);
        values.put(Core.FIELD_LEGACY_LABEL, label);
        values.put(Core.FIELD_LEGACY_DESCRIPTION, description);

        // The insert goes through the resolver to this provider's insert, which accepts the
        // bookmarks topic; no duplicate check is made, so bookmarking the same item twice stores
        // two rows.
        resolver.insert(Uri.withAppendedPath(CONTENT_URI, CitationsProvider.TOPIC_BOOKMARKS), values);
    }


    /**
     * Keeps one history row per talk: it looks for a row with this item_id and type "T", then
     * refreshes that row or inserts a new one. For example, reopening talk 42 whose history row
     * has _id 5 updates history/5 with the new label, description and viewed time, and the row
     * count stays the same.
     */
    static public void addToHistory(ContentResolver resolver, int itemId, String label, String description) {
        // Check to see if the entry already exists.
        // If it does, just update the timestamp.
        // If it doesn't, insert a new row.
        String[] columns = { "_id" };
        // Asking for "_id" works because gHistoryProjectionMap maps that key to "ID AS _id"; the
        // two ? placeholders are bound to the item ID as text and to the type "T".
        Cursor cursor = resolver.query(Uri.withAppendedPath(CONTENT_URI, CitationsProvider.TOPIC_HISTORY),
                                                                         columns, "item_id=? AND item_type =?",
                                                                         new String[]{String.valueOf(itemId), "T"}, null);
        try {
            ContentValues values = new ContentValues();
            values.put("item_id", itemId);
            values.put("item_type", "T");
            values.put("label", label);
            values.put("description", description);
            // The viewed time in milliseconds is what insert orders by when it trims the table, so
            // refreshing it moves the item to the front of the kept history.
            values.put("viewed", System.currentTimeMillis());

            // A null cursor, which query returns after logging any runtime error, is treated like
            // no match, so a failed lookup leads to an insert rather than an exception.
            if (cursor != null && cursor.moveToFirst()) {
                // Update the existing row.
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                // Appending the row ID sends modify down its single-row path, which adds "ID=?"
                // with this ID as the first argument.
                Uri entryUri = ContentUris.withAppendedId(Uri.withAppendedPath(CONTENT_URI, CitationsProvider.TOPIC_HISTORY), id);
                resolver.update(entryUri, values, null, null);
            } else {
                // Insert a new row.
                resolver.insert(Uri.withAppendedPath(CONTENT_URI, CitationsProvider.TOPIC_HISTORY), values);
            }
        } finally {
            // Closed in finally so the cursor is released even if update or insert throws.
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Every call adds a new row; nothing removes earlier identical queries, so repeated searches
     * pile up until clearQueries runs. An empty string is accepted, but null breaks the NOT NULL
     * column and the provider's insert returns null.
     */
    static public void addToQueries(ContentResolver resolver, String query) {
        ContentValues values = new ContentValues();

        values.put("query", query);

        resolver.insert(Uri.withAppendedPath(CONTENT_URI, CitationsProvider.TOPIC_QUERIES), values);
    }


    /**
     * The null selection passes through modify unchanged, and SQLiteDatabase.delete with a null
     * WHERE clause removes every row of the queries table.
     */
    static public void clearQueries(ContentResolver resolver) {
        resolver.delete(Uri.withAppendedPath(CONTENT_URI, CitationsProvider.TOPIC_QUERIES), null, null);
    }


    /** Change the title of an existing bookmark.
     */
    static public void renameBookmark(ContentResolver resolver, int bookmarkId, String label) {
        // Only the label column changes; description and item fields keep their values. If no
        // bookmark has this ID the update affects zero rows, though modify still sends a change
        // notification.
        ContentValues values = new ContentValues();
        Uri uri = ContentUris.withAppendedId(Uri.withAppendedPath(CONTENT_URI, CitationsProvider.TOPIC_BOOKMARKS), bookmarkId);

        values.put(Core.FIELD_LEGACY_LABEL, label);

        resolver.update(uri, values, null, null);
    }


    // ===============
    // Instance fields
    // ===============

    private SQLiteDatabase mCitationsDb;
    /**
     * Handles for the core and content databases, opened on first use by dbForUri and reused by
     * later calls on this provider instance; the user database is reached through
     * mUserDatabaseHelper instead.
     */
    private SQLiteDatabase mContentDb;
    /**
     * Created in onCreate and consulted by dbForUri for every bookmark, history and queries URI.
     */
    private UserDatabaseHelper mUserDatabaseHelper;

    // --------------------------------

    /** This method builds and returns a query builder for the table that the URI refers to,
     *  restricted to a single row when the URI carries an ID.
     */

    private SQLiteQueryBuilder buildQuery(Uri uri, int matcherCode) {
        // Only table-backed codes are handled; the codes that query answers with raw SQL have no
        // case here and fall to the default. The projection map set on each builder decides which
        // column names a caller may request: SQLiteQueryBuilder rejects a requested column that is
        // not a key of the map, and a null projection selects every mapped value.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (matcherCode) {
            case URI_MATCHER_BOOK:
                builder.setTables(Core.TABLE_BOOK);
                builder.setProjectionMap(gBookProjectionMap);
                break;
            case URI_MATCHER_BOOK_ID:
                builder.setTables(Core.TABLE_BOOK);
                builder.setProjectionMap(gBookProjectionMap);
                // ContentUris.parseId reads the last path segment as a long, so "book/7" adds the
                // condition ID=7; the matcher accepted that segment only as a number, so only
                // digits reach this SQL text. SQLiteQueryBuilder joins this condition to the
                // caller's selection with AND.
                builder.appendWhere(Core.FIELD_ID + "=" + ContentUris.parseId(uri));
                break;
            case URI_MATCHER_CITATION:
                builder.setTables(Core.TABLE_CITATION);
                builder.setProjectionMap(gCitationProjectionMap);
                break;
            case URI_MATCHER_CITATION_ID:
                builder.setTables(Core.TABLE_CITATION);
                builder.setProjectionMap(gCitationProjectionMap);
                builder.appendWhere(Core.FIELD_ID + "=" + ContentUris.parseId(uri));
                break;
            case URI_MATCHER_CONF_SESSION:
                builder.setTables(Core.TABLE_CONF_SESSION);
                builder.setProjectionMap(gConfSessionProjectionMap);
                break;
            case URI_MATCHER_CONF_SESSION_ID:
                builder.setTables(Core.TABLE_CONF_SESSION);
                builder.setProjectionMap(gConfSessionProjectionMap);
                builder.appendWhere(Core.FIELD_ID + "=" + ContentUris.parseId(uri));
                break;
            case URI_MATCHER_CONFERENCE:
                builder.setTables(Core.TABLE_CONFERENCE);
                builder.setProjectionMap(gConferenceProjectionMap);
                break;
            case URI_MATCHER_CONFERENCE_ID:
                builder.setTables(Core.TABLE_CONFERENCE);
                builder.setProjectionMap(gConferenceProjectionMap);
                builder.appendWhere(Core.FIELD_ID + "=" + ContentUris.parseId(uri));
                break;
            case URI_MATCHER_CONFERENCE_TALK:
                builder.setTables(Core.TABLE_CONFERENCE_TALK);
                builder.setProjectionMap(gConferenceTalkProjectionMap);
                break;
            case URI_MATCHER_CONFERENCE_TALK_ID:
                builder.setTables(Core.TABLE_CONFERENCE_TALK);
                builder.setProjectionMap(gConferenceTalkProjectionMap);
                // Conference talk rows are addressed by TalkID rather than ID, so
                // conference_talk/12 selects the row whose TalkID is 12.
                builder.appendWhere(Core.FIELD_TALK_ID + "=" + ContentUris.parseId(uri));
                break;
            case URI_MATCHER_JDALSO:
                builder.setTables(Core.TABLE_JDALSO);
                builder.setProjectionMap(gJdAlsoProjectionMap);
                break;
            case URI_MATCHER_JDALSO_ID:
                builder.setTables(Core.TABLE_JDALSO);
                builder.setProjectionMap(gJdAlsoProjectionMap);
                builder.appendWhere(Core.FIELD_ID + "=" + ContentUris.parseId(uri));
                break;
            case URI_MATCHER_JDCITE:
                builder.setTables(Core.TABLE_JDCITE);
                builder.setProjectionMap(gJdCiteProjectionMap);
                break;
            case URI_MATCHER_JDCITE_ID:
                builder.setTables(Core.TABLE_JDCITE);
                builder.setProjectionMap(gJdCiteProjectionMap);
                builder.appendWhere(Core.FIELD_ID + "=" + ContentUris.parseId(uri));
                break;
            case URI_MATCHER_JDTOPIC:
                builder.setTables(Core.TABLE_JDTOPIC);
                builder.setProjectionMap(gJdTopicProjectionMap);
                break;
            case URI_MATCHER_JDTOPIC_ID:
                builder.setTables(Core.TABLE_JDTOPIC);
                builder.setProjectionMap(gJdTopicProjectionMap);
                builder.appendWhere(Core.FIELD_ID + "=" + ContentUris.parseId(uri));
                break;
            case URI_MATCHER_JOD_DISCOURSE:
                builder.setTables(Core.TABLE_JOD_DISCOURSE);
                builder.setProjectionMap(gJodDiscourseProjectionMap);
                break;
            case URI_MATCHER_JOD_DISCOURSE_ID:
                builder.setTables(Core.TABLE_JOD_DISCOURSE);
                builder.setProjectionMap(gJodDiscourseProjectionMap);
                // JOD discourse, STPJS page, next talk and talk body rows are likewise keyed by
                // TalkID, the column their projection maps expose as _id.
                builder.appendWhere(Core.FIELD_TALK_ID + "=" + ContentUris.parseId(uri));
                break;
            case URI_MATCHER_NEXT_CHAPTER:
                builder.setTables(Core.TABLE_NEXT_CHAPTER);
                builder.setProjectionMap(gNextChapterProjectionMap);
                break;
            case URI_MATCHER_NEXT_CHAPTER_ID:
                builder.setTables(Core.TABLE_NEXT_CHAPTER);
                builder.setProjectionMap(gNextChapterProjectionMap);
                // Next-chapter rows are keyed by BookChapter, the same column the projection map
                // aliases to _id.
                builder.appendWhere(Core.FIELD_BOOK_CHAPTER + "=" + ContentUris.parseId(uri));
                break;
            case URI_MATCHER_NEXT_TALK:
                builder.setTables(Core.TABLE_NEXT_TALK);
                builder.setProjectionMap(gNextTalkProjectionMap);
                break;
            case URI_MATCHER_NEXT_TALK_ID:
                builder.setTables(Core.TABLE_NEXT_TALK);
                builder.setProjectionMap(gNextTalkProjectionMap);
                builder.appendWhere(Core.FIELD_TALK_ID + "=" + ContentUris.parseId(uri));
                break;
            case URI_MATCHER_SCRIPTURE:
                builder.setTables(Core.TABLE_SCRIPTURE);
                builder.setProjectionMap(gScriptureProjectionMap);
                break;
            case URI_MATCHER_SCRIPTURE_ID:
                builder.setTables(Core.TABLE_SCRIPTURE);
                builder.setProjectionMap(gScriptureProjectionMap);
                builder.appendWhere(Core.FIELD_ID + "=" + ContentUris.parseId(uri));
                break;
            case URI_MATCHER_SPEAKER:
                builder.setTables(Core.TABLE_SPEAKER);
                builder.setProjectionMap(gSpeakerProjectionMap);
                break;
            case URI_MATCHER_SPEAKER_ID:
                builder.setTables(Core.TABLE_SPEAKER);
                builder.setProjectionMap(gSpeakerProjectionMap);
                builder.appendWhere(Core.FIELD_ID + "=" + ContentUris.parseId(uri));
                break;
            case URI_MATCHER_STPJS_PAGE:
                builder.setTables(Core.TABLE_STPJS_PAGE);
                builder.setProjectionMap(gStpjsPageProjectionMap);
                break;
            case URI_MATCHER_STPJS_PAGE_ID:
                builder.setTables(Core.TABLE_STPJS_PAGE);
                builder.setProjectionMap(gStpjsPageProjectionMap);
                builder.appendWhere(Core.FIELD_TALK_ID + "=" + ContentUris.parseId(uri));
                break;
            case URI_MATCHER_TALK:
                builder.setTables(Core.TABLE_TALK);
                builder.setProjectionMap(gTalkProjectionMap);
                break;
            case URI_MATCHER_TALK_ID:
                builder.setTables(Core.TABLE_TALK);
                builder.setProjectionMap(gTalkProjectionMap);
                builder.appendWhere(Core.FIELD_ID + "=" + ContentUris.parseId(uri));
                break;
            case URI_MATCHER_TALK_BODY:
                builder.setTables(Core.TABLE_TALK_BODY);
                builder.setProjectionMap(gTalkBodyProjectionMap);
                break;
            case URI_MATCHER_TALK_BODY_ID:
                builder.setTables(Core.TABLE_TALK_BODY);
                builder.setProjectionMap(gTalkBodyProjectionMap);
                builder.appendWhere(Core.FIELD_TALK_ID + "=" + ContentUris.parseId(uri));
                break;
            case URI_MATCHER_BOOKMARK:
                builder.setTables(Core.TABLE_BOOKMARK);
                builder.setProjectionMap(gBookmarksProjectionMap);
                break;
            case URI_MATCHER_BOOKMARK_ID:
                builder.setTables(Core.TABLE_BOOKMARK);
                builder.setProjectionMap(gBookmarksProjectionMap);
                builder.appendWhere(Core.FIELD_ID + "=" + ContentUris.parseId(uri));
                break;
            case URI_MATCHER_HISTORY:
                builder.setTables(Core.TABLE_HISTORY);
                builder.setProjectionMap(gHistoryProjectionMap);
                break;
            case URI_MATCHER_HISTORY_ID:
                builder.setTables(Core.TABLE_HISTORY);
                builder.setProjectionMap(gHistoryProjectionMap);
                builder.appendWhere(Core.FIELD_ID + "=" + ContentUris.parseId(uri));
                break;
            // Reaching here means the code has no table, for example citation1 or a TOC topic. The
            // message comes from the localized resource when a Context is available and from a
            // fixed English text otherwise; the same two-way message pattern repeats in each
            // switch of this class.
            default:
                Context context = getContext();
                if (context != null) {
                    throw new IllegalArgumentException(context.getString(R.string.content_error_uri) + " " + uri);
                } else {
                    throw new IllegalArgumentException("Invalid URI: " + uri);
                }
        }
        return builder;
    }


    // Core and content databases are opened lazily; the user database comes from its helper.
    private SQLiteDatabase dbForUri(Uri uri) {
        // Every core code shares one handle and every content code another, each opened read-write
        // the first time it is needed and then kept for the instance; the user database is taken
        // from the helper on each call. An unmatched URI throws before any database is opened.
        switch (sUriMatcher.match(uri)) {
            case URI_MATCHER_BOOK_ID:
            case URI_MATCHER_BOOK:
            case URI_MATCHER_CITATION_ID:
            case URI_MATCHER_CITATION:
            case URI_MATCHER_CITATION1:
            case URI_MATCHER_CITATION2:
            case URI_MATCHER_CITATION3:
            case URI_MATCHER_CITATION5:
            case URI_MATCHER_CONF_SESSION_ID:
            case URI_MATCHER_CONF_SESSION:
            case URI_MATCHER_CONFERENCE_ID:
            case URI_MATCHER_CONFERENCE:
            case URI_MATCHER_CONFERENCE_TALK_ID:
            case URI_MATCHER_CONFERENCE_TALK:
            case URI_MATCHER_JDALSO_ID:
            case URI_MATCHER_JDALSO:
            case URI_MATCHER_JDCITE_ID:
            case URI_MATCHER_JDCITE:
            case URI_MATCHER_JDTOPIC_ID:
            case URI_MATCHER_JDTOPIC:
            case URI_MATCHER_JDTOPIC1:
            case URI_MATCHER_JOD_DISCOURSE_ID:
            case URI_MATCHER_JOD_DISCOURSE:
            case URI_MATCHER_NEXT_CHAPTER_ID:
            case URI_MATCHER_NEXT_CHAPTER:
            case URI_MATCHER_NEXT_TALK_ID:
            case URI_MATCHER_NEXT_TALK:
            case URI_MATCHER_SCRIPTURE_ID:
            case URI_MATCHER_SCRIPTURE:
            case URI_MATCHER_SPEAKER_ID:
            case URI_MATCHER_SPEAKER:
            case URI_MATCHER_STPJS_PAGE_ID:
            case URI_MATCHER_STPJS_PAGE:
            case URI_MATCHER_TALK_ID:
            case URI_MATCHER_TALK:
            case URI_MATCHER_TOC_GC1:
            case URI_MATCHER_TOC_GC2:
            case URI_MATCHER_TOC_JD1:
            case URI_MATCHER_TOC_JD2:
            case URI_MATCHER_JDINDEX:
            case URI_MATCHER_TALK_HISTORY:
                // ensureInitialized must run first because the file fields are null until then. If
                // the file cannot be opened, the SQLiteException reaches the caller and
                // mCitationsDb stays null, so the next call tries again.
                if (mCitationsDb == null) {
                    ensureInitialized(getContext());
                    mCitationsDb = SQLiteDatabase.openDatabase(sCoreDatabaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                }
                return mCitationsDb;
            // Talk bodies are the only data in the content database, so only these two codes open
            // it.
            case URI_MATCHER_TALK_BODY_ID:
            case URI_MATCHER_TALK_BODY:
                if (mContentDb == null) {
                    ensureInitialized(getContext());
                    mContentDb = SQLiteDatabase.openDatabase(sContentDatabaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                }
                return mContentDb;
            case URI_MATCHER_BOOKMARK_ID:
            case URI_MATCHER_BOOKMARK:
            case URI_MATCHER_HISTORY_ID:
            case URI_MATCHER_HISTORY:
            case URI_MATCHER_QUERIES:
                // getWritableDatabase runs UserDatabaseHelper.onCreate or onUpgrade when the
                // stored version differs from USER_DATABASE_VERSION, and returns the same open
                // database on later calls.
                return mUserDatabaseHelper.getWritableDatabase();

            // These raw-query codes also read the core database; the branch repeats the lazy open
            // above and returns the same shared handle.
            case URI_MATCHER_SPEAKERS:
            case URI_MATCHER_TALK_DESCRIPTION1:
            case URI_MATCHER_TALK_DESCRIPTION2:
            case URI_MATCHER_SCRIPTURE1:
                if (mCitationsDb == null) {
                    ensureInitialized(getContext());
                    mCitationsDb = SQLiteDatabase.openDatabase(sCoreDatabaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                }
                return mCitationsDb;
            default:
                Context context = getContext();
                if (context != null) {
                    throw new IllegalArgumentException(context.getString(R.string.content_error_uri) + " " + uri);
                } else {
                    throw new IllegalArgumentException("Invalid URI: " + uri);
                }
        }
    }


    // =======================
    // ContentProvider methods
    // =======================


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A delete is a modify with null values, which modify takes as the signal to delete rather
        // than update; only bookmark, history and queries URIs are accepted, and any other URI
        // throws IllegalArgumentException.
        return modify(uri, null, selection, selectionArgs);
    }


    /*
     * When an app requests a content type, it uses the return value of getType(Uri). The dir type
     * signals to the app that this URI may contain a list of items (more than one). The item type
     * signals to the app that this URI refers to a single item.
     */
    @Override
    public String getType(Uri uri) {
        // Each code maps to one fixed MIME string. Single-row URIs such as book/7 return the item
        // form, while citation, JOD discourse, next chapter and next talk return the dir form for
        // both their topic and ID URIs. A URI that matches nothing throws instead of returning
        // null.
        switch (sUriMatcher.match(uri)) {
            case URI_MATCHER_BOOK:
                return "vnd.android.cursor.dir/vnd.ldssci.book";
            case URI_MATCHER_BOOK_ID:
                return "vnd.android.cursor.item/vnd.ldssci.book";
            case URI_MATCHER_CITATION:
            case URI_MATCHER_CITATION_ID:
                return "vnd.android.cursor.dir/vnd.ldssci.citation";
            case URI_MATCHER_CITATION1:
                return "vnd.android.cursor.dir/vnd.ldssci.citation1";
            case URI_MATCHER_CITATION2:
                return "vnd.android.cursor.dir/vnd.ldssci.citation2";
            case URI_MATCHER_CITATION3:
                return "vnd.android.cursor.dir/vnd.ldssci.cite_count1";
            case URI_MATCHER_CITATION5:
                return "vnd.android.cursor.dir/vnd.ldssci.cite_count3";
            case URI_MATCHER_CONF_SESSION:
                return "vnd.android.cursor.dir/vnd.ldssci.conf_session";
            case URI_MATCHER_CONF_SESSION_ID:
                return "vnd.android.cursor.item/vnd.ldssci.conf_session";
            case URI_MATCHER_CONFERENCE:
                return "vnd.android.cursor.dir/vnd.ldssci.conference";
            case URI_MATCHER_CONFERENCE_ID:
                return "vnd.android.cursor.item/vnd.ldssci.conference";
            case URI_MATCHER_CONFERENCE_TALK:
                return "vnd.android.cursor.dir/vnd.ldssci.conference_talk";
            case URI_MATCHER_CONFERENCE_TALK_ID:
                return "vnd.android.cursor.item/vnd.ldssci.conference_talk";
            case URI_MATCHER_JDALSO:
                return "vnd.android.cursor.dir/vnd.ldssci.jdalso";
            case URI_MATCHER_JDALSO_ID:
                return "vnd.android.cursor.item/vnd.ldssci.jdalso";
            case URI_MATCHER_JDCITE:
                return "vnd.android.cursor.dir/vnd.ldssci.jdcite";
            case URI_MATCHER_JDCITE_ID:
                return "vnd.android.cursor.item/vnd.ldssci.jdcite";
            case URI_MATCHER_JDINDEX:
                return "vnd.android.cursor.item/vnd.ldssci.jdindex";
            case URI_MATCHER_JDTOPIC:
                return "vnd.android.cursor.dir/vnd.ldssci.jdtopic";
            case URI_MATCHER_JDTOPIC1:
                return "vnd.android.cursor.dir/vnd.ldssci.jdtopic1";
            case URI_MATCHER_JDTOPIC_ID:
                return "vnd.android.cursor.item/vnd.ldssci.jdtopic";
            case URI_MATCHER_JOD_DISCOURSE:
            case URI_MATCHER_JOD_DISCOURSE_ID:
                return "vnd.android.cursor.dir/vnd.ldssci.jod_discourse";
            case URI_MATCHER_NEXT_CHAPTER:
            case URI_MATCHER_NEXT_CHAPTER_ID:
                return "vnd.android.cursor.dir/vnd.ldssci.next_chapter";
            case URI_MATCHER_NEXT_TALK:
            case URI_MATCHER_NEXT_TALK_ID:
                return "vnd.android.cursor.dir/vnd.ldssci.next_talk";
            case URI_MATCHER_SCRIPTURE:
                return "vnd.android.cursor.dir/vnd.ldssci.scripture";
            case URI_MATCHER_SCRIPTURE_ID:
                return "vnd.android.cursor.item/vnd.ldssci.scripture";
            case URI_MATCHER_SPEAKER:
                return "vnd.android.cursor.dir/vnd.ldssci.speaker";
            case URI_MATCHER_SPEAKER_ID:
                return "vnd.android.cursor.item/vnd.ldssci.speaker";
            case URI_MATCHER_STPJS_PAGE:
                return "vnd.android.cursor.dir/vnd.ldssci.stpjs_page";
            case URI_MATCHER_STPJS_PAGE_ID:
                return "vnd.android.cursor.item/vnd.ldssci.stpjs_page";
            case URI_MATCHER_TALK:
                return "vnd.android.cursor.dir/vnd.ldssci.talk";
            case URI_MATCHER_TALK_ID:
                return "vnd.android.cursor.item/vnd.ldssci.talk";
            case URI_MATCHER_TALK_BODY:
                return "vnd.android.cursor.dir/vnd.ldssci.talkbody";
            case URI_MATCHER_TALK_BODY_ID:
                return "vnd.android.cursor.item/vnd.ldssci.talkbody";
            case URI_MATCHER_TOC_GC1:
                return "vnd.android.cursor.dir/vnd.ldssci.toc_gc1";
            case URI_MATCHER_TOC_GC2:
                return "vnd.android.cursor.dir/vnd.ldssci.toc_gc2";
            case URI_MATCHER_TOC_JD1:
                return "vnd.android.cursor.dir/vnd.ldssci.toc_jd1";
            case URI_MATCHER_TOC_JD2:
                return "vnd.android.cursor.dir/vnd.ldssci.toc_jd2";
            case URI_MATCHER_BOOKMARK:
                return "vnd.android.cursor.dir/vnd.ldssci.bookmark";
            case URI_MATCHER_BOOKMARK_ID:
                return "vnd.android.cursor.item/vnd.ldssci.bookmark";
            case URI_MATCHER_HISTORY:
                return "vnd.android.cursor.dir/vnd.ldssci.history";
            case URI_MATCHER_HISTORY_ID:
                return "vnd.android.cursor.item/vnd.ldssci.history";
            case URI_MATCHER_TALK_HISTORY:
                return "vnd.android.cursor.dir/vnd.ldssci.talk_history";
            case URI_MATCHER_SPEAKERS:
                return "vnd.android.cursor.dir/vnd.ldssci.speakers";
            case URI_MATCHER_TALK_DESCRIPTION1:
                return "vnd.android.cursor.dir/vnd.ldssci.talk1";
            case URI_MATCHER_TALK_DESCRIPTION2:
                return "vnd.android.cursor.dir/vnd.ldssci.talk2";
            case URI_MATCHER_SCRIPTURE1:
                return "vnd.android.cursor.dir/vnd.ldssci.scripture1";
            default:
                Context context = getContext();
                if (context != null) {
                    throw new IllegalArgumentException(context.getString(R.string.content_error_uri) + " " + uri);
                } else {
                    throw new IllegalArgumentException("Invalid URI: " + uri);
                }
        }
    }


    /*
     * This only allows inserts into the user data area.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Null values are rejected at once with IllegalArgumentException instead of reaching
        // SQLiteDatabase.insert.
        if (values == null) {
            Context context = getContext();
            if (context != null) {
                throw new IllegalArgumentException(context.getString(R.string.content_error_insert_values));
            } else {
                throw new IllegalArgumentException("Invalid values for insert: null");
            }
        }

        // Only the three user topics get a table name. A URI that matches nothing (-1) is reported
        // as invalid, while any recognized core or content URI, and the ID forms of bookmarks and
        // history, is refused as read-only, so no core or content table can be written through
        // insert.
        int matcherCode = sUriMatcher.match(uri);
        String tableName;
        switch (matcherCode) {
            case URI_MATCHER_BOOKMARK:
                tableName = Core.TABLE_BOOKMARK;
                break;
            case URI_MATCHER_HISTORY:
                tableName = Core.TABLE_HISTORY;
                break;
            case URI_MATCHER_QUERIES:
                tableName = Core.TABLE_QUERIES;
                break;
            case -1:
                Context context = getContext();
                if (context != null) {
                    throw new IllegalArgumentException(context.getString(R.string.content_error_uri) + " " + uri);
                } else {
                    throw new IllegalArgumentException("Invalid URI: " + uri);
                }

            default:
                context = getContext();
                if (context != null) {
                    throw new IllegalArgumentException(context.getString(R.string.content_error_modify_uri));
                } else {
                    throw new IllegalArgumentException("Unable to modify read-only database: " + uri);
                }
        }

        SQLiteDatabase db = dbForUri(uri);

        // Maintain the max size of the history database.
        if (matcherCode == URI_MATCHER_HISTORY) {
            // Before inserting, all but the MAX_HISTORY_ITEMS-1 most recently viewed rows are
            // deleted, so after the insert the table holds at most MAX_HISTORY_ITEMS. With 100
            // rows stored, LIMIT 99 keeps the newest 99, one row goes, and the new row brings the
            // count back to 100; with 40 rows nothing is deleted.
            String[] args = { String.valueOf(MAX_HISTORY_ITEMS-1) };
            db.delete(Core.TABLE_HISTORY, "ID NOT IN (SELECT " + Core.FIELD_ID + " FROM " + Core.TABLE_HISTORY + " ORDER BY " + Core.FIELD_VIEWED + " DESC LIMIT ?)", args);
        }

        // SQLiteDatabase.insert returns the new row ID, or -1 when the insert fails, for example
        // on a NOT NULL column given null; only a positive ID produces a returned URI such as
        // bookmarks/33 and a change notification on it.
        long id = db.insert(tableName, null, values);
        if (id > 0) {
            Uri returnedUri = ContentUris.withAppendedId(uri, id);
            Context context = getContext();
            if (context != null) context.getContentResolver().notifyChange(returnedUri,
                                                                           null);
            return returnedUri;
        }

        // A failed insert is reported only through this null; no exception reaches the caller.
        return null;
    }


    /**
     * Shared body of update and delete, told apart by values being null (delete) or not (update).
     * An ID URI narrows the caller's selection to that row, and the count of affected rows is
     * returned after a change notification on the original URI.
     */
    private int modify(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName;
        boolean isId;

        switch (sUriMatcher.match(uri)) {
            case URI_MATCHER_BOOKMARK:
                isId = false;
                tableName = Core.TABLE_BOOKMARK;
                break;
            case URI_MATCHER_BOOKMARK_ID:
                isId = true;
                tableName = Core.TABLE_BOOKMARK;
                break;
            case URI_MATCHER_HISTORY:
                isId = false;
                tableName = Core.TABLE_HISTORY;
                break;
            case URI_MATCHER_HISTORY_ID:
                isId = true;
                tableName = Core.TABLE_HISTORY;
                break;
            case URI_MATCHER_QUERIES:
                isId = false;
                tableName = Core.TABLE_QUERIES;
                break;
            default:
                Context context = getContext();
                if (context != null) {
                    throw new IllegalArgumentException(context.getString(R.string.content_error_modify_uri) + " " + uri);
                } else {
                    throw new IllegalArgumentException("Unable to modify read-only database: " + uri);
                }
        }

        String query;

        // The ID condition comes first and the caller's selection is wrapped in parentheses, so
        // its OR terms cannot reach past the ID restriction. For bookmarks/33 with selection
        // "label=?" and args {"x"}, the WHERE becomes "ID=? AND (label=?)" with args {"33", "x"}.
        if (isId) {
            query = Core.FIELD_ID + "=?" + (TextUtils.isEmpty(selection) ? "" : " AND ("
                                                + selection + ')');
            // Segment 0 is the topic and segment 1 the numeric part, which the matcher has already
            // required to be a number.
            String id = uri.getPathSegments().get(1);
            // The ID goes at index 0 so it binds to the leading "ID=?", and the caller's arguments
            // shift up by one to line up with the placeholders inside the wrapped selection.
            if (selectionArgs != null) {
                int argCount = 1 + selectionArgs.length;
                String[] allArgs = new String[argCount];
                allArgs[0] = id;
                System.arraycopy(selectionArgs, 0, allArgs, 1, selectionArgs.length);
                selectionArgs = allArgs;
            } else {
                selectionArgs = new String[1];
                selectionArgs[0] = id;
            }
        } else {
            // For topic URIs the selection passes through unchanged, so a null selection affects
            // every row of the table.
            query = selection;
        }

        // Fetched after the table check, so an unsupported URI throws before any database is
        // opened.
        SQLiteDatabase db = dbForUri(uri);

        int count;
        if (values == null) {
            count = db.delete(tableName, query, selectionArgs);
        } else {
            count = db.update(tableName, values, query, selectionArgs);
        }

        Context context = getContext();
        // Observers of the URI are notified even when zero rows changed.
        if (context != null) context.getContentResolver().notifyChange(uri, null);
        return count;

    }


    @Override
    public boolean onCreate() {
        // The helper constructor only records the name and version; the user database file is
        // created or upgraded later, on the first getWritableDatabase call in dbForUri, and the
        // core and content databases are not touched here. Returning false tells the system the
        // provider failed to start.
        try {
            mUserDatabaseHelper = new UserDatabaseHelper(getContext());
            return true;
        } catch (SQLiteException e) {
            Log.e(TAG, "Unable to create user database helper", e);
        }
        return false;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Any RuntimeException thrown while choosing the database or running the query, such as an
        // unknown URI, a missing or malformed selection argument or an unopenable database file,
        // is logged and becomes a null cursor, so callers must check for null rather than catch.
        Cursor cursor = null;
        try {
            // dbForUri runs before the switch, so an unknown URI throws here and, through the
            // catch below, returns null.
            SQLiteDatabase db = dbForUri(uri);
            Context context = getContext();
            if (context == null) {
                throw new RuntimeException("Context is null");
            }

            switch (sUriMatcher.match(uri)) {

                case URI_MATCHER_CITATION1:
                    // The caller's selection text is formatted into the resource template as SQL,
                    // and selectionArgs bind whatever ? placeholders the resulting statement
                    // contains.
                    cursor = db.rawQuery(context.getString(R.string.query_citation1, selection),
                                         selectionArgs);
                    break;

                case URI_MATCHER_CITATION2:
                    // selectionArgs carries positional values rather than bindings: volume, then
                    // optional chapter, verses and a flag. Missing trailing entries default to
                    // chapter 0, no verses and false. For {"2", "5"} the clause covers volume 2,
                    // chapter 5 without verses; for {"2"} it covers the whole volume.
                    int volume = Integer.parseInt(selectionArgs[0]);
                    int chapter = (selectionArgs.length > 1) ? Integer.parseInt(selectionArgs[1]) : 0;
                    String verses = (selectionArgs.length > 2) ? selectionArgs[2] : null;
                    // Only the exact string "true" sets the flag; "TRUE" or "1" leave it false.
                    boolean convertToHebrew = (selectionArgs.length > 3) ?
                                                                   selectionArgs[3].equals("true") : false;
                    // Note that the where clause is NOT a variable, but a literal bit of
                    // SQL code which is inserted into the SQL code template three times.
                    String whereClause =
                            whereClauseForVolume(context, volume, chapter, verses, convertToHebrew);
                    // Volume and chapter are already ints and the verses are quoted in
                    // whereClauseForVolume, so the query has no bindings and null is passed.
                    cursor = db.rawQuery(context.getString(R.string.query_citation2,
                                                           whereClause, whereClause, whereClause),
                                         null);
                    break;

                case URI_MATCHER_CITATION3:
                    // For this and the other count, index and TOC templates that take arguments,
                    // the SQL comes entirely from a string resource; the caller's selection is
                    // ignored and only selectionArgs are bound.
                    cursor = db.rawQuery(context.getString(R.string.query_citation3),
                                         selectionArgs);
                    break;

                case URI_MATCHER_CITATION5:
                    cursor = db.rawQuery(context.getString(R.string.query_citation5),
                                         selectionArgs);
                    break;

                case URI_MATCHER_JDINDEX:
                    cursor = db.rawQuery(context.getString(R.string.query_jdindex),
                                         selectionArgs);
                    break;

                // The JD topic list takes no parameters, so any selection or arguments the caller
                // passes are ignored.
                case URI_MATCHER_JDTOPIC1:
                    cursor = db.rawQuery(context.getString(R.string.query_jdtopic1),
                                         null);
                    break;

                case URI_MATCHER_TOC_GC1:
                    // The two localized month strings are formatted into the TOC template as
                    // literal text, so the query itself needs no bound arguments.
                    String aprilFlagMask = context.getString(R.string.april);
                    String octoberFlagMask = context.getString(R.string.october);
                    String query = context.getString(R.string.query_toc_gc1, aprilFlagMask, octoberFlagMask);
                    cursor = db.rawQuery(query, null);
                    break;

                case URI_MATCHER_TOC_GC2:
                    cursor = db.rawQuery(context.getString(R.string.query_toc_gc2), selectionArgs);
                    break;

                case URI_MATCHER_TOC_JD1:
                    cursor = db.rawQuery(context.getString(R.string.query_toc_jd1), null);
                    break;

                case URI_MATCHER_TOC_JD2:
                    cursor = db.rawQuery(context.getString(R.string.query_toc_jd2), selectionArgs);
                    break;

                case URI_MATCHER_TALK_HISTORY:
                    cursor = db.rawQuery(context.getString(R.string.query_talk_history),
                                                        new String[] {selectionArgs[0],selectionArgs[0],selectionArgs[0]});
                    break;

                case URI_MATCHER_SPEAKERS:
                    // The caller's arguments are ignored; the localized "any" label is bound as
                    // the single parameter of the speakers template.
                    String anyPlaceholder = getContext().getString(R.string.search_any);
                    cursor = db.rawQuery(context.getString(R.string.query_speakers), new String[] { anyPlaceholder });
                    break;

                case URI_MATCHER_TALK_DESCRIPTION1:
                    cursor = db.rawQuery(context.getString(R.string.query_talk_description1), selectionArgs);
                    break;

                case URI_MATCHER_TALK_DESCRIPTION2:
                    cursor = db.rawQuery(context.getString(R.string.query_talk_description2), selectionArgs);
                    break;

                case URI_MATCHER_SCRIPTURE1:
                    // Four positional values are required: book ID, chapter, verse and flag text.
                    // With fewer the method returns null directly, and a null array throws and
                    // also ends in null through the catch.
                    if (selectionArgs.length < 4) return null;
                    // integerArgument rejects non-numeric text with NumberFormatException and
                    // normalizes forms like " 07" to "7", so the book ID compared in the switch
                    // below and formatted into the SQL is a plain integer string.
                    String aBookId = integerArgument(selectionArgs[0]);
                    String aChapterId = selectionArgs[1];
                    String aVerseId = selectionArgs[2];
                    String fullVerseId;
                    // The flag text is matched exactly and case-sensitively; any value other than
                    // "JST", "TJS" or "H" keeps the default suffix.
                    String aFlagText = selectionArgs[3];
                    String query1;

                    // textSuffixId holds resource text, not an ID, and only the full-citation
                    // branch below puts it into the query.
                    String textSuffixId = context.getString(R.string.query_scripture_default_flag);

                    switch (aFlagText) {
                        case "JST":
                        case "TJS":
                            textSuffixId = context.getString(R.string.query_scripture_flag_jst);
                            break;
                        case "H":
                            textSuffixId = context.getString(R.string.query_scripture_flag_headnote);
                            break;
                    }
                    // The book ID selects whether the query covers the whole book,
                    // the book and chapter, or the full citation.

                    switch (aBookId) {
                        // For these book IDs only the book is formatted into the query; chapter,
                        // verse and flag are ignored.
                        case "301":
                        case "201":
                        case "202":
                        case "203":
                        case "204":
                            query1 = context.getString(R.string.query_scripture_book, aBookId);
                            break;
                        // For these book IDs the chapter is used too, after the same integer
                        // normalization, while verse and flag are ignored.
                        case "303":
                        case "403":
                            query1 = context.getString(R.string.query_scripture_book_chapter, aBookId, integerArgument(aChapterId));
                            break;
                        default:
                            // A verse of 0 picks the no-verse fragment; any other verse fills the
                            // verse fragment with the normalized number. For {"7", "3", "05",
                            // "H"}, book 7 reaches this branch, the verse becomes "5" and the
                            // headnote suffix is added.
                            String verseId = integerArgument(aVerseId);
                            fullVerseId = verseId.equals("0") ?
                                    context.getString(R.string.query_scripture_no_verse) :
                                    context.getString(R.string.query_scripture_verse, verseId);
                            query1 = context.getString(R.string.query_scripture_book_chapter_verse, aBookId, integerArgument(aChapterId), fullVerseId, textSuffixId);
                            break;
                    }
                    // Every value in query1 is already an integer string or resource text, so no
                    // arguments are bound.
                    cursor = db.rawQuery(query1, null);

                    break;
                default:
                    // If the query does not use one of the special cases listed above,
                    // it is built from the table and projection map for the URI.

                    String groupBy;

                    // A sortOrder beginning with "GROUP BY " carries a grouping instead of an
                    // ordering: "GROUP BY BookID" becomes groupBy "BookID" with no ORDER BY. The
                    // prefix must match exactly, upper case and trailing space included, or the
                    // whole string is used as the ordering.
                    if (!TextUtils.isEmpty(sortOrder) &&
                            sortOrder.startsWith(GROUP_BY)) {
                        groupBy = sortOrder.substring(GROUP_BY.length()); // Remove GroupBy marker.
                        sortOrder = null; // Not valid for default query.
                    } else {
                        groupBy = null;
                    }

                    // The code is matched again to choose the table and projection map, and the
                    // caller's projection is checked against that map; an empty sort order adds no
                    // ORDER BY clause. Codes with no table in buildQuery throw here and end in
                    // null.
                    cursor = buildQuery(uri, sUriMatcher.match(uri)).query(db, projection, selection, selectionArgs, groupBy, null, TextUtils.isEmpty(sortOrder) ? "" : sortOrder);
            }
        } catch (RuntimeException e) {
            // The exception is only logged, and null is returned to the caller.
            Log.e(TAG, "Error in CitationsProvider.query()", e);
        }
        // Null here covers an unknown URI, bad arguments, a failed open and too few scripture
        // arguments alike.
        return cursor;
    }


    // Normalizes a numeric query argument so that only its integer value reaches the SQL text.
    private static String integerArgument(String value) {
        // Trims, parses and reprints the value, so " 012 " becomes "12" and "-0" becomes "0"; null
        // or non-integer text throws, which query catches. The result holds only an optional minus
        // sign and digits.
        return String.valueOf(Integer.parseInt(value.trim()));
    }


    /**
     * Picks one of four localized WHERE templates by how much of the citation is given, stopping
     * at the first missing part: a chapter of 0 or less ignores the verses, and a null verse
     * string ignores the flag. For volume 1, chapter 2, verses "3-5" and false, the not-JST
     * template receives 1, 2 and '3-5'.
     */
    private String whereClauseForVolume(Context context, int volume, int chapter, String verses, boolean convertToHebrew) {
        String whereClause;

        if (chapter <= 0) {
            whereClause = context.getString(R.string.where_no_chapters, volume);
        } else if (verses == null) {
            whereClause = context.getString(R.string.where_no_verses, volume, chapter);
        } else {
            // sqlEscapeString wraps the text in single quotes and doubles any quote inside it, so
            // the verses enter the SQL as one string literal; the templates receive the quoted
            // form, quotes included.
            String sanitizedVerse = DatabaseUtils.sqlEscapeString(verses);
            if (convertToHebrew)
                whereClause = context.getString(R.string.where_verses_is_jst, volume, chapter, sanitizedVerse);
            else
                whereClause = context.getString(R.string.where_verses_not_jst, volume, chapter, sanitizedVerse);
        }
        return whereClause;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Same path as delete; non-null values make modify update instead of delete, and only
        // user-table URIs are accepted.
        return modify(uri, values, selection, selectionArgs);
    }


    // =====================
    // SQLiteOpenHelper code
    // =====================


    // Creates and upgrades the user database.
    private static class UserDatabaseHelper extends SQLiteOpenHelper {

        /**
         * Names the user database sci-user.db in the app's private database directory at
         * USER_DATABASE_VERSION; nothing is opened until getWritableDatabase is called.
         */
        UserDatabaseHelper(Context context) {
            super(context, USER_DATABASE_NAME, null, USER_DATABASE_VERSION);
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the schema at the current version in one step, so a fresh install never runs
            // onUpgrade; the bookmarks table already has the description column that onUpgrade
            // adds for older installs. Any change to these tables has to be made both here and as
            // a new step in onUpgrade.
            db.execSQL("CREATE TABLE " + Core.TABLE_BOOKMARK + " (" +
                            Core.FIELD_ID      + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            Core.FIELD_ITEM_ID + " INTEGER NOT NULL, " +
                            Core.FIELD_ITEM_TYPE + " TEXT NOT NULL, " +
                            Core.FIELD_LEGACY_LABEL + " TEXT NOT NULL, " +
                            Core.FIELD_LEGACY_DESCRIPTION + " TEXT NOT NULL DEFAULT '');"
            );

            // viewed holds the millisecond time set by addToHistory, which insert orders by to
            // keep only the newest rows.
            db.execSQL("CREATE TABLE " + Core.TABLE_HISTORY + " (" +
                            Core.FIELD_ID          + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            Core.FIELD_ITEM_ID     + " INTEGER NOT NULL, " +
                            Core.FIELD_ITEM_TYPE   + " TEXT NOT NULL, " +
                            Core.FIELD_LEGACY_LABEL       + " TEXT NOT NULL, " +
                            Core.FIELD_LEGACY_DESCRIPTION + " TEXT NOT NULL DEFAULT '', " +
                            Core.FIELD_VIEWED      + " INTEGER NOT NULL);"
            );

            // The name of the index is the name of the table combined with "Ix".
            db.execSQL("CREATE TABLE " + Core.TABLE_QUERIES + " (" +
                            Core.FIELD_ID          + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            Core.FIELD_QUERY       + " TEXT NOT NULL);"
            );
            // The index is named queriesIx, the table name plus "Ix" as noted above; onUpgrade
            // creates the same name, so the two must stay in step.
            db.execSQL("CREATE INDEX " + Core.TABLE_QUERIES + "Ix ON " + Core.TABLE_QUERIES + " (" + Core.FIELD_QUERY + ");");
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // For USER_DATABASE_VERSION 2
            if (oldVersion < 2) {
                // Steps run in order and each checks the version it starts from, so a version 1
                // database gets both steps and a version 2 database only the second. IF NOT EXISTS
                // lets the table step accept a queries table that is already present.
                db.execSQL("CREATE TABLE IF NOT EXISTS " + Core.TABLE_QUERIES + " (" +
                                Core.FIELD_ID    + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                Core.FIELD_QUERY + " TEXT NOT NULL);"
                );
                db.execSQL("CREATE INDEX " + Core.TABLE_QUERIES + "Ix on " + Core.TABLE_QUERIES + " (" + Core.FIELD_QUERY + ");");
                // Advancing oldVersion records that the database now has the version 2 schema
                // before the next check.
                oldVersion += 1; // Version 2
            }
            // For USER_DATABASE_VERSION 3
            if (oldVersion < 3) {
                // SQLite requires a NOT NULL column added with ALTER TABLE to carry a non-null
                // default, so existing bookmarks get an empty description.
                db.execSQL("ALTER TABLE " + Core.TABLE_BOOKMARK + " ADD COLUMN " + Core.FIELD_LEGACY_DESCRIPTION + " TEXT NOT NULL DEFAULT ''");
            }
        }
    }


    // ===================
    // UriMatcher Code
    // ===================


    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);


    /*
     *  There are two "kinds" of elements that can be referenced in a URI:
     *    Topic: something like "book", or "bookmarks"
     *    Item: something like "book/7" or "bookmarks/33"
     *  In this application, an "item" is represented by some numeric value a row ID.
     */

    static {
        // Add URI matchers that use specific topic types, like Book or Bookmarks.
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_BOOK,             URI_MATCHER_BOOK);
        // Each table topic is registered once bare and once with "/#", giving the pair of codes
        // that buildQuery and modify tell apart, as with book and book/7.
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_BOOK   + TOPIC_WITH_ID,          URI_MATCHER_BOOK_ID);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_CITATION,         URI_MATCHER_CITATION);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_CITATION + TOPIC_WITH_ID,        URI_MATCHER_CITATION_ID);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_CITATION1,        URI_MATCHER_CITATION1);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_CITATION2,        URI_MATCHER_CITATION2);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_CITATION3,        URI_MATCHER_CITATION3);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_CITATION5,        URI_MATCHER_CITATION5);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_CONF_SESSION,     URI_MATCHER_CONF_SESSION);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_CONF_SESSION + TOPIC_WITH_ID,    URI_MATCHER_CONF_SESSION_ID);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_CONFERENCE,       URI_MATCHER_CONFERENCE);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_CONFERENCE  + TOPIC_WITH_ID,     URI_MATCHER_CONFERENCE_ID);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_CONFERENCE_TALK,  URI_MATCHER_CONFERENCE_TALK);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_CONFERENCE_TALK    + TOPIC_WITH_ID,      URI_MATCHER_CONFERENCE_TALK_ID);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_JDALSO,           URI_MATCHER_JDALSO);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_JDALSO   + TOPIC_WITH_ID,        URI_MATCHER_JDALSO_ID);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_JDCITE,           URI_MATCHER_JDCITE);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_JDCITE   + TOPIC_WITH_ID,        URI_MATCHER_JDCITE_ID);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_JDINDEX,          URI_MATCHER_JDINDEX);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_JDTOPIC,          URI_MATCHER_JDTOPIC);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_JDTOPIC  + TOPIC_WITH_ID,        URI_MATCHER_JDTOPIC_ID);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_JDTOPIC1,         URI_MATCHER_JDTOPIC1);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_JOD_DISCOURSE,    URI_MATCHER_JOD_DISCOURSE);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_JOD_DISCOURSE    + TOPIC_WITH_ID,        URI_MATCHER_JOD_DISCOURSE_ID);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_NEXT_CHAPTER,     URI_MATCHER_NEXT_CHAPTER);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_NEXT_CHAPTER   + TOPIC_WITH_ID,        URI_MATCHER_NEXT_CHAPTER_ID);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_NEXT_TALK,        URI_MATCHER_NEXT_TALK);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_NEXT_TALK    + TOPIC_WITH_ID,        URI_MATCHER_NEXT_TALK_ID);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_SCRIPTURE,        URI_MATCHER_SCRIPTURE);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_SCRIPTURE    + TOPIC_WITH_ID,     URI_MATCHER_SCRIPTURE_ID);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_SPEAKER,          URI_MATCHER_SPEAKER);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_SPEAKER  + TOPIC_WITH_ID,        URI_MATCHER_SPEAKER_ID);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_STPJS_PAGE,       URI_MATCHER_STPJS_PAGE);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_STPJS_PAGE   + TOPIC_WITH_ID,    URI_MATCHER_STPJS_PAGE_ID);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_TALK,             URI_MATCHER_TALK);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_TALK  + TOPIC_WITH_ID,           URI_MATCHER_TALK_ID);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_TALK_BODY,        URI_MATCHER_TALK_BODY);
        sUriMatcher.addURI(AUTHORITY,                       TOPIC_TALK_BODY  + TOPIC_WITH_ID,      URI_MATCHER_TALK_BODY_ID);
        // These query-only topics have no ID form, so a URI such as conference1/3 matches nothing.
        sUriMatcher.addURI(AUTHORITY,       TOPIC_TOC_GC1,          URI_MATCHER_TOC_GC1);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_TOC_GC2,          URI_MATCHER_TOC_GC2);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_TOC_JD1,          URI_MATCHER_TOC_JD1);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_TOC_JD2,          URI_MATCHER_TOC_JD2);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_BOOKMARKS,        URI_MATCHER_BOOKMARK);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_BOOKMARKS  + TOPIC_WITH_ID,      URI_MATCHER_BOOKMARK_ID);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_HISTORY,          URI_MATCHER_HISTORY);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_HISTORY  + TOPIC_WITH_ID,        URI_MATCHER_HISTORY_ID);
        // talk_history is answered by raw SQL against the core database and has no ID form.
        sUriMatcher.addURI(AUTHORITY,       TOPIC_TALK_HISTORY,     URI_MATCHER_TALK_HISTORY);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_QUERIES,          URI_MATCHER_QUERIES);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_SPEAKERS,         URI_MATCHER_SPEAKERS);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_TALK_DESCRIPTION1,URI_MATCHER_TALK_DESCRIPTION1);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_TALK_DESCRIPTION2,URI_MATCHER_TALK_DESCRIPTION2);
        sUriMatcher.addURI(AUTHORITY,       TOPIC_SCRIPTURE1,       URI_MATCHER_SCRIPTURE1);
    }


    // A ProjectionMap describes how to translate names that the caller provides
    // as the return value of a query, into the SQL query which provides these values.

    private static final Map<String, String> gBookProjectionMap = new HashMap<>();
    /**
     * The maps must be declared before the static block below that fills them, since Java runs
     * static initializers in source order and rejects such a forward reference.
     */
    private static final Map<String, String> gCitationProjectionMap = new HashMap<>();
    private static final Map<String, String> gConfSessionProjectionMap = new HashMap<>();
    private static final Map<String, String> gConferenceProjectionMap = new HashMap<>();
    private static final Map<String, String> gConferenceTalkProjectionMap = new HashMap<>();
    private static final Map<String, String> gJdAlsoProjectionMap = new HashMap<>();
    private static final Map<String, String> gJdCiteProjectionMap = new HashMap<>();
    private static final Map<String, String> gJdTopicProjectionMap = new HashMap<>();
    private static final Map<String, String> gJodDiscourseProjectionMap = new HashMap<>();
    private static final Map<String, String> gNextChapterProjectionMap = new HashMap<>();
    private static final Map<String, String> gNextTalkProjectionMap = new HashMap<>();
    private static final Map<String, String> gScriptureProjectionMap = new HashMap<>();
    private static final Map<String, String> gSpeakerProjectionMap = new HashMap<>();
    private static final Map<String, String> gStpjsPageProjectionMap = new HashMap<>();
    private static final Map<String, String> gTalkProjectionMap = new HashMap<>();
    private static final Map<String, String> gTalkBodyProjectionMap = new HashMap<>();
    private static final Map<String, String> gBookmarksProjectionMap = new HashMap<>();
    private static final Map<String, String> gHistoryProjectionMap = new HashMap<>();


    static {
        /* A projection map supports the mapping of field names into other forms,
           such as aliasing a key column as "_id".
         */
        gBookProjectionMap.put(Core.FIELD_ID,              Core.FIELD_ID);
        // Identity entries expose a column under its own name; a column left out of a map cannot
        // be requested through buildQuery.
        gBookProjectionMap.put(Core.FIELD_ABBR,            Core.FIELD_ABBR);
        gBookProjectionMap.put(Core.FIELD_CITE_ABBR,       Core.FIELD_CITE_ABBR);
        gBookProjectionMap.put(Core.FIELD_FULL_NAME,       Core.FIELD_FULL_NAME);
        gBookProjectionMap.put(Core.FIELD_NUM_CHAPTERS,    Core.FIELD_NUM_CHAPTERS);
        gBookProjectionMap.put(Core.FIELD_URL_PATH,        Core.FIELD_URL_PATH);
        gBookProjectionMap.put(Core.FIELD_PARENT_BOOK_ID,  Core.FIELD_PARENT_BOOK_ID);
        gBookProjectionMap.put(Core.FIELD_WEB_TITLE,       Core.FIELD_WEB_TITLE);
        gBookProjectionMap.put(Core.FIELD_JST_TITLE,       Core.FIELD_JST_TITLE);
        gBookProjectionMap.put(Core.FIELD_TOC_NAME,        Core.FIELD_TOC_NAME);
        gBookProjectionMap.put(Core.FIELD_SUBDIV,          Core.FIELD_SUBDIV);
        gBookProjectionMap.put(Core.FIELD_BACK_NAME,       Core.FIELD_BACK_NAME);
        gBookProjectionMap.put(Core.FIELD_GRID_NAME,       Core.FIELD_GRID_NAME);
        gBookProjectionMap.put(Core.FIELD_CITEFULL,        Core.FIELD_CITEFULL);

        // CitationCount sits in the book map as well, so callers may name it in a book projection.
        gBookProjectionMap.put(Core.FIELD_CITATION_COUNT,  Core.FIELD_CITATION_COUNT);


        gCitationProjectionMap.put(Core.FIELD_ID,          Core.FIELD_ID);
        gCitationProjectionMap.put(Core.FIELD_TALK_ID,     Core.FIELD_TALK_ID);
        gCitationProjectionMap.put(Core.FIELD_BOOK_ID,     Core.FIELD_BOOK_ID);
        gCitationProjectionMap.put(Core.FIELD_CHAPTER,     Core.FIELD_CHAPTER);
        gCitationProjectionMap.put(Core.FIELD_VERSES,      Core.FIELD_VERSES);
        gCitationProjectionMap.put(Core.FIELD_FLAG,        Core.FIELD_FLAG);
        gCitationProjectionMap.put(Core.FIELD_MIN_VERSE,   Core.FIELD_MIN_VERSE);
        gCitationProjectionMap.put(Core.FIELD_MAX_VERSE,   Core.FIELD_MAX_VERSE);
        gCitationProjectionMap.put(Core.FIELD_PAGE,        Core.FIELD_PAGE);
        gCitationProjectionMap.put(Core.FIELD_VOLUME,      Core.FIELD_VOLUME);
        gCitationProjectionMap.put(Core.FIELD_COLUMN_AB,   Core.FIELD_COLUMN_AB);

        gConfSessionProjectionMap.put(Core.FIELD_ID,           Core.FIELD_ID);
        gConfSessionProjectionMap.put(Core.FIELD_DESCRIPTION,  Core.FIELD_DESCRIPTION);
        gConfSessionProjectionMap.put(Core.FIELD_ABBR,         Core.FIELD_ABBR);
        gConfSessionProjectionMap.put(Core.FIELD_DATE,         Core.FIELD_DATE);
        gConfSessionProjectionMap.put(Core.FIELD_SEQUENCE,     Core.FIELD_SEQUENCE);
        gConfSessionProjectionMap.put(Core.FIELD_CONFERENCE_ID,Core.FIELD_CONFERENCE_ID);

        gConferenceProjectionMap.put(Core.FIELD_ID,            Core.FIELD_ID);
        gConferenceProjectionMap.put(Core.FIELD_DESCRIPTION,   Core.FIELD_DESCRIPTION);
        gConferenceProjectionMap.put(Core.FIELD_ABBR,          Core.FIELD_ABBR);
        gConferenceProjectionMap.put(Core.FIELD_YEAR,          Core.FIELD_YEAR);
        gConferenceProjectionMap.put(Core.FIELD_ANNUAL,        Core.FIELD_ANNUAL);
        gConferenceProjectionMap.put(Core.FIELD_ISSUE_DATE,    Core.FIELD_ISSUE_DATE);

        gConferenceTalkProjectionMap.put(Core.FIELD_ID,            Core.FIELD_ID);
        gConferenceTalkProjectionMap.put(Core.FIELD_SESSION_ID,           Core.FIELD_SESSION_ID);
        gConferenceTalkProjectionMap.put(Core.FIELD_START_PAGE_NUM,       Core.FIELD_START_PAGE_NUM);
        gConferenceTalkProjectionMap.put(Core.FIELD_END_PAGE_NUM,         Core.FIELD_END_PAGE_NUM);
        gConferenceTalkProjectionMap.put(Core.FIELD_SEQUENCE,             Core.FIELD_SEQUENCE);

        gJdAlsoProjectionMap.put(Core.FIELD_ID,               Core.FIELD_ID);
        gJdAlsoProjectionMap.put(Core.FIELD_ALSO_TEXT,        Core.FIELD_ALSO_TEXT);
        gJdAlsoProjectionMap.put(Core.FIELD_JDTOPIC_ID,       Core.FIELD_JDTOPIC_ID);
        gJdAlsoProjectionMap.put(Core.FIELD_TARGET_JDTOPIC_ID,Core.FIELD_TARGET_JDTOPIC_ID);

        gJdCiteProjectionMap.put(Core.FIELD_ID,               Core.FIELD_ID);
        gJdCiteProjectionMap.put(Core.FIELD_JDTOPIC_ID,       Core.FIELD_JDTOPIC_ID);
        gJdCiteProjectionMap.put(Core.FIELD_SPEAKER_ID,       Core.FIELD_SPEAKER_ID);
        gJdCiteProjectionMap.put(Core.FIELD_PAGES,            Core.FIELD_PAGES);
        gJdCiteProjectionMap.put(Core.FIELD_TARGET_VOLUME,    Core.FIELD_TARGET_VOLUME);
        gJdCiteProjectionMap.put(Core.FIELD_TARGET_PAGE,      Core.FIELD_TARGET_PAGE);
        gJdCiteProjectionMap.put(Core.FIELD_TARGET_DISCOURSE, Core.FIELD_TARGET_DISCOURSE);

        gJdTopicProjectionMap.put(Core.FIELD_ID,              Core.FIELD_ID);
        gJdTopicProjectionMap.put(Core.FIELD_PARENT_ID,       Core.FIELD_PARENT_ID);
        gJdTopicProjectionMap.put(Core.FIELD_TOPIC_TEXT,      Core.FIELD_TOPIC_TEXT);
        gJdTopicProjectionMap.put(Core.FIELD_TARGET_ID,       Core.FIELD_TARGET_ID);
        gJdTopicProjectionMap.put(Core.FIELD_TARGET_TYPE,     Core.FIELD_TARGET_TYPE);

        // Keyed by TalkID but producing "TalkID AS _id", so a caller requesting TalkID gets a
        // column named _id, which Android cursor adapters expect; to read it back the caller looks
        // up "_id", not "TalkID".
        gJodDiscourseProjectionMap.put(Core.FIELD_TALK_ID,       Core.FIELD_TALK_ID + " AS " + Core.FIELD_DEFAULT_ID);
        gJodDiscourseProjectionMap.put(Core.FIELD_VOLUME,        Core.FIELD_VOLUME);
        gJodDiscourseProjectionMap.put(Core.FIELD_DISCOURSE,     Core.FIELD_DISCOURSE);
        gJodDiscourseProjectionMap.put(Core.FIELD_START_PAGE_NUM,Core.FIELD_START_PAGE_NUM);
        gJodDiscourseProjectionMap.put(Core.FIELD_END_PAGE_NUM,  Core.FIELD_END_PAGE_NUM);
        gJodDiscourseProjectionMap.put(Core.FIELD_PAGE_HEADER,   Core.FIELD_PAGE_HEADER);
        gJodDiscourseProjectionMap.put(Core.FIELD_TITLE_SORT,    Core.FIELD_TITLE_SORT);

        // Same aliasing for next-chapter rows, whose key column BookChapter comes back as _id.
        gNextChapterProjectionMap.put(Core.FIELD_BOOK_CHAPTER,       Core.FIELD_BOOK_CHAPTER + " AS " + Core.FIELD_DEFAULT_ID);
        gNextChapterProjectionMap.put(Core.FIELD_NEXT_BOOK_CHAPTER,  Core.FIELD_NEXT_BOOK_CHAPTER);
        gNextChapterProjectionMap.put(Core.FIELD_PREV_BOOK_CHAPTER,  Core.FIELD_PREV_BOOK_CHAPTER);

        gNextTalkProjectionMap.put(Core.FIELD_TALK_ID,               Core.FIELD_TALK_ID + " AS " + Core.FIELD_DEFAULT_ID);
        gNextTalkProjectionMap.put(Core.FIELD_NEXT_TALK_ID,          Core.FIELD_NEXT_TALK_ID);
        gNextTalkProjectionMap.put(Core.FIELD_PREV_TALK_ID,          Core.FIELD_PREV_TALK_ID);

        gScriptureProjectionMap.put(Core.FIELD_ID,              Core.FIELD_ID);
        gScriptureProjectionMap.put(Core.FIELD_BOOK_ID,         Core.FIELD_BOOK_ID);
        gScriptureProjectionMap.put(Core.FIELD_CHAPTER,         Core.FIELD_CHAPTER);
        gScriptureProjectionMap.put(Core.FIELD_VERSE,           Core.FIELD_VERSE);
        gScriptureProjectionMap.put(Core.FIELD_FLAG,            Core.FIELD_FLAG);
        gScriptureProjectionMap.put(Core.FIELD_TEXT,            Core.FIELD_TEXT);

        gSpeakerProjectionMap.put(Core.FIELD_ID,              Core.FIELD_ID);
        gSpeakerProjectionMap.put(Core.FIELD_GIVEN_NAMES,     Core.FIELD_GIVEN_NAMES);
        gSpeakerProjectionMap.put(Core.FIELD_LAST_NAMES,      Core.FIELD_LAST_NAMES);
        gSpeakerProjectionMap.put(Core.FIELD_ABBR,            Core.FIELD_ABBR);
        gSpeakerProjectionMap.put(Core.FIELD_INFO,            Core.FIELD_INFO);
        gSpeakerProjectionMap.put(Core.FIELD_NAME_SORT,       Core.FIELD_NAME_SORT);

        // STPJS page and, below, talk body rows use the same TalkID-to-_id alias, matching the
        // TalkID condition buildQuery adds for their ID URIs.
        gStpjsPageProjectionMap.put(Core.FIELD_TALK_ID,         Core.FIELD_TALK_ID + " AS " + Core.FIELD_DEFAULT_ID);
        gStpjsPageProjectionMap.put(Core.FIELD_PAGE,            Core.FIELD_PAGE);

        gTalkProjectionMap.put(Core.FIELD_ID,            Core.FIELD_ID);
        gTalkProjectionMap.put(Core.FIELD_CORPUS,        Core.FIELD_CORPUS);
        gTalkProjectionMap.put(Core.FIELD_URL,           Core.FIELD_URL);
        gTalkProjectionMap.put(Core.FIELD_TITLE,         Core.FIELD_TITLE);
        gTalkProjectionMap.put(Core.FIELD_DATE,          Core.FIELD_DATE);
        gTalkProjectionMap.put(Core.FIELD_SPEAKER_ID,    Core.FIELD_SPEAKER_ID);
        gTalkProjectionMap.put(Core.FIELD_LISTEN_URL,    Core.FIELD_LISTEN_URL);
        gTalkProjectionMap.put(Core.FIELD_WATCH_URL,     Core.FIELD_WATCH_URL);

        gTalkBodyProjectionMap.put(Core.FIELD_TALK_ID,       Core.FIELD_TALK_ID + " AS " + Core.FIELD_DEFAULT_ID);
        gTalkBodyProjectionMap.put(Core.FIELD_TEXT,          Core.FIELD_TEXT);

        // For bookmarks and history the key is "_id" itself, so callers such as addToHistory
        // request "_id" and receive the ID column under that name; a projection naming "ID" would
        // be rejected.
        gBookmarksProjectionMap.put(Core.FIELD_DEFAULT_ID,          Core.FIELD_ID + " AS " + Core.FIELD_DEFAULT_ID);
        gBookmarksProjectionMap.put(Core.FIELD_ITEM_ID,             Core.FIELD_ITEM_ID);
        gBookmarksProjectionMap.put(Core.FIELD_ITEM_TYPE,           Core.FIELD_ITEM_TYPE);
        gBookmarksProjectionMap.put(Core.FIELD_LEGACY_LABEL,    Core.FIELD_LEGACY_LABEL);
        gBookmarksProjectionMap.put(Core.FIELD_LEGACY_DESCRIPTION, Core.FIELD_LEGACY_DESCRIPTION);

        gHistoryProjectionMap.put(Core.FIELD_DEFAULT_ID,         Core.FIELD_ID + " AS " + Core.FIELD_DEFAULT_ID);
        gHistoryProjectionMap.put(Core.FIELD_ITEM_ID,            Core.FIELD_ITEM_ID);
        gHistoryProjectionMap.put(Core.FIELD_ITEM_TYPE,          Core.FIELD_ITEM_TYPE);
        gHistoryProjectionMap.put(Core.FIELD_LEGACY_LABEL,       Core.FIELD_LEGACY_LABEL);
        gHistoryProjectionMap.put(Core.FIELD_LEGACY_DESCRIPTION, Core.FIELD_LEGACY_DESCRIPTION);
        // viewed is exposed so callers can sort history by recency with a sortOrder such as
        // "viewed DESC".
        gHistoryProjectionMap.put(Core.FIELD_VIEWED,             Core.FIELD_VIEWED);
    }


}
