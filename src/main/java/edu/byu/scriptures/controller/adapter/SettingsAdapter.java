/*
 * Drives a RecyclerView that shows search controls, an optional block of search-option rows, and
 * then the search results. Row 0 is always the controls row. When options are shown, rows for the
 * current scope (talks or scriptures) follow it, and after them come a results header and one row
 * per hit from SearchHelper. The shared SearchModel holds the query, the scope and every filter:
 * option rows write their changes into it, and updateUI copies it back into the edit field and
 * into bound rows. SearchHelper query callbacks and model update callbacks refresh the list on the
 * UI thread.
 */
package edu.byu.scriptures.controller.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SwitchCompat;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.model.search.SearchModel;
import edu.byu.scriptures.model.search.SearchResult;
import edu.byu.scriptures.search.ModelUpdateListener;
import edu.byu.scriptures.search.SearchHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Implements ModelUpdateListener so that model changes re-sync the UI and rerun the search.
 * Implements QueryCompletionListener so that search progress adds, refreshes or removes the result
 * rows that follow the option rows.
 */
public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ModelUpdateListener, SearchHelper.QueryCompletionListener {
    /**
     * Bundle key under which saveState and restoreState keep whether the option rows are shown.
     */
    private static final String PARAM_OPTIONS_VISIBLE = "vis";

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder. TYPE_SWITCH_TWO rows reuse the switch logic and add a subtitle line.
     */
    private static final int TYPE_CONTROLS = 0;
    private static final int TYPE_SEARCH_RESULT = 1;
    private static final int TYPE_SECTION_HEADER = 2;
    private static final int TYPE_SPEAKER = 3;
    private static final int TYPE_SWITCH = 4;
    private static final int TYPE_SWITCH_TWO = 5;
    private static final int TYPE_TEXT = 6;
    private static final int TYPE_YEAR_RANGE = 7;

    /**
     * Each position is the adapter index of a row appended by showOptions, with the controls row
     * counted at 0. Talk and scripture values overlap: 5 is the conference switch for talks but
     * the BM switch for scriptures. OptionItem.talk therefore decides which set a position belongs
     * to.
     */
    private static final int POSITION_CONTROLS = 0;
    private static final int POSITION_TALK_FILTER_HEADER = 1;
    private static final int POSITION_TALK_SPEAKER_ITEM = 2;
    private static final int POSITION_TALK_YEARS_ITEM = 3;
    private static final int POSITION_TALK_SOURCES_HEADER = 4;
    private static final int POSITION_TALK_CONFERENCE_ITEM = 5;
    private static final int POSITION_TALK_JOD_ITEM = 6;
    private static final int POSITION_TALK_TPJS_ITEM = 7;
    private static final int POSITION_TALK_OTHER_HEADER = 8;
    private static final int POSITION_TALK_SORT_ITEM = 9;
    private static final int POSITION_TALK_HELP_HEADER = 10;
    private static final int POSITION_TALK_HELP_ITEM = 11;
    private static final int POSITION_SCRIP_FILTER_HEADER = 1;
    private static final int POSITION_SCRIP_OT_ITEM = 2;
    private static final int POSITION_SCRIP_NT_ITEM = 3;
    private static final int POSITION_SCRIP_JST_FOOT_ITEM = 4;
    private static final int POSITION_SCRIP_BM_ITEM = 5;
    private static final int POSITION_SCRIP_DC_ITEM = 6;
    private static final int POSITION_SCRIP_PGP_ITEM = 7;
    private static final int POSITION_SCRIP_JST_ITEM = 8;
    private static final int POSITION_SCRIP_OTHER_HEADER = 9;
    private static final int POSITION_SCRIP_SORT_ITEM = 10;
    private static final int POSITION_SCRIP_HELP_HEADER = 11;
    private static final int POSITION_SCRIP_HELP_ITEM = 12;

    /**
     * Edit field owned by the activity; its text is pushed into the model before any option change
     * and is rewritten by updateUI.
     */
    private final EditText mSearchText;
    private final SearchHelper mSearchHelper;
    private final SciApplication mApplication;
    /**
     * Rows before the results: the controls row at index 0, followed by the option rows while
     * options are visible. Each item's index equals its position constant.
     */
    private final ArrayList<OptionItem> mOptionItems;
    private final MainActivity mMainActivity;
    /**
     * Whether option rows are currently in mOptionItems; flipped by the options button and by the
     * keyboard action.
     */
    private boolean mOptionsVisible;
    /**
     * Most recently created controls holder. It stays null until the controls row is first
     * created, so users must check it.
     */
    private ControlsViewHolder mControlsHolder;

    /**
     * Starts the list with only the controls row, wires the clear, search and keyboard-action
     * handlers, and registers with the model for update callbacks. Options start hidden, and
     * restoreState may show them later.
     */
    public SettingsAdapter(MainActivity activity, EditText searchText, ImageButton clearButton, ImageButton searchButton) {
        mOptionItems = new ArrayList<>();

        mMainActivity = activity;
        mOptionsVisible = false;

        // Every later row is appended after this one, and removeOptions stops before index 0, so
        // the controls row is never removed.
        mOptionItems.add(new OptionItem(TYPE_CONTROLS, POSITION_CONTROLS, true));

        mSearchHelper = SearchHelper.getInstance(activity);
        mSearchText = searchText;
        mApplication = (SciApplication) activity.getApplication();
        final SearchModel model = mSearchHelper.getSearchModel();
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard and empties the field. It then asks the helper to clear
                // results, which reports back through queryCleared, and finally sets an empty
                // query with the forced-update setter.
                clearKeyboard(mSearchText);
                mSearchText.setText("");
                mSearchHelper.clearSearch(SettingsAdapter.this);
                model.setQueryStringWithForcedUpdate("");
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearKeyboard(mSearchText);
                // This adapter is the completion listener, so results arrive through queryStarted
                // and queryUpdated.
                mSearchHelper.performSearch(activity, SettingsAdapter.this);
            }
        });
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Collapses the option rows first, so that results appear right after the controls
                // row. The icon is reset only if a controls holder already exists.
                if (mOptionsVisible) {
                    mOptionsVisible = false;
                    if (mControlsHolder != null) {
                        mControlsHolder.updateOptions(false);
                    }
                    removeOptions();
                }
                // Unlike the option rows, which call setQueryStringAvoidingUpdate, this path uses
                // the forced-update setter. Returning true tells the field that the action was
                // handled.
                model.setQueryStringWithForcedUpdate(mSearchText.getText().toString());
                clearKeyboard(mSearchText);
                return true;
            }
        });
        if (mOptionsVisible) {
            showOptions(false);
        }
        // From here on, update() is called back by the model.
        model.addModelUpdateListener(this);
    }

    private Context getContext() {
        return mMainActivity;
    }

    @Override
    public int getItemCount() {
        // Adds the option rows, then one header row while a search runs, or the header plus one
        // row per hit once hits exist. For example, 12 option rows and 5 hits give 18 rows. With
        // no search and no hits, only the option rows are counted.
        int count = mOptionItems.size();
        if (mSearchHelper.isSearching()) {
            count += 1;
        } else if (mSearchHelper.getHits() != null) {
            count += mSearchHelper.getHits().totalHits + 1;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Indices inside mOptionItems take the item's own type. The index just past them is the
        // results header. Everything beyond that is a result row.
        return position < mOptionItems.size()
                ? mOptionItems.get(position).type
                : position == mOptionItems.size()
                ? TYPE_SECTION_HEADER
                : TYPE_SEARCH_RESULT;
    }

    private boolean isOptionsVisible() {
        return mOptionsVisible;
    }

    private boolean isSearchTalks() {
        // Scope 0 means talks, and any other value means scriptures, matching setSearchTalks,
        // which writes 0 or 1.
        return mSearchHelper.getSearchModel().getScope() == 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < mOptionItems.size()) {
            // Stores the holder on its item so that updateUI can push model values into visible
            // option rows without rebinding. Result rows are not tracked.
            mOptionItems.get(position).viewHolder = holder;
        }
        switch (holder.getItemViewType()) {
            case TYPE_CONTROLS:
                ((ControlsViewHolder) holder).configure(this);
                break;
            case TYPE_SEARCH_RESULT:
                ((SearchResultViewHolder) holder).configure(mSearchHelper.getResultAtIndex(mMainActivity, position - mOptionItems.size() - 1), mSearchHelper.getSearchModel().getQueryString());
                break;
            case TYPE_SECTION_HEADER:
                // A header inside the option block shows its own label. The header just past the
                // options shows the helper's results header text.
                if (position < mOptionItems.size()) {
                    ((SectionHeaderViewHolder) holder).configure(mOptionItems.get(position));
                } else {
                    ((SectionHeaderViewHolder) holder).configure(mMainActivity, mSearchHelper);
                }
                break;
            case TYPE_SPEAKER:
                ((SpeakerItemViewHolder) holder).configure();
                break;
            case TYPE_SWITCH:
                ((SwitchItemViewHolder) holder).configure(mOptionItems.get(position), mSearchHelper.getSearchModel(), mSearchText);
                break;
            case TYPE_TEXT:
                ((TextItemViewHolder) holder).configure(mOptionItems.get(position));
                break;
            case TYPE_SWITCH_TWO:
                ((SwitchTwoViewHolder) holder).configure(mOptionItems.get(position), mSearchHelper.getSearchModel(), mSearchText);
                break;
            case TYPE_YEAR_RANGE:
                ((YearRangeViewHolder) holder).configure(this);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_CONTROLS:
                // Also saved in mControlsHolder so the keyboard action can reset the options icon.
                holder = mControlsHolder = new ControlsViewHolder(inflater.inflate(R.layout.row_search_controls, parent, false));
                break;
            case TYPE_SEARCH_RESULT:
                holder = new SearchResultViewHolder(inflater.inflate(R.layout.row_search_result, parent, false), mMainActivity);
                break;
            case TYPE_SECTION_HEADER:
                holder = new SectionHeaderViewHolder(inflater.inflate(R.layout.row_section_header, parent, false));
                break;
            case TYPE_SPEAKER:
                holder = new SpeakerItemViewHolder(inflater.inflate(R.layout.row_speaker, parent, false), mSearchHelper.getSearchModel(), this);
                break;
            case TYPE_SWITCH:
                holder = new SwitchItemViewHolder(inflater.inflate(R.layout.row_switch_one, parent, false));
                break;
            case TYPE_TEXT:
                holder = new TextItemViewHolder(inflater.inflate(R.layout.row_text, parent, false), mMainActivity);
                break;
            case TYPE_SWITCH_TWO:
                holder = new SwitchTwoViewHolder(inflater.inflate(R.layout.row_switch_two, parent, false));
                break;
            case TYPE_YEAR_RANGE:
                holder = new YearRangeViewHolder(inflater.inflate(R.layout.row_year_range, parent, false), mSearchHelper.getSearchModel(), mSearchText);
                break;
            default:
                // Any unlisted view type yields a null holder.
                holder = null;
        }
        return holder;
    }

    @Override
    public void queryCleared(final int count) {
        // runOnUiThread runs the block on the main thread, where RecyclerView change notices must
        // be made. It runs immediately if the caller is already on that thread.
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int startCount = mOptionItems.size();
                // Removes count + 1 rows from the last result back to the results header. For
                // example, with 12 option rows and count 3, it removes positions 15, 14, 13 and
                // 12, in that order.
                for (int i = count; i >= 0; --i) {
                    notifyItemRemoved(startCount + i);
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

    @Override
    public void queryUpdated() {
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hits can change by any amount, so the whole list is rebound rather than patched.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Expects the bundle written by saveState. A bundle without the key makes getBoolean return
     * false, which leaves options hidden.
     */
    public void restoreState(Bundle inState) {
        // The model state is restored before the option rows are built, so they match the
        // restored scope. updateUI then copies the restored model into the search text and into
        // any rows that are already bound.
        mSearchHelper.getSearchModel().restoreState(inState);
        mOptionsVisible = inState.getBoolean(PARAM_OPTIONS_VISIBLE);
        if (mOptionsVisible) {
            showOptions(false);
        }
        updateUI();
    }

    public void saveState(Bundle outState) {
        // Stores the visibility flag beside the model's own state in the same bundle.
        outState.putBoolean(PARAM_OPTIONS_VISIBLE, mOptionsVisible);
        mSearchHelper.getSearchModel().saveState(outState);
    }

    private void setOptionsVisible(boolean optionsVisible) {
        mOptionsVisible = optionsVisible;
    }

    private void setSearchTalks(boolean searchTalks) {
        // true sets scope 0 (talks); false sets scope 1 (scriptures).
        mSearchHelper.getSearchModel().setScope(searchTalks ? 0 : 1);
    }

    @Override
    public void update() {
        updateUI();
        mSearchHelper.performSearch(mMainActivity, this);
    }

    private void clearKeyboard(EditText searchText) {
        // Hides the soft keyboard for the field's window.
        InputMethodManager imm = (InputMethodManager) mMainActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        // Turning focusability off drops focus from the field. Turning it back on lets a later tap
        // focus and edit it again.
        searchText.setFocusableInTouchMode(false);
        searchText.setFocusable(false);
        searchText.setFocusableInTouchMode(true);
        searchText.setFocusable(true);
    }

    /**
     * Appends one option row. With notify false, the list grows without an insertion notice, as
     * restoreState uses it.
     */
    private void notifyAdd(OptionItem item, boolean notify) {
        mOptionItems.add(item);
        if (notify) {
            notifyItemInserted(mOptionItems.size() - 1);
        }
    }

    private void removeOptions() {
        // Walks from the end down to index 1 and sends one removal notice per row, so only the
        // controls row remains. For example, 12 items produce removals at 11, 10 and so on down to
        // 1.
        for (int i = mOptionItems.size(); i > POSITION_TALK_FILTER_HEADER; --i) {
            mOptionItems.remove(i - 1);
            notifyItemRemoved(i - 1);
        }
    }

    private void showOptions(boolean notify) {
        // Appends rows in exactly the order of the position constants, so each item's index equals
        // its position. That gives 11 rows for talks and 12 for scriptures. The scope must already
        // be set, because it chooses the block.
        if (mSearchHelper.getSearchModel().getScope() == 0) {
            notifyAdd(new OptionItem(TYPE_SECTION_HEADER, POSITION_TALK_FILTER_HEADER, true, R.string.search_talks_filter), notify);
            notifyAdd(new OptionItem(TYPE_SPEAKER, POSITION_TALK_SPEAKER_ITEM, true, R.string.search_any), notify);
            notifyAdd(new OptionItem(TYPE_YEAR_RANGE, POSITION_TALK_YEARS_ITEM, true), notify);
            notifyAdd(new OptionItem(TYPE_SECTION_HEADER, POSITION_TALK_SOURCES_HEADER, true, R.string.search_talks_sources), notify);
            notifyAdd(new OptionItem(TYPE_SWITCH, POSITION_TALK_CONFERENCE_ITEM, true, R.string.search_gc), notify);
            notifyAdd(new OptionItem(TYPE_SWITCH, POSITION_TALK_JOD_ITEM, true, R.string.search_jd), notify);
            // The only two-line row: string2 supplies its subtitle.
            notifyAdd(new OptionItem(TYPE_SWITCH_TWO, POSITION_TALK_TPJS_ITEM, true, R.string.search_tpjs1, R.string.search_tpjs2), notify);
            notifyAdd(new OptionItem(TYPE_SECTION_HEADER, POSITION_TALK_OTHER_HEADER, true, R.string.search_other), notify);
            notifyAdd(new OptionItem(TYPE_SWITCH, POSITION_TALK_SORT_ITEM, true, R.string.search_sort), notify);
            notifyAdd(new OptionItem(TYPE_SECTION_HEADER, POSITION_TALK_HELP_HEADER, true, R.string.search_help), notify);
            notifyAdd(new OptionItem(TYPE_TEXT, POSITION_TALK_HELP_ITEM, true, R.string.search_how), notify);
        } else {
            notifyAdd(new OptionItem(TYPE_SECTION_HEADER, POSITION_SCRIP_FILTER_HEADER, false, R.string.search_scrip_filter), notify);
            notifyAdd(new OptionItem(TYPE_SWITCH, POSITION_SCRIP_OT_ITEM, false, R.string.search_ot), notify);
            notifyAdd(new OptionItem(TYPE_SWITCH, POSITION_SCRIP_NT_ITEM, false, R.string.search_nt), notify);
            notifyAdd(new OptionItem(TYPE_SWITCH, POSITION_SCRIP_JST_FOOT_ITEM, false, R.string.search_jst_foot), notify);
            notifyAdd(new OptionItem(TYPE_SWITCH, POSITION_SCRIP_BM_ITEM, false, R.string.search_bm), notify);
            notifyAdd(new OptionItem(TYPE_SWITCH, POSITION_SCRIP_DC_ITEM, false, R.string.search_dc), notify);
            notifyAdd(new OptionItem(TYPE_SWITCH, POSITION_SCRIP_PGP_ITEM, false, R.string.search_pgp), notify);
            notifyAdd(new OptionItem(TYPE_SWITCH, POSITION_SCRIP_JST_ITEM, false, R.string.search_jst), notify);
            notifyAdd(new OptionItem(TYPE_SECTION_HEADER, POSITION_SCRIP_OTHER_HEADER, false, R.string.search_other), notify);
            notifyAdd(new OptionItem(TYPE_SWITCH, POSITION_SCRIP_SORT_ITEM, false, R.string.search_sort), notify);
            notifyAdd(new OptionItem(TYPE_SECTION_HEADER, POSITION_SCRIP_HELP_HEADER, false, R.string.search_help), notify);
            notifyAdd(new OptionItem(TYPE_TEXT, POSITION_SCRIP_HELP_ITEM, true, R.string.search_how), notify);
        }
    }

    private void updateUI() {
        SearchModel model = mSearchHelper.getSearchModel();
        // Copies the model's query into the field and puts the cursor at its end.
        mSearchText.setText(model.getQueryString());
        mSearchText.setSelection(model.getQueryString().length());
        // Only rows that have a stored holder are refreshed here; other rows read the model when
        // onBindViewHolder binds them.
        for (int i = 0; i < mOptionItems.size(); ++i) {
            OptionItem item = mOptionItems.get(i);
            if (item.viewHolder != null) {
                switch (item.type) {
                    case TYPE_CONTROLS:
                        ControlsViewHolder vhControls = (ControlsViewHolder) item.viewHolder;
                        // Scope 0 selects spinner index 0 (talks), and anything else selects index
                        // 1. The false argument skips the selection animation.
                        vhControls.mSearchScopeSpinner.setSelection(model.getScope() == 0 ? 0 : 1, false);
                        vhControls.mShowOptionsButton.setImageResource(mOptionsVisible ? R.drawable.ic_settings_off_black_48px : R.drawable.ic_settings_black_24dp);
                        break;
                    case TYPE_SPEAKER:
                        SpeakerItemViewHolder vhSpeaker = (SpeakerItemViewHolder) item.viewHolder;
                        vhSpeaker.selectSpeakerId();
                        break;
                    case TYPE_SWITCH:
                    // SwitchTwoViewHolder extends SwitchItemViewHolder, so one cast serves both
                    // row types.
                    case TYPE_SWITCH_TWO:
                        SwitchItemViewHolder vhSwitch = (SwitchItemViewHolder) item.viewHolder;
                        if (item.talk) {
                            // Uses the same position-to-flag mapping as OptionItem.isChecked.
                            // Positions that are not listed leave the switch as it is.
                            switch (item.position) {
                                case POSITION_TALK_CONFERENCE_ITEM:
                                    vhSwitch.setChecked(model.isCorpusGeneralConference());
                                    break;
                                case POSITION_TALK_JOD_ITEM:
                                    vhSwitch.setChecked(model.isCorpusJournalOfDiscourses());
                                    break;
                                case POSITION_TALK_TPJS_ITEM:
                                    vhSwitch.setChecked(model.isCorpusScripturalTeachings());
                                    break;
                                case POSITION_TALK_SORT_ITEM:
                                    vhSwitch.setChecked(model.isSortTalksByRelevance());
                                    break;
                            }
                        } else {
                            switch (item.position) {
                                case POSITION_SCRIP_OT_ITEM:
                                    vhSwitch.setChecked(model.isCorpusOldTestament());
                                    break;
                                case POSITION_SCRIP_NT_ITEM:
                                    vhSwitch.setChecked(model.isCorpusNewTestament());
                                    break;
                                case POSITION_SCRIP_JST_FOOT_ITEM:
                                    vhSwitch.setChecked(model.isCorpusJSTFootnotes());
                                    break;
                                case POSITION_SCRIP_BM_ITEM:
                                    vhSwitch.setChecked(model.isCorpusBookOfMormon());
                                    break;
                                case POSITION_SCRIP_DC_ITEM:
                                    vhSwitch.setChecked(model.isCorpusDoctrineCovenants());
                                    break;
                                case POSITION_SCRIP_PGP_ITEM:
                                    vhSwitch.setChecked(model.isCorpusPearlGreatPrice());
                                    break;
                                case POSITION_SCRIP_JST_ITEM:
                                    vhSwitch.setChecked(model.isCorpusJST());
                                    break;
                                case POSITION_SCRIP_SORT_ITEM:
                                    vhSwitch.setChecked(model.isSortScripturesByRelevance());
                                    break;
                            }
                        }
                        break;
                    case TYPE_YEAR_RANGE:
                        YearRangeViewHolder vhYears = (YearRangeViewHolder) item.viewHolder;
                        vhYears.selectYears();
                        break;
                }
            }
        }
    }

    /**
     * Start and end year spinners bound to the model's year range. The start list runs upward from
     * 1830, and the end list runs downward from the current year. The model keeps 0 for a bound
     * that is not set.
     */
    private static class YearRangeViewHolder extends RecyclerView.ViewHolder {
        private final Spinner mStartYear;
        private final Spinner mEndYear;
        private final int mCurrentYear;
        private final SearchModel mSearchModel;

        private YearRangeViewHolder(View itemView, final SearchModel searchModel, final EditText searchText) {
            super(itemView);
            // Read once when the holder is created, and used both for the lists and for the index
            // arithmetic.
            mCurrentYear = GregorianCalendar.getInstance().get(Calendar.YEAR);
            mSearchModel = searchModel;
            mStartYear = (Spinner) itemView.findViewById(R.id.year1Text);
            mEndYear = (Spinner) itemView.findViewById(R.id.year2Text);
            mStartYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Saves the typed text into the model before the year changes, as the other
                    // option rows do, using the setter that avoids an update.
                    mSearchModel.setQueryStringAvoidingUpdate(searchText.getText().toString());
                    // Start index p maps to year 1830 + p, so index 5 stores 1835.
                    mSearchModel.setYearStart(position + 1830);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // No selection clears the start bound to 0.
                    mSearchModel.setYearStart(0);
                }
            });
            mEndYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The end list descends, so index p is the current year minus p. Index 0,
                    // which is the current year, is stored as 0, the same value used when no end
                    // is set.
                    int year = mCurrentYear - position;
                    if (year == mCurrentYear) year = 0;
                    mSearchModel.setQueryStringAvoidingUpdate(searchText.getText().toString());
                    mSearchModel.setYearEnd(year);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // No selection clears the end bound to 0.
                    mSearchModel.setYearEnd(0);
                }
            });
        }

        /**
         * Builds fresh year lists on every bind, then moves both spinners to the model's years.
         */
        private void configure(SettingsAdapter adapter) {
            ArrayAdapter<Integer> start = new ArrayAdapter<>(adapter.getContext(), android.R.layout.simple_spinner_item, android.R.id.text1);
            ArrayAdapter<Integer> end = new ArrayAdapter<>(adapter.getContext(), android.R.layout.simple_spinner_item, android.R.id.text1);
            for (int year = 1830; year <= mCurrentYear; ++year) {
                start.add(year);
            }
            for (int year = mCurrentYear; year >= 1830; --year) {
                end.add(year);
            }
            mStartYear.setAdapter(start);
            mEndYear.setAdapter(end);
            selectYears();
        }

        private void selectYears() {
            // Reverses the list mappings: year 1835 gives start index 5, and an end year three
            // below the current year gives end index 3. Any start or end of 0 or below falls back
            // to index 0.
            int start = mSearchModel.getYearStart() - 1830;
            int end = mCurrentYear - mSearchModel.getYearEnd();
            if (mSearchModel.getYearStart() <= 0) start = 0;
            if (mSearchModel.getYearEnd() <= 0) end = 0;
            mStartYear.setSelection(start, false);
            mEndYear.setSelection(end, false);
        }
    }

    private static class TextItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitleText;
        private final Context mContext;

        /**
         * The context must be a MainActivity, because the click handler casts it to open help.
         */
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

        private void configure(OptionItem item) {
            // string1 is a string resource id set by showOptions.
            mTitleText.setText(item.string1);
        }
    }

    /**
     * Switch row with a second line of text taken from the item's string2.
     */
    private static class SwitchTwoViewHolder extends SwitchItemViewHolder {
        private final TextView mSubtitleText;

        private SwitchTwoViewHolder(View itemView) {
            super(itemView);
            mSubtitleText = (TextView) itemView.findViewById(R.id.subtitleText);
        }

        @Override
        public void configure(OptionItem item, SearchModel model, EditText searchText) {
            super.configure(item, model, searchText);
            // Calls the base configure first, so the title, switch state and listener are set
            // before the subtitle.
            mSubtitleText.setText(item.string2);
        }
    }

    private static class SwitchItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitleText;
        private final SwitchCompat mSwitchItem;

        /**
         * Holds one option switch. Its listener is replaced on each bind, so it always writes to
         * the item the holder currently shows.
         */
        private SwitchItemViewHolder(View itemView) {
            super(itemView);
            mTitleText = (TextView) itemView.findViewById(R.id.titleText);
            mSwitchItem = (SwitchCompat) itemView.findViewById(R.id.switchItem);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards a tap anywhere on the row to the switch. performClick toggles the
                    // switch and runs its click listener, so the row behaves like the switch
                    // itself.
                    mSwitchItem.performClick();
                }
            });
        }

        public void configure(final OptionItem item, final SearchModel model, final EditText searchText) {
            mTitleText.setText(item.string1);
            // The state is taken from the model before the new listener is attached.
            mSwitchItem.setChecked(item.isChecked(model));
            mSwitchItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs after the toggle, so isChecked already holds the new value. The typed
                    // text is saved first without an update.
                    model.setQueryStringAvoidingUpdate(searchText.getText().toString());
                    item.updateModel(model, mSwitchItem.isChecked());
                }
            });
        }

        public void setChecked(boolean checked) {
            // Calls setChecked only when the state differs, so an unchanged value leaves the
            // switch untouched.
            if (checked != mSwitchItem.isChecked()) mSwitchItem.setChecked(checked);
        }
    }

    /**
     * Fills a spinner of speakers from a cursor loaded through the activity's LoaderManager, and
     * keeps the model's speaker id in step with the selection.
     */
    private static class SpeakerItemViewHolder extends RecyclerView.ViewHolder implements LoaderManager.LoaderCallbacks<Cursor> {
        /**
         * Projection for the query. SimpleCursorAdapter needs the _id column, and selectSpeakerId
         * matches against it.
         */
        private static final String[] SPEAKER_FIELDS = new String[] {"_id", "SpeakerName"};
        private final Spinner mSpeaker;
        private SpeakerAdapter mSpeakerAdapter;
        private final SearchModel mSearchModel;
        private final SettingsAdapter mAdapter;

        private SpeakerItemViewHolder(View itemView, final SearchModel searchModel, SettingsAdapter adapter) {
            super(itemView);
            mSearchModel = searchModel;
            mSpeaker = (Spinner) itemView.findViewById(R.id.speaker);
            mSpeaker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Row ids of 1 or less are stored as 0; larger ids are stored as the speaker
                    // id.
                    mSearchModel.setSpeakerId(id > 1 ? (int) id : 0);
                }

                @Override public void onNothingSelected(AdapterView<?> parent) {
                    mSearchModel.setSpeakerId(0);
                }
            });
            mAdapter = adapter;
            LoaderManager loaderManager = ((MainActivity) mAdapter.getContext()).getSupportLoaderManager();
            // initLoader reuses an existing loader with id 6. If that loader already has data, the
            // data is delivered to this holder's onLoadFinished.
            loaderManager.initLoader(6, null, this);
        }

        private void configure() {
            // Creates the cursor adapter only when the spinner has none or the adapter is empty.
            // It starts without a cursor and is filled by onLoadFinished.
            if (mSpeaker.getAdapter() == null || mSpeaker.getAdapter().getCount() <= 0) {
                mSpeakerAdapter = new SpeakerAdapter(mAdapter.getContext(), android.R.layout.simple_spinner_item, null,
                        new String[] {"SpeakerName"}, new int[] {android.R.id.text1}, 0);
                mSpeaker.setAdapter(mSpeakerAdapter);
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Builds the query URI from the provider's CONTENT_URI with a path segment appended.
            Uri uri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "speaker1");
            return new CursorLoader(mAdapter.getContext(), uri, SPEAKER_FIELDS, null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The load can finish before the row is bound, so the adapter is created here if it is
            // missing.
            if (mSpeakerAdapter == null) {
                configure();
            }
            mSpeakerAdapter.swapCursor(data);
            // After a new cursor arrives, the model's speaker is selected again.
            selectSpeakerId();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (mSpeakerAdapter == null) {
                configure();
            }
            // Drops the cursor when the loader is reset.
            mSpeakerAdapter.swapCursor(null);
        }

        /**
         * Scans the rows for one whose _id equals the model's speaker id and selects it. If no row
         * matches, the selection is left unchanged. The adapter must already exist.
         */
        private void selectSpeakerId() {
            int speaker = mSearchModel.getSpeakerId();
            int count = mSpeakerAdapter.getCount();
            for (int i = 0; i < count; ++i) {
                if (mSpeakerAdapter.getItemId(i) == speaker) {
                    mSpeaker.setSelection(i, false);
                    break;
                }
            }
        }

        /**
         * Renders speaker names as HTML in the accent color, with a selector background.
         */
        private class SpeakerAdapter extends SimpleCursorAdapter {
            private final int textColor;

            private SpeakerAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
                super(context, layout, c, from, to, flags);
                textColor = ContextCompat.getColor(context, R.color.colorAccent);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                // The column is looked up by name; getColumnIndexOrThrow throws if the cursor
                // lacks it.
                String speakerName = cursor.getString(cursor.getColumnIndexOrThrow("SpeakerName"));
                text1.setText(Html.fromHtml(speakerName));
                view.setBackgroundResource(R.drawable.list_item_selector);
                text1.setTextColor(textColor);
            }
        }
    }

    /**
     * Header row used both for option sections and for the results header.
     */
    private static class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView mHeaderText;

        private SectionHeaderViewHolder(View itemView) {
            super(itemView);
            mHeaderText = (TextView) itemView.findViewById(R.id.sectionHeader);
        }

        private void configure(OptionItem item) {
            mHeaderText.setText(item.string1);
        }

        /**
         * Text for the header that follows the option rows, supplied by SearchHelper.
         */
        private void configure(Context context, SearchHelper searchHelper) {
            mHeaderText.setText(searchHelper.getHeaderText(context));
        }
    }

    /**
     * One search hit. A tap opens either a document by id or a scripture location parsed from the
     * result's reference.
     */
    private static class SearchResultViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitleText;
        private final TextView mSubtitleText;
        private final Context mContext;
        private int mId;
        private String mHighlights;
        private String mReference;

        private SearchResultViewHolder(View itemView, Context context) {
            super(itemView);
            mContext = context;
            mTitleText = (TextView) itemView.findViewById(R.id.titleText);
            mSubtitleText = (TextView) itemView.findViewById(R.id.subtitleText);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null reference means a document hit. Nothing happens unless the id is
                    // above 0.
                    if (mReference == null) {
                        if (mId > 0) {
                            ((MainActivity) mContext).navigateToDocumentWithHighlights(mId, mHighlights);
                        }
                    } else {
                        // The reference is split on '|' as book|chapter|verses|JST. For example,
                        // "1|3|5-7|JST" gives book 1, chapter 3, verses "5-7" and jst true. "1"
                        // alone gives chapter 0, empty verses and jst false.
                        String[] parts = mReference.split("[|]");
                        int book = Integer.parseInt(parts[0]);
                        int chapter = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                        String verses = parts.length > 2 ? parts[2] : "";
                        boolean jst = parts.length > 3 && parts[3].equals("JST");
                        ((MainActivity) mContext).navigateToScriptureContent(book, chapter, verses, jst);
                    }
                }
            });
        }

        private void configure(SearchResult result, String highlights) {
            mTitleText.setText(Html.fromHtml(result.getTitle()), TextView.BufferType.SPANNABLE);
            mSubtitleText.setText(Html.fromHtml(result.getContext()), TextView.BufferType.SPANNABLE);
            // The id is narrowed to int. The query string arrives as highlights for document hits.
            mId = (int) result.getId();
            mReference = result.getReference();
            mHighlights = highlights;
        }
    }

    /**
     * Holds the scope spinner and the options button in row 0. mAdapter is set by configure and
     * read by both listeners.
     */
    private static class ControlsViewHolder extends RecyclerView.ViewHolder {
        private final Spinner mSearchScopeSpinner;
        private final ImageButton mShowOptionsButton;
        private SettingsAdapter mAdapter;

        private ControlsViewHolder(View itemView) {
            super(itemView);
            mSearchScopeSpinner = (Spinner) itemView.findViewById(R.id.searchScope);
            mShowOptionsButton = (ImageButton) itemView.findViewById(R.id.showOptions);
            mSearchScopeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Acts only when the chosen index differs from the model's scope, so a
                    // selection that matches the model does nothing. For example, choosing index 1
                    // while the scope is 0 switches to scriptures.
                    if (mAdapter.mSearchHelper.getSearchModel().getScope() != position) {
                        mAdapter.mSearchHelper.getSearchModel().setQueryStringAvoidingUpdate(mAdapter.mSearchText.getText().toString());
                        // The old scope's rows are removed before the scope changes, because
                        // showOptions reads the scope to choose which rows to add back.
                        if (mAdapter.isOptionsVisible()) {
                            mAdapter.removeOptions();
                        }
                        // Index 0 means talks; index 1 means scriptures.
                        mAdapter.setSearchTalks(position <= 0);
                        mSearchScopeSpinner.setSelection(position, false);
                        if (mAdapter.isOptionsVisible()) {
                            mAdapter.showOptions(true);
                        }
                    }
                }
                @Override public void onNothingSelected(AdapterView<?> parent) { }
            });
        }

        /**
         * Attaches the adapter, wires the options toggle, and fills the spinner with talks at
         * index 0 and scriptures at index 1, matching the scope values.
         */
        private void configure(final SettingsAdapter adapter) {
            mAdapter = adapter;
            mShowOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the flag first; the branch then adds or removes the rows to match it.
                    mAdapter.setOptionsVisible(!mAdapter.isOptionsVisible());
                    if (mAdapter.isOptionsVisible()) {
                        mShowOptionsButton.setImageResource(R.drawable.ic_settings_off_black_48px);
                        mAdapter.showOptions(true);
                    } else {
                        mShowOptionsButton.setImageResource(R.drawable.ic_settings_black_24dp);
                        mAdapter.removeOptions();
                    }
                }
            });
            mShowOptionsButton.setImageResource(mAdapter.isOptionsVisible() ? R.drawable.ic_settings_off_black_48px : R.drawable.ic_settings_black_24dp);
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(adapter.getContext(), android.R.layout.simple_spinner_item, android.R.id.text1);
            spinnerAdapter.add(adapter.getContext().getString(R.string.search_talks));
            spinnerAdapter.add(adapter.getContext().getString(R.string.search_scriptures));
            mSearchScopeSpinner.setAdapter(spinnerAdapter);
            // The false argument selects without animation; the guard in the listener ignores this
            // selection because it equals the model's scope.
            mSearchScopeSpinner.setSelection(mAdapter.isSearchTalks() ? 0 : 1, false);
        }

        /**
         * Changes only the icon; callers add or remove the rows themselves.
         */
        private void updateOptions(boolean optionsVisible) {
            mShowOptionsButton.setImageResource(optionsVisible ? R.drawable.ic_settings_off_black_48px : R.drawable.ic_settings_black_24dp);
        }
    }

    /**
     * One row in the option block: its view type, its index (which also picks the model flag), the
     * talk set flag, label resource ids, and the last holder bound to it.
     */
    private static class OptionItem  {
        final int type;
        final int position;
        final boolean talk;
        /**
         * Resource ids for the label and subtitle; they are 0 when the shorter constructors omit
         * them.
         */
        final int string1;
        final int string2;
        /**
         * Set in onBindViewHolder and read by updateUI.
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
         * Reads the model flag for this row. Positions that are not listed, such as headers,
         * return true.
         */
        private boolean isChecked(SearchModel model) {
            boolean checked = true;
            if (talk) {
                switch (position) {
                    case POSITION_TALK_CONFERENCE_ITEM:
                        checked = model.isCorpusGeneralConference();
                        break;
                    case POSITION_TALK_JOD_ITEM:
                        checked = model.isCorpusJournalOfDiscourses();
                        break;
                    case POSITION_TALK_TPJS_ITEM:
                        checked = model.isCorpusScripturalTeachings();
                        break;
                    case POSITION_TALK_SORT_ITEM:
                        checked = model.isSortTalksByRelevance();
                        break;
                }
            } else {
                switch (position) {
                    case POSITION_SCRIP_OT_ITEM:
                        checked = model.isCorpusOldTestament();
                        break;
                    case POSITION_SCRIP_NT_ITEM:
                        checked = model.isCorpusNewTestament();
                        break;
                    case POSITION_SCRIP_JST_FOOT_ITEM:
                        checked = model.isCorpusJSTFootnotes();
                        break;
                    case POSITION_SCRIP_BM_ITEM:
                        checked = model.isCorpusBookOfMormon();
                        break;
                    case POSITION_SCRIP_DC_ITEM:
                        checked = model.isCorpusDoctrineCovenants();
                        break;
                    case POSITION_SCRIP_PGP_ITEM:
                        checked = model.isCorpusPearlGreatPrice();
                        break;
                    case POSITION_SCRIP_JST_ITEM:
                        checked = model.isCorpusJST();
                        break;
                    case POSITION_SCRIP_SORT_ITEM:
                        checked = model.isSortScripturesByRelevance();
                        break;
                }
            }
            return checked;
        }

        /**
         * Writes a switch state to the model flag for this row. Positions that are not listed are
         * ignored.
         */
        private void updateModel(SearchModel model, boolean checked) {
            if (talk) {
                switch (position) {
                    case POSITION_TALK_CONFERENCE_ITEM:
                        model.setCorpusGeneralConference(checked);
                        break;
                    case POSITION_TALK_JOD_ITEM:
                        model.setCorpusJournalOfDiscourses(checked);
                        break;
                    case POSITION_TALK_TPJS_ITEM:
                        model.setCorpusScripturalTeachings(checked);
                        break;
                    case POSITION_TALK_SORT_ITEM:
                        model.setSortTalksByRelevance(checked);
                        break;
                }
            } else {
                switch (position) {
                    case POSITION_SCRIP_OT_ITEM:
                        model.setCorpusOldTestament(checked);
                        break;
                    case POSITION_SCRIP_NT_ITEM:
                        model.setCorpusNewTestament(checked);
                        break;
                    case POSITION_SCRIP_JST_FOOT_ITEM:
                        model.setCorpusJSTFootnotes(checked);
                        break;
                    case POSITION_SCRIP_BM_ITEM:
                        model.setCorpusBookOfMormon(checked);
                        break;
                    case POSITION_SCRIP_DC_ITEM:
                        model.setCorpusDoctrineCovenants(checked);
                        break;
                    case POSITION_SCRIP_PGP_ITEM:
                        model.setCorpusPearlGreatPrice(checked);
                        break;
                    case POSITION_SCRIP_JST_ITEM:
                        model.setCorpusJST(checked);
                        break;
                    case POSITION_SCRIP_SORT_ITEM:
                        model.setSortScripturesByRelevance(checked);
                        break;
                }
            }
        }
    }
}
