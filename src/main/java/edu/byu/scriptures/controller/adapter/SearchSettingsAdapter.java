/*
 * Drives one RecyclerView that holds the search controls, optional filter rows and the search
 * hits, in that order. The rows come from mOptionItems first: the controls row at index 0, then
 * the rows for the current scope while options are shown. One results header follows, then the
 * hits held by SearchHelper, so getItemCount, getItemViewType and onBindViewHolder all offset by
 * the option count. Option rows read and write the shared SearchModel, and the scope, switch and
 * year rows save the typed query with setQueryStringAvoidingUpdate before changing a setting.
 * update resyncs bound widgets through updateUI and reruns the search, and each query callback
 * posts its list notification to the UI thread.
 */
package edu.byu.scriptures.controller.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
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
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.model.search.SearchModel;
import edu.byu.scriptures.model.search.SearchResult;
import edu.byu.scriptures.search.ModelUpdateListener;
import edu.byu.scriptures.search.SearchHelper;
import edu.byu.scriptures.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Implements both listener interfaces so the model and SearchHelper can call back into the
 * adapter. It registers itself with the model in the constructor and passes itself to each search
 * and clear call.
 */
public class SearchSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ModelUpdateListener, SearchHelper.QueryCompletionListener {
    /**
     * Bundle key under which saveState records whether option rows are shown.
     */
    private static final String PARAM_OPTIONS_VISIBLE = "vis";
    /**
     * POSITION_* values identify an option row within its scope and equal its index in
     * mOptionItems once showOptions has built the list. Talk and scripture values overlap (5 is
     * both the Book of Mormon switch and the conference switch), so they are only meaningful
     * together with OptionItem.talk.
     */
    private static final int POSITION_CONTROLS = 0;
    private static final int POSITION_SCRIP_BM_ITEM = 5;
    private static final int POSITION_SCRIP_DC_ITEM = 6;
    private static final int POSITION_SCRIP_FILTER_HEADER = 1;
    private static final int POSITION_SCRIP_HELP_HEADER = 11;
    private static final int POSITION_SCRIP_HELP_ITEM = 12;
    private static final int POSITION_SCRIP_JST_FOOT_ITEM = 4;
    private static final int POSITION_SCRIP_JST_ITEM = 8;
    private static final int POSITION_SCRIP_NT_ITEM = 3;
    private static final int POSITION_SCRIP_OTHER_HEADER = 9;
    private static final int POSITION_SCRIP_OT_ITEM = 2;
    private static final int POSITION_SCRIP_PGP_ITEM = 7;
    private static final int POSITION_SCRIP_SORT_ITEM = 10;
    private static final int POSITION_TALK_CONFERENCE_ITEM = 5;
    private static final int POSITION_TALK_FILTER_HEADER = 1;
    private static final int POSITION_TALK_HELP_HEADER = 10;
    private static final int POSITION_TALK_HELP_ITEM = 11;
    private static final int POSITION_TALK_JOD_ITEM = 6;
    private static final int POSITION_TALK_OTHER_HEADER = 8;
    private static final int POSITION_TALK_SORT_ITEM = 9;
    private static final int POSITION_TALK_SOURCES_HEADER = 4;
    private static final int POSITION_TALK_SPEAKER_ITEM = 2;
    private static final int POSITION_TALK_TPJS_ITEM = 7;
    private static final int POSITION_TALK_YEARS_ITEM = 3;
    /**
     * View type ids returned by getItemViewType and switched on when creating and binding holders.
     * The results header and TYPE_SEARCH_RESULT rows are never stored in mOptionItems.
     */
    private static final int TYPE_CONTROLS = 0;
    private static final int TYPE_SEARCH_RESULT = 1;
    private static final int TYPE_SECTION_HEADER = 2;
    private static final int TYPE_SPEAKER = 3;
    private static final int TYPE_SWITCH = 4;
    private static final int TYPE_SWITCH_TWO = 5;
    private static final int TYPE_TEXT = 6;
    private static final int TYPE_YEAR_RANGE = 7;
    // First year offered in the year range spinners
    private static final int EARLIEST_YEAR = 1830;

    /**
     * Serves as the context, the UI-thread runner and the navigation target for rows.
     */
    private final MainActivity mMainActivity;
    private final EditText mSearchText;
    /**
     * Holds the SearchModel, runs searches and keeps the current hits that fill the rows after the
     * options.
     */
    private final SearchHelper mSearchHelper;
    /**
     * Index 0 always holds the controls row, and rows from index 1 exist only while options are
     * shown, so a size above 1 means options are visible. Each item also remembers the holder it
     * was last bound to, which updateUI uses.
     */
    private final ArrayList<OptionItem> mOptionItems = new ArrayList<>();

