package edu.byu.scriptures.controller.fragment.restartable;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import edu.byu.scriptures.util.MetricsManager;
import edu.byu.scriptures.util.ResourceUtil;

/**
 * A fragment showing a ListView (id android.R.id.list) and an empty-state text, with the list
 * calls of a ListFragment. It also keeps the list's scroll position across adapter resets and in
 * saved state.
 */
public abstract class RestartableListFragment extends RestartableFragment {
    /**
     * The keys are namespaced so they can share a bundle with a subclass's own entries.
     */
    private static final String PARAM_POSITION = "rlf_position";
    private static final String PARAM_TOP = "rlf_top";

    private ListAdapter mAdapter;
    private ListView mList;
    private TextView mEmptyView;
    /**
     * Row index and pixel offset kept across view destruction, filled by savePosition or the
     * bundle and applied by restorePosition.
     */
    private int mPosition;
    private int mTop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());

        mList = new ListView(inflater.getContext());
        // These are the ids a ListFragment's layout uses, so code that looks the views up by id
        // finds them.
        mList.setId(android.R.id.list);
        root.addView(mList, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mEmptyView = new TextView(inflater.getContext());
        mEmptyView.setId(android.R.id.empty);
        mEmptyView.setGravity(Gravity.CENTER);
        // The empty view stays hidden until setEmptyText hands it to the list, which then shows it
        // only while the adapter is empty.
        mEmptyView.setVisibility(View.GONE);
        root.addView(mEmptyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An adapter kept from an earlier view goes on the new list.
        if (mAdapter != null) {
            mList.setAdapter(mAdapter);
        }
        // None of the subclasses call this themselves, so the trough padding is applied here.
        updateLayout();
    }

    @Override
    public void onDestroyView() {
        // Only the views are dropped; mAdapter and the saved position stay for the next view.
        mList = null;
        mEmptyView = null;
        super.onDestroyView();
    }

    /**
     * Applies the trough padding of the metrics manager to the left and right of the list, which
     * centres the list when the master view is narrower than the space it has.
     */
    public void updateLayout() {
        // getMainActivity() is called before the null check, so it must return an activity even
        // when there is no view.
        MetricsManager metricsManager = getMainActivity().getMetricsManager();
        if (mList != null && metricsManager != null) {
            int padding = metricsManager.getTroughPadding();
            mList.setPadding(padding, 0, padding, 0);
        }
    }

    /**
     * Gives the list and the empty view the theme's background colour, so that nothing shows
     * through them.
     */
    protected void prepareBackground() {
        int color = ResourceUtil.getThemeColor(getMainActivity(), android.R.attr.colorBackground);
        // Needs the view: call it only between onCreateView and onDestroyView, or this throws a
        // NullPointerException.
        mList.setBackgroundColor(color);
        mEmptyView.setBackgroundColor(color);
    }

    /**
     * The list, or null when the fragment has no view.
     */
    protected ListView getListView() {
        return mList;
    }

    protected ListAdapter getListAdapter() {
        return mAdapter;
    }

    protected void setListAdapter(ListAdapter adapter) {
        // The adapter is kept even without a view and goes on the list in onViewCreated.
        mAdapter = adapter;
        if (mList != null) {
            mList.setAdapter(adapter);
        }
    }

    /**
     * Shows the text in place of the list while the adapter is empty.
     */
    protected void setEmptyText(CharSequence text) {
        if (mList != null) {
            // Without a view the text is not kept, so it must be set again once the view exists.
            mEmptyView.setText(text);
            mList.setEmptyView(mEmptyView);
        }
    }

    /**
     * Called by the rows' own click listeners; does nothing unless overridden.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {}

    /**
     * Remembers the first visible row and its offset, for restorePosition.
     */
    protected void savePosition() {
        if (mList != null) {
            mPosition = mList.getFirstVisiblePosition();
            View first = mList.getChildAt(0);
            // The offset is measured from the list's top padding, as setSelectionFromTop expects.
            // For example, a first row scrolled 30 px above the padding gives -30.
            mTop = (first == null) ? 0 : first.getTop() - mList.getPaddingTop();
        }
    }

    protected void restorePosition() {
        if (mList != null) {
            // Without a view the remembered values are kept for a later call.
            mList.setSelectionFromTop(mPosition, mTop);
        }
    }

    /**
     * Writes the scroll position into the bundle. Without a view, the last remembered position is
     * written.
     */
    protected void savePositionArguments(Bundle state) {
        savePosition();
        state.putInt(PARAM_POSITION, mPosition);
        state.putInt(PARAM_TOP, mTop);
    }

    protected void restorePositionFromArguments(Bundle state) {
        // A bundle missing these keys gives 0 and 0, the top of the list.
        mPosition = state.getInt(PARAM_POSITION);
        mTop = state.getInt(PARAM_TOP);
        restorePosition();
    }
}
