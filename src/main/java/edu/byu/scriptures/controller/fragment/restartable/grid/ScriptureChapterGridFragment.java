/*
 * Shows the chapters of one book as rows of numbered buttons in a list, and opens the chosen
 * chapter when a button is clicked. The book id arrives through setArguments or the saved state.
 * onViewCreated then looks the book up in ScriptureBookCache to get its title, its chapter count
 * and whether it has JST chapters, and builds ChapterGridAdapter. The adapter's constructor calls
 * updateSizes, which derives the column and row counts from MetricsManager and mNumChapters, so
 * the chapter count must be known before the adapter is built. onConfigurationChanged runs
 * updateSizes again when the layout changes, and with JST chapters the list holds two sections,
 * each opened by a header row.
 */
package edu.byu.scriptures.controller.fragment.restartable.grid;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.fragment.restartable.RestartableListFragment;
import edu.byu.scriptures.model.Book;
import edu.byu.scriptures.model.ScriptureBookCache;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.GridViewCreator;
import edu.byu.scriptures.util.MetricsManager;
import edu.byu.scriptures.util.StringFormatter;

public class ScriptureChapterGridFragment extends RestartableListFragment {
	
	/**
	 * Bundle key for the book id, used both for the fragment arguments and for the saved instance
	 * state.
	 */
	public static final String PARAM_BOOK = "cglf_b";
	
	private Integer mBookId;
	private int mNumChapters;
	private boolean mHasJst;
	private ChapterGridAdapter mChapterGridAdapter;
	
	public void navigateToParent() {
		getMainActivity().navigateToBookGrid(false, true);
	}	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		prepareBackground();
		
		MainActivity activity = getMainActivity();
		
		// Saved state is read after the arguments, so a book id saved there replaces the one
		// passed in setArguments.
		if(savedInstanceState != null) restoreArguments(savedInstanceState);
		
		// Look up the title and chapter count of the selected book.
		ScriptureBookCache.getSingleton(activity);
		ScriptureBookCache rawBooks = ScriptureBookCache.getSingleton(activity);
		String title = "";
		// If no book matches, the title stays empty and mNumChapters keeps its previous value,
		// which is zero on a new fragment.
		for(Book book : rawBooks.books) {
			if(book.id == mBookId) {
				int parent = Integer.parseInt(book.parent);
				title = book.tocName;
				mNumChapters = book.numChapters;
				// Books under parents 1 and 2 also have JST chapters.
				mHasJst = parent == 1 ||
				          parent == 2;
				break;
			}
		}
		setTitle(title);
		
		getListView().setDividerHeight(0);
		getListView().setDivider(null);
		
		// Create the adapter and set it (create matching grid of buttons to navigate for each chapter).
		mChapterGridAdapter = new ChapterGridAdapter(activity);
		setListAdapter(mChapterGridAdapter);
		
