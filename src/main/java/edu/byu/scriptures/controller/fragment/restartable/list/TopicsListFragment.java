/*
 * Lists the index entries under one Journal of Discourses topic, where each row leads either to a
 * discourse paragraph or to a subtopic list. The parent topic id, and whether the parent screen is
 * the topics grid, come from setArguments or saved state. onViewCreated maps a non-positive id to
 * the root id 1 and looks up the title for any other id. The loader queries the index for that id.
 * The adapter, created on the first load, builds a citation string for each row and stores it in
 * mTags keyed by the row view, and the click listener parses that string to choose where to
 * navigate.
 */
package edu.byu.scriptures.controller.fragment.restartable.list;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.adapter.RippleCursorAdapter;
import edu.byu.scriptures.controller.fragment.restartable.RestartableListLoaderFragment;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.StringUtil;
import edu.byu.scriptures.util.StyleHelper;

import java.util.HashMap;
import java.util.Map;

public class TopicsListFragment extends RestartableListLoaderFragment {

    public static final String PARAM_PARENT_ID = "tlf_pi";
    public static final String PARAM_PARENT_GRID = "tlf_pg";
    private static final String PARAM_TITLE = "tlf_t";
    private static final String[] TOPICS_FIELDS = {"_id", "target1",
        "target2", "target3", "text1", "text2",
        "text3"};
    /**
     * Fast scrolling turns on only when the list has more rows than this.
     */
    private static final int FASTSCROLL_THRESHOLD = 15;

    private TopicsListAdapter mAdapter;
    /**
     * Maps a row view to its citation string; filled in bindView and read on click. A recycled
     * view's entry is overwritten when the view is bound again.
     */
    private Map<View, String> mTags;

    private int mParentId;
    private String mTopicTitle;
    private boolean mParentIsGrid = false;

