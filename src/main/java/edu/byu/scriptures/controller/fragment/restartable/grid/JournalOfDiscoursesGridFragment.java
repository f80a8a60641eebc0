/*
 * Shows a fixed set of 26 Journal of Discourses volumes as rows of buttons, with no database
 * query. A BaseAdapter works out each button's volume number from its row and column. The button's
 * view id is set to that number, and a tap passes it to MainActivity.navigateToVolume. Button
 * width and the column count come from the measured label width. The labels are shortened when
 * fewer than two columns would fit. Everything is re-measured on rotation, and the adapter is
 * re-attached around the saved and restored scroll position.
 */
package edu.byu.scriptures.controller.fragment.restartable.grid;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.fragment.restartable.RestartableListFragment;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.GridViewCreator;
import edu.byu.scriptures.util.MetricsManager;

public class JournalOfDiscoursesGridFragment
        extends RestartableListFragment {

    /**
     * Drives both the row count and which trailing buttons are hidden.
     */
    private static final int NUM_VOLUMES = 26;

    private VolumesGridAdapter mVolumesGridAdapter;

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

        AnalyticsManager.report("sci_jdtoc", "");

        setTitle(getString(R.string.toc_jd_full));

        ListView listView = getListView();
        listView.setDividerHeight(0);
        listView.setDivider(null);

        mVolumesGridAdapter = new VolumesGridAdapter(getMainActivity());
        setListAdapter(mVolumesGridAdapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        savePosition();

        super.onConfigurationChanged(newConfig);

        // Re-measures for the new width and re-attaches the adapter so rows are rebuilt with the
        // new column count.
        mVolumesGridAdapter.updateSizes();
        setListAdapter(mVolumesGridAdapter);

        restorePosition();
    }

    /**
     * Each list row is one bar of mNumColumns buttons, built by GridViewCreator, covering a
     * consecutive run of volume numbers.
     */
    private class VolumesGridAdapter extends BaseAdapter {
        private final Context mContext;
        private final View.OnClickListener mClickListener;

        private int mButtonWidth;
        private int mButtonHeight;
        private int mRowCount;
        private int mNumColumns;
        private float mFontSize;
        /**
         * Label prefix, full or abbreviated, that ends in a space and goes before each volume
         * number.
         */
        private String mVolume;

        VolumesGridAdapter(Context context) {
            mContext = context;
            updateSizes();
            mClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) mContext).navigateToVolume(view.getId());
                }
            };
        }

        @Override
        public int getCount() {
            return mRowCount;
        }

        @Override
        public Object getItem(int rowPosition) {
            // Rows are numbered from 1, the same as the ids from getItemId.
            return rowPosition + 1;
        }

        @Override
        public long getItemId(int rowPosition) {
            return rowPosition + 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int rowPosition, View convertView, ViewGroup parent) {
            LinearLayout linearLayout;
            if (convertView == null) {
                // New bars get the current sizes. Recycled bars are reused as they are and only
                // relabeled below.
                linearLayout = GridViewCreator.createButtonBar(mContext, mNumColumns, mButtonWidth, mButtonHeight, mFontSize, mClickListener);
            } else {
                linearLayout = (LinearLayout) convertView;
            }

            for (int columnPosition = 0; columnPosition < mNumColumns; ++columnPosition) {
                Button button = (Button) linearLayout.getChildAt(columnPosition);
                // Volumes are 1-based, row-major: with 4 columns, row 6 column 1 is 4*6 + 1 + 1 =
                // 26, the last volume.
                int volumeNumber = mNumColumns * rowPosition + columnPosition + 1;
                // Buttons past 26 are hidden. With 4 columns, row 6 shows volumes 25 and 26 and
                // hides the other two.
                if (volumeNumber <= NUM_VOLUMES) {
                    button.setText(mVolume + volumeNumber);
                    button.setId(volumeNumber);
                    button.setVisibility(View.VISIBLE);
                } else {
                    button.setVisibility(View.GONE);
                }
            }

            return linearLayout;
        }

        void updateSizes() {
            MainActivity mainActivity = getMainActivity();
            MetricsManager metricsManager = mainActivity.getMetricsManager();
            int totalWidth = metricsManager.masterViewWidth();

            mFontSize = metricsManager.gridButtonFontSize();
            // The width is sized for the widest full label, so no button text is cut off.
            mButtonWidth = metricsManager.gridButtonWidthForString(getString(R.string.toc_volume_max_content),
                    metricsManager.gridButtonFontSize());
            mButtonHeight = metricsManager.gridButtonNoCiteHeight();

            boolean needsAbbreviation = false;
            mNumColumns = totalWidth / mButtonWidth;
            // Under two columns means one full-label column. The shorter label's width is used
            // instead, to fit more columns.
            if (mNumColumns < 2) {
                // Make button text shorter
                needsAbbreviation = true;
                mButtonWidth = metricsManager.gridButtonWidthForString(getString(R.string.toc_volume_abbr_max_content),
                        metricsManager.gridButtonFontSize());
            }
            mNumColumns = totalWidth / mButtonWidth;
            // Spreads the leftover width over the buttons: 1000 px with 300 px buttons gives 3
            // columns of 333 px.
            mButtonWidth = totalWidth / mNumColumns;
            // Ceiling division: 26 volumes in 4 columns gives (26 + 3) / 4 = 7 rows.
            mRowCount = (NUM_VOLUMES + mNumColumns - 1) / mNumColumns;

            // The label matches the width chosen above, abbreviated only when the short width was
            // used.
            mVolume = (needsAbbreviation ?
                    getString(R.string.toc_volume_abbr) :
                    getString(R.string.toc_volume)) + " ";
        }
    }
}
