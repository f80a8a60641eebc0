package edu.byu.scriptures.controller.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;

import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.util.GridViewCreator;
import edu.byu.scriptures.util.MetricsManager;
import edu.byu.scriptures.util.StringFormatter;

/**
 * The {@link android.widget.BaseAdapter} for the chapter grid for each book in
 * presentation mode.
 *
 */
public class CitationChapterGridAdapter extends CursorAdapter
{
	private final MainActivity mMainActivity;
	private View.OnClickListener mClickListener;

	/**
	 * Total number of chapters in the selected book. (The variable must be set
	 * before calling {@link #getCount()}.)
	 */
	private int mNumChapters;

	/**
	 * The total number of rows (rows of buttons) in the given chapter grid. (The variable must be
	 * set before calling {@link #getCount()})
	 */
	private int mRowCount;

	/**
	 * The width of an individual chapter button cell (using the size from
	 * {@link MetricsManager}).
	 */
	private int mButtonWidth;

	/**
	 * The height of an individual chapter button cell (using the size from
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

	public CitationChapterGridAdapter(final MainActivity activity, final int bookId)
	{
		// Starts with no cursor; rows appear only after swapCursor supplies one.
		super(activity, null, 0);

		mMainActivity = activity;

		updateSizes();

		// mNumChapters and mRowCount will be set in swapCursor, however when Cursor is null those
		// values will be set to 0.  mRowCount uses the formula for computing ceiling division to
		// round up to the nearest int.
		mNumChapters = 0;
		// With mNumChapters at 0 this gives 0 rows, e.g. 0 + 4 - 1 = 3, and 3 / 4 = 0.
		mRowCount = (mNumChapters + mNumColumns - 1) / mNumColumns;

		updateClickListener(bookId);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		final LinearLayout buttonBar = (LinearLayout)view;
		final int buttonCount = buttonBar.getChildCount();
		// The cursor must provide "_id" as the chapter number and "Count" as the citation count,
		// or this throws.
		final int idIndex = cursor.getColumnIndexOrThrow("_id");
		final int countIndex = cursor.getColumnIndexOrThrow("Count");

		// fill the button bar (right now the click listener is set globally)
		cursor.moveToPosition(cursor.getPosition() * mNumColumns);

		for (int j = 0; j < buttonCount; ++j) {
			final Button button = (Button)buttonBar.getChildAt(j);
			// The final row may be partial; buttons past the last chapter are hidden.
			if (cursor.isAfterLast()) {
				button.setVisibility(View.GONE);
			}
			else {
				final int chapterNumber = cursor.getInt(idIndex);
				final int citations = cursor.getInt(countIndex);
				button.setText(StringFormatter.citationGridButtonText(
						String.valueOf(chapterNumber), citations));
				// The chapter number is stored as the view id so the click listener can read it
				// back.
				button.setId(chapterNumber);
				button.setVisibility(View.VISIBLE);
				cursor.moveToNext();
			}
		}
	}

	@Override
	public int getCount()
	{
		return mRowCount;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// Buttons share the listener current at creation time, so bars created before
		// updateClickListener keep the old book id.
		return GridViewCreator.createButtonBar(
				mMainActivity, mNumColumns, mButtonWidth, mButtonHeight, mFontSize, mClickListener);
	}

	@Override
	public Cursor swapCursor(Cursor newCursor)
	{
		// update the number of chapters
		mNumChapters = (newCursor != null ? newCursor.getCount() : 0);
		// Row count is recomputed before the base class swaps, so getCount already matches the new
		// cursor when observers are notified.
		mRowCount = (mNumChapters + mNumColumns - 1) / mNumColumns;
		return super.swapCursor(newCursor);
	}

	public void updateClickListener(final int bookId)
	{
		mClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View view)
			{
				// The book id is captured when the listener is built, and the chapter comes from
				// the clicked button's id.
				mMainActivity.navigateToCitationList(
						String.valueOf(bookId), String.valueOf(view.getId()), false, false);
			}
		};
	}

	public void updateSizes()
	{
		final MetricsManager metricsManager = mMainActivity.getMetricsManager();
		final int masterViewWidth = metricsManager.masterViewWidth();

		mButtonWidth = metricsManager.gridButtonWidth();
		mButtonHeight = metricsManager.gridButtonHeight();

		// Integer division drops a partial column; the row count follows the new column count.
		mNumColumns = masterViewWidth / mButtonWidth;
		mRowCount = (mNumChapters + mNumColumns - 1) / mNumColumns;
		mFontSize = metricsManager.gridButtonFontSize();
	}
}
