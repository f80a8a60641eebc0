/*
 * Option-list row with a spinner that chooses a speaker filter. configure fills the spinner with
 * the adapter's speaker names and keeps the adapter's parallel id list, so spinner position i
 * stands for mSpeakerIds.get(i). The spinner first shows the model's current speaker, then each
 * selection writes the matching id back to SearchModel.
 */
package edu.byu.scriptures.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.adapter.SearchOptionsListAdapter;
import edu.byu.scriptures.model.search.SearchModel;

import java.util.List;

public class SearchOptionSpeaker extends SearchOptionItem {
    /**
     * Must line up index for index with the names from getSpeakers. Both the selection listener
     * and selectSpeakerId index it by spinner position.
     */
    private List<Integer> mSpeakerIds;
    private Spinner mSpeakerSpinner;

    public SearchOptionSpeaker(SearchOptionsListAdapter adapter, int titleId) {
        super(adapter, titleId);
    }

    public void configure(View layout) {
        ArrayAdapter<String> speakerAdapter = new ArrayAdapter<String>(getMainActivity(), android.R.layout.simple_spinner_item, android.R.id.text1);
        SearchOptionsListAdapter adapter = getAdapter();
        speakerAdapter.addAll(adapter.getSpeakers());
        mSpeakerIds = adapter.getSpeakerIds();

        mSpeakerSpinner = ((Spinner) layout.findViewById(R.id.speaker));
        mSpeakerSpinner.setAdapter(speakerAdapter);
        selectSpeakerId();
        mSpeakerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int speakerId = mSpeakerIds.get(position);
                // Ids of 1 or less are stored as 0. For example, choosing an entry whose id is 1
                // sets the model's speaker id to 0, the same value stored when nothing is
                // selected.
                if (speakerId <= 1) {
                    speakerId = 0;
                }
                SearchModel.getInstance().setSpeakerId(speakerId);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                SearchModel.getInstance().setSpeakerId(0);
            }
        });
    }

    public int getType() {
        return Type.Speaker.ordinal();
    }

    public View inflateLayout(MainActivity mainActivity, ViewGroup parent) {
        return LayoutInflater.from(mainActivity).inflate(R.layout.row_speaker, parent, false);
    }

    /**
     * Linear scan for the first entry whose id equals the model's id. If none matches, no
     * selection is made and the spinner keeps its default position.
     */
    private void selectSpeakerId() {
        SpinnerAdapter adapter = mSpeakerSpinner.getAdapter();
        int speakerId = SearchModel.getInstance().getSpeakerId();
        for (int i=0,l=adapter.getCount();i<l;i++) {
            if (mSpeakerIds.get(i) == speakerId) {
                mSpeakerSpinner.setSelection(i, false);
                return;
            }
        }
    }
}
