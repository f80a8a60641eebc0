/*
 * Builds the chapter buttons for one book from per-chapter citation counts. The constructor reads
 * cursor rows of (chapter, count) into an array indexed by chapter minus one and closes the
 * cursor. It then collects the chapters with positive counts in ascending order. With hiding on,
 * positions map through that list. Otherwise position p is chapter p + 1. A click opens
 * CitationListActivity with the book and chapter as strings plus the back name.
 */
package edu.byu.scriptures.citations;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import edu.byu.scriptures.GridButtonView;
import edu.byu.scriptures.R;
import edu.byu.scriptures.app.SciApplication;
import edu.byu.scriptures.util.MetricsManager;

public class CitationChapterGridAdapter extends BaseAdapter {

	private Activity mContext;
	private int mBookId;
	private int mNumChapters;
	/**
	 * Indexed by chapter minus one, and chapters missing from the cursor stay at 0.
	 */
	private int[] mCitationCounts;
	private String mBackName;
	private boolean mDisplayCounts;
	private boolean mNightMode;
	private boolean mHideZeroChapters;
	private int mChapterCount;
	
	private MetricsManager mMetricsManager;
	
	/**
	 * Stays null when no chapter has a positive count, and getCount then returns 0 while hiding is
	 * on, so it is never indexed.
	 */
	private int[] mChapters;
	
	public CitationChapterGridAdapter(SciApplication app, Activity context, Cursor citationCountCursor, String backName, int bookId, int numChapters, boolean isDisplayCount, boolean isNightMode, boolean hideZeroChapters, MetricsManager metricsManager) {
		mContext = context;
		mBackName = backName;
		mBookId = bookId;
		mNumChapters = numChapters;
		mCitationCounts = new int[numChapters];
		mDisplayCounts = isDisplayCount;
		mNightMode = isNightMode;
		mHideZeroChapters = hideZeroChapters;
		mMetricsManager = metricsManager;
		
		if (citationCountCursor.moveToFirst()) {
			do {
				int chapter = citationCountCursor.getInt(0);
				// Rows for chapters beyond numChapters are ignored, and continue in a do-while
				// still runs moveToNext.
				if (chapter > numChapters) continue;
				mCitationCounts[chapter - 1] = citationCountCursor.getInt(1);
			} while (citationCountCursor.moveToNext());
		}
		citationCountCursor.close();
		
		int zeroCount = 0;
		for (int i = 0; i < mCitationCounts.length; i++) {
			if (mCitationCounts[i] <= 0) {
				zeroCount++;
			}
		}
		
		// For example, five chapters with counts [3,0,2,0,1] give zeroCount 2, mChapterCount 3 and
		// mChapters [1,3,5].
		mChapterCount = numChapters - zeroCount;
		if (mChapterCount <= 0) {
			return;
		}
		// Chapter numbers that have at least one citation
		mChapters = new int[mChapterCount];
		// zeroCount is reused here as the next write index into mChapters.
		zeroCount = 0;
		for (int i = 0; i < mCitationCounts.length; i++) {
			if (mCitationCounts[i] <= 0) continue;
			mChapters[zeroCount] = i + 1;
			zeroCount++;
		}
	}
	
	public int getCount() {
		return (mHideZeroChapters)?mChapterCount:mNumChapters;
	}
	
	public Object getItem(int position) {
		return new Integer((mHideZeroChapters)?mChapters[position]:position + 1);
	}
	
	public long getItemId(int position) {
		return (mHideZeroChapters)?mChapters[position]:position + 1;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {		
		Button button;
		
		if (convertView == null) {
			button = new Button(mContext);
			// Size, background and text colour are set only when a button is created, and recycled
			// buttons keep them.
			button.setPadding(1, 1, 0, 1);
			
			int drawableResourceId = R.drawable.grid_button;if (mNightMode) drawableResourceId = R.drawable.grid_button_nm;
			Drawable b = mContext.getResources().getDrawable(drawableResourceId);
			
			button.setBackgroundDrawable(b);

			button.setHeight(mMetricsManager.scaledMetric((mDisplayCounts)?GridButtonView.getButtonHeight(mContext):GridButtonView.getButtonNoCiteHeight(mContext)));
			button.setWidth(mMetricsManager.scaledMetric(GridButtonView.getButtonWidth(mContext)));
			button.setTextSize(GridButtonView.getButtonFontSize(mContext));
			if (mNightMode){button.setTextColor(0xFFCCCCCC);}
			else {button.setTextColor(0xFF000000);}
		} else {
			button = (Button) convertView;
		}
		
		if (mDisplayCounts) {
			// The count index is the chapter minus one: with hiding on and chapters [1,3,5],
			// position 1 shows chapter 3 and mCitationCounts[2].
			button.setText(Html.fromHtml(((mHideZeroChapters)?(mChapters[position]):(position + 1)) + "<br /><small style=\"font-size: 40%;\">[" + mCitationCounts[((mHideZeroChapters)?(mChapters[position] - 1):position)]  + "]</small>"));
		} else {
			button.setText("" + ((mHideZeroChapters)?(mChapters[position]):(position + 1)));
		}
		
		// The id stores the chapter number that the click listener reads back. A new listener is
		// attached on every bind, so a recycled button always opens its current chapter.
		button.setId(((mHideZeroChapters)?(mChapters[position]):(position + 1)));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(mContext, CitationListActivity.class);
				
				i.putExtra("cla_b", "" + mBookId);
				i.putExtra("cla_c", "" + v.getId());
				i.putExtra("pb", mBackName);
				mContext.startActivity(i);
			}
		});
		
		return button;
	}
}
