/*
 * Option-list row whose title, when tapped, opens the help screen and dismisses the options
 * dialog. inflateLayout supplies the row_text layout and configure fills it. getType returns the
 * Action ordinal so the adapter can give this row its own view type.
 */
package edu.byu.scriptures.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.adapter.SearchOptionsListAdapter;

public class SearchOptionAction extends SearchOptionItem {
    public SearchOptionAction(SearchOptionsListAdapter adapter, int titleId) {
        super(adapter, titleId);
    }

    public void configure(View layout) {
        View container = layout.findViewById(R.id.list_item_container);
        TextView textView = (TextView)layout.findViewById(R.id.titleText);
        textView.setText(getTitleId());
        // The listener is on the whole container, so a tap anywhere in the row counts, not only on
        // the text.
        container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getMainActivity().navigateToHelp(true);
                getAdapter().dismissDialog();
            }
        });
    }

    public int getType() {
        return Type.Action.ordinal();
    }

    public View inflateLayout(MainActivity mainActivity, ViewGroup parent) {
        return LayoutInflater.from(mainActivity).inflate(R.layout.row_text, parent, false);
    }
}
