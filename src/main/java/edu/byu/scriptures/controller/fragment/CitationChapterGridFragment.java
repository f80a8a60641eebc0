/*
 * Shows the chapters of one book as a grid of buttons packed into the rows of a list. Each button
 * is labelled with a chapter number and its citation count, and tapping it opens the citation list
 * for that chapter. The book id comes from the arguments or from saved state, and the title is
 * looked up in ScriptureBookCache. Loader 1 queries "citation4" when the "hide_zeroes" preference
 * is set (the default) and "citation5" otherwise. Its cursor is swapped into the inner adapter,
 * which turns N chapters into ceil(N / columns) rows, with the column count derived from
 * MetricsManager widths.
 */
package edu.byu.scriptures.controller.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;

import com.balysv.materialripple.MaterialRippleLayout;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.model.Book;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.model.ScriptureBookCache;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.MetricsManager;
import edu.byu.scriptures.util.StringFormatter;
import edu.byu.scriptures.util.Utilities;

public class CitationChapterGridFragment extends RestartableListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Key used both for the argument and for the saved-state entry holding the book id.
     */
    public static final String PARAM_BOOK = "cglf_b";

    /**
     * Both query paths use this projection. bindView reads the chapter number from "_id" and the
     * citation count from "Count".
     */
    private static final String[] CITATION4_FIELDS = {
            "_id",
            "Count"
    };
    /**
     * Boxed so that onSaveInstanceState can tell an unset id apart from a real one.
     */
    private Integer mBookId;
    private CitationChapterGridAdapter mCitationChapterGridAdapter;
    private boolean mHideZeroChapters;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // If PARAM_BOOK is absent, getInt yields 0.
        setBookId(args.getInt(PARAM_BOOK));
    }

    @Override
    public boolean hasParent() {
        return true;
    }

    @Override
    public void navigateToParent() {
        getMainActivity().navigateToBookGrid(true, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MainActivity activity = getMainActivity();

        int lightBackgroundColorId = ContextCompat.getColor(getActivity(),
                R.color.light_background);
        activity.findViewById(android.R.id.list).setBackgroundColor(lightBackgroundColorId);
        if (mStandardEmptyView != null) {
            mStandardEmptyView.setBackgroundColor(lightBackgroundColorId);
        }
        setEmptyText(getString(R.string.loading));
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getBaseContext());
        // The preference is read before the loader is initialised, so onCreateLoader sees it when
        // it picks the query path.
        mHideZeroChapters = prefs.getBoolean("hide_zeroes", true);
        if (savedInstanceState != null) {
            // A saved id overrides the one from the arguments. If the key is missing from the
            // saved bundle, this becomes 0.
            mBookId = savedInstanceState.getInt(PARAM_BOOK);
        }
        AnalyticsManager.report("sci_chapters", String.valueOf(mBookId));
        SciApplication app = (SciApplication) activity.getApplication();
        ScriptureBookCache cache = ScriptureBookCache.getSingleton(app, getActivity());
        // The title stays empty when no cached book matches the id.
        String bookTitle = "";
        for (Book book : cache.books) {
            if (book.id == mBookId) {
                bookTitle = book.tocName;
                break;
            }
        }
        setTitle(bookTitle);
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        mCitationChapterGridAdapter = new CitationChapterGridAdapter(getActivity());
        setListAdapter(mCitationChapterGridAdapter);

        // Prepare the loader.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This recomputes button sizes and the column count from the new metrics, then reattaches
        // the adapter so the rows are built again.
        mCitationChapterGridAdapter.updateSizes();
        setListAdapter(mCitationChapterGridAdapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader result = null;
        String bookId = String.valueOf(mBookId);
        Uri baseUri = null;
        String[] fields = null;
        String[] selectionArgs = null;
        // The two paths bind one and two copies of the book id respectively. The selection itself
        // is null, so the provider path decides how the arguments are applied.
        if (mHideZeroChapters) {
            baseUri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "citation4");
            fields = CITATION4_FIELDS;
            selectionArgs = new String[] {
                    bookId
            };
        } else {
            baseUri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "citation5");
            fields = CITATION4_FIELDS;
            selectionArgs = new String[] {
                    bookId, bookId
            };
        }
        result = new CursorLoader(getActivity(), baseUri, fields, null, selectionArgs, null);
        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in. (The framework will take care of closing
        // the old cursor once we return.)
        mCitationChapterGridAdapter.swapCursor(data);
        // A null or empty result replaces the loading text with the empty-citations message.
        if (data == null || data.getCount() <= 0) {
            setEmptyText(getString(R.string.empty_citations));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        mCitationChapterGridAdapter.swapCursor(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The id is written only when set. An unset id leaves the key out of the bundle.
        if (mBookId != null) {
            outState.putInt(PARAM_BOOK, mBookId);
        }
        super.onSaveInstanceState(outState);
    }

    public void setBookId(int bookId) {
        mBookId = bookId;
        // Builds a fresh click listener; rows created after this call use it.
        if (mCitationChapterGridAdapter != null) {
            mCitationChapterGridAdapter.updateClickListener();
        }
    }

    /**
     * Each list row is a button bar holding mNumColumns buttons. Row p shows cursor rows p·cols
     * through p·cols + cols − 1, so getCount reports rows rather than cursor entries.
     */
    public class CitationChapterGridAdapter extends CursorAdapter {

        private final Context mContext;
        private int mButtonHeight;
        private int mButtonWidth;
        private View.OnClickListener mClickListener;
        private float mFontSize;
        private int mMasterWidth;
        private int mNumChapters;
        private int mNumColumns;
        private int mRowCount;

        /**
         * The adapter starts with no cursor and zero chapters, so it reports zero rows until
         * swapCursor supplies data.
         */
        private CitationChapterGridAdapter(Context c) {
            // Start without a cursor; the loader supplies one later.
            super(c, null, 0);
            mContext = c;

            // This must run before the row count is computed, because that calculation divides by
            // mNumColumns.
            updateSizes();

            mNumChapters = 0;
            mRowCount = (mNumChapters + mNumColumns - 1) / mNumColumns;
            updateClickListener();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            LinearLayout buttonBar = (LinearLayout) view;
            int numButtons = buttonBar.getChildCount();
            // Get the column indexes for columns we want to display
            int chapterIndex = cursor.getColumnIndexOrThrow("_id");
            int countIndex = cursor.getColumnIndexOrThrow("Count");
            // Move the cursor according to the position of this view in the
            // list
            cursor.moveToPosition(cursor.getPosition() * mNumColumns);
            for (int i = 0; i < numButtons; i++) {
                MaterialRippleLayout ripple = (MaterialRippleLayout) buttonBar.getChildAt(i);
                Button bt = (Button) ripple.getChildAt(0);
                // The last row may be partial. With 10 chapters and 4 columns, row 2 starts at
                // entry 8, so its third and fourth buttons are hidden.
                if (cursor.isAfterLast()) {
                    bt.setVisibility(View.GONE);
                } else {
                    int chapter = cursor.getInt(chapterIndex);
                    int count = cursor.getInt(countIndex);
                    bt.setText(StringFormatter.citationGridButtonText(
                                    String.valueOf(chapter), count));
                    // The chapter number is stored as the view id, so the click listener can
                    // recover it with v.getId().
                    bt.setId(chapter);
                    bt.setVisibility(View.VISIBLE);
                    cursor.moveToNext();
                }
            }
        }

        @Override
        public int getCount() {
            // This returns the row count, not the cursor count.
            return mRowCount;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each bar gets mNumColumns buttons sized from the current metrics, all sharing the
            // current click listener.
            return Utilities.createButtonBar(mContext, mNumColumns, mButtonWidth,
                            mButtonHeight, mFontSize, mClickListener);
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) {
            // Ceiling division: 10 chapters in 4 columns gives (10 + 3) / 4 = 3 rows, and a null
            // cursor gives 0.
            mNumChapters = newCursor != null ? newCursor.getCount() : 0;
            mRowCount = (mNumChapters + mNumColumns - 1) / mNumColumns;
            return super.swapCursor(newCursor);
        }

        private void updateClickListener() {
            // The listener reads mBookId at click time and the chapter from the tapped button's
            // id. It casts mContext to MainActivity.
            mClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((MainActivity) mContext).navigateToCitationList(String.valueOf(mBookId),
                            String.valueOf(v.getId()), false, false);
                }
            };
        }

        private void updateSizes() {
            MetricsManager metricsManager = getMainActivity().getMetricsManager();
            mMasterWidth = metricsManager.masterViewWidth();
            mButtonWidth = metricsManager.gridButtonWidth();
            mButtonHeight = metricsManager.gridButtonHeight();
            // Integer division rounds down. A 1000-pixel master view with 300-pixel buttons gives
            // 3 columns.
            mNumColumns = mMasterWidth / mButtonWidth;
            mFontSize = metricsManager.gridButtonFontSize();
        }

    }

}
