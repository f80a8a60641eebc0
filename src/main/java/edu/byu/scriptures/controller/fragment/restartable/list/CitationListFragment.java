/*
 * Shows the citations for one book, optionally narrowed to one chapter, as a list of rows with a
 * reference and a count, loaded from the citations content provider. The book and chapter arrive
 * as strings through setArguments or a saved state bundle, and both paths go through
 * restoreArguments. onViewCreated then uses them to build the title, attach the adapter and start
 * the loader. onCreateLoader turns them into a query on the "citation1" path, and onLoadFinished
 * hands the resulting cursor to the adapter. Tapping a row opens the verses list for that row's
 * book, chapter, verses and flag. mParamBook must hold a number string before onViewCreated or
 * navigateToParent runs, because both parse it with Integer.parseInt.
 */
package edu.byu.scriptures.controller.fragment.restartable.list;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.adapter.RippleCursorAdapter;
import edu.byu.scriptures.controller.fragment.restartable.RestartableListLoaderFragment;
import edu.byu.scriptures.model.Book;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.model.ScriptureBookCache;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.StringUtil;
import edu.byu.scriptures.util.StyleHelper;

import java.util.List;

public class CitationListFragment extends RestartableListLoaderFragment {
    public static final String PARAM_BOOK = "clf_b";
    public static final String PARAM_CHAPTER = "clf_c";
    /**
     * This flag is read back by restoreArguments and written by onSaveInstanceState, so it
     * survives a state restore.
     */
    public static final String PARAM_PARENT_IS_SYNC = "clf_ps"; // the parent is sync
    /**
     * Projection for the citation1 query. bindView reads Reference and Count by name, and the
     * click handler reads BookID, Chapter, Verses and Flag, so dropping any of those columns makes
     * getColumnIndexOrThrow throw IllegalArgumentException.
     */
    private static final String[] CITATION1_FIELDS = { "_id", "Chapter", "Verses", "BookID", "Reference", "Flag", "Count" };
    // various params
    private String mParamBook;
    /**
     * Null means the whole book. The title then has no chapter number, and the query filters on
     * BookID alone.
     */
    private String mParamChapter;
    // internal state
    private CitationListAdapter mAdapter;
    /**
     * Passed negated to navigateToCitationChapterGrid when going back, and carried across state
     * saves.
     */
    private boolean mParentIsSync;
    /**
     * Returns to the citation chapter grid of the current book.
     */
    @Override
    public void navigateToParent() {
        // Integer.parseInt throws NumberFormatException if mParamBook is null or not numeric.
        getMainActivity().navigateToCitationChapterGrid(Integer.parseInt(mParamBook), !mParentIsSync);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prepareBackground();
        // Values from a saved state replace those set through setArguments, so after a restore the
        // fields hold what onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            restoreArguments(savedInstanceState);
        }
        final MainActivity a = getMainActivity();
        final ListView lv = (ListView) a.findViewById(android.R.id.list);
        StyleHelper.configureListView(lv, a);
        // set the title from the book and chapter
        final List<Book> books = ScriptureBookCache.getSingleton(a).books;
        // The title is the backName of the book whose id matches. If no book matches, the title
        // stays empty. Example: chapter "3" on a matching book gives "<backName> 3".
        final int bookNum = Integer.parseInt(mParamBook);
        String title = "";

        for (Book b : books) {
            if (b.id == bookNum) {
                title = b.backName;
                if (mParamChapter != null) {
                    title += " " + mParamChapter;
                }
                break;
            }
        }

