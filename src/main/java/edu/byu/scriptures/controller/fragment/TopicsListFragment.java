/*
 * Lists the entries under one parent topic, and each row opens either a discourse or a sub-topic.
 * The parent id comes from the arguments or from saved state. A value of 0 or less means the root
 * topic 1 with the generic title. Any other value gets its title by a direct query on "jdtopic".
 * Loader 8 fills the adapter from "jdindex". When the adapter binds a row, it stores a tag string
 * for that row's view in mTags. A click parses the tag: a colon-separated tag names a discourse,
 * and any other tag starts with a sub-topic id.
 */
package edu.byu.scriptures.controller.fragment;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import edu.byu.scriptures.R;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

public class TopicsListFragment extends RestartableListFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The adapter's own bindView fills both text views from these columns itself.
     */
    private static final String[] TOPICS_FIELDS = new String[] {
            BaseColumns._ID,
            "target1",
            "target2",
            "target3",
            "text1",
            "text2",
            "text3"
    };

    /**
     * Argument and saved-state key for the parent topic id.
     */
    public static final String PARAM_PARENT_ID = "tlf_pi";
    /**
     * Argument key telling whether this list was opened from the topics grid.
     */
    public static final String PARAM_PARENT_GRID = "tlf_pg";

    private static final String PARAM_TITLE = "tlf_t";
    /**
     * Fast scroll is enabled only when the row count exceeds this value.
     */
    private static final int FASTSCROLL_THRESHOLD = 15;

    private SimpleCursorAdapter mAdapter;
    private int mParentId;
    private String mTopicTitle;
    private boolean mParentIsGrid = false;
    /**
     * Keyed by row view. Recycled views are overwritten on each bind, so an entry always holds the
     * tag of the row the view currently shows.
     */
    private Map<View, String> mTags;

    @Override
    public boolean hasParent() {
        return true;
    }

    @Override
    public void navigateToParent() {
        // A list opened from the grid, or the root list, goes up to the grid. A nested sub-topic
        // list instead pops back to whichever list opened it.
        if (mParentIsGrid || mParentId <= 0) {
            getMainActivity().navigateToTopicsGrid(true);
        } else {
            // Force a back.
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final int backgroundColor = ContextCompat.getColor(getActivity(), R.color.light_background);
        getActivity().findViewById(android.R.id.list).setBackgroundColor(backgroundColor);
        if (mStandardEmptyView != null) {
            mStandardEmptyView.setBackgroundColor(backgroundColor);
        }

        mTags = new HashMap<>();
        setEmptyText(getString(R.string.loading));

        // Saved values win over the arguments, and each missing key keeps the current value.
        if (savedInstanceState != null) {
            mParentId = savedInstanceState.getInt(PARAM_PARENT_ID, mParentId);
            mTopicTitle = savedInstanceState.getString(PARAM_TITLE, mTopicTitle);
        }

        if (mParentId <= 0) {
            mParentId = 1;
            mTopicTitle = getString(R.string.topics_title);
        } else {
            final Uri jdtopicUri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "jdtopic");
            final Uri parentTopicItemUri = ContentUris.withAppendedId(jdtopicUri, mParentId);
            // When the query returns null, the title keeps its previous value.
            final Cursor topicTitleCursor = getActivity().getContentResolver().query(
                    parentTopicItemUri, new String[] { "TopicText" }, null, null, null);
            if (topicTitleCursor != null) {
                topicTitleCursor.moveToFirst();
                mTopicTitle = getString(R.string.topics_prefix) + " "
                        + topicTitleCursor.getString(topicTitleCursor
                                .getColumnIndexOrThrow("TopicText"));
                topicTitleCursor.close();
            }
        }

        AnalyticsManager.report("sci_topic", "sci_topic" + mParentId);

        setTitle(mTopicTitle);
        getLoaderManager().initLoader(8, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A tag containing a colon was built from a row whose target2 is positive, and that marks
        // a discourse.
        final String tag = mTags.get(v);
        final int colonPos = tag.indexOf(':');
        String[] tags;
        int volume;
        int page;
        int discourse;
        try {
            if (colonPos >= 0) {
                // Navigate to a discourse
                tags = tag.split(":");
                volume = Integer.parseInt(tags[0]);
                page = Integer.parseInt(tags[1]);
                discourse = Integer.parseInt(tags[2]);
                getMainActivity().navigateToDiscourse(volume, discourse, page);

            } else {// Navigate to sub topic
                // Sub-topic tags can carry a ", text" suffix. For example, "42, Faith" yields the
                // id "42".
                final int commaPos = tag.indexOf(',');
                final String topicId = commaPos >= 0 ? tag.substring(0, commaPos) : tag;
                final Uri jdtopicUri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "jdtopic");
                final Cursor topicTextCursor = getActivity().getContentResolver().query(
                        jdtopicUri,
                        new String[] { "TopicText" }, "ID=?", new String[] { topicId
                        }, null);
                // Navigation happens only when the lookup query returns a cursor.
                if (topicTextCursor != null) {
                    topicTextCursor.moveToFirst();
                    // Only the topic id before any ", text" suffix is parsed here.
                    getMainActivity().navigateToTopicsList(Integer.parseInt(topicId), false);
                    topicTextCursor.close();
                }
            }
        } catch (NumberFormatException nfe) {
            // A malformed number is logged and the click is ignored.
            Log.d("SciApplication", "Number format exception: " + nfe);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final Uri jdindexUri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "jdindex");
        final String parentId = String.valueOf(mParentId);
        // The parent id is supplied three times as selection arguments for the "jdindex" query.
        return new CursorLoader(getActivity(), jdindexUri, TOPICS_FIELDS, null, new String[] {
                parentId, parentId, parentId
        }, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter is created lazily with the first loaded cursor. Later loads only swap the
        // cursor.
        if (mAdapter == null) {
            mAdapter = new TopicsListAdapter(getActivity(), data, new int[] { android.R.id.text1,
                    android.R.id.text2 });
            setListAdapter(mAdapter);
        } else {
            mAdapter.swapCursor(data);
        }

        // For example, 16 rows enable fast scroll and 15 rows do not.
        getListView().setFastScrollEnabled(data.getCount() > FASTSCROLL_THRESHOLD);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These values are read back in onActivityCreated when the fragment is recreated.
        outState.putInt(PARAM_PARENT_ID, mParentId);
        outState.putString(PARAM_TITLE, mTopicTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // A missing id yields 0, which onActivityCreated treats as the root topic.
        mParentId = args.getInt(PARAM_PARENT_ID);
        mParentIsGrid = args.getBoolean(PARAM_PARENT_GRID, false);
    }

    private class TopicsListAdapter extends SimpleCursorAdapter {

        /**
         * Column indexes are resolved once, from the first cursor bound, so every later cursor
         * must share the same projection.
         */
        private boolean mInitialized = false;
        private int mIndexTarget1;
        private int mIndexTarget2;
        private int mIndexTarget3;
        private int mIndexText1;
        private int mIndexText2;
        private int mIndexText3;

        TopicsListAdapter(Context ctx, Cursor c, int[] to) {
            super(ctx, R.layout.two_line_item, c, TOPICS_FIELDS, to, 0);
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {

            if (!mInitialized) {
                mIndexTarget1 = cursor.getColumnIndexOrThrow("target1");
                mIndexTarget2 = cursor.getColumnIndexOrThrow("target2");
                mIndexTarget3 = cursor.getColumnIndexOrThrow("target3");
                mIndexText1 = cursor.getColumnIndexOrThrow("text1");
                mIndexText2 = cursor.getColumnIndexOrThrow("text2");
                mIndexText3 = cursor.getColumnIndexOrThrow("text3");
                mInitialized = true;
            }

            String cTarget1 = cursor.getString(mIndexTarget1);
            int cTarget2 = cursor.getInt(mIndexTarget2);
            int cTarget3 = cursor.getInt(mIndexTarget3);
            String cText1 = cursor.getString(mIndexText1);
            String cText2 = cursor.getString(mIndexText2);
            String cText3 = cursor.getString(mIndexText3);

            // A positive target2 makes this a discourse tag. Otherwise the tag is the topic id
            // from target1, possibly followed by ", text2" further down.
            String tag = cTarget1;
            if (cTarget2 > 0) {
                tag = tag + ":" + cTarget2 + ":" + cTarget3;
            }
            TextView text1 = (TextView) v.findViewById(android.R.id.text1);
            TextView text2 = (TextView) v.findViewById(android.R.id.text2);
            // The first line is text1 rendered from HTML, with ", text2" appended as plain text
            // when text2 is present.
            SpannableStringBuilder sb = new SpannableStringBuilder(Html.fromHtml(cText1));

            if (!TextUtils.isEmpty(cText2)) {
                if (cTarget2 <= 0) {
                    tag = tag + ", " + cText2;
                }
                sb.append(", ");
                sb.append(cText2);
            }
            // The tag is stored only after it is complete, since the suffix above may still change
            // it.
            mTags.put(v, tag);
            text1.setText(sb);

            // The second line is shown only when text3 has content, so single-line rows collapse.
            if (!TextUtils.isEmpty(cText3)) {
                text2.setText(Html.fromHtml(cText3));
                text2.setVisibility(View.VISIBLE);
            } else {
                text2.setVisibility(View.GONE);
            }
        }
    }
}
