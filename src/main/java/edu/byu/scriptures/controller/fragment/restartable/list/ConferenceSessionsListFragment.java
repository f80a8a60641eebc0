/*
 * Shows the talks of one general conference, grouped under session headers, from the citations
 * content provider. onViewCreated queries the conference's abbreviation for the title directly
 * through the ContentResolver. It then installs SessionsAdapter and starts the loader on the
 * "conference2" path, passing the conference id as the only query argument.
 * SessionsAdapter.swapCursor turns the cursor rows, in cursor order, into a flat list, inserting a
 * header item whenever the Description column changes. getView renders that list with two view
 * types, one for headers and one for talks. Tapping a talk row reaches onListItemClick, which
 * opens the talk's document by id, and header rows are disabled. mConferenceId comes from
 * setArguments or from the saved state.
 */
package edu.byu.scriptures.controller.fragment.restartable.list;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.fragment.restartable.RestartableListLoaderFragment;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.StringUtil;
import edu.byu.scriptures.util.StyleHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Viewing a list of talks for the given conference, grouped under a header for each session.
 * 
 * Clicking a talk takes the user to a full document view.
 */
public class ConferenceSessionsListFragment extends RestartableListLoaderFragment {
    /**
     * Key for an int argument. If the key is absent, getInt yields 0.
     */
    public static final String PARAM_CONFERENCE_ID = "PARAM_CONF_ID";
    // view and adapter items
    private SessionsAdapter mAdapter;
    // this view's arguments
    private int mConferenceId;
    // the projection to select from the conference-based citations provider
    private static final String[] GC2_FIELDS = { "_id", "Citation", "Title", "Description" };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prepareBackground();
        if (savedInstanceState != null) {
            restoreArguments(savedInstanceState);
        }
        final MainActivity a = getMainActivity();
        final ListView lv = (ListView) a.findViewById(android.R.id.list);
        StyleHelper.configureListView(lv, a);
        // determine the title
        final ContentResolver r = a.getContentResolver();
        final Uri uri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "conference");
        // A direct query on the calling thread, made before the loader starts. The title is column
        // 0 of the first row.
        final Cursor c = r.query(uri, new String[] { "Abbr" }, "id=?", new String[] { String.valueOf(mConferenceId) }, null);
        if (c != null) {
            c.moveToFirst();
            setTitle(c.getString(0));
            c.close();
        } else {
            // we couldn't find a title for some reason, set this to a generic sessions list
            setTitle(getString(R.string.toc_conf_session));
        }
        // initialize the loader
        mAdapter = new SessionsAdapter();
        setListAdapter(mAdapter);
        final LoaderManager lm = a.getSupportLoaderManager();
        // The loader is shared through the activity, so it is restarted whenever it exists to pick
        // up the current conference id.
        if (lm.getLoader(SciApplication.LOADER_ID_CONFERENCE_SESSIONS_LIST) == null) {
            lm.initLoader(SciApplication.LOADER_ID_CONFERENCE_SESSIONS_LIST, null, this);
        } else {
            lm.restartLoader(SciApplication.LOADER_ID_CONFERENCE_SESSIONS_LIST, null, this);
        }
        AnalyticsManager.report("gc_toc_cid", String.valueOf(mConferenceId));
    }


    /**
     * Returns to the conference grid.
     */
    @Override
    public void navigateToParent() {
        getMainActivity().navigateToConferenceGrid(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final Uri uri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "conference2");
        // The conference id is the single selection argument, and how it filters depends on the
        // provider's conference2 handling.
        return new CursorLoader(getMainActivity(), uri, GC2_FIELDS, null, new String[] { String.valueOf(mConferenceId) }, null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only talk rows wire up a click, so the item here is a talk whose id is its _id.
        final GeneralConferenceTalk i = (GeneralConferenceTalk) getListAdapter().getItem(position);
        getMainActivity().navigateToDocument(i.id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // An empty result shows the talks empty message instead of a blank list.
        if (data.getCount() <= 0) {
            setEmptyText(getString(R.string.empty_talks));
        }
        super.onLoadFinished(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PARAM_CONFERENCE_ID, mConferenceId);
    }

    /**
     * Used for both the argument bundle and the saved state, so both carry the same key.
     */
    private void restoreArguments(Bundle args) {
        mConferenceId = args.getInt(PARAM_CONFERENCE_ID);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        restoreArguments(args);
    }

    @Override
    public boolean hasParent() {
        return true;
    }

    /**
     * The class to store a conference talk or a session header.
     */
    private static class GeneralConferenceTalk {
        public int id;
        public String name;
        public String title;
        boolean isHeader;
    }

    /**
     * An adapter to hold information about conference talks and their sessions.
     */
    private class SessionsAdapter extends BaseAdapter {
        private final static int GC_HEADER = 0;
        private final static int GC_TALK = 1;
        /**
         * Null until the first swapCursor. getCount and isEmpty treat null as empty.
         */
        private List<GeneralConferenceTalk> mItemList;
        private final LayoutInflater mInflater;
        public SessionsAdapter() {
            mInflater = (LayoutInflater) getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView ask isEnabled for each row, which is how header rows
            // are turned off.
            return false;
        }
        @Override
        public int getCount() {
            return mItemList == null ? 0: mItemList.size();
        }
        @Override
        public Object getItem(final int position) {
            return mItemList.get(position);
        }
        @Override
        public long getItemId(final int position) {
            // Headers carry -1, -2 and so on, while talks carry their _id, so the stable ids stay
            // distinct as long as no _id is negative.
            return mItemList.get(position).id;
        }
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final GeneralConferenceTalk item = mItemList.get(position);
            if (item.isHeader) {
                // the current item is a header description, use the header
                TextView tv;
                // Headers inflate as a bare TextView. The instanceof check is what tells a
                // recycled header view apart from a talk view, here and in the talk branch below.
                if (convertView instanceof TextView) {
                    tv = (TextView) convertView;
                } else {
                    tv = (TextView) mInflater.inflate(R.layout.header, parent, false);
                }
                // all headers are textviews
                tv.setText(StringUtil.fromHtml(item.name));
                return tv;
            }
            // reuse the talk view unless it is missing or a header
            final View v;
            if (convertView == null || convertView instanceof TextView) {
                v = mInflater.inflate(R.layout.list_item, parent, false);
            } else {
                v = convertView;
            }

            // we're not a header, so get this item's data
            ((TextView) v.findViewById(android.R.id.text1)).setText(StringUtil.fromHtml(item.name));
            ((TextView) v.findViewById(android.R.id.text2)).setText(StringUtil.fromHtml(item.title));
            // A fresh listener is set on every bind so that it captures this call's position and
            // view. Clicks on the container reach onListItemClick through this listener.
            v.findViewById(R.id.list_item_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onListItemClick(getListView(), v, position, 0);
                }
            });
            return v;
        }
        @Override
        public int getViewTypeCount() {
            // Must match the two values getItemViewType returns, so that ListView hands back
            // recycled views only for the same kind of row.
            return 2;
        }
        @Override
        public int getItemViewType(int position) {
            return mItemList.get(position).isHeader ? GC_HEADER: GC_TALK;
        }
        @Override
        public boolean hasStableIds() {
            // Relies on getItemId giving every row a distinct id, which the negative header ids
            // provide.
            return true;
        }
        @Override
        public boolean isEmpty() {
            if (mItemList == null || mItemList.isEmpty()) {
                return true;
            }
            return false;
        }
        @Override
        public boolean isEnabled(final int position) {
            return !mItemList.get(position).isHeader;
        }

        /**
         * Example: rows with Description "A", "A", "B" produce header -1 "A", talk, talk, header
         * -2 "B", talk. The list always has one header ahead of each run of talks from the same
         * session.
         */
        void swapCursor(final Cursor cursor) {
            // copy information from this result
            mItemList = new ArrayList<GeneralConferenceTalk>();
            if (cursor != null && cursor.moveToFirst()) {
                final int idIndex = cursor.getColumnIndexOrThrow("_id");
                final int nameIndex = cursor.getColumnIndexOrThrow("Citation");
                final int titleIndex = cursor.getColumnIndexOrThrow("Title");
                final int sessionIndex = cursor.getColumnIndexOrThrow("Description");
                // Header ids start at -1 and count down by one for each new session.
                int headerCount = -1;
                String lastDescription = null;
                do {
                    final GeneralConferenceTalk i = new GeneralConferenceTalk();
                    i.id = cursor.getInt(idIndex);
                    i.name = cursor.getString(nameIndex);
                    i.title = cursor.getString(titleIndex);
                    i.isHeader = false;
                    // get this item's description. if it's different, produce a
                    // header
                    final String currentDescription = cursor.getString(sessionIndex);
                    // Compares only with the previous row, so a session that reappears after a
                    // different one gets a second header. currentDescription must not be null,
                    // because equals is called on it.
                    if (!currentDescription.equals(lastDescription)) {
                        // generate a header for this item; headers get negative ids
                        final GeneralConferenceTalk h = new GeneralConferenceTalk();
                        h.id = headerCount;
                        h.name = currentDescription;
                        h.isHeader = true;
                        mItemList.add(h);
                        headerCount--;
                        lastDescription = currentDescription;
                    }
                    mItemList.add(i);
                } while (cursor.moveToNext());
            }
            // Notifies even when the cursor is null or empty, so the list is cleared on screen in
            // that case.
            notifyDataSetChanged();
        }
    }
}
