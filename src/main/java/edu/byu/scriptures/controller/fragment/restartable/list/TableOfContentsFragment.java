/*
 * Shows a fixed table of contents built from three parallel resource arrays of titles, subtitles
 * and icons, and navigates by row position when a row is tapped. The adapter loads all three
 * arrays once in its constructor. getView indexes each array by the same position, while the row
 * count comes from the titles alone. Taps are routed from each row's container back through
 * onListItemClick to MainActivity.
 */
package edu.byu.scriptures.controller.fragment.restartable.list;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.fragment.restartable.RestartableListFragment;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.StyleHelper;

public class TableOfContentsFragment extends RestartableListFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        prepareBackground();
        // Any failure while setting up the list is reported to analytics rather than propagated.
        try {
            MainActivity activity = getMainActivity();

            setTitle(getResources().getString(R.string.contents_title));
            setListAdapter(new TableOfContentsAdapter(activity));

            StyleHelper.configureListView((ListView) activity.findViewById(android.R.id.list), activity);
            AnalyticsManager.report("sci_contents", "");
        }
        catch (Exception ex) {
            AnalyticsManager.report("toc_fragment", "exception");
        }
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        // The position is the index into the resource arrays, so the order of drawer_titles
        // decides what each row opens.
        getMainActivity().navigateToContentItem(position);
    }

    private class TableOfContentsAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        private final String[] mTitles;
        private final String[] mSubtitles;
        private final Drawable[] mIcons;

        TableOfContentsAdapter(@NonNull Context context) {
            mInflater = LayoutInflater.from(context);

            Resources res = context.getResources();
            mTitles = res.getStringArray(R.array.drawer_titles);
            mSubtitles = res.getStringArray(R.array.drawer_subtitles);

            // The drawables are copied into a plain array so the TypedArray can be recycled once
            // reading is done, as TypedArray requires.
            TypedArray iconArray = context.getResources().obtainTypedArray(R.array.drawer_icons);
            mIcons = new Drawable[iconArray.length()];
            for (int i = 0; i < mIcons.length; ++i) {
                mIcons[i] = iconArray.getDrawable(i);
            }
            iconArray.recycle();
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

            View rowView = convertView;
            // A recycled row is reused when the list offers one; a new row is inflated only when
            // convertView is null.
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.two_line_icon_item, parent, false);
            }

            TextView t1 = (TextView) rowView.findViewById(android.R.id.text1);
            TextView t2 = (TextView) rowView.findViewById(android.R.id.text2);

            ImageView iconView = (ImageView) rowView.findViewById(android.R.id.icon);

            //noinspection ConstantConditions
            t1.setText(mTitles[position]);
            // The subtitle and icon arrays need at least as many entries as the titles, since
            // getCount looks only at mTitles.
            t2.setText(mSubtitles[position]);
            iconView.setImageDrawable(mIcons[position]);

            // Setting the listener on a reused row replaces the one from its earlier binding. The
            // final position is captured, so each tap reports this row's own index.
            rowView.findViewById(R.id.list_item_container).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onListItemClick(getListView(), v, position, 0);
                }

            });

            return rowView;
        }

        @Override
        public int getCount() {
            // The row count is the number of titles, e.g. five titles give five rows.
            return mTitles.length;
        }

        @Override
        public Object getItem(int position) {
            // No item object is exposed; rows are known only by position, which getItemId also
            // returns.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

}
