/*
 * Shows general-conference entries as rows of buttons, several per list row, and opens a
 * conference's sessions when one is tapped. A CursorLoader over the conference1 path feeds
 * ConferenceGridAdapter. The adapter reports a row count instead of a cursor count and, in
 * bindView, maps each list row to a run of cursor positions. Column count and button sizes come
 * from the activity's MetricsManager; on a configuration change they are recomputed, and the row
 * count is recalculated from the same cursor. Each button's view id is set to its conference id,
 * which the shared click listener passes to navigateToConferenceSessions.
 */
package edu.byu.scriptures.controller.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;

import com.balysv.materialripple.MaterialRippleLayout;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.MetricsManager;
import edu.byu.scriptures.util.Utilities;

public class ConferenceGridFragment extends RestartableListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    
    private static final String[] TOC_GC1_FIELDS = { BaseColumns._ID, "Abbr" };
    
    private ConferenceGridAdapter mConferenceGridAdapter;
    
    @Override
    public boolean hasParent() {
        return true;
    }

    @Override
    public void navigateToParent() {
        getMainActivity().navigateToTableOfContents();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MainActivity mainActivity = getMainActivity();
        int backgroundColor = ContextCompat.getColor(mainActivity, R.color.light_background);
        mainActivity.findViewById(android.R.id.list).setBackgroundColor(backgroundColor);
        if (mStandardEmptyView != null) {
            mStandardEmptyView.setBackgroundColor(backgroundColor);
        }
        setEmptyText(getString(R.string.loading));

        AnalyticsManager.report("sci_gctoc", "");
        setTitle(getString(R.string.toc_conf));
        
        // No dividers are drawn, because each row is already a bar of buttons.
        getListView().setDividerHeight(0);
        getListView().setDivider(null);

        mConferenceGridAdapter = new ConferenceGridAdapter(getActivity());
        setListAdapter(mConferenceGridAdapter);
        getLoaderManager().initLoader(4, null, this);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Sizes must be updated before initWithCursor, which divides by the new column count;
        // setting the adapter again forces rows to be rebuilt at the new size.
        mConferenceGridAdapter.updateSizes();
        mConferenceGridAdapter.initWithCursor(mConferenceGridAdapter.getCursor());
        setListAdapter(mConferenceGridAdapter);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri conference1URI = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "conference1");
        
        return new CursorLoader(getActivity(), conference1URI, TOC_GC1_FIELDS, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mConferenceGridAdapter.swapCursor(cursor);

        if ((cursor == null) || (cursor.getCount() <= 0)) {
            setEmptyText(getString(R.string.empty_conferences));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mConferenceGridAdapter.swapCursor(null);
    }
    
    private class ConferenceGridAdapter extends CursorAdapter {

        /**
         * Kept for the click listener, which casts it to MainActivity.
         */
        private final Context mContext;
        private final View.OnClickListener mClickListener;
        
        /**
         * Number of list rows: the conference count divided by mNumColumns, rounded up.
         */
        private int mRowCount;
        private int mMasterWidth;
        private int mButtonWidth;
        private int mButtonHeight;
        private int mNumColumns;
        private float mFontSize;
        private int mNumConferences;
        
        private ConferenceGridAdapter(Context context) {
            super(context, null, 0);
            mContext = context;
            // updateSizes must run first, because initWithCursor divides by mNumColumns.
            updateSizes();
            initWithCursor(null);

            mClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) mContext).navigateToConferenceSessions(v.getId());
                }
            };
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            LinearLayout layoutView = (LinearLayout) view;
            int childrenCount = layoutView.getChildCount();

            // The cursor arrives positioned at the list row index, since CursorAdapter.getView
            // moves it there before bindView; the jump below turns that row index into the first
            // conference of the row.
            int colId = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            int colAbbr = cursor.getColumnIndexOrThrow("Abbr");

            // each list row shows mNumColumns conferences
            cursor.moveToPosition(cursor.getPosition() * mNumColumns);

            // Each child is expected to be a MaterialRippleLayout whose first child is the Button.
            // Example: with 7 conferences and 3 columns, row 2 starts at position 6, fills one
            // button, and hides the other two once the cursor is past the last entry.
            for (int nChild = 0; nChild < childrenCount; nChild++) {
                MaterialRippleLayout layout = (MaterialRippleLayout) layoutView.getChildAt(nChild);
                Button button = (Button) layout.getChildAt(0);
                if (cursor.isAfterLast()) {
                    button.setVisibility(View.GONE);
                } else {
                    int id = cursor.getInt(colId);
                    String abbr = cursor.getString(colAbbr);

                    button.setText(Html.fromHtml(abbr));
                    // The button id carries the conference id; mClickListener reads it back with
                    // getId.
                    button.setId(id);
                    button.setVisibility(View.VISIBLE);

                    cursor.moveToNext();
                }
            }
        }

        @Override
        public int getCount() {
            // Overrides CursorAdapter's count so the list asks for button rows, not cursor
            // entries.
            return mRowCount;
        }
        
        private void initWithCursor(Cursor cursor) {
            mNumConferences = cursor != null ? cursor.getCount() : 0;
            // Ceiling division: 7 conferences with 3 columns gives (7+2)/3 = 3 rows, and a null
            // cursor gives 0.
            mRowCount = (mNumConferences + mNumColumns - 1) / mNumColumns;
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Every row is built with mNumColumns buttons; bindView hides any that fall past the
            // last conference.
            return Utilities.createButtonBar(mContext, mNumColumns, mButtonWidth, mButtonHeight, mFontSize, mClickListener);
        }
        
        @Override
        public Cursor swapCursor(Cursor cursor) {
            // Recomputes the row count before super.swapCursor notifies observers, so the list
            // sees the new count.
            initWithCursor(cursor);
            return super.swapCursor(cursor);
        }
        
        private void updateSizes() {
            MetricsManager metricsManager = getMainActivity().getMetricsManager();

            mMasterWidth = metricsManager.masterViewWidth();
            mButtonWidth = metricsManager.gridButtonWidth();
            mButtonHeight = metricsManager.gridButtonHeight();
            // Integer division drops any leftover width; for example, 1000 px over 300 px buttons
            // gives 3 columns.
            mNumColumns = mMasterWidth / mButtonWidth;
            mFontSize = metricsManager.gridButtonFontSize();
        }
    }
}
