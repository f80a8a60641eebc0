/*
 * Drives a search screen in a RecyclerView. The rows are a controls row (search type and scope
 * spinners plus an options button), then a results header, then one row per hit. The adapter
 * connects the search box, its clear and search buttons and the spinners to the SearchModel held
 * by SearchHelper. Typing only stores the query; the editor action, the clear button and spinner
 * changes go through the paths that update or search. SearchHelper and the model call back into
 * the adapter, and every list notification is moved onto the UI thread with runOnUiThread. Row
 * positions are derived from mOptionItems.size(): fixed rows first, the header next, then results.
 */
package edu.byu.scriptures.controller.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.fragment.dialog.SearchOptionsDialogFragment;
import edu.byu.scriptures.model.search.SearchModel;
import edu.byu.scriptures.model.search.SearchResult;
import edu.byu.scriptures.search.ModelUpdateListener;
import edu.byu.scriptures.search.SearchHelper;
import edu.byu.scriptures.search.SearchHighlights;
import edu.byu.scriptures.util.StringUtil;

import java.util.ArrayList;

/**
 * Serves as the list adapter, the model listener (update) and the query listener (queryCleared,
 * queryStarted, queryUpdated). The last two roles route model and search events back into list
 * changes.
 */
public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
                                  implements ModelUpdateListener,
                                             SearchHelper.QueryCompletionListener {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; any other value makes onCreateViewHolder throw.
     */
    private static final int TYPE_CONTROLS = 0;
    private static final int TYPE_SEARCH_RESULT = 1;
    private static final int TYPE_SECTION_HEADER = 2;

    private static final int POSITION_CONTROLS = 0;

    private final MainActivity mMainActivity;
    /**
     * Fixed rows shown before the results header; its size is the offset used for every header and
     * result position below.
     */
    private final ArrayList<OptionItem> mOptionItems = new ArrayList<>();

    private final SearchHelper mSearchHelper;
    private final EditText mSearchText;
    private final ImageButton mSearchButton;
    /**
     * May be null when the root view has no focus_sink view; clearKeyboard falls back to toggling
     * focusability in that case.
     */
    private final View mViewFocusSink;

    public SearchResultsAdapter(final MainActivity mainActivity, final EditText searchText,
                                final ImageButton clearSearchButton,
                                final ImageButton searchButton) {

        mMainActivity = mainActivity;
        // The single controls row sits at position 0, so the header lands at position 1 and
        // results start at position 2.
        mOptionItems.add(new OptionItem(TYPE_CONTROLS, POSITION_CONTROLS, true));

        mSearchHelper = SearchHelper.getInstance(mainActivity);
        mSearchText = searchText;
        mSearchButton = searchButton;
        mViewFocusSink = mSearchButton.getRootView().findViewById(R.id.focus_sink);
        // Captured once as a final local so the anonymous listeners below can use it.
        final SearchModel searchModel = mSearchHelper.getSearchModel();

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Hides the keyboard, empties the box (its TextWatcher then stores "" without an
                // update) and clears the search with this adapter as listener. Only then is the
                // empty query set through the forced-update setter.
                clearKeyboard();
                mSearchText.setText("");
                mSearchHelper.clearSearch(SearchResultsAdapter.this);
                searchModel.setQueryStringWithForcedUpdate("");
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                clearKeyboard();
                // Passes this adapter as the QueryCompletionListener, so the search's progress
                // comes back through the query callbacks below.
                mSearchHelper.performSearch(mainActivity, SearchResultsAdapter.this);
            }
        });

        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int i,
                                          final KeyEvent keyEvent) {

                // Any editor action, whatever its id, commits the box text through the
                // forced-update setter. Returning true marks the action as handled.
                final String queryString = mSearchText.getText().toString();
                searchModel.setQueryStringWithForcedUpdate(queryString);
                clearKeyboard();
                return true;
            }
        });

        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) { }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) { }

            @Override
            public void afterTextChanged(final Editable editable) {
                final String queryString = mSearchText.getText().toString();
                // Keeps the model's query in step with every keystroke without starting an update.
                // A search only starts from the buttons, the editor action or the spinners.
                searchModel.setQueryStringAvoidingUpdate(queryString);
            }
        });
    }

    /**
     * Hides the soft keyboard for the search box's window and moves focus off the box. The
     * InputMethodManager lookup can return null, hence the check.
     */
    private void clearKeyboard() {
        final InputMethodManager imm
                = (InputMethodManager) mMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        }

        if (mViewFocusSink != null) {
            mViewFocusSink.requestFocus();
        } else {
            resetFocus(mSearchText);
            resetFocus(mSearchButton);
        }
    }

    // Toggles focusability so the view gives up its current focus.
    private void resetFocus(final View view) {
        view.setFocusableInTouchMode(false);
        view.setFocusable(false);
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
    }

    private Context getContext() {
        return mMainActivity;
    }

    /**
     * Describes one fixed row before the header. string1 is used as a string resource id by
     * SectionHeaderViewHolder. viewHolder is the holder last bound at this row's position;
     * onBindViewHolder sets it and updateUI reads it.
     */
    private static class OptionItem {
        private final int type;
        private final int position;
        private final boolean talk;
        private final int string1;
        private final int string2;
        private RecyclerView.ViewHolder viewHolder;

        private OptionItem(final int type, final int position, final boolean talk) {
            // Uses 0 for both string ids when a row carries no text.
            this(type, position, talk, 0, 0);
        }

        private OptionItem(final int type, final int position, final boolean talk,
                           final int string1, final int string2) {
            this.type = type;
            this.position = position;
            this.talk = talk;
            this.string1 = string1;
            this.string2 = string2;
        }
    }

    /**
     * Shows header text taken either from an OptionItem's string resource or from SearchHelper's
     * current header text.
     */
    private static class SectionHeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView mHeaderText;

        private SectionHeaderViewHolder(final View itemView) {
            super(itemView);
            mHeaderText = (TextView) itemView.findViewById(android.R.id.text1);
        }

        private void configure(final OptionItem optionItem) {
            mHeaderText.setText(optionItem.string1);
        }

        private void configure(final Context context, final SearchHelper searchHelper) {
            mHeaderText.setText(searchHelper.getHeaderText(context));
        }
    }

    /**
     * mAdapter is only set in configure. The spinner listeners dereference it, so selection events
     * are expected only after the row has been bound.
     */
    private static class ControlsViewHolder extends RecyclerView.ViewHolder {

        private final Spinner mSearchTypeSpinner;
        private final Spinner mSearchScopeSpinner;
        private final Button mShowOptionsButton;
        private SearchResultsAdapter mAdapter;

        private ControlsViewHolder(final View itemView) {
            super(itemView);
            mSearchScopeSpinner = (Spinner) itemView.findViewById(R.id.searchScope);
            mSearchTypeSpinner = (Spinner) itemView.findViewById(R.id.searchType);
            mShowOptionsButton = (Button) itemView.findViewById(R.id.showOptions);

            mSearchTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> adapterView, final View view,
                                           final int i, final long l) {

                    // Acts only when the picked index differs from the model. A setSelection that
                    // matches the model (from configure or updateUI) therefore starts no search.
                    if (mAdapter.mSearchHelper.getSearchModel().getSearchType() != i) {
                        mAdapter.clearKeyboard();
                        // Stores the box text first, so the empty check below sees what the user
                        // typed even if it was never committed.
                        mAdapter.mSearchHelper.getSearchModel().setQueryStringAvoidingUpdate(
                                mAdapter.mSearchText.getText().toString());
                        // setSearchType ignores indices outside 0 to 2, the three entries the
                        // spinner is filled with.
                        mAdapter.setSearchType(i);

                        // A new search type only reruns the search when there is a query;
                        // postUpdate then calls update on the UI thread.
                        if (!TextUtils.isEmpty(mAdapter.mSearchHelper.getSearchModel()
                                .getQueryString())) {

                            mAdapter.postUpdate();
                        }
                    }
                }

                @Override
                public void onNothingSelected(final AdapterView<?> adapterView) { }
            });

            mSearchScopeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> adapterView, final View view,
                                           final int i, final long l) {

                    // Same guard as the type spinner: an unchanged scope does nothing. An empty
                    // query changes the scope without searching.
                    if (mAdapter.mSearchHelper.getSearchModel().getScope() != i) {
                        mAdapter.mSearchHelper.getSearchModel().setScope(i);

                        if (!TextUtils.isEmpty(mAdapter.mSearchHelper.getSearchModel()
                                .getQueryString())) {

                            mAdapter.postUpdate();
                        }
                    }
                }

                @Override
                public void onNothingSelected(final AdapterView<?> adapterView) { }
            });
        }

        /**
         * Called on each bind. It stores the adapter for the listeners and rebuilds both spinner
         * adapters from string resources. It then selects the model's current values.
         */
        private void configure(final SearchResultsAdapter adapter) {
            final Context context = adapter.getContext();
            final MainActivity mainActivity = adapter.getMainActivity();
            mAdapter = adapter;

            mShowOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The options dialog is shown with an empty arguments bundle under the tag
                    // "options".
                    final SearchOptionsDialogFragment searchOptionsDialogFragment = new SearchOptionsDialogFragment();
                    final Bundle arguments = new Bundle();
                    searchOptionsDialogFragment.setArguments(arguments);
                    searchOptionsDialogFragment.show(mainActivity.getSupportFragmentManager(),
                                                     "options");
                    mAdapter.clearKeyboard();
                }
            });

            // Entry order matters: the spinner position is passed straight to setSearchType, so
            // index 0 is all words, 1 any words and 2 exact phrase.
            final ArrayAdapter<String> arrayAdapter1 = new ArrayAdapter<>(adapter.getContext(),
                                                                           android.R.layout.simple_spinner_item,
                                                                           android.R.id.text1);
            arrayAdapter1.add(adapter.getContext().getString(R.string.search_all_words));
            arrayAdapter1.add(adapter.getContext().getString(R.string.search_any_words));
            arrayAdapter1.add(adapter.getContext().getString(R.string.search_exact_phrase));
            mSearchTypeSpinner.setAdapter(arrayAdapter1);
            // Passing false selects without animation. The value matches the model, so the
            // listener's inequality check makes this a no-op.
            mSearchTypeSpinner.setSelection(SearchModel.getInstance().getSearchType(), false);

            final ArrayAdapter<String> adapter2 = new ArrayAdapter<>(context,
                                                                     android.R.layout.simple_spinner_item,
                                                                     android.R.id.text1);
            // Index 0 is talks and 1 is scriptures; that index becomes the model's scope.
            adapter2.add(context.getString(R.string.search_talks));
            adapter2.add(context.getString(R.string.search_scriptures));
            mSearchScopeSpinner.setAdapter(adapter2);
            mSearchScopeSpinner.setSelection(SearchModel.getInstance().getScope(), false);
        }
    }

    /**
     * Holds one hit's title and context plus what a tap needs: an id, or a pipe-separated
     * reference, and the highlight string.
     */
    private static class SearchResultViewHolder extends RecyclerView.ViewHolder {

        private final Context mContext;
        private final TextView mTitleText;
        private final TextView mSubtitleText;
        private int mId;
        private String mReference;
        private String mHighlights;

        private SearchResultViewHolder(final View itemView, final Context context) {
            super(itemView);

            mContext = context;
            mTitleText = (TextView) itemView.findViewById(R.id.titleText);
            mSubtitleText = (TextView) itemView.findViewById(R.id.subtitleText);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // With no reference the row opens a document by id with highlights, and only
                    // for a positive id. Otherwise it opens scripture content parsed from the
                    // reference.
                    if (mReference == null) {
                        if (mId > 0) {
                            ((MainActivity) mContext).navigateToDocumentWithHighlights(mId,
                                                                                       mHighlights);
                        }
                    } else {
                        // The "[|]" character class matches a literal pipe; a bare "|" would be
                        // regex alternation.
                        final String[] result = mReference.split("[|]");
                        final int book = Integer.parseInt(result[0]);
                        // For example "12|3|p5|JST" gives book 12, chapter 3, fragment "p5" and a
                        // true flag. A reference of just "12" gives chapter 0 and fragment "". A
                        // non-numeric book or chapter throws NumberFormatException.
                        final int chapter = result.length > 1 ? Integer.parseInt(result[1]) : 0;
                        final String fragment = result.length > 2 ? result[2] : "";
                        final boolean isTJStudyNote = result.length > 3
                                                      && (result[3].equals("JST")
                                                          || result[3].equals("TJS")) ? true : false;
                        ((MainActivity) mContext).navigateToScriptureContent(book, chapter,
                                                                             fragment,
                                                                             isTJStudyNote);
                    }
                }
            });
        }

        /**
         * Title and context are parsed as HTML into spannable text. The long id is narrowed to int
         * with a cast.
         */
        private void configure(final SearchResult searchResult, final String highlights) {
            mTitleText.setText(StringUtil.fromHtml(searchResult.getTitle()),
                               TextView.BufferType.SPANNABLE);
            mSubtitleText.setText(StringUtil.fromHtml(searchResult.getContext()),
                                  TextView.BufferType.SPANNABLE);
            mId = (int)searchResult.getId();
            mReference = searchResult.getReference();
            mHighlights = highlights;
        }
    }

    /**
     * Counts the fixed rows plus either one header while searching, or the header plus totalHits
     * once hits exist. With one fixed row and 25 hits that is 27; with no hits object only the
     * controls row is shown.
     */
    @Override
    public int getItemCount() {
        int rv = mOptionItems.size();

        if (mSearchHelper.isSearching()) {
            ++rv;
        } else {
            if (mSearchHelper.getHits() != null) {
                rv += mSearchHelper.getHits().totalHits + 1;
            }
        }

        return rv;
    }

    @Override
    public int getItemViewType(final int position) {
        int rv;

        // With one fixed row, position 0 is controls, 1 is the header and 2 onward are results.
        if (position < mOptionItems.size()) {
            rv = mOptionItems.get(position).type;
        } else if (position == mOptionItems.size()) {
            rv = TYPE_SECTION_HEADER;
        } else {
            rv = TYPE_SEARCH_RESULT;
        }

        return rv;
    }

    public MainActivity getMainActivity() {
        return mMainActivity;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // Remembers the holder bound to each fixed row so updateUI can later reach its spinners.
        if (position < mOptionItems.size()) {
            mOptionItems.get(position).viewHolder = viewHolder;
        }

        switch (viewHolder.getItemViewType()) {
            case TYPE_CONTROLS:
                ((ControlsViewHolder) viewHolder).configure(this);
                break;

            case TYPE_SECTION_HEADER:
                // A header inside the fixed rows takes its text from the OptionItem; the header
                // after them takes SearchHelper's text.
                if (position < mOptionItems.size()) {
                    ((SectionHeaderViewHolder) viewHolder).configure(mOptionItems.get(position));
                } else {
                    ((SectionHeaderViewHolder) viewHolder).configure(mMainActivity, mSearchHelper);
                }
                break;

            case TYPE_SEARCH_RESULT:
                // The highlight string is rebuilt from the processed query on each result bind and
                // handed to the row for navigation by id.
                final SearchHighlights highlights
                        = SearchHighlights.createWithQuery(mSearchHelper.getSearchModel()
                                                                        .getProcessedQueryString());
                ((SearchResultViewHolder) viewHolder).configure
                        (mSearchHelper.getResultAtIndex(mMainActivity,
                                                        position - mOptionItems.size() - 1),
                         highlights.toUrlString());
                break;

            default:
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        RecyclerView.ViewHolder viewHolder;
        final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        switch (viewType) {
            case TYPE_CONTROLS:
                viewHolder = new ControlsViewHolder(
                        inflater.inflate(R.layout.row_search_controls, viewGroup, false));
                break;

            case TYPE_SEARCH_RESULT:
                viewHolder = new SearchResultViewHolder(
                        inflater.inflate(R.layout.row_search_result, viewGroup, false),
                        mMainActivity);
                break;

            case TYPE_SECTION_HEADER:
                viewHolder = new SectionHeaderViewHolder(
                        inflater.inflate(R.layout.header, viewGroup, false));
                break;

            default:
                throw new RuntimeException("Unknown item type");
        }

        return viewHolder;
    }

    /**
     * Wraps update in runOnUiThread because the spinner listeners call it directly.
     */
    private void postUpdate() {
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    /**
     * Removes the old header and results, previousResultCount + 1 rows starting at the first row
     * after the fixed rows. It goes from the highest position down, so each removal leaves the
     * lower positions unchanged. With offset 1 and 3 previous results it removes positions 4, 3, 2
     * and 1.
     */
    @Override
    public void queryCleared(final int previousResultCount) {
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int offset = mOptionItems.size();

                for (int i = previousResultCount; i >= 0; --i) {
                    notifyItemRemoved(offset + i);
                }
            }
        });
    }

    @Override
    public void queryStarted() {
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While a search is running only the results header follows the options, so the
                // number of rows can change by any amount and the whole list is refreshed.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Hits can arrive in any number, so the whole list is refreshed rather than a range.
     */
    @Override
    public void queryUpdated() {
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Registers with the SearchModel singleton directly rather than through mSearchHelper; pair it
     * with unregisterModelListener.
     */
    public void registerModelListener() {
        SearchModel.getInstance().addModelUpdateListener(this);
    }

    public void restoreState(final Bundle savedInstanceState) {
        mSearchHelper.getSearchModel().restoreState(savedInstanceState);
    }

    public void saveState(final Bundle state) {
        mSearchHelper.getSearchModel().saveState(state);
    }

    /**
     * Only 0, 1 and 2 reach the model, matching the type spinner's three entries; other values are
     * ignored.
     */
    private void setSearchType(final int position) {
        if (position >= 0 && position <= 2) {
            mSearchHelper.getSearchModel().setSearchType(position);
        }
    }

    public void unregisterModelListener() {
        SearchModel.getInstance().removeListener(this);
    }

    /**
     * Model change callback: first refresh the widgets from the model, then rerun the search with
     * this adapter receiving its progress.
     */
    @Override
    public void update() {
        updateUI();
        mSearchHelper.performSearch(mMainActivity, this);
    }

    /**
     * Copies the model's query and selections into the widgets on the UI thread. Setting the text
     * fires the TextWatcher, which stores the same string back without an update.
     */
    public void updateUI() {
        final SearchModel searchModel = mSearchHelper.getSearchModel();

        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSearchText.setText(searchModel.getQueryString());
                // Places the cursor at the end of the restored query.
                mSearchText.setSelection(searchModel.getQueryString().length());

                for (int i = 0; i < mOptionItems.size(); ++i) {
                    final OptionItem optionItem = mOptionItems.get(i);

                    // Only bound controls rows can be updated; one never bound has a null holder
                    // and is skipped. Its spinners get the model values in configure instead.
                    if (optionItem.viewHolder != null && optionItem.type == TYPE_CONTROLS) {
                        final ControlsViewHolder viewHolder = (ControlsViewHolder) optionItem.viewHolder;
                        viewHolder.mSearchTypeSpinner.setSelection(searchModel.getSearchType(), false);
                        viewHolder.mSearchScopeSpinner.setSelection(searchModel.getScope(), false);
                    }
                }
            }
        });
    }
}
