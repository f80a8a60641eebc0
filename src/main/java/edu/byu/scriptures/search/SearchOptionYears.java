/*
 * Option-list row with two spinners that bound the search by year. A spinner position converts to
 * a year by offset: start = 1830 + position and end = currentYear - position. configure shows the
 * model's current range, then writes each changed selection back to SearchModel.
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

import java.util.Calendar;

public class SearchOptionYears extends SearchOptionItem {
	/**
	 * Fetched once at construction and shared by configure, the listeners and selectYears.
	 */
	private final SearchModel mSearchModel;

	public SearchOptionYears(SearchOptionsListAdapter adapter) {
		super(adapter);
        mSearchModel = SearchModel.getInstance();
	}

	public void configure(View layout) {
        // Read once per configure so that the lists built here and the listeners' arithmetic use
        // the same current year.
        final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        MainActivity mainActivity = getMainActivity();
        ArrayAdapter<Integer> spinnerArrayAdapter1 =
                new ArrayAdapter<Integer>(mainActivity, android.R.layout.simple_spinner_item, android.R.id.text1);

        ArrayAdapter<Integer> spinnerArrayAdapter2 =
                new ArrayAdapter<Integer>(mainActivity, android.R.layout.simple_spinner_item, android.R.id.text1);

        // Start years ascend from 1830, end years descend to 1830
        for (int year = 1830; year <= currentYear; year++) {
            spinnerArrayAdapter1.add(year);
        }

        for (int year = currentYear; year >= 1830; year--) {
            spinnerArrayAdapter2.add(year);
        }

        Spinner year1Text = (Spinner)layout.findViewById(R.id.year1Text);
        Spinner year2Text = (Spinner)layout.findViewById(R.id.year2Text);

        year1Text.setAdapter(spinnerArrayAdapter1);
        year2Text.setAdapter(spinnerArrayAdapter2);
        selectYears(currentYear, year1Text, year2Text);

        year1Text.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 gives 1830, and position 10 gives 1840.
                int selectedYear = position + 1830;
                // Skips writes of the value already stored, such as the callback for the initial
                // selection.
                if (mSearchModel.getYearStart() != selectedYear) {
                    mSearchModel.setYearStart(selectedYear);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing to do
            }
        });

        year2Text.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the current year, and position 2 is two years before it.
                int selectedYear = currentYear - position;
                if (mSearchModel.getYearEnd() != selectedYear) {
                    mSearchModel.setYearEnd(selectedYear);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing to do
            }
        });
	}

    public int getType() {
        return Type.YearRange.ordinal();
    }

    public View inflateLayout(MainActivity mainActivity, ViewGroup parent) {
        return LayoutInflater.from(mainActivity).inflate(R.layout.row_year_range, parent, false);
    }

    private void selectYears(int currentYear, Spinner year1Text, Spinner year2Text) {
        // Inverse of the listeners' formulas. A stored year of 0 or less means no bound, and the
        // spinner shows its first entry: 1830 for the start and the current year for the end.
        int index1 = mSearchModel.getYearStart() - 1830;
        int index2 = currentYear - mSearchModel.getYearEnd();
        if (mSearchModel.getYearStart() <= 0) {
            index1 = 0;
        }

        if (mSearchModel.getYearEnd() <= 0) {
            index2 = 0;
        }

        year1Text.setSelection(index1, false);
        year2Text.setSelection(index2, false);
    }
}
