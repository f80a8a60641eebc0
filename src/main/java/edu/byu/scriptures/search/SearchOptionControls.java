/*
 * Option-list row with a spinner that chooses the search scope between talks and scriptures.
 * configure fills the spinner and writes the chosen position straight into SearchModel as the
 * scope. A changed scope makes the adapter rebuild its option items and refresh, so the list below
 * matches the new scope.
 */
package edu.byu.scriptures.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.adapter.SearchOptionsListAdapter;
import edu.byu.scriptures.model.search.SearchModel;

public class SearchOptionControls extends SearchOptionItem {
    public SearchOptionControls(SearchOptionsListAdapter adapter) {
        super(adapter);
    }

    public void configure(View layout) {
        final SearchModel searchModel = SearchModel.getInstance();
        MainActivity mainActivity = getMainActivity();

        ArrayAdapter<String> scopeAdapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item, android.R.id.text1);
        // Order matters: the position is the stored scope, so talks is 0 and scriptures is 1.
        scopeAdapter.add(mainActivity.getString(R.string.search_talks));
        scopeAdapter.add(mainActivity.getString(R.string.search_scriptures));

        Spinner scopeChoice = (Spinner)layout.findViewById(R.id.searchScope);
        scopeChoice.setAdapter(scopeAdapter);
        scopeChoice.setSelection(searchModel.getScope(), false);
        scopeChoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reports of the scope already stored, such as the spinner's initial selection
                // callback, are ignored, so the list is rebuilt only on a real change.
                if (searchModel.getScope() != position) {
                    searchModel.setScope(position);
                    getAdapter().updateOptionItems();
                    getAdapter().notifyDataSetChanged();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing to do
            }
        });
    }

    public int getType() {
        return Type.Controls.ordinal();
    }

    public View inflateLayout(MainActivity mainActivity, ViewGroup parent) {
        return LayoutInflater.from(mainActivity).inflate(R.layout.row_options_controls, parent, false);
    }
}