    /**
     * Wires the search bar buttons and the keyboard action to the helper and model, then registers
     * the adapter with the model. Only the controls row is added here; option rows come later from
     * showOptions.
     */
    public SearchSettingsAdapter(MainActivity mainActivity, final EditText searchText, ImageButton clearButton, ImageButton searchButton) {
        mMainActivity = mainActivity;
        mOptionItems.add(new OptionItem(TYPE_CONTROLS, POSITION_CONTROLS, true));
        mSearchHelper = SearchHelper.getInstance(mainActivity);
        mSearchText = searchText;
        final SearchModel searchModel = mSearchHelper.getSearchModel();
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hides the keyboard, empties the field and the helper's results, then sets an
                // empty query through the model's forced-update path.
                clearKeyboard(mSearchText);
                mSearchText.setText("");
                mSearchHelper.clearSearch(SearchSettingsAdapter.this);
                searchModel.setQueryStringWithForcedUpdate("");
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearKeyboard(mSearchText);
                // Searches with the model's current query. The adapter is passed as completion
                // listener, so its query callbacks refresh the list.
                mSearchHelper.performSearch(mainActivity, SearchSettingsAdapter.this);
            }
        });
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard action collapses any shown options before committing the typed text
                // as the query with a forced update.
                if (mOptionItems.size() > 1) {
                    removeOptions();
                }
                searchModel.setQueryStringWithForcedUpdate(mSearchText.getText().toString());
                clearKeyboard(mSearchText);
                // Returning true consumes the editor action, so no default handling follows.
                return true;
            }
        });
        // From here on, model changes reach this adapter's listener callbacks.
        searchModel.addModelUpdateListener(this);
    }

    /**
     * Hides the soft keyboard for the field's window, then turns focusability off and back on.
     * Turning it off drops the field's focus, and turning it back on lets a later touch focus the
     * field again.
     */
    private void clearKeyboard(EditText searchField) {
        InputMethodManager imm = (InputMethodManager) mMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, in which case only the focus reset is done.
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
        searchField.setFocusableInTouchMode(false);
        searchField.setFocusable(false);
        searchField.setFocusableInTouchMode(true);
        searchField.setFocusable(true);
    }

    private Context getContext() {
        return mMainActivity;
    }

    /**
     * Counts the option rows, then adds the results header alone while a search runs, or the
     * header plus every hit once hits exist. Example: twelve talk option rows and three hits give
     * 12 + 3 + 1 = 16 rows; during a search the same list has 13.
     */
    @Override
    public int getItemCount() {
        int size = mOptionItems.size();
        if (mSearchHelper.isSearching()) {
            size += 1;
        } else if (mSearchHelper.getHits() != null){
            size += mSearchHelper.getHits().totalHits + 1;
        }
        return size;
    }

    /**
     * Option rows report their stored type. The row right after them is the results header, and
     * every later row is a search result.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < mOptionItems.size()) {
            return mOptionItems.get(position).type;
        } else if (position == mOptionItems.size()) {
            return TYPE_SECTION_HEADER;
        }
        return TYPE_SEARCH_RESULT;
    }

    /**
     * Visible means the list holds anything beyond the controls row.
     */
    private boolean isOptionsVisible() {
        return mOptionItems.size() > 1;
    }

    private boolean isSearchTalks() {
        // Scope 0 is talks and 1 is scriptures, matching the spinner indices and setSearchTalks.
        return mSearchHelper.getSearchModel().getScope() == 0;
    }

    /**
     * Binds each row to its holder type, casting the holder to the class onCreateViewHolder built
     * for that type.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Remembers the holder for this option, so updateUI can later push model values into it
        // without a rebind.
        if (position < mOptionItems.size()) {
            mOptionItems.get(position).viewHolder = holder;
        }
        switch (holder.getItemViewType()) {
            case TYPE_CONTROLS:
                ((ControlsViewHolder) holder).configure(this);
                break;
            // The result index skips the option rows and the results header: with twelve option
            // rows, position 13 shows result 0.
            case TYPE_SEARCH_RESULT:
                ((SearchResultViewHolder) holder).configure(mSearchHelper.getResultAtIndex(mMainActivity, position - mOptionItems.size() - 1), mSearchHelper.getSearchModel().getQueryString());
                break;
            case TYPE_SECTION_HEADER:
                // A header inside the option rows takes its label from the item's string resource.
                // The header after the options shows the helper's results header text.
                if (position < mOptionItems.size()) {
                    ((SectionHeaderViewHolder) holder).configure(mOptionItems.get(position));
                } else {
                    ((SectionHeaderViewHolder) holder).configure(mMainActivity, mSearchHelper);
                }
                break;
            case TYPE_SPEAKER:
                ((SpeakerItemViewHolder) holder).configure();
                break;
            // Switch rows receive the query field, so their listener can save its text before
            // changing the model.
            case TYPE_SWITCH:
                ((SwitchItemViewHolder) holder).configure(mOptionItems.get(position), mSearchHelper.getSearchModel(), mSearchText);
                break;
            case TYPE_SWITCH_TWO:
                ((SwitchTwoViewHolder) holder).configure(mOptionItems.get(position), mSearchHelper.getSearchModel(), mSearchText);
                break;
            case TYPE_TEXT:
                ((TextItemViewHolder) holder).configure(mOptionItems.get(position));
                break;
            case TYPE_YEAR_RANGE:
                ((YearRangeViewHolder) holder).configure(this);
                break;
        }
    }

    /**
     * Inflates one layout per view type. The speaker and year rows get the model, and the query
     * field in the year row's case, at construction, because their listeners are attached there
     * rather than in configure.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        switch (viewType) {
            case TYPE_CONTROLS:
                return new ControlsViewHolder(inflater.inflate(R.layout.row_search_controls, viewGroup, false));
            case TYPE_SEARCH_RESULT:
                return new SearchResultViewHolder(inflater.inflate(R.layout.row_search_result, viewGroup, false), mMainActivity);
            case TYPE_SECTION_HEADER:
                return new SectionHeaderViewHolder(inflater.inflate(R.layout.header, viewGroup, false));
            case TYPE_SPEAKER:
                return new SpeakerItemViewHolder(inflater.inflate(R.layout.row_speaker, viewGroup, false), mSearchHelper.getSearchModel(), this);
            case TYPE_SWITCH:
                return new SwitchItemViewHolder(inflater.inflate(R.layout.row_switch_one, viewGroup, false));
            case TYPE_SWITCH_TWO:
                return new SwitchTwoViewHolder(inflater.inflate(R.layout.row_switch_two, viewGroup, false));
            case TYPE_TEXT:
                return new TextItemViewHolder(inflater.inflate(R.layout.row_text, viewGroup, false), mMainActivity);
            case TYPE_YEAR_RANGE:
                return new YearRangeViewHolder(inflater.inflate(R.layout.row_year_range, viewGroup, false), mSearchHelper.getSearchModel(), mSearchText);
        }
        // Reached only for a view type outside the TYPE_* values.
        throw new RuntimeException("Unknown item type");
    }

    /**
     * Runs update on the UI thread, which resyncs the widgets and starts a new search.
     */
    private void postUpdate() {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                update();
            }
        });
    }

    /**
     * Announces the removal of count + 1 rows, starting at the results header. It works from the
     * last row down, so each index is still valid when notified. Example: with twelve option rows
     * and a count of 3, rows 15, 14, 13 and 12 are removed in that order.
     */
    @Override
    public void queryCleared(final int count) {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                final int optionsSize = mOptionItems.size();
                for (int i = count; i >= 0; i-- ) {
                    notifyItemRemoved(optionsSize + i);
                }
            }
        });
    }

    @Override
    public void queryStarted() {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                // While a search is running only the results header follows the options, so the
                // number of rows can change by any amount and the whole list is refreshed.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The number of hit rows can change with each update, so the whole list is refreshed.
     */
    @Override
    public void queryUpdated() {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Removes every row after the controls row, from the end back to index 1, then refreshes the
     * list; with only the controls row present it does nothing. From the UI thread runOnUiThread
     * runs the body at once, so a showOptions call made right after sees the emptied list.
     */
    private void removeOptions() {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                int count = mOptionItems.size();
                if (count > 1) {
                    while (count-- > 1) {
                        mOptionItems.remove(count);
                    }
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Reads the saved visibility flag (false when absent), restores the model, and rebuilds the
     * option rows if they were shown. No list notification is sent, because showOptions is called
     * with false.
     */
    public void restoreState(Bundle savedInstanceState) {
        boolean visible = savedInstanceState.getBoolean(PARAM_OPTIONS_VISIBLE);
        // The model is restored first, so the option rows are built for the restored scope.
        mSearchHelper.getSearchModel().restoreState(savedInstanceState);
        if (visible) {
            showOptions(false);
        }
        Log.d("SciApplication", "restore options visible = " + visible);
    }

    /**
     * Stores whether options are shown, then lets the model write its own state into the same
     * bundle; restoreState reads both back.
     */
    public void saveState(Bundle outState) {
        outState.putBoolean(PARAM_OPTIONS_VISIBLE, isOptionsVisible());
        mSearchHelper.getSearchModel().saveState(outState);
        Log.d("SciApplication", "save options visible = " + isOptionsVisible());
    }

    private void setSearchTalks(boolean searchTalks) {
        // true selects scope 0 (talks), and false selects scope 1 (scriptures).
        mSearchHelper.getSearchModel().setScope(searchTalks ? 0 : 1);
    }

    /**
     * Appends the option rows for the model's current scope after the controls row: eleven rows
     * for talks and twelve for scriptures. Nothing is removed first, so it expects only the
     * controls row to be present. The update flag decides whether the list is notified.
     */
    private void showOptions(final boolean update) {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mSearchHelper.getSearchModel().getScope() == 0) {
                    mOptionItems.add(new OptionItem(TYPE_SECTION_HEADER, POSITION_TALK_FILTER_HEADER, true, R.string.search_talks_filter));
                    mOptionItems.add(new OptionItem(TYPE_SPEAKER, POSITION_TALK_SPEAKER_ITEM, true, R.string.search_any));
                    mOptionItems.add(new OptionItem(TYPE_YEAR_RANGE, POSITION_TALK_YEARS_ITEM, true));
                    mOptionItems.add(new OptionItem(TYPE_SECTION_HEADER, POSITION_TALK_SOURCES_HEADER, true, R.string.search_talks_sources));
                    mOptionItems.add(new OptionItem(TYPE_SWITCH, POSITION_TALK_CONFERENCE_ITEM, true, R.string.search_gc));
                    mOptionItems.add(new OptionItem(TYPE_SWITCH, POSITION_TALK_JOD_ITEM, true, R.string.search_jd));
                    mOptionItems.add(new OptionItem(TYPE_SWITCH_TWO, POSITION_TALK_TPJS_ITEM, true, R.string.search_tpjs1, R.string.search_tpjs2));
                    mOptionItems.add(new OptionItem(TYPE_SECTION_HEADER, POSITION_TALK_OTHER_HEADER, true, R.string.search_other));
                    mOptionItems.add(new OptionItem(TYPE_SWITCH, POSITION_TALK_SORT_ITEM, true, R.string.search_sort));
                    mOptionItems.add(new OptionItem(TYPE_SECTION_HEADER, POSITION_TALK_HELP_HEADER, true, R.string.search_help));
                    mOptionItems.add(new OptionItem(TYPE_TEXT, POSITION_TALK_HELP_ITEM, true, R.string.search_how));
                } else {
                    // Scripture rows carry talk = false, so their POSITION_SCRIP_* values match
                    // the scripture branches of isChecked, updateModel and updateUI.
                    mOptionItems.add(new OptionItem(TYPE_SECTION_HEADER, POSITION_SCRIP_FILTER_HEADER, false, R.string.search_scrip_filter));
                    mOptionItems.add(new OptionItem(TYPE_SWITCH, POSITION_SCRIP_OT_ITEM, false, R.string.search_ot));
                    mOptionItems.add(new OptionItem(TYPE_SWITCH, POSITION_SCRIP_NT_ITEM, false, R.string.search_nt));
                    mOptionItems.add(new OptionItem(TYPE_SWITCH, POSITION_SCRIP_JST_FOOT_ITEM, false, R.string.search_jst_foot));
                    mOptionItems.add(new OptionItem(TYPE_SWITCH, POSITION_SCRIP_BM_ITEM, false, R.string.search_bm));
                    mOptionItems.add(new OptionItem(TYPE_SWITCH, POSITION_SCRIP_DC_ITEM, false, R.string.search_dc));
                    mOptionItems.add(new OptionItem(TYPE_SWITCH, POSITION_SCRIP_PGP_ITEM, false, R.string.search_pgp));
                    mOptionItems.add(new OptionItem(TYPE_SWITCH, POSITION_SCRIP_JST_ITEM, false, R.string.search_jst));
                    mOptionItems.add(new OptionItem(TYPE_SECTION_HEADER, POSITION_SCRIP_OTHER_HEADER, false, R.string.search_other));
                    mOptionItems.add(new OptionItem(TYPE_SWITCH, POSITION_SCRIP_SORT_ITEM, false, R.string.search_sort));
                    mOptionItems.add(new OptionItem(TYPE_SECTION_HEADER, POSITION_SCRIP_HELP_HEADER, false, R.string.search_help));
                    mOptionItems.add(new OptionItem(TYPE_TEXT, POSITION_SCRIP_HELP_ITEM, true, R.string.search_how));
                }
                if (update) {
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Refreshes the widgets from the model, then reruns the search through the helper with this
     * adapter as completion listener.
     */
    @Override
    public void update() {
        updateUI();
        mSearchHelper.performSearch(mMainActivity, this);
    }

    /**
     * Pushes model state into the query field and into each option row that has been bound at
     * least once. Rows never bound are skipped and pick up their values when onBindViewHolder
     * configures them.
     */
    public void updateUI() {
        final SearchModel searchModel = mSearchHelper.getSearchModel();
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                mSearchText.setText(searchModel.getQueryString());
                // Places the cursor after the last character of the query.
                mSearchText.setSelection(searchModel.getQueryString().length());
                for (int i = 0; i < mOptionItems.size(); i++) {
                    OptionItem item = mOptionItems.get(i);
                    if (item.viewHolder != null) {
                        switch (item.type) {
                            // Passing false skips the selection animation. The scope spinner's
                            // listener ignores a selection equal to the current scope, so this
                            // does not rebuild the options.
                            case TYPE_CONTROLS:
                                ((ControlsViewHolder) item.viewHolder).mSearchScopeSpinner.setSelection(searchModel.getScope() == 0 ? 0 : 1, false);
                                break;
                            case TYPE_SWITCH:
                            case TYPE_SWITCH_TWO:
                                // One cast serves both switch types, because SwitchTwoViewHolder
                                // extends SwitchItemViewHolder.
                                SwitchItemViewHolder viewHolder = (SwitchItemViewHolder) item.viewHolder;
                                // The talk flag decides which set of POSITION constants applies,
                                // since the numbers overlap across scopes.
                                if (item.talk) {
                                    switch (item.position) {
                                        case POSITION_TALK_CONFERENCE_ITEM:
                                            viewHolder.setChecked(searchModel.isCorpusGeneralConference());
                                            break;
                                        case POSITION_TALK_JOD_ITEM:
                                            viewHolder.setChecked(searchModel.isCorpusJournalOfDiscourses());
                                            break;
                                        case POSITION_TALK_TPJS_ITEM:
                                            viewHolder.setChecked(searchModel.isCorpusScripturalTeachings());
                                            break;
                                        case POSITION_TALK_SORT_ITEM:
                                            viewHolder.setChecked(searchModel.isSortTalksByRelevance());
                                            break;
                                    }
                                } else {
                                    switch (item.position) {
                                        case POSITION_SCRIP_OT_ITEM:
                                            viewHolder.setChecked(searchModel.isCorpusOldTestament());
                                            break;
                                        case POSITION_SCRIP_NT_ITEM:
                                            viewHolder.setChecked(searchModel.isCorpusNewTestament());
                                            break;
                                        case POSITION_SCRIP_JST_FOOT_ITEM:
                                            viewHolder.setChecked(searchModel.isCorpusJSTFootnotes());
                                            break;
                                        case POSITION_SCRIP_BM_ITEM:
                                            viewHolder.setChecked(searchModel.isCorpusBookOfMormon());
                                            break;
                                        case POSITION_SCRIP_DC_ITEM:
                                            viewHolder.setChecked(searchModel.isCorpusDoctrineCovenants());
                                            break;
                                        case POSITION_SCRIP_PGP_ITEM:
                                            viewHolder.setChecked(searchModel.isCorpusPearlGreatPrice());
                                            break;
                                        case POSITION_SCRIP_JST_ITEM:
                                            viewHolder.setChecked(searchModel.isCorpusJST());
                                            break;
                                        case POSITION_SCRIP_SORT_ITEM:
                                            viewHolder.setChecked(searchModel.isSortScripturesByRelevance());
                                            break;
                                    }
                                }
                                break;
                            // Speaker and year rows read the model's values themselves.
                            case TYPE_SPEAKER:
                                ((SpeakerItemViewHolder) item.viewHolder).selectSpeakerId();
                                break;
                            case TYPE_YEAR_RANGE:
                                ((YearRangeViewHolder) item.viewHolder).selectYears();
                                break;
                        }
                    }
                }
            }
        });
    }

    /**
     * One row of the options area: its view type, its POSITION_* id within a scope, the scope
     * flag, up to two string resource ids (0 when unused) and the holder it was last bound to.
     */
    private static class OptionItem {
        final int type;
        final int position;
        final boolean talk;
        final int string1;
        final int string2;
        /**
         * Set in onBindViewHolder and read by updateUI; it stays null until the row is first
         * bound.
         */
        RecyclerView.ViewHolder viewHolder;

        private OptionItem(int type, int position, boolean talk) {
            this(type, position, talk, 0, 0);
        }

        private OptionItem(int type, int position, boolean talk, int string1) {
            this(type, position, talk, string1, 0);
        }

        private OptionItem(int type, int position, boolean talk, int string1, int string2) {
            this.type = type;
            this.position = position;
            this.talk = talk;
            this.string1 = string1;
            this.string2 = string2;
        }

        /**
         * Maps the row's scope and position to the matching model flag. Any position without a
         * case, such as a header, reports true.
         */
        private boolean isChecked(SearchModel searchModel) {
            boolean checked = true;
            if (talk) {
                switch (position) {
                    case POSITION_TALK_CONFERENCE_ITEM:
                        checked = searchModel.isCorpusGeneralConference();
                        break;
                    case POSITION_TALK_JOD_ITEM:
                        checked = searchModel.isCorpusJournalOfDiscourses();
                        break;
                    case POSITION_TALK_TPJS_ITEM:
                        checked = searchModel.isCorpusScripturalTeachings();
                        break;
                    case POSITION_TALK_SORT_ITEM:
                        checked = searchModel.isSortTalksByRelevance();
                        break;
                }
            } else {
                switch (position) {
                    case POSITION_SCRIP_OT_ITEM:
                        checked = searchModel.isCorpusOldTestament();
                        break;
                    case POSITION_SCRIP_NT_ITEM:
                        checked = searchModel.isCorpusNewTestament();
                        break;
                    case POSITION_SCRIP_JST_FOOT_ITEM:
                        checked = searchModel.isCorpusJSTFootnotes();
                        break;
                    case POSITION_SCRIP_BM_ITEM:
                        checked = searchModel.isCorpusBookOfMormon();
                        break;
                    case POSITION_SCRIP_DC_ITEM:
                        checked = searchModel.isCorpusDoctrineCovenants();
                        break;
                    case POSITION_SCRIP_PGP_ITEM:
                        checked = searchModel.isCorpusPearlGreatPrice();
                        break;
                    case POSITION_SCRIP_JST_ITEM:
                        checked = searchModel.isCorpusJST();
                        break;
                    case POSITION_SCRIP_SORT_ITEM:
                        checked = searchModel.isSortScripturesByRelevance();
                        break;
                }
            }
            return checked;
        }

        /**
         * Writes a switch state to the model flag picked by scope and position, mirroring
         * isChecked. Positions without a case leave the model unchanged.
         */
        private void updateModel(SearchModel searchModel, boolean checked) {
            if (talk) {
                switch (position) {
                    case POSITION_TALK_CONFERENCE_ITEM:
                        searchModel.setCorpusGeneralConference(checked);
                        break;
                    case POSITION_TALK_JOD_ITEM:
                        searchModel.setCorpusJournalOfDiscourses(checked);
                        break;
                    case POSITION_TALK_TPJS_ITEM:
                        searchModel.setCorpusScripturalTeachings(checked);
                        break;
                    case POSITION_TALK_SORT_ITEM:
                        searchModel.setSortTalksByRelevance(checked);
                        break;
                }
            } else {
                switch (position) {
                    case POSITION_SCRIP_OT_ITEM:
                        searchModel.setCorpusOldTestament(checked);
                        break;
                    case POSITION_SCRIP_NT_ITEM:
                        searchModel.setCorpusNewTestament(checked);
                        break;
                    case POSITION_SCRIP_JST_FOOT_ITEM:
                        searchModel.setCorpusJSTFootnotes(checked);
                        break;
                    case POSITION_SCRIP_BM_ITEM:
                        searchModel.setCorpusBookOfMormon(checked);
                        break;
                    case POSITION_SCRIP_DC_ITEM:
                        searchModel.setCorpusDoctrineCovenants(checked);
                        break;
                    case POSITION_SCRIP_PGP_ITEM:
                        searchModel.setCorpusPearlGreatPrice(checked);
                        break;
                    case POSITION_SCRIP_JST_ITEM:
                        searchModel.setCorpusJST(checked);
                        break;
                    case POSITION_SCRIP_SORT_ITEM:
                        searchModel.setSortScripturesByRelevance(checked);
                        break;
                }
            }
        }
    }

    /**
     * Top row holding the scope spinner and the button that shows or hides options. mAdapter is
     * assigned in configure, which is also where the spinner first gets its items.
     */
    private static class ControlsViewHolder extends RecyclerView.ViewHolder {
        private SearchSettingsAdapter mAdapter;
        private final Button mShowOptionsButton;
        private final Spinner mSearchScopeSpinner;

        private ControlsViewHolder(View itemView) {
            super(itemView);
            mSearchScopeSpinner = (Spinner) itemView.findViewById(R.id.searchScope);
            mShowOptionsButton = (Button) itemView.findViewById(R.id.showOptions);
            mSearchScopeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Acting only on a real scope change keeps selections of the current scope
                    // from rebuilding the rows.
                    if (mAdapter.mSearchHelper.getSearchModel().getScope() != position) {
                        // Saves the typed text into the model without triggering an update, so the
                        // text survives the scope switch.
                        mAdapter.mSearchHelper.getSearchModel().setQueryStringAvoidingUpdate(mAdapter.mSearchText.getText().toString());
                        boolean optionsVisible = mAdapter.isOptionsVisible();
                        // Options are torn down and rebuilt for the new scope only if they were
                        // shown, so their visible state carries over.
                        if (optionsVisible) {
                            mAdapter.removeOptions();
                        }
                        // Index 0 (talks), or anything below it, maps to talks; index 1 maps to
                        // scriptures.
                        mAdapter.setSearchTalks(position <= 0);
                        if (optionsVisible) {
                            mAdapter.showOptions(true);
                        }
                        // A new search starts only when there is query text to search for.
                        if (!TextUtils.isEmpty(mAdapter.mSearchHelper.getSearchModel().getQueryString())) {
                            mAdapter.postUpdate();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        /**
         * Binds the holder to the adapter, replaces the toggle button's click listener, and
         * refills the scope spinner with the talks and scriptures labels at indices 0 and 1.
         */
        private void configure(SearchSettingsAdapter adapter) {
            mAdapter = adapter;
            mShowOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the options when shown, otherwise builds them with a list refresh.
                    if (mAdapter.isOptionsVisible()) {
                        mAdapter.removeOptions();
                    } else {
                        mAdapter.showOptions(true);
                    }
                }
            });

            ArrayAdapter<String> items = new ArrayAdapter<String>(mAdapter.getContext(), android.R.layout.simple_spinner_item, android.R.id.text1);
            items.add(mAdapter.getContext().getString(R.string.search_talks));
            items.add(mAdapter.getContext().getString(R.string.search_scriptures));
            mSearchScopeSpinner.setAdapter(items);
            // Selects the current scope without animation. Because it matches the model's scope,
            // the listener makes no change.
            mSearchScopeSpinner.setSelection(mAdapter.isSearchTalks()? 0 : 1, false);
        }
    }

    /**
     * Shows one hit's title and context. On tap it opens either the document by id, with the query
     * as highlights, or the scripture location named by the hit's reference.
     */
    private static class SearchResultViewHolder extends RecyclerView.ViewHolder {
        private final Context mContext;
        private final TextView mSubtitleText;
        private final TextView mTitleText;
        private String mHighlights;
        private int mId;
        private String mReference;

        private SearchResultViewHolder(View itemView, Context context) {
            super(itemView);
            mContext = context;
            mTitleText = (TextView) itemView.findViewById(R.id.titleText);
            mSubtitleText = (TextView) itemView.findViewById(R.id.subtitleText);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A hit without a reference opens by document id, and only when that id is
                    // positive.
                    if (mReference == null) {
                        if (mId > 0) {
                            ((MainActivity) mContext).navigateToDocumentWithHighlights(mId, mHighlights);
                        }
                    } else {
                        // A reference is pipe-separated: the doc id, then an optional chapter,
                        // verse and version tag; the regex character class makes the pipe literal.
                        // Example: "12|3|4|JST" gives doc 12, chapter 3, verse "4" and the JST
                        // flag, while "12" alone gives chapter 0 and an empty verse. A non-numeric
                        // doc or chapter part makes parseInt throw.
                        String[] parts = mReference.split("[|]");
                        int docId = Integer.parseInt(parts[0]);
                        int chapterId = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                        String verse = parts.length > 2 ? parts[2] : "";
                        // Either tag, JST or TJS, selects the JST version.
                        boolean jstVersion = parts.length > 3 && (parts[3].equals("JST") || parts[3].equals("TJS"));
                        ((MainActivity) mContext).navigateToScriptureContent(docId, chapterId, verse, jstVersion);
                    }
                }
            });
        }

        /**
         * Both texts go through StringUtil.fromHtml and are stored as spannable. The id is cast to
         * int, and the query string passed in is kept as the highlights for navigation.
         */
        private void configure(SearchResult searchResult, String highlights) {
            mTitleText.setText(StringUtil.fromHtml(searchResult.getTitle()), TextView.BufferType.SPANNABLE);
            mSubtitleText.setText(StringUtil.fromHtml(searchResult.getContext()), TextView.BufferType.SPANNABLE);
            mId = (int) searchResult.getId();
            mReference = searchResult.getReference();
            mHighlights = highlights;
        }
    }

    /**
     * Label row used both inside the options and as the results header, with one configure
     * overload for each.
     */
    private static class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView mHeaderText;

        private SectionHeaderViewHolder(View itemView) {
            super(itemView);
            mHeaderText = (TextView) itemView.findViewById(android.R.id.text1);
        }

        private void configure(OptionItem optionItem) {
            mHeaderText.setText(optionItem.string1);
        }

        private void configure(Context context, SearchHelper mSearchHelper) {
            mHeaderText.setText(mSearchHelper.getHeaderText(context));
        }
    }

    /**
     * Speaker filter row: a spinner filled by a cursor loader over the citations provider's
     * speaker1 path, which writes the chosen row's id into the model.
     */
    private static class SpeakerItemViewHolder extends RecyclerView.ViewHolder implements LoaderManager.LoaderCallbacks<Cursor> {
        /**
         * SimpleCursorAdapter takes item ids from the _id column, and selectSpeakerId compares
         * those ids with the model.
         */
        private static final String[] SPEAKER_FIELDS = {"_id", "SpeakerName"};
        private final SearchModel mSearchModel;
        private final Spinner mSpeaker;
        private final SearchSettingsAdapter mAdapter;
        private SpeakerAdapter mSpeakerAdapter;

        private SpeakerItemViewHolder(View itemView, SearchModel searchModel, SearchSettingsAdapter adapter) {
            super(itemView);
            mSearchModel = searchModel;
            mSpeaker = (Spinner) itemView.findViewById(R.id.speaker);
            mSpeaker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Row ids above 1 become the speaker filter; ids 0 and 1 are stored as 0.
                    mSearchModel.setSpeakerId(id > 1 ? (int) id : 0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    mSearchModel.setSpeakerId(0);
                }
            });
            // mAdapter must be set before initLoader, because creating the loader calls
            // onCreateLoader, which takes its context from mAdapter. initLoader reuses an existing
            // loader with the same id instead of starting a new one.
            mAdapter = adapter;
            ((MainActivity) mAdapter.getContext()).getSupportLoaderManager().initLoader(SpeakerAdapter.SPEAKER_LOADER_ID, null, this);
        }

        /**
         * Creates the cursor adapter with no cursor only when the spinner has no adapter or an
         * empty one; the loader fills it later through swapCursor.
         */
        private void configure() {
            if (mSpeaker.getAdapter() == null || mSpeaker.getAdapter().getCount() <= 0) {
                mSpeakerAdapter = new SpeakerAdapter(mAdapter.getContext(), android.R.layout.simple_spinner_item, null, new String[]{SpeakerAdapter.SPEAKER_KEY}, new int[]{android.R.id.text1}, 0);
                mSpeaker.setAdapter(mSpeakerAdapter);
            }
        }

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Queries the provider's speaker1 path for the id and name columns, with no selection
            // or sort order.
            Uri uri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "speaker1");
            return new CursorLoader(mAdapter.getContext(), uri, SPEAKER_FIELDS, null, null, null);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            // A load can finish before any bind, so the adapter is created first if needed. The
            // cursor is then swapped in and the model's speaker reselected.
            if (mSpeakerAdapter == null) {
                configure();
            }
            mSpeakerAdapter.swapCursor(data);
            selectSpeakerId();
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            // Swaps in no cursor, so the adapter stops holding the reset one.
            if (mSpeakerAdapter == null) {
                configure();
            }
            mSpeakerAdapter.swapCursor(null);
        }

        /**
         * Scans the rows for the id the model holds and selects the first match without animation.
         * If no row matches, the selection is left as it was.
         */
        private void selectSpeakerId() {
            int speakerId = mSearchModel.getSpeakerId();
            for (int i = 0, count = mSpeakerAdapter.getCount(); i < count; i++) {
                long id = mSpeakerAdapter.getItemId(i);
                if (id == speakerId) {
                    mSpeaker.setSelection(i, false);
                    break;
                }
            }
        }

        /**
         * Binds the SpeakerName column to text1, passing each name through StringUtil.fromHtml in
         * bindView instead of using the default text binding. Its loader id is 7.
         */
        private class SpeakerAdapter extends SimpleCursorAdapter {
            private static final String SPEAKER_KEY = "SpeakerName";
            private static final int SPEAKER_LOADER_ID = 7;

            private SpeakerAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
                super(context, layout, c, from, to, flags);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setText(StringUtil.fromHtml(cursor.getString(cursor.getColumnIndexOrThrow(SPEAKER_KEY))));
            }
        }
    }

    /**
     * Row with a title and a switch tied to one model flag through its OptionItem.
     */
    private static class SwitchItemViewHolder extends RecyclerView.ViewHolder {
        final SwitchCompat mSwitchItem;
        final TextView mTitleText;

        private SwitchItemViewHolder(View itemView) {
            super(itemView);
            mTitleText = (TextView) itemView.findViewById(R.id.titleText);
            mSwitchItem = (SwitchCompat) itemView.findViewById(R.id.switchItem);
            // A tap anywhere on the row is forwarded to the switch, so it toggles and runs the
            // same click listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSwitchItem.performClick();
                }
            });
        }

        /**
         * Sets the label and current state, then installs a listener that saves the typed text
         * without an update and writes the switch's new state to the model. The listener is
         * replaced on each bind, so it always targets the item bound last.
         */
        public void configure(final OptionItem optionItem, final SearchModel searchModel, final EditText searchText) {
            mTitleText.setText(optionItem.string1);
            mSwitchItem.setChecked(optionItem.isChecked(searchModel));
            mSwitchItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchModel.setQueryStringAvoidingUpdate(searchText.getText().toString());
                    optionItem.updateModel(searchModel, mSwitchItem.isChecked());
                }
            });
        }

        /**
         * Changes the switch only when the state differs; updateUI uses this to mirror the model.
         */
        public void setChecked(boolean checked) {
            if (checked != mSwitchItem.isChecked()) {
                mSwitchItem.setChecked(checked);
            }
        }
    }

    /**
     * Two-line variant that adds a subtitle from the item's second string resource.
     */
    private static class SwitchTwoViewHolder extends SwitchItemViewHolder {
        private final TextView mSubtitleText;

        private SwitchTwoViewHolder(View itemView) {
            super(itemView);
            mSubtitleText = (TextView) itemView.findViewById(R.id.subtitleText);
        }

        @Override
        public void configure(OptionItem optionItem, SearchModel searchModel, EditText searchText) {
            super.configure(optionItem, searchModel, searchText);
            mSubtitleText.setText(optionItem.string2);
        }
    }

    /**
     * Help row: shows its label and opens help on tap.
     */
    private static class TextItemViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitleText;
        private final Context mContext;

        private TextItemViewHolder(View itemView, Context context) {
            super(itemView);
            mTitleText = (TextView) itemView.findViewById(R.id.titleText);
            mContext = context;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) mContext).navigateToHelp(true);
                }
            });
        }

        private void configure(OptionItem optionItem) {
            mTitleText.setText(optionItem.string1);
        }
    }

    /**
     * Start and end spinners for a year range. The start list runs up from EARLIEST_YEAR to the
     * current year and the end list runs down from the current year, so one index means different
     * years in each.
     */
    private static class YearRangeViewHolder extends RecyclerView.ViewHolder {
        /**
         * Read once when the holder is built; both year lists and all index arithmetic use it.
         */
        final int mCurrentYear = GregorianCalendar.getInstance().get(Calendar.YEAR);
        final SearchModel mSearchModel;
        final Spinner mStartYear;
        final Spinner mEndYear;

        private YearRangeViewHolder(View itemView, final SearchModel searchModel, final EditText searchText) {
            super(itemView);
            mSearchModel = searchModel;
            mStartYear = (Spinner) itemView.findViewById(R.id.year1Text);
            mEndYear = (Spinner) itemView.findViewById(R.id.year2Text);
            mStartYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Start index i means year EARLIEST_YEAR + i, so index 10 stores 1840. The
                    // typed text is saved first without an update.
                    mSearchModel.setQueryStringAvoidingUpdate(searchText.getText().toString());
                    mSearchModel.setYearStart(position + EARLIEST_YEAR);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    mSearchModel.setYearStart(0);
                }
            });
            mEndYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // End index i means year mCurrentYear - i. Index 0, the current year, is
                    // stored as 0, which selectYears maps back to index 0. Example: index 5 stores
                    // mCurrentYear - 5.
                    position = mCurrentYear - position;
                    position = position == mCurrentYear ? 0 : position;
                    mSearchModel.setQueryStringAvoidingUpdate(searchText.getText().toString());
                    mSearchModel.setYearEnd(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    mSearchModel.setYearEnd(0);
                }
            });
        }

        /**
         * Rebuilds both year lists on every bind, filling them in opposite orders, then selects
         * the model's years.
         */
        private void configure(SearchSettingsAdapter adapter) {
            ArrayAdapter<Integer> startAdapter = new ArrayAdapter<Integer>(adapter.getContext(), android.R.layout.simple_spinner_item, android.R.id.text1);
            ArrayAdapter<Integer> endAdapter = new ArrayAdapter<Integer>(adapter.getContext(), android.R.layout.simple_spinner_item, android.R.id.text1);
            for (int i = EARLIEST_YEAR; i <= mCurrentYear; i++) {
                startAdapter.add(i);
            }
            for (int i = mCurrentYear; i >= EARLIEST_YEAR; i--) {
                endAdapter.add(i);
            }
            mStartYear.setAdapter(startAdapter);
            mEndYear.setAdapter(endAdapter);
            selectYears();
        }

        /**
         * Turns the model's years back into spinner indices with the inverse of the listener
         * arithmetic. A start or end of 0 or less selects index 0. Example: an end year of
         * mCurrentYear - 3 selects index 3, and a start year of 1835 selects index 5.
         */
        private void selectYears() {
            int startIndex = mSearchModel.getYearStart() - EARLIEST_YEAR;
            int endIndex = mCurrentYear - mSearchModel.getYearEnd();
            startIndex = mSearchModel.getYearStart() <= 0 ? 0 : startIndex;
            endIndex = mSearchModel.getYearEnd() <= 0 ? 0 : endIndex;
            mStartYear.setSelection(startIndex, false);
            mEndYear.setSelection(endIndex, false);
        }
    }
}
