/*
 * Lists the citations for a book, optionally narrowed to one chapter, from the provider's
 * "citation1" path. The data comes through loader 2 on the activity's loader manager. Each row
 * shows the HTML reference and, when the "display_counts" preference is on, the HTML count. The
 * book and chapter come from the arguments, can be overridden by saved state, and fall back to
 * book "206" chapter "2" when no book is known. Tapping a row passes its book, chapter, verses and
 * flag to MainActivity. The preference is re-read in onResume, and the list is rebound when it has
 * changed.
 */
package edu.byu.scriptures.controller.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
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

public class CitationListFragment extends RestartableListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * onListItemClick reads BookID, Chapter, Verses and Flag from these columns, and bindView
     * reads Reference and Count.
     */
    private static final String[] CITATION1_FIELDS = {
            "_id",
            "Chapter",
            "Verses",
            "BookID",
            "Reference",
            "Flag",
            "Count"
    };
    public static final String PARAM_BOOK = "clf_b";
    public static final String PARAM_CHAPTER = "clf_c";
    /**
     * Read only from the arguments; navigateToParent passes its negation to
     * navigateToCitationChapterGrid.
     */
    public static final String PARAM_PARENT_IS_SYNC = "clf_ps";

    private boolean mDisplayCounts;
    private String mParamBook;
    private String mParamChapter;
    /**
     * Not written to saved state, unlike the book and chapter.
     */
    private boolean mParentIsSync;
    private SimpleCursorAdapter mAdapter;

    @Override
    public boolean hasParent() {
        return true;
    }

    @Override
    public void navigateToParent() {
        // mParamBook must be a numeric string, or parseInt throws NumberFormatException.
        getMainActivity().navigateToCitationChapterGrid(Integer.parseInt(mParamBook),
                !mParentIsSync);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int lightBackgroundColorId = ContextCompat.getColor(getActivity(),
                R.color.light_background);
        getActivity().findViewById(android.R.id.list).setBackgroundColor(lightBackgroundColorId);
        if (mStandardEmptyView != null) {
            mStandardEmptyView.setBackgroundColor(lightBackgroundColorId);
        }
        setEmptyText(getString(R.string.loading));

        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getBaseContext());
        mDisplayCounts = prefs.getBoolean("display_counts", true);
        // Only non-null saved values replace the current ones. A missing chapter keeps whatever
        // the arguments supplied.
        if (savedInstanceState != null) {
            String book = savedInstanceState.getString(PARAM_BOOK);
            String chapter = savedInstanceState.getString(PARAM_CHAPTER);
            if (book != null) {
                mParamBook = book;
            }
            if (chapter != null) {
                mParamChapter = chapter;
            }
        }
        AnalyticsManager.report("sci_citations", mParamBook + "|" + mParamChapter);
        SciApplication app = (SciApplication) getActivity().getApplication();
        List<Book> books = ScriptureBookCache.getSingleton(app, getActivity()).books;

        // With no book at all, both fields are forced to book "206" and chapter "2", replacing any
        // chapter that was set.
        if (mParamBook == null) {
            mParamBook = "206";
            mParamChapter = "2";
        }

        // The title is the book's backName plus the chapter when present, for example chapter "3"
        // gives "backName 3". It stays empty when no cached book has the id.
        int targetBookId = Integer.parseInt(mParamBook);
        String title = "";
        for (Book book : books) {
            if (book.id != targetBookId) {
                continue;
            }
            title = book.backName;
            if (mParamChapter != null) {
                title += " " + mParamChapter;
            }
            break;
        }
        setTitle(title);

        // This column-to-view mapping is handed to the adapter, but its bindView fills both text
        // views itself.
        String[] from = new String[] {
                "Reference", "Count"
        };
        int[] to = new int[] {
                android.R.id.text1, android.R.id.text2
        };

        // Initialize the adapter.
        mAdapter = new CitationListAdapter(getActivity(), from, to);
        setListAdapter(mAdapter);

        // Create or attach the loader
        LoaderManager lm = getActivity().getSupportLoaderManager();
        Loader<Cursor> loader = lm.getLoader(2);
        if (loader == null) {
            lm.initLoader(2, null, this);
        } else {
            lm.restartLoader(2, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader result = null;
        Uri baseUri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "citation1");
        String selection = "BookID=?";
        String[] selectionArgs = null;
        // Without a chapter, the query returns every chapter of the book. With one, it adds a
        // second condition and a second argument.
        if (mParamChapter == null) {
            selectionArgs = new String[] {
                    mParamBook
            };
        } else {
            selection += " AND Chapter=?";
            selectionArgs = new String[] {
                    mParamBook, mParamChapter
            };
        }

        // The sort order is null, so rows arrive in the provider's default order.
        result = new CursorLoader(getActivity(), baseUri, CITATION1_FIELDS, selection,
                                  selectionArgs, null);
        return result;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Get the Cursor for the current item in the list
        Cursor c = (Cursor) getListAdapter().getItem(position);
        // Get the book, chapter, verses and category flag for the item
        String bookId =
                c.getString(c.getColumnIndexOrThrow("BookID"));
        String chapter =
                c.getString(c.getColumnIndexOrThrow("Chapter"));
        String verses =
                c.getString(c.getColumnIndexOrThrow("Verses"));
        String categoryFlag =
                c.getString(c.getColumnIndexOrThrow("Flag"));

        // Send values to the MainActivity to start loading the requested
        // fragment
        getMainActivity().navigateToCitationVersesList(bookId,
                                                       chapter,
                                                       verses,
                                                       categoryFlag,
                                                       false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in. (The framework will take care of closing
        // the
        // old cursor once we return.)
        mAdapter.swapCursor(data);
        // An empty result replaces the loading text with the empty-citations message.
        if (data.getCount() <= 0) {
            setEmptyText(getString(R.string.empty_citations));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getBaseContext());
        // The preference may have changed while the fragment was paused. notifyDataSetChanged
        // rebinds the rows so that bindView applies the new flag.
        boolean newDisplayCounts = prefs.getBoolean("display_counts", true);
        // The adapter binds the counts only when this flag is set.
        if (newDisplayCounts != mDisplayCounts) {
            mDisplayCounts = newDisplayCounts;
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the book and chapter are saved; onActivityCreated reads them back.
        outState.putString(PARAM_BOOK, mParamBook);
        outState.putString(PARAM_CHAPTER, mParamChapter);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Missing keys give null strings and false, and a null book later triggers the default in
        // onActivityCreated.
        mParamBook = args.getString(PARAM_BOOK);
        mParamChapter = args.getString(PARAM_CHAPTER);
        mParentIsSync = args.getBoolean(PARAM_PARENT_IS_SYNC);
    }

    private class CitationListAdapter extends SimpleCursorAdapter {

        private CitationListAdapter(Context context, String[] from, int[] to) {
            // The adapter starts without a cursor; onLoadFinished swaps one in.
            super(context, R.layout.left_right_list_item, null, from, to, 0);
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            // Get a reference to the view's text fields
            TextView text1 = (TextView) v.findViewById(android.R.id.text1);
            TextView text2 = (TextView) v.findViewById(android.R.id.text2);
            // Get the data from the specified fields
            String reference =
                    c.getString(c.getColumnIndexOrThrow("Reference"));
            String count =
                    c.getString(c.getColumnIndexOrThrow("Count"));
            // Html.fromHtml turns any markup in the stored text into styled text.
            text1.setText(Html.fromHtml(reference));
            if (mDisplayCounts) {
                text2.setText(Html.fromHtml(count));
            } else {
                // The count is cleared rather than left alone, so a recycled row does not keep a
                // previous count.
                text2.setText("");
            }
        }
    }
}
