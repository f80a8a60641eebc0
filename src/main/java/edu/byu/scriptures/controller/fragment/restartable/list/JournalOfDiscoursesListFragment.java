/*
 * Shows the discourses of one Journal of Discourses volume as a two-line list and opens the chosen
 * one as a document. The volume number arrives through setArguments or the saved-instance bundle
 * and is held in mVolume, which both the title and the loader's query argument read. onViewCreated
 * installs an adapter with no cursor and then starts the loader; onLoadFinished hands the cursor
 * to the adapter and onLoaderReset takes it back. Each row view carries an id as its tag, which
 * the click listener reads to navigate.
 */
package edu.byu.scriptures.controller.fragment.restartable.list;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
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
import edu.byu.scriptures.util.StringFormatter;
import edu.byu.scriptures.util.StringUtil;
import edu.byu.scriptures.util.StyleHelper;

public class JournalOfDiscoursesListFragment extends RestartableListLoaderFragment {

    /**
     * Bundle key for the volume number, used both in incoming arguments and in saved state.
     */
    public static final String PARAM_VOLUME = "jdlf_v";

    /**
     * Projection for the discourse query; the adapter later finds _id, Citation, Title and the
     * page columns in it by name.
     */
    private static final String[] JD2_FIELDS = {"_id", "TalkID", "Citation", "Title", "StartPageNum", "EndPageNum"};

    private DiscoursesAdapter mAdapter;

    private int mVolume;

    @Override
    public void navigateToParent() {
        getMainActivity().navigateToJournalOfDiscoursesGrid(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prepareBackground();
        if (savedInstanceState != null) {
            // Saved state takes precedence over the volume set earlier through arguments.
            restoreArguments(savedInstanceState);
        }

        MainActivity activity = getMainActivity();

        StyleHelper.configureListView((ListView) activity.findViewById(android.R.id.list), activity);
        setTitle(getString(R.string.toc_jd_volume) + " " + mVolume);
        // The adapter starts with a null cursor, so the list stays empty until the loader delivers
        // rows.
        setListAdapter(
            mAdapter = new DiscoursesAdapter(
                activity,
                new String[]{"Citation", "Title"},
                new int[]{android.R.id.text1, android.R.id.text2}
            )
        );
        mAdapter.setClickListener(new RippleCursorAdapter.ClickListener() {

            @Override
            public void performClick(View v, int position) {
                // The tag is the row's _id value, set in bindView when the row is bound.
                getMainActivity().navigateToDocument((Integer) v.getTag());
            }

        });
        getLoaderManager().initLoader(SciApplication.LOADER_ID_JOD_LIST, null, this);
        AnalyticsManager.report("sci_jdvol", String.valueOf(mVolume));
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "jod_discourse2");
        // No selection clause is passed; the volume number travels only as the single selection
        // argument for this path.
        return new CursorLoader(getMainActivity(), uri, JD2_FIELDS, null, new String[]{String.valueOf(mVolume)}, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        super.onLoadFinished(loader, data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Dropping the cursor here stops the adapter from reading a cursor the loader is about to
        // close.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PARAM_VOLUME, mVolume);
    }

    private void restoreArguments(@NonNull Bundle args) {
        // Defaulting to the current value leaves mVolume unchanged when the bundle lacks the key.
        mVolume = args.getInt(PARAM_VOLUME, mVolume);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Reading the arguments as they are set makes mVolume ready before onViewCreated runs.
        restoreArguments(args);
    }

    @Override
    public boolean hasParent() {
        return true;
    }

    private class DiscoursesAdapter extends RippleCursorAdapter {

        private int mIndexTalkId;
        private int mIndexSpeaker;
        private int mIndexTitle;
        private int mIndexStartPage;
        private int mIndexEndPage;

        /**
         * Cursor whose column indexes are cached; because bindView compares by identity, the
         * indexes are looked up again whenever a different cursor is swapped in.
         */
        private Cursor mInitialized = null;

        private DiscoursesAdapter(Context context, String[] from, int[] to) {
            super(context, R.layout.two_line_item, null, from, to, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            if (c != mInitialized) {
                mIndexTalkId = c.getColumnIndexOrThrow(BaseColumns._ID);
                mIndexSpeaker = c.getColumnIndexOrThrow("Citation");
                mIndexTitle = c.getColumnIndexOrThrow("Title");
                mIndexStartPage = c.getColumnIndexOrThrow("StartPageNum");
                mIndexEndPage = c.getColumnIndexOrThrow("EndPageNum");
                mInitialized = c;
            }

            // The tag carries the _id column, which the click listener casts back to Integer.
            view.setTag(c.getInt(mIndexTalkId));

            TextView t1 = (TextView) view.findViewById(android.R.id.text1);
            TextView t2 = (TextView) view.findViewById(android.R.id.text2);

            // The first line combines the Citation column with the start and end page numbers; the
            // second renders Title as HTML.
            t1.setText(StringFormatter.discourseListItemTitle(
                c.getString(mIndexSpeaker),
                c.getInt(mIndexStartPage),
                c.getInt(mIndexEndPage))
            );
            t2.setText(StringUtil.fromHtml(c.getString(mIndexTitle)));
        }

    }

}