    @Override
    public void navigateToParent() {
        // A back press returns to the topic list this one was opened from; the grid case and the
        // root case open the topics grid instead.
        if (!mParentIsGrid && mParentId > 0) {
            getMainActivity().getOnBackPressedDispatcher().onBackPressed();
        }
        else {
            getMainActivity().navigateToTopicsGrid(true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prepareBackground();
        if (savedInstanceState != null) {
            restoreArguments(savedInstanceState);
        }

        MainActivity activity = getMainActivity();

        StyleHelper.configureListView((ListView) activity.findViewById(android.R.id.list), activity);

        if (savedInstanceState != null) {
            mParentId = savedInstanceState.getInt(PARAM_PARENT_ID, mParentId);
            mTopicTitle = savedInstanceState.getString(PARAM_TITLE, mTopicTitle);
        }

        // A missing id reads as 0 and is treated as the root topic, whose id is 1.
        if (mParentId <= 0) {
            mParentId = 1;
            mTopicTitle = getString(R.string.topics_title);
        }
        else {
            // A subtopic's title comes from the TopicText column of its jdtopic row, after the
            // topics prefix string.
            Uri uri = ContentUris.withAppendedId(Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "jdtopic"), mParentId);
            Cursor c = activity.getContentResolver().query(uri, new String[]{"TopicText"}, null, null, null);
            if (c != null) {
                c.moveToFirst();
                mTopicTitle = getString(R.string.topics_prefix) + " " + c.getString(c.getColumnIndexOrThrow("TopicText"));
                c.close();
            }
            else {
                mTopicTitle = getString(R.string.topics_title);
            }
        }

        setTitle(mTopicTitle);

        getLoaderManager().initLoader(SciApplication.LOADER_ID_TOPICS_LIST, null, this);

        AnalyticsManager.report("sci_topic", "sci_topic" + mParentId);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "jdindex");
        String v = String.valueOf(mParentId);
        // The parent id fills all three selection arguments; no selection clause is passed here.
        return new CursorLoader(getMainActivity(), uri, TOPICS_FIELDS, null, new String[]{v, v, v}, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // The adapter is built on the first load so that it starts with the delivered cursor;
        // later loads only swap the cursor in.
        if (mAdapter == null) {
            setListAdapter(mAdapter = new TopicsListAdapter(getMainActivity(), data, new int[]{android.R.id.text1, android.R.id.text2}));
            mAdapter.setClickListener(new RippleCursorAdapter.ClickListener() {
                @Override
                public void performClick(View v, int position) {
                    String citation = mTags.get(v);
                    if (citation == null) {
                        citation = "";
                    }
                    // A colon marks a discourse citation of the form talk:paragraph:count. For
                    // example, "123:4:10" calls navigateToDiscourse with talk 123, paraCount 10
                    // and paraNum 4, in that method's argument order.
                    int pos = citation.indexOf(':');
                    try {
                        if (pos >= 0) {
                            String[] citationParts = citation.split(":");
                            int talkId = Integer.parseInt(citationParts[0]);
                            int paraNum = Integer.parseInt(citationParts[1]);
                            int paraCount = Integer.parseInt(citationParts[2]);
                            getMainActivity().navigateToDiscourse(talkId, paraCount, paraNum);
                        }
                        else {
                            // A subtopic tag may carry ", subtopic" text, which is dropped before
                            // the id is read.
                            int commaPos = citation.indexOf(',');
                            // For example, "57, Faith" gives topic id "57"; a citation with no
                            // comma is used whole.
                            String topicId = commaPos >= 0 ? citation.substring(0, commaPos).trim() : citation;
                            Cursor c = getMainActivity().getContentResolver().query(Uri.withAppendedPath(
                                CitationsProvider.CONTENT_URI, "jdtopic"),
                                new String[]{"TopicText"},
                                "ID=?",
                                new String[]{topicId}, null);
                            // Navigation happens only when the lookup returns a cursor; the parsed
                            // id, not the cursor's contents, picks the list to open.
                            if (c != null) {
                                c.moveToFirst();
                                getMainActivity().navigateToTopicsList(Integer.parseInt(topicId), false);
                                c.close();
                            }
                        }
                    }
                    catch (NumberFormatException e) {
                        // A tap on a row whose citation parts are not numbers is logged and
                        // otherwise ignored.
                        Log.d("SciApplication", "Number format exception: " + e);
                    }
                }
            });
        }
        else {
            mAdapter.swapCursor(data);
        }

        // For example, 16 rows enable fast scrolling and 15 do not.
        getListView().setFastScrollEnabled(data.getCount() > FASTSCROLL_THRESHOLD);

        super.onLoadFinished(loader, data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (mAdapter != null) {
            // The adapter can still be null if the loader resets before any load has finished.
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PARAM_PARENT_ID, mParentId);
        outState.putString(PARAM_TITLE, mTopicTitle);
        // The grid flag is saved so that navigateToParent takes the same route after a restore.
        outState.putBoolean(PARAM_PARENT_GRID, mParentIsGrid);
    }

    private void restoreArguments(@NonNull Bundle args) {
        // With no default given, a missing id reads as 0, which onViewCreated maps to the root
        // topic.
        mParentId = args.getInt(PARAM_PARENT_ID);
        mParentIsGrid = args.getBoolean(PARAM_PARENT_GRID, false);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Reading the arguments as they are set makes the parent id ready before onViewCreated
        // runs.
        restoreArguments(args);
    }

    @Override
    public boolean hasParent() {
        return true;
    }

    private class TopicsListAdapter extends RippleCursorAdapter {

        private int mIndexTarget1;
        private int mIndexTarget2;
        private int mIndexTarget3;
        private int mIndexText1;
        private int mIndexText2;
        private int mIndexText3;

        /**
         * Column indexes are looked up once, from the first cursor bound, and reused for every
         * cursor swapped in later, so every cursor must share one column layout. The tag map is
         * also created at that point.
         */
        private boolean mInitialized = false;

        TopicsListAdapter(Context context, Cursor c, int[] to) {
            super(context, R.layout.two_line_item, c, TOPICS_FIELDS, to, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            if (!mInitialized) {
                mIndexTarget1 = c.getColumnIndexOrThrow("target1");
                mIndexTarget2 = c.getColumnIndexOrThrow("target2");
                mIndexTarget3 = c.getColumnIndexOrThrow("target3");
                mIndexText1 = c.getColumnIndexOrThrow("text1");
                mIndexText2 = c.getColumnIndexOrThrow("text2");
                mIndexText3 = c.getColumnIndexOrThrow("text3");
                mInitialized = true;
                mTags = new HashMap<>();
            }

            String citation = c.getString(mIndexTarget1);
            int part2 = c.getInt(mIndexTarget2);
            int part3 = c.getInt(mIndexTarget3);
            String topic = c.getString(mIndexText1);
            String subtopic = c.getString(mIndexText2);
            String para = c.getString(mIndexText3);

            // A positive target2 marks a discourse link: target1 is the talk id, and target2 and
            // target3 follow it after colons as the paragraph number and count.
            if (part2 > 0) {
                citation += ":" + part2 + ":" + part3;
            }

            TextView t1 = (TextView) view.findViewById(android.R.id.text1);
            TextView t2 = (TextView) view.findViewById(android.R.id.text2);

            SpannableStringBuilder label = new SpannableStringBuilder(StringUtil.fromHtml(topic));
            if (!TextUtils.isEmpty(subtopic)) {
                // Only topic links carry the subtopic in their citation, and the click handler
                // strips it again at the comma. Discourse links keep only the colon form, although
                // their label still shows the subtopic.
                if (part2 <= 0) {
                    citation += ", " + subtopic;
                }
                label.append(", ")
                    .append(subtopic);
            }

            mTags.put(view, citation);
            t1.setText(label);

            if (!TextUtils.isEmpty(para)) {
                t2.setText(StringUtil.fromHtml(para));
                t2.setVisibility(View.VISIBLE);
            }
            else {
                // Empty paragraph text hides the second line, so the row shrinks to a single line.
                t2.setVisibility(View.GONE);
            }
        }
    }

}
