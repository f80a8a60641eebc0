package edu.byu.scriptures.controller.fragment;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.balysv.materialripple.MaterialRippleLayout;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.model.Book;
import edu.byu.scriptures.model.ScriptureBookCache;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.MetricsManager;
import edu.byu.scriptures.util.StringFormatter;
import edu.byu.scriptures.util.Utilities;

/**
 * Shows a grid of scripture books or citation books (used to access cited verses).
 */
public class BookGridFragment extends RestartableListFragment
{
	public static final String PARAM_MODE = "bgf_pm";		// mode

	// Available modes
	public static final boolean MODE_CITATIONS = true;		// list of citations
	public static final boolean MODE_SCRIPTURES = false;	// list of scriptures

	// Action for clicking on a grid button
	private static final int GO_TO_CHAPTER_GRID = 0;		// display chapter grid
	private static final int SKIP_CHAPTER_GRID = 1;			// display verse list

	/**
	 * The fragment starts in citation mode until setArguments supplies PARAM_MODE; a missing key
	 * also falls back to citations.
	 */
	private boolean mPresentationMode = MODE_CITATIONS;

	private BooksGridAdapter mBooksGridAdapter;
	private boolean mDisplayCounts;
	private ScriptureBookCache mBookCache;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		MainActivity context = getMainActivity();
		mBookCache = ScriptureBookCache.getSingleton(((SciApplication) context.getApplication()), context);

		int backColorID = ContextCompat.getColor(context, R.color.light_background);
		context.findViewById(android.R.id.list).setBackgroundColor(backColorID);
		if (mStandardEmptyView != null)
			mStandardEmptyView.setBackgroundColor(backColorID);

