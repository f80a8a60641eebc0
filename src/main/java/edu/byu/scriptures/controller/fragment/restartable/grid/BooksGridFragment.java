/*
 * Shows the book grid in one of two modes: citations or scriptures. The mode comes from the
 * arguments bundle, and saved state can override it. It picks the title, whether there is a parent
 * screen, and how the BooksGridAdapter is built. On rotation the adapter is rebuilt for the new
 * layout, and the scroll position is kept around that rebuild.
 */
package edu.byu.scriptures.controller.fragment.restartable.grid;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.adapter.BooksGridAdapter;
import edu.byu.scriptures.controller.fragment.restartable.RestartableListFragment;
import edu.byu.scriptures.util.AnalyticsManager;

public class BooksGridFragment
        extends RestartableListFragment {

    /**
     * The modes are booleans, so hasParent returns true only in MODE_SCRIPTURES.
     */
    public static final boolean MODE_CITATIONS = true;
    public static final boolean MODE_SCRIPTURES = false;
    public static final String PARAM_MODE = "bgf_pm";

    private BooksGridAdapter mBooksGridAdapter;
    /**
     * Stays the citations mode unless the arguments or saved state supply PARAM_MODE.
     */
    private boolean mPresentationMode = MODE_CITATIONS;

    @Override
    public boolean hasParent() {
        return !mPresentationMode;
    }

    @Override
    public void navigateToParent() {
        getMainActivity().navigateToTableOfContents();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prepareBackground();

        // Saved state wins over the arguments already applied in setArguments.
        if (savedInstanceState != null) {
            restoreArguments(savedInstanceState);
        }

        if (mPresentationMode == MODE_SCRIPTURES) {
            setTitle(getString(R.string.scriptures_title));
        } else {
            setTitle(getString(R.string.nav_index));
        }

        AnalyticsManager.report("sci_scrip_books", "");

        ListView listView = getListView();
        listView.setDividerHeight(0);
        listView.setDivider(null);

        mBooksGridAdapter = new BooksGridAdapter(getMainActivity(), mPresentationMode);
        setListAdapter(mBooksGridAdapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The position is read before the adapter is swapped and written back after, because
        // replacing the adapter resets the list.
        savePosition();

        super.onConfigurationChanged(newConfig);

        // The adapter is null until the view is created. A new adapter builds its row map for the
        // new column count, and attaching it makes the list rebuild its rows.
        if (mBooksGridAdapter != null) {
            mBooksGridAdapter = new BooksGridAdapter(getMainActivity(), mPresentationMode);
            setListAdapter(mBooksGridAdapter);
        }

        restorePosition();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PARAM_MODE, mPresentationMode);
    }

    private void restoreArguments(Bundle outState) {
        if (outState != null) {
            // A bundle without PARAM_MODE falls back to true, which is MODE_CITATIONS.
            mPresentationMode = outState.getBoolean(PARAM_MODE, true);
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        restoreArguments(args);
    }
}
