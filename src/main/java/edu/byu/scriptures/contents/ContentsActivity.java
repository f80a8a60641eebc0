package edu.byu.scriptures.contents;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import edu.byu.scriptures.R;
import edu.byu.scriptures.RestartableActivity;
import edu.byu.scriptures.app.OptionMenuHandler;
import edu.byu.scriptures.app.SciApplication;
import edu.byu.scriptures.citations.CitationDocumentActivity;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.ActivityParameter;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.Colors;
import edu.byu.scriptures.util.NavigationBarHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the Table of Contents from various locations.
 */
public class ContentsActivity extends ListActivity
		implements RestartableActivity {

	/**
	 * For Activity Parameters. Used to put and retrieve Activity Parameters
	 * to/from a {@link Bundle} {@code extras} set.
	 */
	public static final String PARAM_CORPUS = "corpus";
	/**
	 * For Activity Parameters. Used to put and retrieve Activity Parameters
	 * to/from a {@link Bundle} {@code extras} set.
	 */
	public static final String PARAM_LEVEL = "level";
	/**
	 * For Activity Parameters. Used to put and retrieve Activity Parameters
	 * to/from a {@link Bundle} {@code extras} set.
	 */
	public static final String PARAM_TITLE = "title";

	/**
	 * Projection for querying GC's talk data.
	 */
	private static final String[] GC2_FIELDS = {
		BaseColumns._ID, "Citation", "Title", "Description",
	};
	/**
	 * Projection for querying JD's discourse data.
	 */
	private static final String[] JD2_FIELDS = {
		BaseColumns._ID, "TalkID", "Citation", "Title", "StartPageNum",
		"EndPageNum",
	};

	/** Corpus of the contents shown ("J" or "G"). */
	private String mParamCorpus;	// the Activity Parameter value
	/** Level within the corpus; null for the top-level list. */
	private String mParamLevel;	// the Activity Parameter value
    /** Title shown in the navigation bar. */
    private String mParamTitle;
    /** Text of the Back button, as passed in or taken from the button. */
    private String mParamBackName;

	/** Preferences. */
	private boolean mNightMode;
	/** My reference to the Application object. */
	private SciApplication mApp;
	/** Name that the next screen shows on its Back button. */
	private String mBackName;
	/**
	 * Maps each bound row view to its tag so onListItemClick can look it up; views are recycled,
	 * so a view's entry is overwritten with whatever row it was last bound to.
	 */
	private Map<View, String> mTags;

	private OptionMenuHandler mOptionMenuHandler;

    //******************************************************//
	//******************** Methods *************************//
	//******************************************************//

	public String getCorpus() { return mParamCorpus; }
	public String getLevel() { return mParamLevel; }

    /** Forwards activity results to the option menu handler. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
    	if (mOptionMenuHandler == null)
    		mOptionMenuHandler = new OptionMenuHandler(mBackName, mNightMode);
    	mOptionMenuHandler.onActivityResult(requestCode, resultCode, data,
    			ContentsActivity.this);
    }

    /** Does setup. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.list_activity);

		mTags = new HashMap<View, String>();

		// Preferences
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mNightMode = prefs.getBoolean("night_mode", false);
		// The night theme is applied after setContentView, so only views styled explicitly here
		// and in the adapters change color.
		if (mNightMode) {
			RelativeLayout navBarGroup =
					(RelativeLayout) findViewById(R.id.navBarGroup);
			navBarGroup.setBackgroundResource(R.drawable.top_menu_background_nm);
			Button backButton = (Button) findViewById(R.id.backButton);
			backButton.setBackgroundResource(R.drawable.back_button_nm_9);
			setTheme(R.style.SciNightTheme);
			getListView().setDivider(getResources()
					.getDrawable(R.drawable.divider_dark));
		} else {
			getListView().setDivider(getResources().getDrawable(R.drawable.divider));
		}

		// Parameters
		mApp = (SciApplication)getApplication();
		mParamCorpus = ActivityParameter.getString(this, savedInstanceState, PARAM_CORPUS);
		mParamLevel = ActivityParameter.getString(this, savedInstanceState, PARAM_LEVEL);
		mParamTitle = ActivityParameter.getString(this, savedInstanceState, PARAM_TITLE);

		// An absent or empty corpus defaults to general conference, so every branch below can
		// treat a non-"J" corpus as conference.
		if (mParamCorpus==null || mParamCorpus.equals(""))
			mParamCorpus = "G";
		// Analytics
		AnalyticsManager.getInstance().report(mApp,
				"sci_toc"+mParamCorpus, "sci_toc"+mParamCorpus);

		final Button backButton = (Button)findViewById(R.id.backButton);
		// Get the value to show from parameter "pb"
		mParamBackName = ActivityParameter.getString(this, savedInstanceState, "pb");
		// With no "pb" parameter the button keeps its layout text, which is then saved so
		// restartActivity passes the same text on.
		if (mParamBackName != null) {
			backButton.setText(mParamBackName);
		} else {
			// none passed: keep the button's own text
			mParamBackName = backButton.getText().toString();
		}
		// For when backButton is clicked
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Cursor cursor;

		if (mParamCorpus.equalsIgnoreCase("J")) {
			if (mParamTitle!=null) {
				((TextView) findViewById(R.id.navTitle)).setText(mParamTitle);
				mBackName = mParamTitle;
			} else if (mParamLevel==null) {
				mParamTitle = getString(R.string.toc_jd_full);
				((TextView) findViewById(R.id.navTitle)).setText(mParamTitle);
				mBackName = getString(R.string.toc_jd);
			} else {
				// The level is appended with no separator here, while onListItemClick adds a space
				// before it; this title is not set on navTitle.
				mParamTitle = getString(R.string.toc_jd_volume)+mParamLevel;
				mBackName = mParamTitle;
			}
			if (mParamLevel==null) {
				cursor = getContentResolver().query(
						Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "jod_discourse1"),
						new String[] { "Abbr" },
						null, null, null);
				setListAdapter(new TaggingSimpleCursorAdapter(this,
						R.layout.list_item,
						cursor,
						// what fields to show in that row
						new String[] { "Abbr" },
						// the view IDs for the fields above
						new int[] { android.R.id.text1 },
						mNightMode, mTags));
			} else {
				cursor = getContentResolver().query(
						Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "jod_discourse2"),
						JD2_FIELDS /*String[] Projection*/,
						null /*String Selection*/,
						new String [] { mParamLevel } /*String[] selectionArgs*/,
						null /*String sortOrder*/);
				setListAdapter(new TwoLineSimpleAdapter(this, R.layout.list_item,
						cursor,
						// the adapter binds its own fields
						new String[] {}, new int[] {}, mNightMode, mTags));
			}
		} else {
			if (mParamTitle!=null) {
				((TextView) findViewById(R.id.navTitle)).setText(mParamTitle);
				mBackName = mParamTitle;
			}
			if (mParamLevel==null) {
				if (mParamTitle==null) {
					mParamTitle = getString(R.string.toc_conf);
					((TextView) findViewById(R.id.navTitle)).setText(mParamTitle);
					mBackName = getString(R.string.toc_conf_back);
				}
			    cursor = getContentResolver().query(
						Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "conference1"),
						new String[] { "Abbr" },
						null, null, null);
			    setListAdapter(new TaggingSimpleCursorAdapter(this, R.layout.list_item,
						cursor,
						// what fields to show in that row
						new String[] { "Abbr" },
						// the view IDs for the fields above
						new int[] { android.R.id.text1 },
						mNightMode, mTags));
			} else {
				if (mParamTitle==null) {
				    cursor = getContentResolver().query(
							Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "conference"),
							new String[] { "Abbr" }, "id=?",
							new String[] { mParamLevel }, null);
					// A null cursor falls back to a fixed title; an empty but non-null cursor
					// would still fail in getString after moveToFirst returns false.
					if (cursor != null) {
						cursor.moveToFirst();
						mParamTitle = cursor.getString(0);
					} else {
						mParamTitle = "Conference Session";
					}
					((TextView) findViewById(R.id.navTitle)).setText(mParamTitle);
					mBackName = mParamTitle;
				}
				cursor = getContentResolver().query(
						Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "conference2"),
						GC2_FIELDS, null,
						new String[] { mParamLevel }, null);
				setListAdapter(new GenConfTocAdapter(this, cursor, mNightMode, mTags));
			}
		}
		if (mNightMode) {
			ListView list = getListView();
			list.setBackgroundColor(Color.BLACK);
			list.setCacheColorHint(Color.BLACK);
		}
		NavigationBarHandler.adjustNavBar(this);
	}

	/**
	 * Creates the options menu through a new option menu handler.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Built here because mBackName is only known once onCreate has run; onMenuItemSelected
		// assumes the menu has been created.
		mOptionMenuHandler =
				new OptionMenuHandler(mBackName, mNightMode);

		return mOptionMenuHandler.onCreateOptionsMenu(menu, this);
    }

	/**
	 * Handles touch events for any rows in our list.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position,
			long id) {
		// get the tag stored for the clicked view
		String tag = mTags.get(v);
		if (tag != null) {
			// A non-empty level means this screen lists talks, so the tag is a bare talk id;
			// otherwise the tag is "id title" from the top-level list.
			if (mParamLevel!=null && mParamLevel.length()>0) {
				// put up the CitationDocument
				Intent i = new Intent(v.getContext(), CitationDocumentActivity.class);
				// Only valid when the tag is a bare integer, as TwoLineSimpleAdapter and
				// GenConfTocAdapter store it; an "id title" tag here would throw
				// NumberFormatException.
				i.putExtra("cda_tid", Integer.parseInt(tag));
				i.putExtra("pb", mBackName);
				v.getContext().startActivity(i);
			} else {
				// in tag there is "id title"
				String[] tags = tag.split(" ", 2);
				// Show some more subheaders
				Intent i = new Intent(v.getContext(), ContentsActivity.class);
				i.putExtra(ContentsActivity.PARAM_CORPUS, mParamCorpus);
				i.putExtra(ContentsActivity.PARAM_LEVEL, tags[0]);
				// For "J" the title is rebuilt from the volume id, e.g. level "3" gives the volume
				// string, a space and "3"; other corpora take the abbreviation after the first
				// space.
				if (mParamCorpus.equals("J")) i.putExtra(ContentsActivity.PARAM_TITLE, getString(R.string.toc_jd_volume)+" "+tags[0]);
				else i.putExtra(ContentsActivity.PARAM_TITLE, tags[1]);
				i.putExtra("pb", mBackName);
				v.getContext().startActivity(i);
			}
		}
	}

	/** Lets the option menu handler handle the item first. */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		if(mOptionMenuHandler.onMenuItemSelected(this, featureId, item))
			return true;
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// If the night mode preference has changed, restart the activity
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The night mode value is read only in onCreate, so a changed preference is applied by
		// recreating the screen.
		if (mNightMode != prefs.getBoolean("night_mode", false)) {
			restartActivity();
		}
	}

  	/** Flurry Analytics overrides. Called when the Activity starts. */
  	@Override
  	protected void onStart() {
  		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

  	/** Flurry Analytics overrides. Called when the Activity ends. */
  	@Override
  	protected void onStop() {
  		super.onStop();
  		FlurryAgent.onEndSession(this);
  	}

	//******************************************************//
	//************************ Cursor Adapter **************//
	//******************************************************//

  	/**
  	 * Single-line cursor adapter that remembers an "id abbreviation" tag
  	 * for each bound row.
  	 */
  	public static class TaggingSimpleCursorAdapter extends SimpleCursorAdapter {
  		private boolean mNightMode;
  		private Map<View, String> mTags;

  		public TaggingSimpleCursorAdapter(Context context, int layout, Cursor c,
  				String[] from, int[] to, boolean nightMode,
  				Map<View, String> tags) {
  			super(context, layout, c, from, to);
  			mNightMode = nightMode;
  			mTags = tags;
  		}

  		@Override
  		public void bindView(View view, Context context, Cursor cursor) {
  			// The tag is "id abbreviation", split once on the first space by onListItemClick;
  			// column 0 must hold the id and column 1 the text, so the projection relies on the
  			// provider returning _ID ahead of "Abbr".
  			mTags.put(view, cursor.getInt(0)+" "+cursor.getString(1));
  			super.bindView(view, context, cursor);
  			TextView text1 = (TextView) view.findViewById(android.R.id.text1);
  			TextView text2 = (TextView) view.findViewById(android.R.id.text2);
  			// no top padding on the single line
  			text1.setPadding(text1.getPaddingLeft(), 0,
  					text1.getPaddingRight(), text1.getPaddingBottom());
  			// This adapter shows a single line, so the second text view is always hidden.
  			text2.setVisibility(View.GONE);
  			if (mNightMode) {
  				view.setBackgroundColor(Colors.BLACK_ALPHA);
  				text1.setTextColor(Color.LTGRAY);
  			} else {
  				view.setBackgroundColor(Colors.WHITE_ALPHA);
  				text1.setTextColor(Color.DKGRAY);
  			}
  		}
  	};

	/** {@link ListAdapter} for general conference talks, with a header item inserted before each session's talks. */
	private static class GenConfTocAdapter implements ListAdapter {
		/** Header item. */
		private static final int GC_HEADER = 0;
		/** Talk item. */
		private static final int GC_TALK = 1;
		private static final int HEADER_PADDING_LEFT = 4;
		private static final int HEADER_PADDING_TOP = 1;

		/** Talk or subheader. */
		private List<GeneralConferenceTalk> mItemList;
		private Context mContext;
		private boolean mNightMode;
		private LayoutInflater mInflater;
		private Map<View, String> mTags;

		/** Parses what comes in the cursor and produces a list of mixed talks and headers.
		 * @throws RuntimeException when the cursor contains no items at all
		 * */
		public GenConfTocAdapter(Context context, Cursor cursor,
				boolean nightMode, Map<View, String> tags) {
			int id = -1;
			mNightMode = nightMode;
			mContext = context;
			mInflater = (LayoutInflater)
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			GeneralConferenceTalk conf;
			String sessionTitle = null, previousSessionTitle = null;
			mTags = tags;

			int referenceIx, nameIx, titleIx, sessionIx;
			int numTalks = cursor.getCount();

			// The do-while below reads the first row unconditionally, so an empty cursor is
			// rejected up front; a null cursor fails earlier, at getCount.
			if (numTalks <= 0)
				throw new RuntimeException("Empty conference list requested.");

			mItemList = new ArrayList<GeneralConferenceTalk>();

			// for each reference...
			referenceIx = cursor.getColumnIndexOrThrow(BaseColumns._ID);
			nameIx = cursor.getColumnIndexOrThrow("Citation");
			titleIx = cursor.getColumnIndexOrThrow("Title");
			sessionIx = cursor.getColumnIndexOrThrow("Description");
			cursor.moveToFirst();
			do {
				conf = new GeneralConferenceTalk();
				conf.id = cursor.getInt(referenceIx);
				conf.name = cursor.getString(nameIx);
				conf.title = cursor.getString(titleIx);
				conf.isHeader = false;
				sessionTitle = cursor.getString(sessionIx);
				// a new session starts: add a header with a negative id
				if (!sessionTitle.equals(previousSessionTitle)) {
					GeneralConferenceTalk header = new GeneralConferenceTalk();
					// Headers take ids -1, -2, ... so they never collide with the non-negative
					// talk ids and getItemId stays stable.
					header.id = id;
					header.name = sessionTitle;
					header.isHeader = true; // is header
					mItemList.add(header);
					--id;
					previousSessionTitle = sessionTitle;
				}
				mItemList.add(conf);
			} while (cursor.moveToNext());
		}

		@Override
		public boolean areAllItemsEnabled() { return false; }
		@Override
		public boolean isEnabled(int position) {
			// session names are not clickable
			return !mItemList.get(position).isHeader;
		}
		/**
		 * The item list is fixed at construction, so observers are never notified.
		 */
		@Override public void
		registerDataSetObserver(DataSetObserver observer) { }
		@Override public void
		unregisterDataSetObserver(DataSetObserver observer) { }
		@Override public int getCount() { return mItemList.size(); }
		@Override public Object getItem(int position) {
			return mItemList.get(position);
		}
		@Override public long getItemId(int position) {
			return mItemList.get(position).id;
		}
		@Override public int getItemViewType(int position) {
			return mItemList.get(position).isHeader?GC_HEADER:GC_TALK; }
		@Override public int getViewTypeCount() { return 2; }
		/**
		 * Ids come from the talk table, or from negative counters for headers, and do not change
		 * after construction.
		 */
		@Override public boolean hasStableIds() { return true; }
		@Override public boolean isEmpty() { return mItemList.isEmpty(); }

		/** Returns a view from {@link ListAdapter#getView}. */
		@Override public View getView(int position, View convertView,
				ViewGroup parent) {
			View view;
			GeneralConferenceTalk conf = mItemList.get(position);
			if (conf.isHeader) {
				TextView textview;
				Drawable background;
				// Headers are plain TextViews and talks are inflated layouts, so the class of
				// convertView tells which kind it was built for; any other view is replaced.
				if (convertView == null || !(convertView instanceof TextView)) { 
					background = mContext.getResources().
							getDrawable(mNightMode?R.drawable.session_divider_nm:R.drawable.session_divider);
					textview = new TextView(mContext);
					textview.setEllipsize(TextUtils.TruncateAt.END);
					textview.setSingleLine();
					if (mNightMode) {
						textview.setTextColor(Color.LTGRAY);
					}
					// header is as tall as the divider image
					textview.setBackgroundDrawable(background);
					// The header takes the height of the divider image, so changing that drawable
					// changes the header height.
					textview.setHeight(background.getIntrinsicHeight());
					textview.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
					textview.setPadding(HEADER_PADDING_LEFT,
							HEADER_PADDING_TOP, 0, 0);
				} else {
					textview = (TextView) convertView;
				}
				textview.setText(Html.fromHtml(conf.name));
				view = textview;
			} else { // talk
				TextView text1, text2;
				// if the convertView is null or is a header
				if (convertView == null || convertView instanceof TextView) { 
					view = mInflater.inflate(R.layout.list_item, parent, false);
					text1 = (TextView) view.findViewById(android.R.id.text1);
					text2 = (TextView) view.findViewById(android.R.id.text2);
					if (mNightMode) {
						view.setBackgroundColor(Colors.BLACK_ALPHA);
						text1.setTextColor(Color.LTGRAY);
						text2.setTextColor(Color.LTGRAY);
					} else {
						view.setBackgroundColor(Colors.WHITE_ALPHA);
						text1.setTextColor(Color.DKGRAY);
						text2.setTextColor(Color.DKGRAY);
					}
				} else { // can use convertView with 2 lines in it
					view = convertView;
					text1 = (TextView) view.findViewById(android.R.id.text1);
					text2 = (TextView) view.findViewById(android.R.id.text2);
				}
				// Only talk rows get tags; headers are disabled through isEnabled, so they are
				// never looked up on click.
				mTags.put(view, conf.id+"");
				view.setId(position);
				text1.setText(Html.fromHtml(conf.name));
				// A talk with no title shows only its citation line; a reused view may have been
				// hidden, so it is made visible again otherwise.
				if (conf.title==null || conf.title.length()<=0) {
					text2.setVisibility(View.GONE);
				} else {
					text2.setText(Html.fromHtml(conf.title));
					text2.setVisibility(View.VISIBLE);
				}
			}
			return view;
		}

	};

	private static class GeneralConferenceTalk {
		public int id;
		boolean isHeader;
		public String name;
		public String title;
	}

	/**
	 * Two-line cursor adapter for discourses: the citation with its page
	 * range on the first line, the title on the second. Remembers the
	 * talk ID of each bound row as its tag.
	 */
	private static class TwoLineSimpleAdapter extends SimpleCursorAdapter {
		private int mIndexSpeaker;
		private int mIndexTitle;
		private int mIndexStartPage;
		private int mIndexEndPage;
		private boolean mNightMode;
		private Map<View, String> mTags;

		public TwoLineSimpleAdapter(Context context, int layout,
				Cursor cursor, String[] from, int[] to, boolean nightMode,
				Map<View, String> tags) {
			super(context, layout, cursor, from, to);
			mNightMode = nightMode;
			mTags = tags;
			mIndexSpeaker = cursor.getColumnIndexOrThrow("Citation");
			mIndexTitle = cursor.getColumnIndexOrThrow("Title");
			mIndexStartPage = cursor.getColumnIndexOrThrow("StartPageNum");
			mIndexEndPage = cursor.getColumnIndexOrThrow("EndPageNum");
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// get talk ID to remember what tag this view was associated with
			mTags.put(view, cursor.getInt(0)+"");
			TextView text1 = (TextView) view.findViewById(android.R.id.text1);
			TextView text2 = (TextView) view.findViewById(android.R.id.text2);
			// first line: citation followed by a smaller page range
			SpannableStringBuilder str = new
					SpannableStringBuilder(Html.fromHtml(
							cursor.getString(mIndexSpeaker)));
			str.append(" ");
			// Start of the page range, so only "[pp. a–b]" is drawn at 70% size; e.g. pages 12 and
			// 19 give "[pp. 12–19]".
			int i = str.length();
			str.append("[pp. ");
			str.append(cursor.getInt(mIndexStartPage)+"\u2013");
			str.append(cursor.getInt(mIndexEndPage)+"]");
			str.setSpan(new RelativeSizeSpan(0.7f), i, str.length(), 
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text1.setText(str);
			// title of talk
			text2.setText(Html.fromHtml(cursor.getString(mIndexTitle)));
			text2.setVisibility(View.VISIBLE);
			if (mNightMode) {
				view.setBackgroundColor(Colors.BLACK_ALPHA);
				text1.setTextColor(Color.LTGRAY);
				text2.setTextColor(Color.LTGRAY);
			} else {
				view.setBackgroundColor(Colors.WHITE_ALPHA);
				text1.setTextColor(Color.DKGRAY);
				text2.setTextColor(Color.DKGRAY);
			}
		}

		@Override
		public void setViewText(TextView v, String text) {
			v.setText(Html.fromHtml(text));
			// Empty text hides the view so a missing field leaves no blank line.
			if (text.length()<=0) {
				v.setVisibility(View.GONE);
			} else {
				v.setVisibility(View.VISIBLE);
			}
		}
	};

	/** Restarts this activity with the same parameters. */
	@Override
	public void restartActivity()
	{
		Intent intent = new Intent(this,
				edu.byu.scriptures.contents.ContentsActivity.class);
		
		intent.putExtra(PARAM_CORPUS, mParamCorpus);
		if (mParamLevel!=null) intent.putExtra(PARAM_LEVEL, mParamLevel);
		if (mParamTitle!=null) intent.putExtra(PARAM_TITLE, mParamTitle);
		// Passes the original Back text forward so the restarted screen shows the same label.
		intent.putExtra("pb", mParamBackName);
		// Finishing before starting the new instance keeps a single copy of this screen on the
		// back stack.
		ContentsActivity.this.finish();
		
		this.startActivity(intent);
	}

	@Override
	public String getBackName()
	{
		return mBackName;
	}

	public String getTocTitle() {
		return mParamTitle;
	}

}
