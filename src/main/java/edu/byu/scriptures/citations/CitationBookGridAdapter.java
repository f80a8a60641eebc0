/*
 * Supplies grid buttons for a window of a shared book list. Position p maps to mBookCache entry
 * mBookCacheOffset + p, and the grid shows mBookCacheCount items. Each button gets the book's grid
 * name, and optionally its citation count. Its background depends on the book's parent value and
 * on night mode, and it carries an action flag based on the chapter count. One click listener,
 * built in the constructor, reads that flag and the button id to open either CitationListActivity
 * or CitationChapterActivity, passing the activity's back name under "pb".
 */
package edu.byu.scriptures.citations;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import edu.byu.scriptures.GridButtonView;
import edu.byu.scriptures.R;
import edu.byu.scriptures.model.Book;
import edu.byu.scriptures.util.ActionButton;

import java.util.List;

public class CitationBookGridAdapter extends BaseAdapter {

	private CitationBookGridActivity mContext;
	private View.OnClickListener mClickListener;
	private boolean mColorize;
	private int mHeight;
	private int mWidth;
	private boolean mDisplayCounts;
	private boolean mNightMode = true;
	
	/**
	 * These two values are stored on each ActionButton, and the listener compares them with
	 * booleanValue, so any Boolean instance with the same value selects the same branch.
	 */
	private static final Boolean GO_TO_CITATIONS_LIST = true;
	private static final Boolean GO_TO_CHAPTER_GRID = false;
	
	private List<Book> mBookCache;
	private int mBookCacheOffset;
	private int mBookCacheCount;



	/**
	 * The list is kept by reference, not copied, and offset plus count must stay within its size
	 * or List.get throws IndexOutOfBoundsException in getItem, getItemId and getView.
	 */
	public CitationBookGridAdapter(CitationBookGridActivity context, boolean colorize, int height, int width, boolean isDisplayCount, boolean mNightMode, List<Book> bookCache, int bookCacheOffset, int bookCacheCount) {
		mContext = context;
		mColorize = colorize;
		mHeight = height;
		mWidth = width;
		mDisplayCounts = isDisplayCount;
		this.mNightMode = mNightMode;
		
		mBookCache = bookCache;
		mBookCacheOffset = bookCacheOffset;
		mBookCacheCount = bookCacheCount;

		
		// One listener is shared by every button, and the button id carries the book id. The
		// citation list receives that id as a String under "cla_b", while CitationChapterActivity
		// receives it as an int under "ID", which is the key it reads.
		mClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent i;
				Boolean action = ((ActionButton) v).getAction();
				
				if (action.booleanValue() == GO_TO_CITATIONS_LIST.booleanValue()) {
					i = new Intent(mContext, CitationListActivity.class);
					i.putExtra("cla_b", "" + v.getId());
				} else {
					i = new Intent(mContext, CitationChapterActivity.class);
					i.putExtra("ID", v.getId());
				}

				i.putExtra("pb", mContext.getBackName());
				mContext.startActivity(i);
			}
		};
	}

	public int getCount() {
		return mBookCacheCount;
	}

	public Object getItem(int position) {
		// Positions are relative to the window: with an offset of 10, position 0 returns list
		// element 10.
		return mBookCache.get(mBookCacheOffset + position);
	}

	public long getItemId(int position) {
		return mBookCache.get(mBookCacheOffset + position).id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		ActionButton button;

		// Size, font, padding and listener are set only on new buttons, and recycled convertViews
		// keep them.
		if (convertView == null) {
			button = new ActionButton(mContext);
			
			if (mColorize == false) {
				int drawableResourceId = R.drawable.grid_button;if (mNightMode) drawableResourceId = R.drawable.grid_button_nm;
				button.setBackgroundDrawable(mContext.getResources().getDrawable(drawableResourceId));
			}
			button.setWidth(mWidth);
			button.setHeight(mHeight);
			button.setPadding(0,0,0,0);
			button.setTextSize(GridButtonView.getButtonFontSize(mContext));
			if (mNightMode){button.setTextColor(0xFFCCCCCC);}
			button.setOnClickListener(mClickListener);
		} else {
			button = (ActionButton) convertView;
		}
		
		Book myBook = mBookCache.get(mBookCacheOffset + position);
		
		if (mDisplayCounts) {
			// Html.fromHtml puts the count in brackets on a smaller second line under the name.
			button.setText(Html.fromHtml(myBook.gridName + "<br /><small style=\"font-size: 40%;\">[" + myBook.numCitations + "]</small>"));
		} else {	
			button.setText(myBook.gridName);
		}

		// Colour the button according to the book's parent volume
		int drawableResourceId = R.drawable.grid_button;
		// The parent value, compared ignoring case, picks the colour. Null or "1" gives the plain
		// button, "2" gives grid_button4, "3" gives grid_button1 and "4" gives grid_button3. Any
		// other value gives grid_button2, and each choice has an _nm variant for night mode.
		if (mColorize) {
			if (myBook.parent != null && myBook.parent.equalsIgnoreCase("1") != true) {
				if (myBook.parent.equalsIgnoreCase("2")) {
					drawableResourceId = R.drawable.grid_button4;
					if (mNightMode) drawableResourceId = R.drawable.grid_button4_nm;
				} else if (myBook.parent.equalsIgnoreCase("3")) {
					drawableResourceId = R.drawable.grid_button1;
					if (mNightMode) drawableResourceId = R.drawable.grid_button1_nm;
				} else if (myBook.parent.equalsIgnoreCase("4")) {
					drawableResourceId = R.drawable.grid_button3;
					if (mNightMode) drawableResourceId = R.drawable.grid_button3_nm;
				} else {
					drawableResourceId = R.drawable.grid_button2;
					if (mNightMode) drawableResourceId = R.drawable.grid_button2_nm;
				}
			} else {
				drawableResourceId = R.drawable.grid_button;
				if (mNightMode) drawableResourceId = R.drawable.grid_button_nm;
			}
		} else {
			drawableResourceId = R.drawable.grid_button;
			if (mNightMode) drawableResourceId = R.drawable.grid_button_nm;
		}

		button.setBackgroundDrawable(mContext.getResources().getDrawable(drawableResourceId));
		// Text colour is reset on every bind so a recycled button does not keep the colour of its
		// previous state.
		button.setTextColor((mNightMode) ? 0xFFCCCCCC : 0xFF000000);
	
		button.setId(myBook.id);
		
		// Books with zero or fewer chapters go straight to their citation list, and all others
		// open the chapter grid.
		if (myBook.numChapters <= 0) {						
			button.setAction(GO_TO_CITATIONS_LIST);
		} else {
			button.setAction(GO_TO_CHAPTER_GRID);
		}

		return button;
	}
}
