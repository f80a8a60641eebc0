package edu.byu.scriptures.controller.adapter;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.model.Book;
import edu.byu.scriptures.model.ScriptureBookCache;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.GridViewCreator;
import edu.byu.scriptures.util.MetricsManager;
import edu.byu.scriptures.util.StringFormatter;

/**
 * The {@link android.widget.BaseAdapter} for the grid of book buttons, which
 * includes header and button bar items.
 *
 */
public class BooksGridAdapter extends BaseAdapter
{
	/**
	 * The two view type values double as indexes, so they must stay within 0 and
	 * getViewTypeCount() - 1.
	 */
	private static final int ITEM_TYPE_BUTTON_BAR = 0;
	private static final int ITEM_TYPE_SECTION_HEADER = 1;
	/**
	 * Stored as the button tag and read back by the click listener to choose between opening a
	 * chapter grid and going straight to content.
	 */
	private static final int GO_TO_CHAPTER_GRID = 0;
	private static final int SKIP_CHAPTER_GRID = 1;

	private final MainActivity mMainActivity;
	private final ScriptureBookCache mBookCache;
	private final View.OnClickListener mClickListener;

	/**
	 * Whether the button should navigate to the presentation mode scripture
	 * citation list for a given book.
	 */
	private final boolean mPresentationMode;

	/**
	 * The total number of rows (headers and button bars) in the grid of books.
	 * (The variable must be set before calling {@link #getCount()}.)
	 */
	private int mRowCount;

	/**
	 * Stores a mapping from each row index to its first corresponding book
	 * index. Headers are set to have negative book index values, where the
	 * negative offset indexes the corresponding volume (starting from -1 for
	 * the first volume, etc). The reason for this is because there are a
	 * variable number of headers inserted between button bars. The negative
	 * offset of a header can be converted into a positive offset by taking the
	 * absolute value and subtracting 1.
	 */
	private final int[] mRowToBookIndexes;

	/**
	 * The width of an individual book button cell (using the size from
	 * {@link MetricsManager}).
	 */
	private int mButtonWidth;

	/**
	 * The height of an individual book button cell (using the size from
	 * {@link MetricsManager}).
	 */
	private int mButtonHeight;

	/**
	 * The number of columns that fit in the given button cell width (
	 * {@link #mButtonWidth}).
	 */
	private int mNumColumns;

	/**
	 * The font size for button text.
	 */
	private float mFontSize;

