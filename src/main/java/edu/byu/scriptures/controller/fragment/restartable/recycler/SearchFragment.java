package edu.byu.scriptures.controller.fragment.restartable.recycler;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.adapter.SearchResultsAdapter;
import edu.byu.scriptures.controller.fragment.restartable.RestartableRecyclerFragment;

/**
 * implement the Search functionality
 */
public class SearchFragment extends RestartableRecyclerFragment {

    // this is here to store the state of the fragment while it is off-screen
    private Bundle mSavedState;

    /**
     * when the fragment UI is recreated (after being off-screen)
     * use the bundle saved in onDestroyView(), if it exists
     * and no saved instance state was given
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Instance state from the system takes precedence over the bundle kept from
        // onDestroyView().
        if (savedInstanceState != null) {
            restoreArguments(savedInstanceState);
        } else if (mSavedState != null) {
            restoreArguments(mSavedState);
            // Cleared after one use so a later view recreation with no saved instance state does
            // not reapply stale adapter state.
            mSavedState = null;  // do this just once
        }

        ((SearchResultsAdapter)getListAdapter()).updateUI();
        // Runs after any restored state has been applied, so the layout reflects it.
        updateLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // inflate the fragment's user interface
        View view = inflater.inflate(R.layout.search, container, false);

        // access fragment's containing main activity
        MainActivity activity = getMainActivity();

        // get all the views that will go into the search adapter
        EditText searchTextView = (EditText)view.findViewById(R.id.searchText);
        ImageButton clearButton = (ImageButton)view.findViewById(R.id.search_clear);
        ImageButton searchButton = (ImageButton)view.findViewById(R.id.search_image);

        // set the adapter for the recycler view, which determines the contents of the view
        setAdapter(new SearchResultsAdapter(activity, searchTextView, clearButton, searchButton));

        // get pointer to the recyclerview for this fragment
        RecyclerView recyclerView = (RecyclerView)view.findViewById(android.R.id.list);

        // use a linear layout manager to lay out the content of the recycler view
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        // Scroll bars overlay the list content, outside its padding, instead of taking layout
        // space.
        recyclerView.setScrollBarStyle(RecyclerView.SCROLLBARS_OUTSIDE_OVERLAY);

        setTitle(getString(R.string.nav_search));

        return view;
    }

    @Override
    public void onDestroyView() {
        // A new bundle is made on each destroy, so only the state from the most recent view
        // teardown is kept for onViewCreated().
        mSavedState = new Bundle();
        ((SearchResultsAdapter) getListAdapter()).saveState(mSavedState);

        // Adapter state is saved before super.onDestroyView(), while the adapter is still
        // reachable.
        super.onDestroyView();
    }

    /**
     * The model listener is removed while paused and added again in onResume(), so registration
     * stays paired with the resumed state.
     */
    public void onPause() {
        super.onPause();

        ((SearchResultsAdapter)getListAdapter()).unregisterModelListener();
    }

    public void onResume() {
        super.onResume();

        ((SearchResultsAdapter)getListAdapter()).registerModelListener();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        SearchResultsAdapter adapter = (SearchResultsAdapter)getListAdapter();

        // The adapter may be null if state is saved before onCreateView() has set it.
        if (adapter != null) {
            adapter.saveState(savedInstanceState);
        }
    }

    /**
     * Restore the arguments contained in savedInstanceState.
     *
     * @param savedInstanceState - Bundle containing arguments to restore
     */
    private void restoreArguments(Bundle savedInstanceState) {

        RecyclerView recyclerView = getListView();

        // When setArguments() runs before the view exists, there is no list view or adapter, so
        // the bundle is not passed to the adapter here.
        if (recyclerView != null) {
            SearchResultsAdapter adapter = (SearchResultsAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.restoreState(savedInstanceState);
            }
        }
    }

    /**
     * Set the arguments that are needed for the search fragment
     * and pass them on to the search results adapter.
     *
     * @param savedInstanceState - Bundle containing arguments to restore
     */
    public void setArguments(Bundle savedInstanceState) {
        super.setArguments(savedInstanceState);

        restoreArguments(savedInstanceState);
    }
}
