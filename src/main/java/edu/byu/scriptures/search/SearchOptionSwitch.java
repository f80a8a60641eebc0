/*
 * Option-list row with an on/off switch bound to one boolean setting in SearchModel, chosen by its
 * SwitchType. configure sets the title, reads the current value through isChecked, and on each
 * click writes the switch's new state back through updateModel; a tap anywhere in the row is
 * forwarded to the switch. The two switch statements map each SwitchType to a matching getter and
 * setter, so adding a type means adding a case to both.
 */
package edu.byu.scriptures.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.adapter.SearchOptionsListAdapter;
import edu.byu.scriptures.model.search.SearchModel;

public class SearchOptionSwitch extends SearchOptionItem {
    /**
     * Each constant selects one SearchModel flag: either whether a corpus is included or whether
     * results are sorted by relevance.
     */
    public enum SwitchType {
        GeneralConference,
        JournalOfDiscourses,
        ScripturalTeachings,
        TalksRelevance,
        OldTestament,
        NewTestament,
        JstFootnotes,
        BookOfMormon,
        DoctrineAndCovenants,
        PearlOfGreatPrice,
        JST,
        ScripturesRelevance
    }

    private final SwitchType mSwitchType;

    /**
     * Creates a one-line switch with subtitle id 0. The package-private constructor below lets
     * SearchOptionSubtitleSwitch pass a real subtitle.
     */
    public SearchOptionSwitch(SearchOptionsListAdapter adapter, int titleId, SwitchType switchType) {
        this(adapter, titleId, 0, switchType);
    }

    SearchOptionSwitch(SearchOptionsListAdapter adapter, int titleId, int subtitleId, SwitchType switchType) {
        super(adapter, titleId, subtitleId);
        mSwitchType = switchType;
    }

    public void configure(View layout) {
        final Switch switchWidget = (Switch)layout.findViewById(R.id.switchItem);
        View container = layout.findViewById(R.id.list_item_container);
        TextView textView = (TextView)layout.findViewById(R.id.titleText);
        textView.setText(getTitleId());

        container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // performClick toggles the Switch and then runs its click listener, so a tap on
                // the row updates the model the same way as a tap on the switch.
                switchWidget.performClick();
            }
        });

        // setChecked does not fire the OnClickListener, so showing the stored value writes nothing
        // back to the model.
        switchWidget.setChecked(isChecked());
        switchWidget.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // By the time the listener runs, the switch has already toggled, so isChecked here
                // is the new value to store.
                updateModel(SearchModel.getInstance(), switchWidget.isChecked());
            }
        });
    }

    public int getType() {
        return Type.Switch.ordinal();
    }

    public View inflateLayout(MainActivity mainActivity, ViewGroup parent) {
        return LayoutInflater.from(mainActivity).inflate(R.layout.row_switch_one, parent, false);
    }

    private boolean isChecked() {
        switch (mSwitchType) {
            case GeneralConference:
                return SearchModel.getInstance().isCorpusGeneralConference();
            case JournalOfDiscourses:
                return SearchModel.getInstance().isCorpusJournalOfDiscourses();
            case ScripturalTeachings:
                return SearchModel.getInstance().isCorpusScripturalTeachings();
            case TalksRelevance:
                return SearchModel.getInstance().isSortTalksByRelevance();
            case OldTestament:
                return SearchModel.getInstance().isCorpusOldTestament();
            case NewTestament:
                return SearchModel.getInstance().isCorpusNewTestament();
            case JstFootnotes:
                return SearchModel.getInstance().isCorpusJSTFootnotes();
            case BookOfMormon:
                return SearchModel.getInstance().isCorpusBookOfMormon();
            case DoctrineAndCovenants:
                return SearchModel.getInstance().isCorpusDoctrineCovenants();
            case PearlOfGreatPrice:
                return SearchModel.getInstance().isCorpusPearlGreatPrice();
            case JST:
                return SearchModel.getInstance().isCorpusJST();
            case ScripturesRelevance:
                return SearchModel.getInstance().isSortScripturesByRelevance();
        }

        // Every current SwitchType returns above; this return exists only because the method must
        // end with one.
        return false;
    }

    /**
     * A type with no case here leaves the model unchanged when its switch is clicked.
     */
    private void updateModel(SearchModel searchModel, boolean newValue) {
        switch (mSwitchType) {
            case GeneralConference:
                searchModel.setCorpusGeneralConference(newValue);
                break;
            case JournalOfDiscourses:
                searchModel.setCorpusJournalOfDiscourses(newValue);
                break;
            case ScripturalTeachings:
                searchModel.setCorpusScripturalTeachings(newValue);
                break;
            case TalksRelevance:
                searchModel.setSortTalksByRelevance(newValue);
                break;
            case OldTestament:
                searchModel.setCorpusOldTestament(newValue);
                break;
            case NewTestament:
                searchModel.setCorpusNewTestament(newValue);
                break;
            case JstFootnotes:
                searchModel.setCorpusJSTFootnotes(newValue);
                break;
            case BookOfMormon:
                searchModel.setCorpusBookOfMormon(newValue);
                break;
            case DoctrineAndCovenants:
                searchModel.setCorpusDoctrineCovenants(newValue);
                break;
            case PearlOfGreatPrice:
                searchModel.setCorpusPearlGreatPrice(newValue);
                break;
            case JST:
                searchModel.setCorpusJST(newValue);
                break;
            case ScripturesRelevance:
                searchModel.setSortScripturesByRelevance(newValue);
                break;
        }
    }
}
