/*
 * Shows a grid of chapters for one book, with each chapter's citation count. The book id comes
 * from the arguments or saved state. It picks the title from the cached book list. It also goes to
 * the adapter and the loader's query. A CursorLoader reads the "citation5" path of the citations
 * provider and hands each cursor to the adapter. The inherited scroll restore then runs once rows
 * exist.
 */
package edu.byu.scriptures.controller.fragment.restartable.grid;

import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.adapter.CitationChapterGridAdapter;
import edu.byu.scriptures.controller.fragment.restartable.RestartableListLoaderFragment;
import edu.byu.scriptures.model.Book;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.model.ScriptureBookCache;
import edu.byu.scriptures.util.AnalyticsManager;

public class CitationChapterGridFragment
        extends RestartableListLoaderFragment {

    public static final String PARAM_BOOK = "cglf_b";

    /**
     * Projection for the loader: the row id and a count column, which the adapter reads.
     */
    private static final String[] CITATION4_FIELDS = {
            "_id",
            "Count"
    };

    /**
     * Boxed so onSaveInstanceState can skip writing it when no id has been set.
     */
    private Integer mBookId;
    private CitationChapterGridAdapter mCitationChapterGridAdapter;

    @Override
    public boolean hasParent() {
        return true;
    }

    @Override
    public void navigateToParent() {
        getMainActivity().navigateToBookGrid(BooksGridFragment.MODE_CITATIONS, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prepareBackground();

        if (savedInstanceState != null) {
            restoreArguments(savedInstanceState);
        }

        MainActivity mainActivity = getMainActivity();

        // Stays empty when no cached book has this id, so the title is blank.
        String bookAbbrTitle = "";
        for (Book book : ScriptureBookCache.getSingleton(mainActivity).books) {
            if (book.id == mBookId) {
                bookAbbrTitle = book.tocName;
                break;
            }
        }
        setTitle(bookAbbrTitle);

        ListView listView = getListView();
        listView.setDividerHeight(0);
        listView.setDivider(null);

        mCitationChapterGridAdapter = new CitationChapterGridAdapter(mainActivity, mBookId);
        setListAdapter(mCitationChapterGridAdapter);

        // The loader's own id keeps it apart from others run through the same loader manager.
        getLoaderManager().initLoader(SciApplication.LOADER_ID_CITATION_CHAPTER_GRID, null, this);

        AnalyticsManager.report("sci_chapters", String.valueOf(mBookId));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        savePosition();

        super.onConfigurationChanged(newConfig);

        // Same adapter, re-measured for the new width, then re-attached so the list rebuilds its
        // rows at the new size.
        mCitationChapterGridAdapter.updateSizes();
        setListAdapter(mCitationChapterGridAdapter);

        restorePosition();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The book id fills both selection arguments. The selection string passed is null, so the
        // provider applies them for this path.
        final String[] selectionArgs = new String[] {
                String.valueOf(mBookId),
                String.valueOf(mBookId)
        };

        Uri uri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "citation5");

        return new CursorLoader(getMainActivity(), uri, CITATION4_FIELDS, null, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is swapped in first, so the super call's position restore sees the new rows.
        mCitationChapterGridAdapter.swapCursor(data);

        // A null or empty result shows the "no citations" text instead of a blank grid.
        if (data == null || data.getCount() <= 0) {
            setEmptyText(getString(R.string.empty_citations));
        }

        super.onLoadFinished(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's hold on the cursor the loader is about to close.
        mCitationChapterGridAdapter.swapCursor(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mBookId != null) {
            outState.putInt(PARAM_BOOK, mBookId);
        }
    }

    private void restoreArguments(Bundle outState) {
        // getInt gives 0 when PARAM_BOOK is absent, so a bundle without it sets the id to 0.
        mBookId = outState.getInt(PARAM_BOOK);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        restoreArguments(args);
    }

    /**
     * Changes the stored id and the adapter's click target only. The title and the loaded cursor
     * keep their current values.
     */
    public void setBookId(int bookId) {
        mBookId = bookId;
        if(mCitationChapterGridAdapter != null ) {
        	mCitationChapterGridAdapter.updateClickListener(bookId);
        }
    }
}
