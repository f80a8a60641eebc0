/*
 * Lists the talks that cite a given scripture book, chapter and verse range, with each row showing
 * the citation and the talk title. The parameters come in through setArguments or a saved bundle,
 * both read by restoreArguments. onViewCreated builds the title, wires the adapter and starts the
 * loader on the fragment's own LoaderManager. onCreateLoader picks one of three selections on the
 * "citation2" path, depending on whether a chapter and verses are given. bindView stores
 * "TalkID|_id" in each row's tag, and a tap parses that tag to open the talk at that citation.
 * Going back leads either to the book grid or to the citation list, according to the stored parent
 * flags.
 */
package edu.byu.scriptures.controller.fragment.restartable.list;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.adapter.RippleCursorAdapter;
import edu.byu.scriptures.controller.fragment.restartable.RestartableListLoaderFragment;
import edu.byu.scriptures.model.Book;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.model.ScriptureBookCache;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.StringUtil;
import edu.byu.scriptures.util.StyleHelper;

import java.util.List;

public class CitationVersesListFragment extends RestartableListLoaderFragment {
    public static final String PARAM_BOOK = "cvlf_b";
    public static final String PARAM_CHAPTER = "cvlf_c";
    public static final String PARAM_VERSES = "cvlf_v";
    public static final String PARAM_FLAG = "cvlf_f";
    public static final String PARAM_PARENT_IS_SYNC = "cvlf_ps";
    public static final String PARAM_PARENT_IS_GRID = "cvlf_pg";
    /**
     * Columns read by VersesAdapter: Citation and Title for display, and TalkID and _id for the
     * row tag.
     */
    private static final String[] CITATION2_FIELDS = { "_id", "TalkID", "Citation", "Title" };
    // various params
    private String mParamBook;
    /**
     * A chapter that is empty or parses to zero or less means book-level citations, with no
     * chapter and no verses.
     */
    private String mParamChapter;
    private String mParamVerses;
    /**
     * Only "J", in any letter case, has an effect on the title, where it appends " (JST)".
     */
    private String mParamFlag;
    // internal state
    private VersesAdapter mAdapter;
    private boolean mParentIsSync;
    /**
     * When true, going back opens the book grid and mParentIsSync is not consulted.
     */
    private boolean mParentIsGrid;
    /**
     * Returns to the book grid or to the citation list, depending on where this view was opened from.
     */
    @Override
    public void navigateToParent() {
        if (mParentIsGrid) {
            getMainActivity().navigateToBookGrid(true, true);
        } else {
            // Passes the same book and chapter back, so the citation list reopens for the scope
            // this view came from.
            getMainActivity().navigateToCitationList(mParamBook, mParamChapter, true, mParentIsSync);
        }
    }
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
        // set the title from the book, chapter, verses and flag
        final List<Book> books = ScriptureBookCache.getSingleton(a).books;
        // Integer.parseInt throws NumberFormatException if mParamBook is null or not numeric.
        final int bookNum = Integer.parseInt(mParamBook);
        String title = "";
        for (Book b : books) {
            if (b.id == bookNum) {
                title = b.backName;
                // Example: chapter "3", verses "5-7" and flag "j" give "<backName> 3:5-7 (JST)".
                // Chapter "0" drops the number, but any verses are still appended after a colon.
                if (!TextUtils.isEmpty(mParamChapter) && Integer.parseInt(mParamChapter) > 0) {
                    title += " " + mParamChapter;
                }
                if (!TextUtils.isEmpty(mParamVerses)) {
                    title += ":" + mParamVerses;
                }
                if (mParamFlag != null && mParamFlag.equalsIgnoreCase("J")) {
                    title += " (JST)";
                }
                break;
            }
        }
        setTitle(title);
        // set up the adapter and list
        mAdapter = new VersesAdapter(a, new String[] { "Citation", "Title" }, new int[] { android.R.id.text1, android.R.id.text2 });
        setListAdapter(mAdapter);
        mAdapter.setClickListener(new RippleCursorAdapter.ClickListener() {
            @Override
            public void performClick(View v, int position) {
                // Routes the tap through onListItemClick so it is handled from the row's tag. The
                // id argument is 0 and is not read there.
                onListItemClick(getListView(), v, position, 0);
            }
        });
        // The fragment's own LoaderManager is used with its own id. If that loader already exists,
        // initLoader reuses it without running the query again.
        getLoaderManager().initLoader(SciApplication.LOADER_ID_CITATION_VERSES_LIST, null, this);
        // Any null parameter appears as "null" in the joined report string.
        AnalyticsManager.report("sci_verses", mParamBook + "|" + mParamChapter + "|" + mParamVerses + "|" + mParamFlag);
    }
    /**
     * When the item (held in the view) is clicked, this brings up that particular document to the user
     * and puts the scroll directly at that citation.
     * 
     * @param l - the ListView that was clicked
     * @param v - the View of the item that was clicked to get here
     * @param position - the zero-based position of what item in the list was clicked
     * @param id - the id number of the list, if l is bound to a SQLite database
     *        (e.g., the Cursor _id field)
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The tag is "TalkID|_id" as set in bindView. The regex "[|]" matches a literal bar,
        // because a bare "|" would split between every character. Example: tag "812|45" opens talk
        // 812 at citation "45".
        String tagStr = (String) v.getTag();
        String[] tags = tagStr.split("[|]");
        getMainActivity().navigateToDocumentCitation(Integer.parseInt(tags[0]), tags[1]);
    }
    private String isJst(String flag) {
        return flag == null || !mParamFlag.equalsIgnoreCase("J") ? "false" : "true";
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final Uri uri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "citation2");
        String selection;
        // An empty or missing chapter counts as 0, which selects the book-level branch below.
        final int chapterNum = TextUtils.isEmpty(mParamChapter) ? 0: Integer.parseInt(mParamChapter);
        String[] args2;
        // Three cases: with no chapter, only citations with a null or zero chapter and null
        // verses; with a chapter but no verses, that chapter's citations with null verses; with
        // both, rows whose Verses equal the given string exactly.
        if (chapterNum <= 0) {
            args2 = new String[] { mParamBook };
            selection = "BookID=? AND (C.Chapter IS NULL OR C.Chapter=0) AND C.Verses IS NULL";
        } else {
            if (mParamVerses == null) {
                args2 = new String[] { mParamBook, mParamChapter };
                selection = "BookID=? AND C.Chapter=? AND C.Verses IS NULL";
            } else {
                args2 = new String[] { mParamBook, mParamChapter, mParamVerses, isJst(mParamFlag) };
                selection = "BookID=? AND C.Chapter=? AND C.Verses=?";
            }
        }
        return new CursorLoader(getMainActivity(), uri, CITATION2_FIELDS, selection, args2, null);
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Unlike the citation list, the empty-text lookup here has no fallback if getString
        // throws.
        mAdapter.swapCursor(data);
        if (data == null || data.getCount() <= 0) {
            setEmptyText(getString(R.string.empty_citations));
        }
        super.onLoadFinished(loader, data);
    }
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        mAdapter.swapCursor(null);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PARAM_BOOK, mParamBook);
        outState.putString(PARAM_CHAPTER, mParamChapter);
        outState.putString(PARAM_VERSES, mParamVerses);
        outState.putString(PARAM_FLAG, mParamFlag);
        outState.putBoolean(PARAM_PARENT_IS_SYNC, mParentIsSync);
        outState.putBoolean(PARAM_PARENT_IS_GRID, mParentIsGrid);
    }
    /**
     * Keys absent from the bundle leave the strings null and the flags false.
     */
    private void restoreArguments(Bundle savedInstanceState) {
        mParamBook = savedInstanceState.getString(PARAM_BOOK);
        mParamChapter = savedInstanceState.getString(PARAM_CHAPTER);
        mParamVerses = savedInstanceState.getString(PARAM_VERSES);
        mParamFlag = savedInstanceState.getString(PARAM_FLAG);
        mParentIsSync = savedInstanceState.getBoolean(PARAM_PARENT_IS_SYNC);
        mParentIsGrid = savedInstanceState.getBoolean(PARAM_PARENT_IS_GRID);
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

    private class VersesAdapter extends RippleCursorAdapter {
        private VersesAdapter(Context context, String[] from, int[] to) {
            // Starts with no cursor, and each row uses the two-line item layout.
            super(context, R.layout.two_line_item, null, from, to, 0);
        }
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // get the text views that will hold the actual data
            TextView t1 = (TextView) view.findViewById(android.R.id.text1);
            TextView t2 = (TextView) view.findViewById(android.R.id.text2);
            // get the actual information
            final String citation = cursor.getString(cursor.getColumnIndexOrThrow("Citation"));
            final String title = cursor.getString(cursor.getColumnIndexOrThrow("Title"));
            // The tag lets onListItemClick find the talk and the citation without reading the
            // cursor again.
            view.setTag(cursor.getInt(cursor.getColumnIndexOrThrow("TalkID")) + "|" + cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            // configure the views
            t1.setText(StringUtil.fromHtml(citation));
            t2.setText(StringUtil.fromHtml(title));
        }
    }
}
