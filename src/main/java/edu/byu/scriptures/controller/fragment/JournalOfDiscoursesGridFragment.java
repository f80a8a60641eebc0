package edu.byu.scriptures.controller.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.balysv.materialripple.MaterialRippleLayout;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.MetricsManager;
import edu.byu.scriptures.util.Utilities;

/**
 * The JournalOfDiscoursesGridFragment displays the volume grid for Journal of Discourses
 */
public class JournalOfDiscoursesGridFragment extends RestartableListFragment {
    /**
     * Each list row holds mNumColumns volume buttons, so the ListView acts as a grid that refits
     * to the master width.
     */
    public class VolumesGridAdapter extends BaseAdapter {
        private final Context mContext;

        private final View.OnClickListener mClickListener;

        private int mNumColumns;
        private int mButtonWidth;
        private int mButtonHeight;
        private int mRowCount;
        private int mMasterWidth;

        private float mFontSize;

        private boolean mUseAbbreviation;

        private String mVolume;

        /**
         * @param context The current context
         */
        VolumesGridAdapter(Context context) {
            mContext = context;

            updateSizes();

            // The button id carries the volume number set in getView, so the click handler needs
            // no other lookup.
            mClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) mContext).navigateToVolume(v.getId());
                }
            };
        }

        /**
         * The row count is derived in updateSizes and is correct only after that runs for the
         * current width.
         */
        @Override
        public int getCount() { return mRowCount; }

        /**
         * An item is just the row number. We are creating a dynamic list in the getView method, so
         * the row can determine the volumes to show dynamically.
         *
         * @param position The row number
         * @return The reference item
         */
        @Override
        public Object getItem(int position) {
            return position + 1;
        }

        /**
         * The row IDs start from 1
         *
         * @param position The row number
         * @return The row ID
         */
        @Override
        public long getItemId(int position) {
            return position + 1;
        }

        /**
         * This creates the views within each row, for each cell in the row.  Each cell will be a
         * button for that volume number. If there are not the right number of cells in the row (in
         * the final row, if the last volume in the row is less than the last volumes in a full
         * row), the cell will be hidden.
         *
         * @param position    The row number
         * @param convertView The previously-created row view, if one existed
         * @param parent      The ViewGroup
         * @return The row view created or re-purposed
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout view;
            if (convertView == null) {
                // The button bar is built once with the current sizes. A recycled row keeps its
                // old column count, so the adapter is set again after sizes change.
                view = Utilities.createButtonBar(mContext, mNumColumns, mButtonWidth, mButtonHeight,
                                                 mFontSize, mClickListener);
            } else {
                view = (LinearLayout) convertView;
            }

            for (int i = 0; i < mNumColumns; i++) {
                // Each cell is a ripple wrapper whose first child is the button.
                Button button = (Button) ((MaterialRippleLayout) view.getChildAt(i)).getChildAt(0);

                // Position 0 leads to volume 1
                int volume = (mNumColumns * position) + i + 1;

                // Cells past the last volume are hidden. For example, with 4 columns the seventh
                // row would show volumes 25 to 28, so 27 and 28 are GONE.
                if (volume <= NUM_VOLUMES) {
                    // Add volume number and show
                    String volumeString = mVolume + volume;
                    button.setText(volumeString);
                    button.setId(volume);
                    button.setVisibility(View.VISIBLE);
                } else {
                    button.setVisibility(View.GONE);
                }
            }

            return view;
        }

        void updateSizes() {
            // This needs the MainActivity's metrics, so it must run while the fragment is
            // attached.
            MetricsManager metricsManager = getMainActivity().getMetricsManager();

            mMasterWidth = metricsManager.masterViewWidth();
            mFontSize = metricsManager.gridButtonFontSize();

            // Full width label
            mButtonWidth =
                    metricsManager.gridButtonWidthForString(getString(R.string.toc_volume_max_content),
                                                            metricsManager.gridButtonFontSize());

            // The height does not depend on the label, so it is set once regardless of
            // abbreviation.
            mButtonHeight = metricsManager.gridButtonNoCiteHeight();

            // Determine if we have enough horizontal space to display using the regular width
            mUseAbbreviation = false;

            // Integer division
            mNumColumns = (mMasterWidth / mButtonWidth);

            // Fewer than 3 columns fit at full width, so switch to the abbreviated label
            if (mNumColumns < 3) {
                // If even the abbreviated width leaves 0 columns, the later division by
                // mNumColumns throws ArithmeticException.
                mUseAbbreviation = true;

                // Abbreviated label
                mButtonWidth =
                        metricsManager.gridButtonWidthForString(getString(R.string.toc_volume_abbr_max_content),
                                                                metricsManager.gridButtonFontSize());

                // Integer division
                mNumColumns = (mMasterWidth / mButtonWidth);
            }

            // Calculate how many whole buttons fit within the master width
            mNumColumns = mMasterWidth / mButtonWidth;

            // Since we are using a listview instead of a gridview, we are going to generate the
            // rows dynamically in getView. As such, adjust the button width to make the row fill
            // the master width.
            mButtonWidth = mMasterWidth / mNumColumns;

            // Again using integer division, but forcing a ceiling operation; that is, always round
            // up.
            mRowCount = (NUM_VOLUMES + mNumColumns - 1) / mNumColumns;

            // The label prefix must match the width chosen above, or the text may not fit its
            // button.
            if (mUseAbbreviation) {
                mVolume = getString(R.string.toc_volume_abbr) + " ";
            } else {
                mVolume = getString(R.string.toc_volume) + " ";
            }
        }
    }

    /**
     * There are 26 volumes; row count and visibility in the grid both derive from this.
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

    /**
     * Called after {@link #onCreate} returns.  Responsible for initializing the ListView and its
     * adapter.
     *
     * @param savedInstanceState The saved state
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MainActivity activity = getMainActivity();

        int backgroundColor = ContextCompat.getColor(activity, R.color.light_background);
        activity.findViewById(android.R.id.list).setBackgroundColor(backgroundColor);
        if (mStandardEmptyView != null) {
            mStandardEmptyView.setBackgroundColor(backgroundColor);
        }

        setEmptyText(getString(R.string.loading));

        AnalyticsManager.report("sci_jdtoc", "");

        setTitle(getString(R.string.toc_jd_full));

        // Dividers are removed so the rows join into a seamless grid.
        getListView().setDividerHeight(0);
        getListView().setDivider(null);

        mVolumesGridAdapter = new VolumesGridAdapter(activity);

        setListAdapter(mVolumesGridAdapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Sizes are recomputed for the new width, and the adapter is set again so existing rows
        // are rebuilt with the new column count.
        mVolumesGridAdapter.updateSizes();

        setListAdapter(mVolumesGridAdapter);
    }
}
