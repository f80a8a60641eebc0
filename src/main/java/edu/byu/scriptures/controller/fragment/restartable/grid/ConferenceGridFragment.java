/*
 * Lists general conferences as rows of buttons. A CursorLoader reads id and abbreviation pairs
 * from the provider's "conference1" path. An inner CursorAdapter packs them, mNumColumns per list
 * row. The adapter reports rows, not cursor records, and bindView jumps the cursor to each row's
 * first record. Button sizes and the column count come from the activity's MetricsManager. They
 * are recomputed on rotation, and the row count follows them. A tap passes the button's id, which
 * is set to the conference id, to MainActivity's session navigation.
 */
package edu.byu.scriptures.controller.fragment.restartable.grid;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.fragment.restartable.RestartableListLoaderFragment;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.GridViewCreator;
import edu.byu.scriptures.util.MetricsManager;
import edu.byu.scriptures.util.StringUtil;

public class ConferenceGridFragment
        extends RestartableListLoaderFragment {

    /**
     * Projection: the conference id becomes each button's view id, and Abbr becomes its label.
     */
    private static final String[] TOC_GC1_FIELDS = {
            "_id",
            "Abbr"
    };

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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prepareBackground();

        setTitle(getString(R.string.toc_conf));

        ListView listView = getListView();
        listView.setDividerHeight(0);
        listView.setDivider(null);

        mConferenceGridAdapter = new ConferenceGridAdapter(getMainActivity());
        setListAdapter(mConferenceGridAdapter);

        // The loader's own id keeps it apart from others run through the same loader manager.
        getLoaderManager().initLoader(SciApplication.LOADER_ID_CONFERENCE_GRID, null, this);

        AnalyticsManager.report("sci_gctoc", "");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        savePosition();

        super.onConfigurationChanged(newConfig);

        // Recomputes sizes and columns, then re-attaches the adapter so every row is rebuilt with
        // the new button bar.
        mConferenceGridAdapter.updateSizes();
        setListAdapter(mConferenceGridAdapter);

        restorePosition();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "conference1");

        return new CursorLoader(getMainActivity(), uri, TOC_GC1_FIELDS, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mConferenceGridAdapter.swapCursor(data);

        // A null or empty result shows the "no conferences" text.
        if (data == null || data.getCount() <= 0) {
            setEmptyText(getString(R.string.empty_conferences));
        }

        super.onLoadFinished(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mConferenceGridAdapter.swapCursor(null);
    }

    /**
     * Row-packing adapter. Its row count must always match the current cursor and column count, so
     * both swapCursor and updateSizes recompute it.
     */
    private class ConferenceGridAdapter extends CursorAdapter {

        private final Context mContext;
        private final View.OnClickListener mClickListener;

        private int mButtonWidth;
        private int mButtonHeight;
        private int mNumColumns;
        private float mFontSize;
        /**
         * Number of list rows, which is the conference count divided by columns and rounded up.
         */
        private int mRowCount;

        private ConferenceGridAdapter(Context context) {
            // Starts with no cursor. Data arrives later through swapCursor from onLoadFinished.
            super(context, null, 0);

            mContext = context;
            // Sizes come first because initWithCursor divides by mNumColumns.
            updateSizes();
            initWithCursor(null);

            // Every button shares one listener, which tells them apart by the view id bindView
            // sets.
            mClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) mContext).navigateToConferenceSessions(view.getId());
                }
            };
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            LinearLayout linearLayout = (LinearLayout) view;
            int childCount = linearLayout.getChildCount();
            int idColumnIndex = cursor.getColumnIndexOrThrow("_id");
            int abbrColumnIndex = cursor.getColumnIndexOrThrow("Abbr");

            // CursorAdapter has already moved the cursor to the row index. This turns it into the
            // row's first record: with 4 columns, row 2 starts at record 8.
            cursor.moveToPosition(cursor.getPosition() * mNumColumns);
            for (int i = 0; i < childCount; ++i) {
                Button button = (Button) linearLayout.getChildAt(i);
                // The last row may be short. With 10 conferences and 4 columns, row 2 fills two
                // buttons and hides two.
                if (cursor.isAfterLast()) {
                    // Hide extra buttons at the end
                    button.setVisibility(View.GONE);
                } else {
                    int conferenceId = cursor.getInt(idColumnIndex);
                    button.setText(StringUtil.fromHtml(cursor.getString(abbrColumnIndex)));
                    button.setId(conferenceId);
                    button.setVisibility(View.VISIBLE);

                    cursor.moveToNext();
                }
            }
        }

        @Override
        public int getCount() {
            // Reports rows instead of cursor records, so the list asks for one view per button
            // bar.
            return mRowCount;
        }

        private void initWithCursor(Cursor cursor) {
            int count = (cursor != null ? cursor.getCount() : 0);
            // Ceiling division: 10 records in 4 columns gives (10 + 3) / 4 = 3 rows. A null cursor
            // gives 0 rows.
            mRowCount = (count + mNumColumns - 1) / mNumColumns;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return GridViewCreator.createButtonBar(mContext, mNumColumns, mButtonWidth, mButtonHeight, mFontSize, mClickListener);
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            // The row count is updated before super.swapCursor, which notifies the list, so the
            // list never sees a stale count.
            initWithCursor(cursor);
            return super.swapCursor(cursor);
        }

        private void updateSizes() {
            MainActivity mainActivity = getMainActivity();
            MetricsManager metricsManager = mainActivity.getMetricsManager();
            int totalWidth = metricsManager.masterViewWidth();

            mButtonWidth = metricsManager.gridButtonWidth();
            mButtonHeight = metricsManager.gridButtonHeight();
            // Integer division drops any leftover width: 1000 px with 240 px buttons gives 4
            // columns.
            mNumColumns = totalWidth / mButtonWidth;
            mFontSize = metricsManager.gridButtonFontSize();
            // Keeps the row count in step with the new column count for the cursor already held.
            initWithCursor(getCursor());
        }
    }
}