        setTitle(title);
        // set up the adapter and list
        mAdapter = new CitationListAdapter(getMainActivity(), new String[] { "Reference", "Count" }, new int[] { android.R.id.text1,
                android.R.id.text2 });
        setListAdapter(mAdapter);
        mAdapter.setClickListener(new RippleCursorAdapter.ClickListener() {
            @Override
            public void performClick(View v, int position) {
                // The tapped row's BookID, Chapter, Verses and Flag are read as strings and passed
                // on to open that row's verses list.
                Cursor c = (Cursor) getListAdapter().getItem(position);
                getMainActivity().navigateToCitationVersesList(
                        c.getString(c.getColumnIndexOrThrow("BookID")),
                        c.getString(c.getColumnIndexOrThrow("Chapter")),
                        c.getString(c.getColumnIndexOrThrow("Verses")),
                        c.getString(c.getColumnIndexOrThrow("Flag")),
                        false);
            }
        });
        // The loader lives in the activity's LoaderManager, so a loader from an earlier instance
        // of this fragment may still exist. Restarting it in that case rebuilds the query from the
        // current book and chapter instead of delivering the old result.
        final LoaderManager lm = getMainActivity().getSupportLoaderManager();
        Loader<Cursor> loader = lm.getLoader(SciApplication.LOADER_ID_CITATION_LIST);
        if (loader == null) {
            lm.initLoader(SciApplication.LOADER_ID_CITATION_LIST, null, this);
        } else {
            lm.restartLoader(SciApplication.LOADER_ID_CITATION_LIST, null, this);
        }
        // Reports the book and chapter joined by "|". For a whole-book view the chapter appears as
        // "null", because string concatenation turns null into that text.
        AnalyticsManager.report("sci_citations", mParamBook + "|" + mParamChapter);
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final Uri uri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "citation1");
        String selection;
        String[] args2;
        // Example: book "5" with chapter "2" gives selection "BookID=? AND Chapter=?" with args
        // {"5","2"}. Without a chapter, only BookID is bound.
        if (mParamChapter == null) {
            args2 = new String[] { mParamBook };
            selection = "BookID=?";
        } else {
            args2 = new String[] { mParamBook, mParamChapter };
            selection = "BookID=? AND Chapter=?";
        }
        return new CursorLoader(getMainActivity(), uri, CITATION1_FIELDS, selection, args2, null);

    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // A null or empty result sets the empty-list message. The catch stops a failure there from
        // breaking the load and reports it instead.
        if (data == null || data.getCount() <= 0) {
            try {
                setEmptyText(getStringOrCatch());
            } catch (Exception e) {
                AnalyticsManager.report("sci_error", "set empty text failed");
            }
        }
        super.onLoadFinished(loader, data);
    }
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Drops the adapter's cursor so the list stops reading rows from a cursor the loader is
        // releasing.
        mAdapter.swapCursor(null);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PARAM_BOOK, mParamBook);
        outState.putString(PARAM_CHAPTER, mParamChapter);
        outState.putBoolean(PARAM_PARENT_IS_SYNC, mParentIsSync);
    }
    /**
     * The same keys are read for both the argument bundle and the saved state. Missing keys give
     * null strings and false.
     */
    private void restoreArguments(Bundle savedInstanceState) {
        mParamBook = savedInstanceState.getString(PARAM_BOOK);
        mParamChapter = savedInstanceState.getString(PARAM_CHAPTER);
        mParentIsSync = savedInstanceState.getBoolean(PARAM_PARENT_IS_SYNC);
    }
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Copying the arguments into fields here sets them before the view is created, which
        // onViewCreated depends on.
        restoreArguments(args);
    }

    /**
     * Falls back to fixed English text if the resource lookup throws, for example when the
     * fragment is not attached to a context.
     */
    private String getStringOrCatch() {
        try {
            return getString(R.string.empty_citations);
        } catch (Exception e) {
            return "No citations";
        }
    }

    @Override
    public boolean hasParent() {
        return true;
    }

    /**
     * Binds each row's Reference and Count columns, treated as HTML, into a left/right item
     * layout. It starts with no cursor until onLoadFinished supplies one.
     */
    private class CitationListAdapter extends RippleCursorAdapter {
        private CitationListAdapter(Context context, String[] from, int[] to) {
            super(context, R.layout.left_right_list_item, null, from, to, 0);
        }
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // get the text views that will hold the actual data
            TextView reference = (TextView) view.findViewById(android.R.id.text1);
            TextView count = (TextView) view.findViewById(android.R.id.text2);
            // get the actual information
            final String referenceStr = cursor.getString(cursor.getColumnIndexOrThrow("Reference"));
            final String countStr = cursor.getString(cursor.getColumnIndexOrThrow("Count"));
            // configure the views
            reference.setText(StringUtil.fromHtml(referenceStr));
            count.setText(StringUtil.fromHtml(countStr));
        }
    }
}