	public BooksGridAdapter(final MainActivity activity,
	                        final boolean presentationMode)
	{
		mMainActivity = activity;
		mBookCache = ScriptureBookCache.getSingleton(mMainActivity);
		mPresentationMode = presentationMode;

		updateSizes();

		/*
		 * Pre-calculate some arrays, which will help increase the speed of
		 * inflating rows in the adapter.
		 */

		// first count the total number of rows
		mRowCount = mBookCache.volumeNames.length;
		for (int i = 0; i < mBookCache.volumeNames.length; ++i) {
			// Ceiling division gives rows per volume, e.g. 15 books in 4 columns gives (15 + 3) /
			// 4 = 4 rows; each volume also adds one header row.
			mRowCount += (mBookCache.volumeBookCounts[i] + mNumColumns - 1) / mNumColumns;
		}
		mRowToBookIndexes = new int[mRowCount];

		// map the row indexes to corresponding book indexes (headers get
		// negative values)
		int headerCounter = -1;
		int bookCounter = 0;
		int rowIndex = 0;
		// Each volume yields one header row followed by its button bar rows, in the same order
		// used to count mRowCount, so the array is filled exactly.
		for (int bookCount : mBookCache.volumeBookCounts) {
			// header row (mark with negative offset from the header counter)
			mRowToBookIndexes[rowIndex++] = headerCounter--;
			// The first button bar of a volume is written unconditionally, so a volume with zero
			// books still gets one row that starts at the next volume's first book.
			mRowToBookIndexes[rowIndex++] = bookCounter;

			// styleable book rows
			boolean fillRemainder = (bookCount < mNumColumns);
			// Each pass consumes one row's worth of books; a short last row takes whatever
			// remains, e.g. 5 books in 4 columns gives rows starting at offsets 0 and 4.
			while (true) { // do-while
				if (fillRemainder) {
					bookCounter += bookCount;
					bookCount = 0;
				}
				else {
					bookCounter += mNumColumns;
					bookCount -= mNumColumns;
				}
				// don't create next row if there are no books left
				if (bookCount <= 0) {
					break;
				}
				mRowToBookIndexes[rowIndex++] = bookCounter;
				// if the next row won't be full, fill the remainder
				fillRemainder = (bookCount < mNumColumns);
			}
		}

		mClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View view)
			{
				// The tag must be an Integer set in getView before any click, or this cast fails.
				final boolean isGoToChapterGrid =
					(((Integer)view.getTag()).intValue() == GO_TO_CHAPTER_GRID);
				if (mPresentationMode) {
					if (isGoToChapterGrid) {
						mMainActivity.navigateToCitationChapterGrid(view.getId(), false);
					}
					else {
						mMainActivity.navigateToCitationVersesList(
								String.valueOf(view.getId()), null, null, null, true);
					}
				}
				else {
					if (isGoToChapterGrid) {
						mMainActivity.navigateToScriptureChapterGrid(view.getId());
					}
					else {
						mMainActivity.navigateToScriptureContent(view.getId(), 0, null, false);
					}
				}
			}
		};
	}

	@Override
	public int getCount()
	{
		return mRowCount;
	}

	@Override
	public Object getItem(final int position)
	{
		final int bookIndex = mRowToBookIndexes[position];
		// Headers map back to the volume name, e.g. -1 gives volumeNames[0], -2 gives
		// volumeNames[1].
		return ((bookIndex < 0) ? mBookCache.volumeNames[-bookIndex - 1] : mBookCache.books.get(bookIndex));
	}

	@Override
	public long getItemId(final int position)
	{
		return position;
	}

	@Override
	public int getItemViewType(final int position)
	{
		// Negative entries mark headers, so this must agree with the sign convention used when the
		// row map is filled.
		return ((mRowToBookIndexes[position] < 0) ? ITEM_TYPE_SECTION_HEADER :
		                                            ITEM_TYPE_BUTTON_BAR);
	}

	@Override
	public View getView(int position, final View convertView, final ViewGroup parent)
	{
		if (getItemViewType(position) == ITEM_TYPE_BUTTON_BAR) {
			/*
			 * If the view type is set to change in the future, this lookup
			 * (for safety) will need to be changed to use a different scheme.
			 */
			if (position < 0 || position >= mRowToBookIndexes.length) {
				AnalyticsManager.report("index OOB " + position,
						"Android books grid adapter position");
				position = 0;
			}
			int bookIndex = mRowToBookIndexes[position];
			if (bookIndex < 0 || bookIndex >= mBookCache.books.size()) {
				AnalyticsManager.report("index OOB " + bookIndex,
						"Android books grid adapter bookIndex");
				bookIndex = 0;
			}
			final String parentTitle = mBookCache.books.get(bookIndex).parent;
			LinearLayout buttonBar;
			if (convertView == null) {
				buttonBar = GridViewCreator.createButtonBar(
						mMainActivity, mNumColumns, mButtonWidth, mButtonHeight, mFontSize,
						mClickListener);
			}
			else {
				buttonBar = (LinearLayout)convertView;
			}
			// Unused buttons are hidden rather than removed so a recycled button bar keeps its
			// mNumColumns children.
			for (int i = 0; i < mNumColumns; i += 1) {
				final Button button = (Button)buttonBar.getChildAt(i);
				if (button == null) {
					// this may indicate to developers that the structure of the layout is wrong
					Log.d("SciApplication", "Invalid structure");
				}
				final Book book;
				// Indexes at or past scriptureBooksCount get no button, even when books holds
				// further entries.
				if (bookIndex + i < mBookCache.scriptureBooksCount) {
					book = mBookCache.books.get(bookIndex + i);
				}
				else {
					book = null; // out of bounds
				}
				if (book == null || button == null) {
					if (button != null) {
						button.setVisibility(View.GONE);
					}
				}
				else if (i > 0 && !parentTitle.equals(book.parent)) {
					// this happens when the parent is a single book (but don't do
					// this for the first button, or no buttons will display)
					button.setVisibility(View.GONE);
				}
				else {
					if (mPresentationMode) {
						button.setText(StringFormatter.citationGridButtonText(
								book.gridName, book.numCitations));
					}
					else {
						button.setText(book.gridName);
					}
					button.setId(book.id);
					// Books with no chapters skip the chapter grid and open directly.
					button.setTag(Integer.valueOf((book.numChapters <= 0) ?
							SKIP_CHAPTER_GRID : GO_TO_CHAPTER_GRID));
					button.setVisibility(View.VISIBLE);
				}
			}
			return buttonBar;
		}
		// For a header row the negative map value converts back to the volume index, e.g. -2 gives
		// volumeCitationCounts[1].
		return GridViewCreator.createHeaderView(
				(String)getItem(position),
				(mPresentationMode ? mBookCache.volumeCitationCounts[-mRowToBookIndexes[position] - 1] : null),
				mMainActivity);
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public boolean isEmpty()
	{
		// Only true when the cache has no volumes, since each volume adds at least one row.
		return (mRowCount <= 0);
	}

	@Override
	public boolean isEnabled(final int position)
	{
		return (getItemViewType(position) == ITEM_TYPE_BUTTON_BAR);
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	/**
	 * The row map is built once in the constructor from mNumColumns, so calling this later changes
	 * the columns without rebuilding the rows.
	 */
	public void updateSizes()
	{
		final MetricsManager metricsManager = mMainActivity.getMetricsManager();
		final int masterViewWidth = metricsManager.masterViewWidth();

		mButtonWidth = metricsManager.gridButtonWidth();
		mButtonHeight = mPresentationMode ? metricsManager.gridButtonHeight() :
				metricsManager.gridButtonNoCiteHeight();

		// Integer division drops a partial column; a master view narrower than one button gives 0
		// columns, and the row count division then divides by zero.
		mNumColumns = masterViewWidth / mButtonWidth;
		mFontSize = metricsManager.gridButtonFontSize();
	}
}
