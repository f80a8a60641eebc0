package edu.byu.scriptures.controller.fragment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import edu.byu.scriptures.R;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.StringFormatter;

/**
 * The JournalOfDiscoursesListFragment shows the list of discourses in a Journal of Discourses
 * volume.
 */
public class JournalOfDiscoursesListFragment extends RestartableListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The DiscoursesAdapter arranges the data in the list items. It is a SimpleCursorAdapter
     * overriding the bindView method to directly set the data.  We don't need to use a
     * ViewBinder since our data fields do not require processing or resource ID switching.
     */
    private class DiscoursesAdapter extends SimpleCursorAdapter {
        /**
         * This is the cursor whose column indices are cached; swapping in a new cursor triggers a
         * fresh lookup.
         */
        private Cursor mInitialized = null;

        private int mIndexTalkId;
        private int mIndexSpeaker;
        private int mIndexTitle;
        private int mIndexStartPage;
        private int mIndexEndPage;

        /**
         * Constructor
         *
         * @param context SCI Activity context for creating views
         * @param from    The names of the fields in the cursor to bind to
         * @param to      The IDs of the UI elements in which to display the fields
         */
        private DiscoursesAdapter(Context context, String[] from, int[] to) {
            // No cursor is given at construction; the loader supplies it through swapCursor.
            super(context, R.layout.two_line_item, null, from, to, 0);
        }

        /**
         * Binds the data in a row of the cursor to the UI elements. Since our fields do not need to
         * be whitespace sanitized, we can set the values directly. Rather than refresh all index
         * values for each and every bind (and uses of the cursor), we only get the indices if the
         * cursor's data set has changed.
         *
         * @param view    The list item View
         * @param context The current Context
         * @param cursor  The cursor positioned at a row of data
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor != mInitialized) {
                mIndexTalkId = cursor.getColumnIndexOrThrow("TalkID");
                mIndexSpeaker = cursor.getColumnIndexOrThrow("Citation");
                mIndexTitle = cursor.getColumnIndexOrThrow("Title");
                mIndexStartPage = cursor.getColumnIndexOrThrow("StartPageNum");
                mIndexEndPage = cursor.getColumnIndexOrThrow("EndPageNum");

                mInitialized = cursor;
            }

            // The talk id is stored as an Integer tag, which the click handler unboxes to
            // navigate.
            view.setTag(cursor.getInt(mIndexTalkId));
            TextView text1 = (TextView) view.findViewById(android.R.id.text1);
            TextView text2 = (TextView) view.findViewById(android.R.id.text2);

            text1.setText(StringFormatter.discourseListItemTitle(cursor.getString(mIndexSpeaker),
                                                                 cursor.getInt(mIndexStartPage),
                                                                 cursor.getInt(mIndexEndPage)));
            // Title is HTML
            text2.setText(Html.fromHtml(cursor.getString(mIndexTitle)));
        }
    }

    public static final String PARAM_VOLUME = "jdlf_v";

    private static final String[] JD2_FIELDS =
    { "_id", "TalkID", "Citation", "Title", "StartPageNum", "EndPageNum" };

    private SimpleCursorAdapter mAdapter;

    private int mVolume;

    @Override
    public boolean hasParent() {
        return true;
    }

    @Override
    public void navigateToParent() {
        getMainActivity().navigateToJournalOfDiscoursesGrid(true);
    }

    /**
     * Called after {@link #onCreate} returns.  Responsible for initializing the ListView and its
     * adapter.
     *
     * @param savedInstanceState The saved state
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int backgroundColor =
                ContextCompat.getColor(getActivity(), R.color.light_background);
        getActivity().findViewById(android.R.id.list).setBackgroundColor(backgroundColor);
        if (mStandardEmptyView != null) {
            mStandardEmptyView.setBackgroundColor(backgroundColor);
        }

        setEmptyText(getString(R.string.loading));

        // Determine JD volume
        // Get params
        if (savedInstanceState != null) {
            // A saved volume wins over the arguments, and the current value is the fallback when
            // the key is absent.
            mVolume = savedInstanceState.getInt(PARAM_VOLUME, mVolume);
        }

        setTitle(getString(R.string.toc_jd_volume) + " " + mVolume);

        AnalyticsManager.report("sci_jdvol", String.valueOf(mVolume));

        mAdapter = new DiscoursesAdapter(getActivity(),
                                         new String[]{ JD2_FIELDS[2], JD2_FIELDS[3] },
                                         new int[]{ android.R.id.text1, android.R.id.text2 });
        setListAdapter(mAdapter);

        // Load discourses from the database
        getLoaderManager().initLoader(5, null, this);
    }

    /**
     * This is called when the user has selected an item in the list and should be opening the
     * document in the reader pane.
     *
     * @param l        The ListView that had the click event
     * @param v        The View that was clicked on.  We use the tag, which contains the talk ID to
     *                 navigate to
     * @param position The item position starting with 0
     * @param id       The row ID of the item
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        getMainActivity().navigateToDocument(((int) v.getTag()));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "jod_discourse2");
        // The volume is the only selection argument, so the provider must filter jod_discourse2 by
        // it with a null selection.
        return new CursorLoader(getActivity(), uri, JD2_FIELDS, null,
                                new String[]{ String.valueOf(mVolume) }, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursor, so swapCursor is used rather than changeCursor, leaving the
        // old cursor open for the loader to close.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor stops the adapter from using data the loader is about to close.
        mAdapter.swapCursor(null);
    }

    /**
     * Called by the Android framework in case it needs to shut down the Activity or Fragment and
     * restart it later. The framework also does this when a configuration change occurs, such as
     * device rotation.
     *
     * @param outState the Bundle in which to place our saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(PARAM_VOLUME, mVolume);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Arguments must include PARAM_VOLUME; a missing key gives volume 0, and null args throw.
        mVolume = args.getInt(PARAM_VOLUME);
    }
}
