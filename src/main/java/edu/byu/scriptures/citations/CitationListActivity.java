/*
 * Shows the citations for one book, or one chapter of a book, as an expandable list. Each group
 * row is a citation1 reference with an optional count, and expanding a group queries citation2 for
 * its talks, which open CitationDocumentActivity when tapped. onCreate resolves the book and
 * chapter from either a citation id or direct parameters, then sets the title and back label and
 * builds the group query. SciListAdapter styles every row by the night-mode flag, builds each
 * child query from its group row, and records child views in mTags so onChildClick can pass their
 * ids on. onPause saves the expanded groups and closes the group cursor; onResume re-queries,
 * rebuilds the adapter, restores the expansions and restarts the activity when display preferences
 * changed.
 */
package edu.byu.scriptures.citations;

import android.app.ExpandableListActivity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.flurry.android.FlurryAgent;

import edu.byu.scriptures.R;
import edu.byu.scriptures.RestartableActivity;
import edu.byu.scriptures.ScriptureBookCache;
import edu.byu.scriptures.app.OptionMenuHandler;
import edu.byu.scriptures.app.SciApplication;
import edu.byu.scriptures.model.Book;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.ActivityParameter;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.Colors;
import edu.byu.scriptures.util.NavigationBarHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CitationListActivity extends ExpandableListActivity implements RestartableActivity
{
	/**
	 * Column order matters: getChildrenCursor reads the group cursor by position, with Chapter at
	 * 1, Verses at 2, BookID at 3 and Flag at 5.
	 */
	private static final String[] CITATION1_FIELDS = new String[] {"_id", "Chapter", "Verses", "BookID", "Reference", "Flag", "Count"};
	/**
	 * bindChildClickListener reads _id and TalkID by positions 0 and 1, so these two must stay
	 * first.
	 */
	private static final String[] CITATION2_FIELDS = new String[] {"_id", "TalkID", "Citation", "Title"};
	
	/**
	 * Intent or saved-state keys; in onCreate a non-empty citation id takes precedence over book
	 * and chapter.
	 */
	public static final String PARAM_CITATION_ID = "cla_cid";
	public static final String PARAM_BOOK = "cla_b";
	public static final String PARAM_CHAPTER = "cla_c";
	
	/**
	 * Book id as a string; onCreate parses it with Integer.parseInt, so it must be present and
	 * numeric.
	 */
	private String mParamBook;
	/**
	 * Null when the list covers a whole book; queries then filter by book only, and no chapter is
	 * added to the title.
	 */
	private String mParamChapter;
	private ExpandableListAdapter mAdapter;
	private Cursor mGroupCursor;
	private SciApplication mApp;

	/**
	 * Positions of the groups that were expanded at the last onPause, re-expanded by onResume.
	 */
	private List<Integer> mExpandedGroups;

	/**
	 * Display preferences as read at creation; onResume compares them with the current preferences
	 * to decide whether to restart.
	 */
	private boolean mNightMode;
	private boolean mDisplayCounts;
	private OptionMenuHandler mOptionMenuHandler;
	
	/**
	 * Book back name plus chapter, shown as the title and passed as the "pb" label to activities
	 * started from here; stays null if no cached book matches the id.
	 */
	private String mBackName;
	
	/**
	 * Maps each child view to "citationId talkId"; because views are reused, each bind overwrites
	 * that view's entry with its current row.
	 */
	private Map<View, String> mTags;
	
	/**
	 * SciListAdapter is the adapter which constructs the list of citations.<br />
	 * 
	 * The group data is passed into the constructor.
	 * In getChildrenCursor, the group cursor is passed in, from which the child query is built.
	 * In bindChildView and newChildView, the child cursor is used to tag the child view with its ids.
	 */
	public class SciListAdapter extends SimpleCursorTreeAdapter
	{
		/**
		 * Reorders the arguments into SimpleCursorTreeAdapter's order; the column arrays map by
		 * position onto the matching view ids.
		 */
		public SciListAdapter(Cursor cursor, Context context, int groupLayout,
				int childLayout, String[] groupColumns, int[] groupTo,
				String[] childColumns, int[] childTo)
		{
			super(context, cursor, groupLayout, groupColumns, groupTo, childLayout, childColumns, childTo);
		}
		
		@Override
		public View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent)
		{
			// Assumes the root of the group layout is a LinearLayout that holds text1 and text2.
			LinearLayout view = (LinearLayout) super.newGroupView(context, cursor, isExpanded, parent);

			TextView view1 = (TextView) view.findViewById(android.R.id.text1);
			TextView view2 = (TextView) view.findViewById(android.R.id.text2);
			view1.setTextSize(20);
			if (mNightMode)
			{
				view1.setBackgroundColor(Colors.BLACK_ALPHA);
				view2.setBackgroundColor(Colors.BLACK_ALPHA);
				view1.setTextColor(Color.LTGRAY);
				view2.setTextColor(Color.LTGRAY);
			}
			else
			{
				view1.setBackgroundColor(Colors.WHITE_ALPHA);
				view2.setBackgroundColor(Colors.WHITE_ALPHA);
				view1.setTextColor(Color.DKGRAY);
				view2.setTextColor(Color.DKGRAY);
			}
			
			ViewGroup.LayoutParams layout = view.getLayoutParams();
			// Shrinks the row to three quarters of its layout height with integer arithmetic, so
			// for example 64 becomes 48.
			layout.height = layout.height * 3 / 4;
			view.setLayoutParams(layout);
			return view;
		}
		
		@Override
		public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent)
		{
			View view = super.newChildView(context, cursor, isLastChild, parent);

			// Removing the top padding and wrapping the content keeps two-line child rows compact.
			view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), view.getPaddingBottom());
			ViewGroup.LayoutParams layout = view.getLayoutParams();
			layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			view.setLayoutParams(layout);
			TextView text1 = ((TwoLineListItem) view).getText1();
			text1.setTextSize(18);
			text1.setPadding(0, 0, 0, 0);
			TextView text2 = ((TwoLineListItem) view).getText2();
			text2.setPadding(0, 0, 0, 3);
			if (mNightMode)
			{
				view.setBackgroundColor(Colors.BLACK_ALPHA);
				text1.setTextColor(Color.LTGRAY);
				text2.setTextColor(Color.LTGRAY);
			}
			else
			{
				view.setBackgroundColor(Colors.WHITE_ALPHA);
				text1.setTextColor(Color.DKGRAY);
				text2.setTextColor(Color.DKGRAY);
			}
			
			// Records the ids when the view is created; bindChildView records them again on each
			// bind.
			bindChildClickListener(cursor, (TwoLineListItem) view);
		
			return view;
		}
		
		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded)
		{
			super.bindGroupView(view, context, cursor, isExpanded);
			
			LinearLayout layoutView = (LinearLayout) view;
			TextView tv1 = (TextView) layoutView.findViewById(android.R.id.text1);
			TextView tv2 = (TextView) layoutView.findViewById(android.R.id.text2);
			// The bound column text may contain HTML markup, so it is reparsed into styled text.
			tv1.setText(Html.fromHtml(tv1.getText().toString()));
			// Blanks the count column when the display_counts preference is off.
			if(!mDisplayCounts)
			{
				tv2.setText("");
			}
			if (mNightMode)
			{
				tv1.setBackgroundColor(Colors.BLACK_ALPHA);
				tv2.setBackgroundColor(Colors.BLACK_ALPHA);
				tv1.setTextColor(Color.LTGRAY);
				tv2.setTextColor(Color.LTGRAY);				
			}
			else
			{
				tv1.setBackgroundColor(Colors.WHITE_ALPHA);
				tv2.setBackgroundColor(Colors.WHITE_ALPHA);
				tv1.setTextColor(Color.DKGRAY);
				tv2.setTextColor(Color.DKGRAY);				
			}
				
		}
		
		@Override
		protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild)
		{
			super.bindChildView(view, context, cursor, isLastChild);
			
			TwoLineListItem li = (TwoLineListItem) view;

			TextView text1 = li.getText1();
			TextView text2 = li.getText2();
			// Both child lines may carry HTML and are rendered the same way as the group
			// reference.
			text1.setText(Html.fromHtml(text1.getText().toString()));
			text2.setText(Html.fromHtml(text2.getText().toString()));

			bindChildClickListener(cursor, li);
			
			if (mNightMode)
			{
				view.setBackgroundColor(Colors.BLACK_ALPHA);
				text1.setTextColor(Color.LTGRAY);
				text2.setTextColor(Color.LTGRAY);
			}
			else
			{
				view.setBackgroundColor(Colors.WHITE_ALPHA);
				text1.setTextColor(Color.DKGRAY);
				text2.setTextColor(Color.DKGRAY);
			}
		}

		/**
		 * Records the citation and talk ids of the child view, used by onChildClick.
		 */
		private void bindChildClickListener(Cursor cursor, TwoLineListItem li)
		{
			// Entries are keyed by view identity; onChildClick splits this string on the space to
			// recover both ids.
			mTags.put(li, cursor.getInt(0) + " " + cursor.getInt(1));
		}
		
		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor)
		{
			// Chooses one of three filters from the group row. A chapter of zero or less selects
			// citations of the whole book, a chapter with null verses selects citations of that
			// whole chapter, and otherwise the exact chapter and verse string is matched. For
			// example, a group with Chapter 3 and Verses v selects children with C.Chapter=3 AND
			// C.Verses=v.
			int chapterIndex = groupCursor.getInt(1);
			String verses = groupCursor.getString(2);
			String bookid = groupCursor.getInt(3) + "";
			
			String where = "BookID=? ";
			String[] params;
			if (chapterIndex <= 0)
			{
				where += "AND (C.Chapter IS NULL OR C.Chapter=0) AND C.Verses IS NULL";
				params = new String[] {bookid};
			}
			else if (verses == null)
			{
				where += "AND C.Chapter=? AND C.Verses IS NULL";
				params = new String[] {bookid, chapterIndex + ""};
			}
			else
			{
				String flag = groupCursor.getString(5);
				where += "AND C.Chapter=? AND C.Verses=?";
				params = new String[] {bookid, chapterIndex + "", verses, (flag != null && flag.equalsIgnoreCase("J")) + ""};
			}
			
			// The returned cursor is handed to the adapter, which manages it for the expanded
			// group.
			Cursor cursor = getContentResolver().query(
					Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "citation2"),
					CITATION2_FIELDS, where, params, null);
			
			return cursor;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.citation_list);
		// Created before any adapter exists, because both bind paths write into it.
		mTags = new HashMap<View, String>();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Night mode defaults to off and counts default to shown; onResume uses the same defaults
		// in its comparison.
		mNightMode = prefs.getBoolean("night_mode", false);
		mDisplayCounts = prefs.getBoolean("display_counts", true);
		
		if (mNightMode)
		{
			RelativeLayout navBar = (RelativeLayout) this.findViewById(R.id.navBarGroup);
			navBar.setBackgroundResource(R.drawable.top_menu_background_nm);
			Button backButton = (Button) findViewById(R.id.backButton);
			backButton.setBackgroundResource(R.drawable.back_button_nm_9);
			this.setTheme(R.style.SciNightTheme);
		}
		mApp = (SciApplication) getApplication();
		

		/* Data binding */
		String citationId = ActivityParameter.getString(this, savedInstanceState, PARAM_CITATION_ID);
		// A citation id supplies the book and chapter by looking up that single citation; only
		// BookID and Chapter are read from the result.
		if(citationId != null && citationId.length() > 0)
		{
			Uri tempuri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "citation");
			Uri uri = ContentUris.withAppendedId(tempuri, Long.parseLong(citationId));
			String[] projection = new String[] { "ID", "TalkID", "BookID", "Chapter", "Verses", "Flag", "MinVerse", "MaxVerse", "Page", "Volume", "ColumnAB"};
			Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
			cursor.moveToFirst();
			mParamBook = cursor.getString(cursor.getColumnIndexOrThrow("BookID"));
			mParamChapter = cursor.getString(cursor.getColumnIndexOrThrow("Chapter"));
		}
		else
		{
			mParamBook = ActivityParameter.getString(this, savedInstanceState, PARAM_BOOK);
			mParamChapter = ActivityParameter.getString(this, savedInstanceState, PARAM_CHAPTER);
		}
		
		/* Analytics */
		{
			AnalyticsManager manager = AnalyticsManager.getInstance();
			// Reported as "book|chapter"; for a whole book the chapter part is the string "null",
			// because string concatenation renders a null reference that way.
			manager.report(mApp, "sci_citations", mParamBook + "|" + mParamChapter);
		}


		/*  Designs  */

		// Navigation Bar
        Button backButton = (Button) findViewById(R.id.backButton);

        // "pb" carries the label for the back button, and restartActivity and onChildClick set it
        // as well.
        String backName = ActivityParameter.getString(this, savedInstanceState, "pb");
        if(backName != null) {
        	backButton.setText(backName);
        }
        
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Going back just finishes this activity.
				finish();
			}
		});
		
		// Title
		int bookId = Integer.parseInt(mParamBook);
		// Linear search of the cached book list for the book with this id; the title is left
		// unchanged if none matches.
		for (Book book : ScriptureBookCache.getSingleton(mApp, this).books)
		{
			if (book.id == bookId)
			{
				mBackName = book.backName;
				if (mParamChapter != null)
					mBackName += " " + mParamChapter;
				((TextView) findViewById(R.id.navTitle)).setText(mBackName);
				break;
			}
		}

		
		
		// Whole book when no chapter was given, otherwise the single chapter.
		String where = "BookID=?";
		String[] params;
		if (mParamChapter == null)
		{
			params = new String[] {mParamBook};
		}
		else
		{
			where += " AND Chapter=?";
			params = new String[] {mParamBook, mParamChapter};
		}
		
		mGroupCursor = getContentResolver().query(
				Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "citation1"),
				CITATION1_FIELDS, where, params, null);
		
		mAdapter = new SciListAdapter(mGroupCursor, this,
				R.layout.left_right_list_item, android.R.layout.simple_expandable_list_item_2,
				new String [] {"Reference", "Count"}, new int[] {android.R.id.text1, android.R.id.text2},
				new String [] {"Citation", "Title"}, new int[] {android.R.id.text1, android.R.id.text2});
		// onResume replaces this adapter, because it always follows onCreate and re-queries.
		setListAdapter(mAdapter);
		
		// Applies list-level colors; the adapter handles the colors of individual rows.
		updateViewMode();
		
		NavigationBarHandler.adjustNavBar(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The handler is created here, so onMenuItemSelected relies on the options menu having
		// been created first.
		mOptionMenuHandler = new OptionMenuHandler(mBackName, mNightMode);
		return mOptionMenuHandler.onCreateOptionsMenu(menu, this);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// Falls back to the framework when the handler does not consume the item.
		return mOptionMenuHandler.onMenuItemSelected(this, featureId, item)
				? true : super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A result can arrive before the options menu was ever created, so the handler is built on
		// demand.
		if (mOptionMenuHandler == null)
			mOptionMenuHandler = new OptionMenuHandler(mBackName, mNightMode);
		mOptionMenuHandler.onActivityResult(requestCode, resultCode, data, this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Expanded positions are captured before the cursor is closed, while the adapter can still
		// report its group count.
		if (mExpandedGroups == null)
			mExpandedGroups = new ArrayList<Integer>();
		else
			mExpandedGroups.clear();
		ExpandableListView view = getExpandableListView();
		int numGroups = getExpandableListAdapter().getGroupCount();
		for (int i = 0; i < numGroups; ++i)
		{
			if (view.isGroupExpanded(i))
				mExpandedGroups.add(i);
		}
		if (mGroupCursor != null)
		{
			try
			{
				// Failures while closing are ignored.
				mGroupCursor.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		String where = "BookID=?";
		String[] params;
		if (mParamChapter == null)
		{
			params = new String[] {mParamBook};
		}
		else
		{
			where += " AND Chapter=?";
			params = new String[] {mParamBook, mParamChapter};
		}
		
		// Re-queries because onPause closed the previous group cursor, and builds a new adapter
		// around the fresh cursor.
		mGroupCursor = getContentResolver().query(
				Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "citation1"),
				CITATION1_FIELDS, where, params, null);
		
		mAdapter = new SciListAdapter(mGroupCursor, this,
				R.layout.left_right_list_item, android.R.layout.simple_expandable_list_item_2,
				new String [] {"Reference", "Count"}, new int[] {android.R.id.text1, android.R.id.text2},
				new String [] {"Citation", "Title"}, new int[] {android.R.id.text1, android.R.id.text2});
		setListAdapter(mAdapter);
		
		//The display preferences may have changed while this activity was paused;
		//compare them with the values in use and restart the activity if they differ.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if(mNightMode != prefs.getBoolean("night_mode", false) || 
				mDisplayCounts != prefs.getBoolean("display_counts", true))
		{
			restartActivity();
		}
			
		// Positions refer to the earlier query, so re-expanding them assumes the new query returns
		// groups in the same order.
		if (mExpandedGroups != null && mExpandedGroups.size() > 0)
		{
			ExpandableListView view = getExpandableListView();
			for (Integer group : mExpandedGroups)
			{
				view.expandGroup(group);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The analytics session spans the activity's visible lifetime, from onStart to onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void restartActivity()
	{
		// Rebuilds the intent from book and chapter rather than from a citation id, and passes the
		// current title as the back label.
		Intent intent = new Intent(this, CitationListActivity.class);
		intent.putExtra(PARAM_BOOK, mParamBook);
		if (mParamChapter != null)
			intent.putExtra(PARAM_CHAPTER, mParamChapter);
		intent.putExtra("pb", mBackName);
		
		// Finishing first removes this instance, so the fresh one replaces it instead of stacking
		// on top.
		this.finish();
		startActivity(intent);
	}

	@Override
	public String getBackName() {
		return mBackName;
	}

	@Override
	public boolean onChildClick (ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		Intent i = new Intent(v.getContext(), CitationDocumentActivity.class);
		
		// A view that has not been tagged opens the document activity without citation or talk
		// ids.
		String s = mTags.get(v);
		if(s != null)
		{
			String[] idArray = s.split(" ");
			i.putExtra("cda_cid", Integer.parseInt(idArray[0]));
			i.putExtra("cda_tid", Integer.parseInt(idArray[1]));
		}
		
		i.putExtra("pb",mBackName);
		
		v.getContext().startActivity(i);
		
		// Returning true marks the click as handled.
		return true;
	}
	
	/**
	 * Sets the list colors depending on the display mode
	 */
	private void updateViewMode()
	{
		ExpandableListView listView = getExpandableListView();

		if (mNightMode)
		{
			listView.setBackgroundColor(Color.BLACK);
			// Matching the cache color hint to the background keeps the list drawn in the same
			// color while it scrolls.
			listView.setCacheColorHint(Color.BLACK);
		}
		else
		{
			listView.setBackgroundColor(Colors.WHITE_ALPHA);
			listView.setCacheColorHint(Colors.WHITE_WHITE);
		}
	}
	
	/**
	 * Book id as a string, either as received or as looked up from a citation.
	 */
	public String getBook() {
		return mParamBook;
	}
	
	/**
	 * Null when the whole book is shown.
	 */
	public String getChapter() {
		return mParamChapter;
	}
}
