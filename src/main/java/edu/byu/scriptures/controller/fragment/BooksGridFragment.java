/*
 * Lists books through a BooksGridAdapter in one of two modes, selected by a boolean argument.
 * Citations mode is the default: it is titled with the index string and shows counts when the
 * "display_counts" preference allows. Scriptures mode never shows counts and reports a parent,
 * which is the table of contents. A configuration change makes the adapter recompute its sizes and
 * attaches it to the list again.
 */
package edu.byu.scriptures.controller.fragment;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.adapter.BooksGridAdapter;
import edu.byu.scriptures.util.AnalyticsManager;

public class BooksGridFragment extends RestartableListFragment {

    /**
     * The mode is a plain boolean, so MODE_SCRIPTURES is simply false.
     */
    public static final boolean MODE_CITATIONS = true;
    public static final boolean MODE_SCRIPTURES = !MODE_CITATIONS;

    public static final String PARAM_MODE = "bgf_pm";

    private BooksGridAdapter mBooksGridAdapter;
    private boolean mPresentationMode = MODE_CITATIONS;

    @Override
    public boolean hasParent() {
        // Only scriptures mode has a parent, and navigateToParent leads to the table of contents.
        return mPresentationMode == MODE_SCRIPTURES;
    }

    @Override
    public void navigateToParent() {
        getMainActivity().navigateToTableOfContents();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MainActivity activity = getMainActivity();

        int lightBackgroundColorId = ContextCompat.getColor(activity, R.color.light_background);
        activity.findViewById(android.R.id.list).setBackgroundColor(lightBackgroundColorId);
        if (mStandardEmptyView != null) {
            mStandardEmptyView.setBackgroundColor(lightBackgroundColorId);
        }
        setEmptyText(getString(R.string.loading));

        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getBaseContext());
        // Counts stay off in scriptures mode. In citations mode they default to true when the
        // preference has never been set.
        boolean displayCounts = false;
        if (mPresentationMode == MODE_SCRIPTURES) {
            setTitle(getString(R.string.scriptures_title));
        } else {
            displayCounts = prefs.getBoolean("display_counts", true);
            setTitle(getString(R.string.nav_index));
        }

        AnalyticsManager.report("sci_scrip_books", "");

        // Zero divider height and no divider drawable make the rows sit flush against each other.
        getListView().setDividerHeight(0);
        getListView().setDivider(null);

        mBooksGridAdapter = new BooksGridAdapter(activity, displayCounts, mPresentationMode);
        setListAdapter(mBooksGridAdapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The null check covers a configuration change that arrives before onActivityCreated has
        // built the adapter.
        if (mBooksGridAdapter != null) {
            mBooksGridAdapter.updateSizes();
            setListAdapter(mBooksGridAdapter);
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // args must be non-null here. If PARAM_MODE is absent, the fragment falls back to
        // citations mode.
        mPresentationMode = args.getBoolean(PARAM_MODE, MODE_CITATIONS);
    }
}