		setEmptyText(getString(R.string.loading));

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		// Counts are never shown for scriptures; in citation mode the "display_counts" preference
		// decides, defaulting to true.
		if (mPresentationMode == MODE_SCRIPTURES)
		{
			mDisplayCounts = false;
			setTitle(getString(R.string.scriptures_title));
		}
		else
		{
			mDisplayCounts = prefs.getBoolean("display_counts", true);
			setTitle(getString(R.string.nav_index));
		}
		AnalyticsManager.report("sci_scrip_books", "");
		getListView().setDividerHeight(0);
		getListView().setDivider(null);
		// The adapter must be built after mDisplayCounts is set, because updateSizes picks the
		// button height from it.
		mBooksGridAdapter = new BooksGridAdapter(context);
		setListAdapter(mBooksGridAdapter);
	}

	@Override
	public boolean hasParent()
	{
		// MODE_SCRIPTURES is false, so only the scripture grid reports a parent (the table of
		// contents).
		return !mPresentationMode;
	}

	@Override
	public void navigateToParent()
	{
		getMainActivity().navigateToTableOfContents();
	}

	@Override
	/**
	 * Adjust the book grid as necessary when the user changes orientations
	 */
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The adapter is null until onActivityCreated runs, so a configuration change before then
		// is ignored.
		if (mBooksGridAdapter != null)
		{
			// Width changes alter mNumColumns, so a new adapter recomputes the row layout.
			mBooksGridAdapter = new BooksGridAdapter(getMainActivity());	// rebuild sizes and rows
			setListAdapter(mBooksGridAdapter);				// rebuild the view
		}
	}

	/**
	 * Receives parameters from the activity or another fragment
	 * @param arguments Parameter data
	 */
	@Override
	public void setArguments(final Bundle arguments)
	{
		super.setArguments(arguments);
		// Arguments must not be null here, since getBoolean is called on them directly.
		mPresentationMode = arguments.getBoolean(PARAM_MODE, MODE_CITATIONS);
	}

	/**
	 * Maps a set of books and sections to grid cells
	 */
	public class BooksGridAdapter extends BaseAdapter
	{
		private static final int ITEM_TYPE_BUTTON_BAR = 0;		// array of buttons
		private static final int ITEM_TYPE_SECTION_HEADER = 1;	// scripture section name
		private final MainActivity mContext;					// parent
		private int mNumColumns;								// buttons to a line
		private int mMasterWidth;								// width of the master pane
		private int mButtonWidth;								// total button width
		private int mButtonHeight;								// total button height
		private float mFontSize;								// expected text size
		private int mRowCount;									// number of "rows"

		// For a button row, the index of its first book in mBookCache.books; for a section header,
		// the negative value -(volume index + 1)
		private final int[] mRowToBookIndexes;

		// User interface listener used to move to the a detail view
		private final View.OnClickListener mClickListener;

		private BooksGridAdapter(final MainActivity context)
		{
			mContext = context;						// display context
			updateSizes();							// local button and font sizes

			// determine the number of grid rows in the view
			int volumeCount = mBookCache.volumeNames.length;
			// Each volume takes one header row plus ceil(books / columns) button rows; with 7
			// books and 3 columns that is 1 + 3 = 4 rows.
			mRowCount = volumeCount;				// 1 header row per volume
			for (int j = 0; j < volumeCount; j++)
				mRowCount += ((mBookCache.volumeBookCounts[j] + mNumColumns - 1) / mNumColumns);

			// Construct the lookup arrays to allow rapid conversion from a row position to a position
			// in mBookCache.books
			mRowToBookIndexes = new int[mRowCount];
			int rowPos = 0;							// the current grid row
			int bookStartIndex = 0;					// desired first row element in mBookCache.books
			int bookCount;							// total number of books to be displayed for this volume

			// Now convert the volume names and the list of volume book counts into the lookup arrays
			for (int volumeIndex = -1, i = 0; i < mBookCache.volumeBookCounts.length; i++)
			{
				// The header and the first button row are always written, so a volume with zero
				// books still gets one button row; the size calculation gives such a volume no
				// button row at all.
				mRowToBookIndexes[rowPos++] = volumeIndex--;
				mRowToBookIndexes[rowPos++] = bookStartIndex;

				// Reduce the book count for this volume by mNumColumns and accumulate a line for this
				// volume. However, never let the book count fall below zero.
				bookCount = mBookCache.volumeBookCounts[i];
				// The volume's first row takes up to mNumColumns books; later rows continue from
				// bookStartIndex, so volumes must be laid out in the same order as
				// mBookCache.books.
				if (bookCount >= mNumColumns)
				{
					bookStartIndex += mNumColumns;
					bookCount -= mNumColumns;
				}
				else
				{
					bookStartIndex += bookCount;
					bookCount = 0;
				}

				// Continue to lay out grid lines for this section until the books are exhausted
				while (bookCount > 0)
				{
					mRowToBookIndexes[rowPos++] = bookStartIndex;
					if (bookCount >= mNumColumns)
					{
						bookStartIndex += mNumColumns;
						bookCount -= mNumColumns;
					}
					else
					{
						bookStartIndex += bookCount;
						bookCount = 0;
					}
				}
			}

			// Create a callback used to respond to grid button selection. The proper response depends
			// on whether this grid is being used for presenting a set of citations or for accessing
			// the selected scriptures.
			// Normally, the user is moved to a grid of chapter numbers. For books without chapters,
			// the grid of chapter numbers is skipped.
			mClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The tag is set in getView from the book's chapter count; the button ID
					// carries the book ID used for navigation.
					boolean goToChapterGrid = ((Integer) view.getTag() == GO_TO_CHAPTER_GRID);
					if (mPresentationMode == MODE_CITATIONS)
					{
						if (goToChapterGrid)
							mContext.navigateToCitationChapterGrid(view.getId(), false);
						else
							mContext.navigateToCitationVersesList(String.valueOf(view.getId()), null, null, null, true);
					}
					else
					{
						if (goToChapterGrid)
							mContext.navigateToScriptureChapterGrid(view.getId());
						else
							mContext.navigateToScriptureContent(view.getId(), 0, null, false);

					}

				}
			};
		}

		/**
		 * Indicates that not all rows are selectable (header rows aren't)
		 * @return Always false
		 */
		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		/**
		 * Determines the number of rows to be shown by the master
		 * @return Total button rows and section headers
		 */
		@Override
		public int getCount()
		{
			return mRowCount;
		}

		/**
		 * Returns the object corresponding to the requested position
		 * @param position Row position to be accessed
		 * @return Section name or scripture book object
		 */
		@Override
		public Object getItem(int position)
		{
			int i = mRowToBookIndexes[position];
			return (Object) (i < 0 ? mBookCache.volumeNames[-i - 1] : mBookCache.books.get(i));
		}

		/**
		 * Returns the row position for the test in question. Because this is a simple master list,
		 * this is the same as the index.
		 * @param position Row to be tested
		 * @return Same as index position.
		 */
		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Identifies the type of view to be used
		 * @param position Row to be viewed
		 * @return Section-header vs. button type
		 */
		@Override
		public int getItemViewType(int position)
		{
			return (mRowToBookIndexes[position] < 0) ? ITEM_TYPE_SECTION_HEADER : ITEM_TYPE_BUTTON_BAR;
		}

		/**
		 * Constructs the actual view for the indicated view type and row
		 * @param rowPos Row to be displayed
		 * @param convertView Reusable view, if available (ignored if null)
		 * @param parent Parent controller view
		 * @return View containing either the section header or grid buttons
		 */
		@Override
		public View getView(final int rowPos, View convertView, ViewGroup parent)
		{
			View view;							// user interface

			if (getItemViewType(rowPos) == ITEM_TYPE_BUTTON_BAR)
			{
				// Get the first scripture index and its parent ID string
				int index = mRowToBookIndexes[rowPos];
				// Buttons in this row that belong to a different parent than the first book are
				// hidden, so a row never spans two volumes.
				String parentID = mBookCache.books.get(index).parent;

				// Now identify the view and its number of buttons
				LinearLayout buttonBar;
				if (convertView == null)
				{
					// Only button rows receive a convertView; getItemViewType keeps header views
					// out of this branch.
					buttonBar = Utilities.createButtonBar(mContext, mNumColumns, mButtonWidth, mButtonHeight, mFontSize, mClickListener);
					view = buttonBar;
				}
				else
				{
					buttonBar = (LinearLayout) convertView;
					view = convertView;
				}

				for (int i = 0; i < mNumColumns; ++i)
				{
					MaterialRippleLayout ripple = (MaterialRippleLayout) buttonBar.getChildAt(i);
					Button button = (Button) (ripple.getChildAt(0));
					Book book = null;

					if (button == null)
						Log.d("SciApplication", "Invalid structure");

					// Indexes at or past scriptureBooksCount leave the cell empty, so trailing
					// cells of the last row are hidden.
					if (index + i < mBookCache.scriptureBooksCount)
						book = mBookCache.books.get(index + i);

					// If the button cell is in use by a book of the same parent, show the button with
					// the book's name and identifier; otherwise hide it.
					if (book == null || button == null || (i > 0 && !parentID.equals(book.parent)))
						button.setVisibility(View.GONE);
					else
					{
						if (mDisplayCounts)
							button.setText(StringFormatter.citationGridButtonText(book.gridName, book.numCitations));
						else
							button.setText(book.gridName);
						button.setId(book.id);

						// If there aren't any chapters, the desired action is to skip the chapter grid and
						// immediately display the content.
						button.setTag((book.numChapters <= 0) ? SKIP_CHAPTER_GRID : GO_TO_CHAPTER_GRID);
						button.setVisibility(View.VISIBLE);
					}
				}
			}
			else
			{
				// Identify the volume and whether it has citations
				Integer citationCount = null;
				if (mDisplayCounts)
					citationCount = mBookCache.volumeCitationCounts[-mRowToBookIndexes[rowPos] - 1];
				// Header views are rebuilt every time rather than reused.
				view = Utilities.createHeaderView((String) getItem(rowPos), citationCount, mMasterWidth, mContext);
			}

			return view;
		}

		/**
		 * Returns the number of item view types (always 2: button bar and section header)
		 * @return Number of view types to show
		 */
		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		/**
		 * Determines whether item IDs are static
		 * @return Always returns true
		 */
		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		/**
		 * Determines whether there are any rows in the view
		 * @return True if the view has no rows
		 */
		@Override
		public boolean isEmpty()
		{
			return mRowCount <= 0;
		}

		/**
		 * Determines whether the row is selectable (header rows aren't)
		 * @param position Row position to be tested
		 * @return True if the indicated row isn't a header.
		 */
		@Override
		public boolean isEnabled(int position)
		{
			return getItemViewType(position) == ITEM_TYPE_BUTTON_BAR;
		}

		/**
		 * Calculates the working view, button and font sizes
		 */
		void updateSizes()
		{
			MetricsManager metricsManager = getMainActivity().getMetricsManager();
			mMasterWidth = metricsManager.masterViewWidth();
			mButtonWidth = metricsManager.gridButtonWidth();
			mButtonHeight = mDisplayCounts ? metricsManager.gridButtonHeight() : metricsManager.gridButtonNoCiteHeight();
			// Integer division truncates; for example, a 500-pixel pane with 120-pixel buttons
			// gives 4 columns.
			mNumColumns = mMasterWidth / mButtonWidth;
			mFontSize = metricsManager.gridButtonFontSize();
		}
	}
}
