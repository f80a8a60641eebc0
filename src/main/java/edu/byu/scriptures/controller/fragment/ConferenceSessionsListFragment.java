/*
 * Lists the talks of one general conference grouped under session headers, and opens a talk when
 * it is tapped. The conference id comes from setArguments or from saved state. onActivityCreated
 * uses it to look up the title and then builds SessionsAdapter, which queries the conference2 path
 * synchronously. The adapter flattens the rows into one list, inserting a header wherever the
 * session changes. getView records each talk view's talk id in the shared mTags map, and
 * onListItemClick looks up the tapped view there to navigate; headers are disabled, so only talk
 * rows respond.
 */
package edu.byu.scriptures.controller.fragment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import edu.byu.scriptures.R;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.AnalyticsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConferenceSessionsListFragment extends RestartableListFragment {

    /**
     * Projection for the conference2 query; Description holds the session name used for grouping.
     */
    private static final String[] GC2_FIELDS = { BaseColumns._ID, "Citation",
            "Title", "Description" };

    public static final String PARAM_CONFERENCE_ID = "PARAM_CONF_ID";

    private int mConferenceId;
    /**
     * Maps each talk row view to its talk id as text, and a recycled view is overwritten with the
     * id of the row it now shows. The map is created by the SessionsAdapter constructor, so it
     * exists only after onActivityCreated has set the adapter.
     */
    private Map<View, String> mTags;

    @Override
    public void setArguments(Bundle params) {
        super.setArguments(params);
        // A missing key reads as 0.
        mConferenceId = params.getInt(PARAM_CONFERENCE_ID);
    }

    @Override
    public boolean hasParent() {
        return true;
    }

    @Override
    public void navigateToParent() {
        getMainActivity().navigateToConferenceGrid(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int backgroundColor = ContextCompat.getColor(getActivity(), R.color.light_background);
        getActivity().findViewById(android.R.id.list).setBackgroundColor(backgroundColor);
        if (mStandardEmptyView != null) {
            mStandardEmptyView.setBackgroundColor(backgroundColor);
        }
        setEmptyText(getString(R.string.loading));

        // A saved value overrides the one from the arguments.
        if (savedInstanceState != null) {
            mConferenceId = integerParameterIfNotNull(savedInstanceState);
        }

        AnalyticsManager.report("gc_toc_cid", String.valueOf(mConferenceId));

        // Set title
        Uri conferenceURI = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "conference");
        // Looks up the conference's abbreviation by id on the calling thread; the generic session
        // title is used when the cursor is null or has no row.
        Cursor cursor = getActivity().getContentResolver().query(conferenceURI, new String[] { "Abbr" }, "id=?",
                new String[] { String.valueOf(mConferenceId) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                setTitle(cursor.getString(0));
            } else {
                setTitle(getString(R.string.toc_conf_session));
            }
            cursor.close();
        } else {
            setTitle(getString(R.string.toc_conf_session));
        }

        setListAdapter(new SessionsAdapter());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Null when the view was never tagged with a talk id.
        String strTalkID = mTags.get(v);
        if (strTalkID != null) {
            getMainActivity().navigateToDocument(Integer.parseInt(strTalkID));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Restored in onActivityCreated through integerParameterIfNotNull.
        outState.putInt(PARAM_CONFERENCE_ID, mConferenceId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the saved conference id, or 0 when the key is absent, as Bundle.getInt does.
     */
    private Integer integerParameterIfNotNull(Bundle savedInstanceState) {
        return savedInstanceState.getInt(PARAM_CONFERENCE_ID);
    }

    /**
     * One list entry: either a talk with its citation and title, or a session header whose name is
     * the session text and whose title stays null.
     */
    private static class GeneralConferenceTalk {
        public int id;
        public String name;
        public String title;
        boolean isHeader;
    }

    private class SessionsAdapter extends BaseAdapter {
        private static final int GC_HEADER = 0;
        private static final int GC_TALK = 1;

        private final LayoutInflater mInflater;
        /**
         * Headers and talks in cursor order; the list is filled once in the constructor and not
         * changed afterwards.
         */
        private final List<GeneralConferenceTalk> mItemList = new ArrayList<>();
        private final int mHeaderColor;

        private SessionsAdapter() {
            mHeaderColor = ContextCompat.getColor(getActivity(), R.color.ui_text_header);

            Uri conference2URI = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "conference2");
            Cursor cursor = getActivity().getContentResolver().query(conference2URI, GC2_FIELDS, null,
                    new String[] { String.valueOf(mConferenceId) }, null);

            if (cursor != null) {
                int colId = cursor.getColumnIndexOrThrow(BaseColumns._ID);
                int colName = cursor.getColumnIndexOrThrow("Citation");
                int colTitle = cursor.getColumnIndexOrThrow("Title");
                int colSession = cursor.getColumnIndexOrThrow("Description");
                // headers get negative ids so they never collide with talk ids
                int headerId = -1;
                String lastSession = null;

                if (cursor.moveToFirst()) {
                    do {
                        GeneralConferenceTalk talk = new GeneralConferenceTalk();
                        talk.id = cursor.getInt(colId);
                        talk.name = cursor.getString(colName);
                        talk.title = cursor.getString(colTitle);
                        talk.isHeader = false;

                        String currentSession = cursor.getString(colSession);
                        // A header is added whenever the session differs from the previous row's,
                        // so a session that appears in two separate runs gets two headers.
                        // Example: sessions A, A, B give [header -1 A, talk, talk, header -2 B,
                        // talk].
                        if (!currentSession.equals(lastSession)) {
                            GeneralConferenceTalk header = new GeneralConferenceTalk();
                            header.id = headerId;
                            header.name = currentSession;
                            header.isHeader = true;
                            mItemList.add(header);
                            --headerId;
                            lastSession = currentSession;
                        }

                        mItemList.add(talk);
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mTags = new HashMap<>();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Together with isEnabled, this tells ListView that header rows cannot be selected or
            // clicked.
            return false;
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Headers return negative ids and talks their database ids; hasStableIds depends on
            // these.
            return mItemList.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            GeneralConferenceTalk talk = mItemList.get(position);
            if (talk.isHeader) {
                TextView textView;
                // A header reuses convertView only when it is a TextView, and a talk row reuses it
                // only when it is not. This assumes the list_item root is not a TextView;
                // getItemViewType keeps the recycler from mixing the two kinds.
                if ((convertView != null) && (convertView instanceof TextView)) {
                    textView = (TextView) convertView;
                } else {
                    textView = (TextView) mInflater.inflate(R.layout.header, parent, false);
                    // The color is applied only on inflation; recycled header views keep it.
                    textView.setTextColor(mHeaderColor);
                }
                textView.setText(Html.fromHtml(talk.name));
                view = textView;
            } else {
                TextView text1;
                TextView text2;

                if ((convertView != null) && !(convertView instanceof TextView)) {
                    view = convertView;
                    text1 = (TextView) view.findViewById(android.R.id.text1);
                    text2 = (TextView) view.findViewById(android.R.id.text2);
                } else {
                    view = mInflater.inflate(R.layout.list_item, parent, false);
                    text1 = (TextView) view.findViewById(android.R.id.text1);
                    text2 = (TextView) view.findViewById(android.R.id.text2);
                }

                // Records the talk id for onListItemClick, replacing any earlier id stored for a
                // recycled view.
                mTags.put(view, String.valueOf(talk.id));
                view.setId(position);
                text1.setText(Html.fromHtml(talk.name));
                text2.setText(Html.fromHtml(talk.title));
            }

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            // Must stay consistent with getViewTypeCount, which returns 2.
            return mItemList.get(position).isHeader ? GC_HEADER : GC_TALK;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return mItemList.isEmpty();
        }

        @Override
        public boolean isEnabled(int position) {
            return !mItemList.get(position).isHeader;
        }
    }
}