		AnalyticsManager.report("sci_scrip_chap", mBookId + "|" + mNumChapters);
	}
	
	private class ChapterGridAdapter extends BaseAdapter {
		
		/**
		 * Added to a JST chapter's button id so one click listener can tell the two sections
		 * apart; chapter 7 of the JST section gets id 1007, and the listener subtracts 1000 again.
		 */
		private static final int JST_MARKER = 1000;
		
		private static final int ITEM_TYPE_BUTTON_BAR = 0;
		private static final int ITEM_TYPE_SECTION_HEADER = 1;
		
		private final Context mContext;
		private final View.OnClickListener mClickListener;
		
		private int mRowCount;
		private int mNumColumns;
		private int mButtonWidth;
		private int mButtonHeight;
		private float mFontSize;
		
		ChapterGridAdapter(Context context)
		{
			mContext = context;
			updateSizes();
			mClickListener = new View.OnClickListener() {
				public void onClick(View v)
				{
					int id = v.getId();
					// Might have JST marker added.
					boolean isJst = (id >= JST_MARKER);
					int chapter = (isJst) ? id - JST_MARKER : id;
					((MainActivity)mContext).navigateToScriptureContent(mBookId,
						chapter, null, isJst);							
				}
			};
		}
		
		// With JST chapters the list has non-clickable section headers.
		public boolean areAllItemsEnabled() { return !mHasJst; }
		public boolean isEnabled(int position) { return getItemViewType(position) == ITEM_TYPE_BUTTON_BAR; }
		
		public long getItemId(int position) { return position; }
		public boolean hasStableIds() { return true; }
		
		public int getViewTypeCount() { return (mHasJst) ? 2 : 1; }
		public int getItemViewType(int position)
		{
			// With JST chapters, rows 0 and mRowCount + 1 are the section headers.
			return (mHasJst && position % (mRowCount + 1) <= 0) ? ITEM_TYPE_SECTION_HEADER : 
				ITEM_TYPE_BUTTON_BAR;
		}
		
		/**
		 * Example: 50 chapters in 6 columns gives 9 rows; with JST the count is 20, that is the
		 * header rows at positions 0 and 10 plus 9 button rows per section.
		 */
		public int getCount() { return (mHasJst) ? 2 * (mRowCount + 1) : mRowCount; }
		public boolean isEmpty() { return mRowCount <= 0; }
		
		public Object getItem(int position)
		{
			switch(getItemViewType(position)) {
			case ITEM_TYPE_BUTTON_BAR:
				// The first section lists the regular chapters, the second one the JST chapters.				
				int initialRow = (mHasJst) ? (position % (1 + mRowCount) - 1) : position;
				int initialId = initialRow * mNumColumns;
				int[] chapterIds = new int[mNumColumns]; // ids for chapters are encoded as numbers
				for(int i = 0; i < mNumColumns; i++) {
					int chapterId = initialId + i + 1;
					// Ids past the last chapter become 0, which getView hides; row 8 of 50
					// chapters in 6 columns gives 49, 50 and four zeros.
					chapterIds[i] = (chapterId <= mNumChapters) ? chapterId : 0;
				}
				return chapterIds;
				
			case ITEM_TYPE_SECTION_HEADER:
				return StringFormatter.chapterSectionTitle(getTitle(), position <= 0);
				
			default:
				return null;
			}
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;
			
			if(getItemViewType(position) == ITEM_TYPE_BUTTON_BAR) {
				int[] rowIds = (int[])getItem(position);
				// Headers report their own view type, so a convertView offered here comes from
				// another button-bar row and is reused as it is.
				LinearLayout layout = (convertView == null) ? GridViewCreator.createButtonBar(mContext, mNumColumns,
					mButtonWidth, mButtonHeight, mFontSize, mClickListener) : (LinearLayout)convertView;
					
				for(int i = 0; i < mNumColumns; i++) {
					Button button = (Button)layout.getChildAt(i);
					int id = rowIds[i];
					// Every button of a reused bar is set again, shown or hidden, so no text, id
					// or visibility carries over from the row it showed before.
					if(id <= 0) button.setVisibility(View.GONE);
					else {
						button.setText(String.valueOf(id));
						// Note: this caching strategy depends on adding a constant to reduce the ID
						// in the OnClickListener when setting the destination!
						id += (mHasJst && position > mRowCount ? JST_MARKER : 0);
						button.setId(id);
						button.setVisibility(View.VISIBLE);
					}
				}
				view = layout;
			} else {
				view = GridViewCreator.createHeaderView((String)getItem(position), null, mContext);
			}
			
			return view;
		}
		
		void updateSizes()
		{
			MetricsManager metricsManager = getMainActivity().getMetricsManager();
			int nominalWidth = metricsManager.masterViewWidth();
			mButtonWidth = metricsManager.gridButtonWidth();
			mButtonHeight = metricsManager.gridButtonNoCiteHeight();
			// Integer division drops the leftover width, and the row count then rounds up: 50
			// chapters over 6 columns needs (50 + 5) / 6 = 9 rows.
			mNumColumns = nominalWidth / mButtonWidth;
			mFontSize = metricsManager.gridButtonFontSize();
			mRowCount = (mNumChapters + mNumColumns - 1) / mNumColumns;
		}		
	}
	
	@Override
	public void onConfigurationChanged(Configuration saved)
	{
		// Calculated sizes should be recalculated as the layout has changed.		
		savePosition();
		super.onConfigurationChanged(saved);
		mChapterGridAdapter.updateSizes();		
		setListAdapter(mChapterGridAdapter);
		restorePosition();		
	}
	
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		// The id is stored only once it is known, since a null Integer cannot be unboxed for
		// putInt.
		if(mBookId != null) state.putInt(PARAM_BOOK, mBookId);
	}
	
	private void restoreArguments(Bundle args)
	{
		// A missing key makes getInt return 0.
		mBookId = args.getInt(PARAM_BOOK);
	}
	
	@Override
	public void setArguments(Bundle args)
	{
		// Reading the book id here sets it before onViewCreated builds the adapter.
		super.setArguments(args);
		restoreArguments(args);
	}

	@Override
	public boolean hasParent() { return true; }
}
