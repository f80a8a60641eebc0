package edu.byu.scriptures.controller.fragment.restartable.grid;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.fragment.restartable.RestartableListFragment;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.GridViewCreator;
import edu.byu.scriptures.util.MetricsManager;

/**
 * Fragment that displays TPJS page numbers in a grid.
 */
public class TeachingsGridFragment extends RestartableListFragment {
	
	public static final int TPJS_BASE_ID = 270000;
	
	private TeachingsGridAdapter mTeachingsGridAdapter;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		prepareBackground();
		
		AnalyticsManager.report("sci_stpjs", "root");
		
		setTitle(getString(R.string.tpjs_title));
		
		getListView().setDividerHeight(0);
		getListView().setDivider(null);
		
		mTeachingsGridAdapter = new TeachingsGridAdapter(getMainActivity());
		setListAdapter(mTeachingsGridAdapter);
		
		if(savedInstanceState != null) restorePositionFromArguments(savedInstanceState);
	}

	@Override
	public void navigateToParent() {
		getMainActivity().navigateToTableOfContents();
	}	
	
	/**
	 * When we change orientations, we need to recreate the list views for adjusted sizes.
	 */
	@Override
	public void onConfigurationChanged(Configuration saved)
	{
		savePosition();
		super.onConfigurationChanged(saved);
		// Button sizes and the column count change here, so the adapter and its row indexes are
		// built again with the new column count.
		mTeachingsGridAdapter = new TeachingsGridAdapter(getMainActivity());
		setListAdapter(mTeachingsGridAdapter);
		restorePosition();		
	}
	
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		savePositionArguments(state);
	}

	@Override
	public boolean hasParent() { return true; }
	
	/**
	 * Adapter class to list TPJS page numbers.
	 */
	private class TeachingsGridAdapter extends BaseAdapter {
		
		private static final int ITEM_TYPE_BUTTON_BAR = 0;
		private static final int ITEM_TYPE_SECTION_HEADER = 1;
		
		private final Context mContext;
		private final String[] mSectionTitles;
		private final int[] mSectionStartPages;
		private final int[] mSectionEndPages;
		private final int[] mRowIndexes;
		private final View.OnClickListener mClickListener;
		
		private int mRowCount;
		private int mNumColumns;
		private int mButtonWidth;
		private int mButtonHeight;
		private float mFontSize;
		
		TeachingsGridAdapter(Context context)
		{
			mContext = context;
			// Sizes must be set before the row count below, which divides by mNumColumns.
			updateSizes();
			
			Resources resources = getResources();
			mSectionTitles = resources.getStringArray(R.array.tpjs_section_titles);
			mSectionStartPages = resources.getIntArray(R.array.tpjs_section_starts);
			mSectionEndPages = resources.getIntArray(R.array.tpjs_section_ends);
			
			// Get the number of rows that we will need to display (one title row per section
			// plus the page rows of each section).
			mRowCount = 0;
			for(int i = 0; i < mSectionStartPages.length; i++) {
				// Each section takes one title row plus the page rows, rounded up; for example,
				// pages 5 to 14 in 4 columns give (9 + 4) / 4 = 3 rows, so 4 rows in all.
				mRowCount += ((mSectionEndPages[i] - mSectionStartPages[i]) + mNumColumns) / mNumColumns + 1;
			}
			
			// Each row holds the first page it shows, or -(section index + 1) for a section title row.
			mRowIndexes = new int[mRowCount];
			
			// The page index advances by mNumColumns per row to go across the section's full list.
			for(int i = 0, row = 0; i < mSectionStartPages.length; i++) {
				// Title rows store -(section index + 1) so that section 0 stays negative and
				// cannot be taken for a page.
				mRowIndexes[row++] = -i - 1;
				// end is the section's inclusive page count; the starts step by mNumColumns, so
				// with pages 5 to 14 in 4 columns the rows begin at 5, 9 and 13.
				for(int j = 0, end = mSectionEndPages[i] - mSectionStartPages[i] + 1; j < end; j += mNumColumns) {
					mRowIndexes[row++] = mSectionStartPages[i] + j;
				}
			}
			
			mClickListener = new View.OnClickListener() {
				public void onClick(View v)
				{
					int id = v.getId();
					// The button id is the page number itself.
					getMainActivity().navigateToTeachingsPage(id);
				}
			};
		}
		
		public long getItemId(int position) { return position; }
		public boolean hasStableIds() { return true; }
		
		public boolean areAllItemsEnabled() { return false; }
		public boolean isEnabled(int position) { return getItemViewType(position) == ITEM_TYPE_BUTTON_BAR; }
		
		public int getViewTypeCount() { return 2; }
		public int getItemViewType(int position)
		{
			// Negative row indexes are actually negative index pointers for the sections.
			return (mRowIndexes[position] < 0) ? ITEM_TYPE_SECTION_HEADER : ITEM_TYPE_BUTTON_BAR;
		}
		
		public boolean isEmpty() { return mRowCount <= 0; }
		
		public int getCount() { return mRowCount; }
		
		public Object getItem(int position)
		{
			int index = mRowIndexes[position];
			return (index < 0) ? mSectionTitles[-index - 1] : index;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;
			
			// Page rows are button bars; the other rows are section headers.
			if(getItemViewType(position) == ITEM_TYPE_BUTTON_BAR) {
				int startingPage = (Integer)getItem(position);
				LinearLayout layout = (convertView == null) ? GridViewCreator.createButtonBar(mContext, mNumColumns,
					mButtonWidth, mButtonHeight, mFontSize, mClickListener) : (LinearLayout)convertView;
					
				int sectionIndex = 0;
				// Finds the section holding this row's first page so the last row stops at that
				// section's end page; if none matches it falls back to section 0.
				for(int i = mSectionStartPages.length - 1; i >= 0; i--) {
					if(startingPage >= mSectionStartPages[i] && startingPage <= mSectionEndPages[i]) {
						sectionIndex = i;
						break;						
					}

				}
				
				for(int i = 0; i < mNumColumns; i++) {
					Button button = (Button)layout.getChildAt(i);
					int id = startingPage + i;
					// Pages past the section end are hidden, so a reused row never shows pages
					// from its earlier use.
					if(id <= mSectionEndPages[sectionIndex]) {
						button.setText(String.valueOf(id));
						button.setId(id);
						button.setVisibility(View.VISIBLE);
					} else {
						button.setVisibility(View.GONE);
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
			mNumColumns = nominalWidth / mButtonWidth;
			mFontSize = metricsManager.gridButtonFontSize();
		}		
	}
}
