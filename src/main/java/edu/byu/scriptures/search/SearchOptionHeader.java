/*
 * Non-interactive section header row in the search options list. It inflates the header layout and
 * sets its android.R.id.text1 view to the title string resource. getType returns the Header
 * ordinal so the adapter recycles header views apart from other kinds of row.
 */
package edu.byu.scriptures.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.adapter.SearchOptionsListAdapter;

public class SearchOptionHeader extends SearchOptionItem {
    public SearchOptionHeader(SearchOptionsListAdapter adapter, int titleId) {
        super(adapter, titleId);
    }

    public void configure(View layout) {
        TextView textView = (TextView)layout.findViewById(android.R.id.text1);
        textView.setText(getTitleId());
    }

    public int getType() {
        return Type.Header.ordinal();
    }

    public View inflateLayout(MainActivity mainActivity, ViewGroup parent) {
        return LayoutInflater.from(mainActivity).inflate(R.layout.header, parent, false);
    }

}
