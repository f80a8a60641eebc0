/*
 * Switch row with a second line of text. configure reuses SearchOptionSwitch for the title, the
 * switch state and clicks, then sets the subtitle resource on the two-line row_switch_two layout.
 * That layout must also contain the view ids the parent looks up. getType returns SubtitleSwitch
 * so the adapter keeps these rows apart from one-line switches.
 */
package edu.byu.scriptures.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.adapter.SearchOptionsListAdapter;

public class SearchOptionSubtitleSwitch extends SearchOptionSwitch {
    public SearchOptionSubtitleSwitch(SearchOptionsListAdapter adapter, int titleId, int subtitleId, SwitchType switchType) {
        super(adapter, titleId, subtitleId, switchType);
    }

    public void configure(View layout) {
        super.configure(layout);
        TextView textView = (TextView)layout.findViewById(R.id.subtitleText);
        textView.setText(getSubtitleId());
    }

    public int getType() {
        return Type.SubtitleSwitch.ordinal();
    }

    public View inflateLayout(MainActivity mainActivity, ViewGroup parent) {
        return LayoutInflater.from(mainActivity).inflate(R.layout.row_switch_two, parent, false);
    }
}
