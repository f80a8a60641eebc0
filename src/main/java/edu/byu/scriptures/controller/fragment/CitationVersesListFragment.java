/*
 * Shows the citations for one scripture reference (a book, plus an optional chapter, verses and
 * flag) and opens the citing talk when a row is tapped. Parameters arrive through setArguments and
 * may be overwritten from saved state in onCreate and onActivityCreated. They then drive both the
 * title, built from ScriptureBookCache, and the query in onCreateLoader. The loader's cursor flows
 * through onLoadFinished into VersesAdapter, which stores each row's talk and citation ids as a
 * view tag for onListItemClick to parse. navigateToParent returns either to the book grid or to
 * the citation list for the same book and chapter, depending on PARAM_PARENT_IS_GRID.
 */
package edu.byu.scriptures.controller.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.model.Book;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.model.ScriptureBookCache;
import edu.byu.scriptures.util.AnalyticsManager;

import java.util.List;

public class CitationVersesListFragment extends RestartableListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Projection for the citation2 query; VersesAdapter reads TalkID, Citation, Title and _ID from
     * it by name, so each must stay listed here.
     */
    private static final String[] CITATION2_FIELDS = { BaseColumns._ID, "TalkID",
            "Citation", "Title" };

    /**
     * When a bundle carries this key, setArguments and both restore paths leave the book, chapter,
     * verses and flag fields untouched.
     */
    private static final String PARAM_CITATION_ID = "cvlf_i";
    public static final String PARAM_BOOK = "cvlf_b";
    public static final String PARAM_CHAPTER = "cvlf_c";
    public static final String PARAM_VERSES = "cvlf_v";
    public static final String PARAM_FLAG = "cvlf_f";
    public static final String PARAM_PARENT_IS_SYNC = "cvlf_ps";
    public static final String PARAM_PARENT_IS_GRID = "cvlf_pg";

    /**
     * Set in setArguments; chooses which screen navigateToParent opens.
     */
    private boolean mParentIsGrid;
    private boolean mParentIsSync;

    private SimpleCursorAdapter mAdapter;

    /**
     * Mirrors the display_counts preference, default true; onResume brings it up to date if the
     * preference changed while the fragment was paused.
     */
    private boolean mDisplayCounts;

    private String mParamCitationId;
    private String mParamBook;
    private String mParamChapter;
    private String mParamVerses;
    private String mParamFlag;

    @Override
    public boolean hasParent() {
        return true;
    }

    @Override
    public void navigateToParent() {
        if (mParentIsGrid) {
            getMainActivity().navigateToBookGrid(true, true);
        } else {
            getMainActivity().navigateToCitationList(mParamBook, mParamChapter, true, mParentIsSync);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoration is gated on the book key; each field falls back to its current value through
        // parameterIfNotNull, so fields missing from the bundle keep what setArguments set.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(PARAM_BOOK)) {
            mParamCitationId = parameterIfNotNull(savedInstanceState, PARAM_CITATION_ID, mParamCitationId);
            if (mParamCitationId == null) {
                mParamBook = parameterIfNotNull(savedInstanceState, PARAM_BOOK, mParamBook);
                mParamChapter = parameterIfNotNull(savedInstanceState, PARAM_CHAPTER, mParamChapter);
                mParamVerses = parameterIfNotNull(savedInstanceState, PARAM_VERSES, mParamVerses);
                mParamFlag = parameterIfNotNull(savedInstanceState, PARAM_FLAG, mParamFlag);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int backgroundColor = ContextCompat.getColor(getActivity(), R.color.light_background);
        getActivity().findViewById(android.R.id.list).setBackgroundColor(backgroundColor);
        if (mStandardEmptyView != null) {
            mStandardEmptyView.setBackgroundColor(backgroundColor);
        }
        setEmptyText(getString(R.string.loading));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        mDisplayCounts = preferences.getBoolean("display_counts", true);

        // Repeats the onCreate restoration for any non-null bundle, without the book-key check;
        // values already restored are simply applied again.
        if (savedInstanceState != null) {
            mParamCitationId = parameterIfNotNull(savedInstanceState, PARAM_CITATION_ID, mParamCitationId);
            if (mParamCitationId == null) {
                mParamBook = parameterIfNotNull(savedInstanceState, PARAM_BOOK, mParamBook);
                mParamChapter = parameterIfNotNull(savedInstanceState, PARAM_CHAPTER, mParamChapter);
                mParamVerses = parameterIfNotNull(savedInstanceState, PARAM_VERSES, mParamVerses);
                mParamFlag = parameterIfNotNull(savedInstanceState, PARAM_FLAG, mParamFlag);
            }
        }
        // Reports either the pipe-joined reference, e.g. "12|5|14-16|J", or the citation id alone.
        if (mParamCitationId == null) {
            AnalyticsManager.report("sci_verses", mParamBook + "|" + mParamChapter + "|" + mParamVerses + "|" + mParamFlag);
        } else {
            AnalyticsManager.report("sci_verses_cid", mParamCitationId);
        }

        List<Book> books = ScriptureBookCache.getSingleton((SciApplication)getActivity().getApplication(), getActivity()).books;
        // Requires mParamBook to hold a decimal integer; Integer.parseInt throws
        // NumberFormatException otherwise.
        int nBook = Integer.parseInt(mParamBook);

        // The title stays empty if no cached book has the id. Example: backName "Alma", chapter
        // "5", verses "14-16" and flag "j" give "Alma 5:14-16 (JST)"; a chapter of "0" or empty
        // omits the chapter, but verses are still appended when present.
        String title = "";
        for (Book book : books) {
            if (book.id != nBook) {
                continue;
            }

            title = book.backName;
            if (!TextUtils.isEmpty(mParamChapter) && (Integer.parseInt(mParamChapter) > 0)) {
                title += " " + mParamChapter;
            }
            if (!TextUtils.isEmpty(mParamVerses)) {
                title += ":" + mParamVerses;
            }
            if ((mParamFlag != null) && mParamFlag.equalsIgnoreCase("J")) {
                title += " (JST)";
            }
            break;
        }
        setTitle(title);

        // Citation and Title map to text1 and text2, though VersesAdapter.bindView sets both texts
        // itself.
        mAdapter = new VersesAdapter(getActivity(), new String[] { "Citation",
                "Title" }, new int[] { android.R.id.text1, android.R.id.text2 });

        setListAdapter(mAdapter);
        // Starts this loader, or reconnects to an existing one after a restart; results arrive
        // through onCreateLoader and onLoadFinished.
        getLoaderManager().initLoader(3, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The tag has the form "TalkID|_ID", as built in VersesAdapter.bindView; the character
        // class is needed because a bare pipe is regex alternation and would split between every
        // character.
        String[] tags = ((String)v.getTag()).split("[|]");  // split on pipe
        // The talk id is parsed to an int, while the citation _ID is passed on as a string.
        getMainActivity().navigateToDocumentCitation(Integer.parseInt(tags[0]), tags[1]);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri citations2URI = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "citation2");

        // An empty chapter counts as 0, which selects citations of the whole book.
        int nChapter = 0;
        if (!TextUtils.isEmpty(mParamChapter)) {
            nChapter = Integer.parseInt(mParamChapter);
        }

        String bookClause = "BookID=? ";
        String[] bookClauseArgs;
        // There are three cases. Chapter 0 or empty matches rows with no chapter (null or 0) and
        // no verses. A chapter with null verses matches chapter-level rows. Otherwise chapter and
        // verses must match exactly. Example: book "12", chapter "5" and null verses give
        // "BookID=? AND C.Chapter=? AND C.Verses IS NULL" with args {"12","5"}.
        if (nChapter <= 0) {
            bookClause += "AND (C.Chapter IS NULL OR C.Chapter=0) AND C.Verses IS NULL";
            bookClauseArgs = new String[] { mParamBook };
        } else if (mParamVerses == null) {
            bookClause += "AND C.Chapter=? AND C.Verses IS NULL";
            bookClauseArgs = new String[] { mParamBook, mParamChapter };
        } else {
            bookClause += "AND C.Chapter=? AND C.Verses=?";
            // A flag of "J" in either case maps to "true"; anything else, including null, maps to
            // "false".
            bookClauseArgs = new String[] { mParamBook, mParamChapter, mParamVerses, (mParamFlag != null && mParamFlag.equalsIgnoreCase("J") ? "true" : "false") };
        }

        return new CursorLoader(getActivity(), citations2URI, CITATION2_FIELDS, bookClause, bookClauseArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor, unlike changeCursor, leaves the old cursor open so the loader can manage its
        // lifetime.
        mAdapter.swapCursor(data);

        // Replaces the loading text only when the result is null or empty; when there are rows,
        // the list shows and the empty view stays hidden.
        if ((data == null) || (data.getCount() <= 0)) {
            setEmptyText(getString(R.string.empty_citations));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        boolean displayCounts = preferences.getBoolean("display_counts", true);
        if (displayCounts != mDisplayCounts) {
            mDisplayCounts = displayCounts;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only book and chapter are saved; onCreate uses the presence of the book key to decide
        // whether to restore.
        outState.putString(PARAM_BOOK, mParamBook);
        outState.putString(PARAM_CHAPTER, mParamChapter);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the bundle's string for the key, or defaultValue when it is absent, so callers pass
     * the field's current value in order to keep it.
     */
    private String parameterIfNotNull(Bundle savedInstanceState, String parameter, String defaultValue) {
        String temp = savedInstanceState.getString(parameter);
        if (temp == null) {
            temp = defaultValue;
        }
        return temp;
    }

    @Override
    public void setArguments(Bundle params) {
        super.setArguments(params);
        // The citation id takes precedence: when it is present, book, chapter, verses, flag and
        // the sync flag are not read. The grid flag is read either way, and a missing boolean
        // reads as false.
        mParamCitationId = params.getString(PARAM_CITATION_ID);
        if (mParamCitationId == null) {
            mParamBook = params.getString(PARAM_BOOK);
            mParamChapter = params.getString(PARAM_CHAPTER);
            mParamVerses = params.getString(PARAM_VERSES);
            mParamFlag = params.getString(PARAM_FLAG);
            mParentIsSync = params.getBoolean(PARAM_PARENT_IS_SYNC);
        }
        mParentIsGrid = params.getBoolean(PARAM_PARENT_IS_GRID);
    }

    private class VersesAdapter extends SimpleCursorAdapter {

        private VersesAdapter(Context context, String[] from, int[] to) {
            // Starts with a null cursor, which the loader later supplies through swapCursor; flags
            // of 0 turn off automatic requery.
            super(context, R.layout.two_line_item, null, from, to, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView text1 = (TextView) view.findViewById(android.R.id.text1);
            TextView text2 = (TextView) view.findViewById(android.R.id.text2);

            String citation = cursor.getString(cursor.getColumnIndexOrThrow("Citation"));
            String title = cursor.getString(cursor.getColumnIndexOrThrow("Title"));
            // Joins the talk id and the row _ID with a pipe, e.g. "412|9031"; onListItemClick
            // splits the tag back apart.
            String tag = cursor.getInt(cursor.getColumnIndexOrThrow("TalkID")) + "|" +
                    cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
            view.setTag(tag);

            // Citation and title may carry HTML markup, which is rendered as styled text.
            text1.setText(Html.fromHtml(citation));
            text2.setText(Html.fromHtml(title));
        }
    }
}
