package edu.byu.scriptures.controller.fragment.restartable;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import edu.byu.scriptures.util.MetricsManager;

/**
 * A fragment whose view (made by the subclass) holds a RecyclerView with id android.R.id.list.
 * The adapter may be set before the view exists; it is attached to the list in onViewCreated.
 */
public abstract class RestartableRecyclerFragment extends RestartableFragment {
    private RecyclerView.Adapter<?> mAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The subclass's view must hold a RecyclerView with this id. Otherwise setAdapter fails on
        // null, or the cast fails.
        RecyclerView list = view.findViewById(android.R.id.list);
        // mAdapter may still be null here, which leaves the list empty until setAdapter.
        list.setAdapter(mAdapter);
    }

    /**
     * Applies the trough padding of the metrics manager to the left and right of the list.
     */
    public void updateLayout() {
        // The list is looked up again each time, so no reference outlives the view.
        RecyclerView list = getListView();
        MetricsManager metricsManager = getMainActivity().getMetricsManager();
        if (list != null && metricsManager != null) {
            int padding = metricsManager.getTroughPadding();
            list.setPadding(padding, 0, padding, 0);
        }
    }

    protected void setAdapter(RecyclerView.Adapter<?> adapter) {
        mAdapter = adapter;
        RecyclerView list = getListView();
        if (list != null) {
            list.setAdapter(adapter);
        }
    }

    protected RecyclerView.Adapter<?> getListAdapter() {
        return mAdapter;
    }

    /**
     * The list, or null when the fragment has no view.
     */
    protected RecyclerView getListView() {
        View view = getView();
        return (view == null) ? null : (RecyclerView) view.findViewById(android.R.id.list);
    }
}
