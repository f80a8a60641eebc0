/*
 * Shows the index entries under one topic as a list and navigates from them, either deeper into
 * subtopics or to a citation document. onCreate takes the parent ID, title and back name from the
 * intent or saved state, and uses "1" when no parent ID is given. It then queries "jdindex",
 * passing the parent ID as all three selection arguments. TwoLineSimpleAdapter binds each row and
 * records a tag string for that row's view in mTags. onListItemClick reads the tag: a tag
 * containing a colon opens a citation document, and any other tag opens another instance of this
 * screen for a subtopic. When onResume finds that night mode has changed, restartActivity
 * relaunches the screen with the same parameters.
 */
package edu.byu.scriptures.contents;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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

import java.util.HashMap;
import java.util.Map;

/**
 * Topics list.
 * 
 */
public class TopicsListActivity extends ListActivity implements RestartableActivity {

	/**
	 * Extra key for the parent topic ID. The topics grid adapter and this screen's own navigation
	 * both set it.
	 */
	public static final String PARAM_PARENT_ID = "p";
	public static final String PARAM_TITLE = "title";

	private boolean mNightMode;
	private String mBackName;
	/**
	 * Written by the adapter's bindView and read by onListItemClick. The key is the row view, so
	 * after recycling, each entry holds the tag of the row last bound to that view.
	 */
	private Map<View, String> mTags;
	private OptionMenuHandler mOptionMenuHandler;
	/**
	 * Fast scroll is turned on only when the list has more than this many rows.
	 */
	private static int FASTSCROLL_THRESHOLD = 15;
	private SciApplication mApp;
	private String mParamParentID;
	private String mParamTitle;
	/**
	 * The back-button text this screen received or defaulted to, kept so that restartActivity can
	 * pass the same "pb" again.
	 */
	private String mParamBackName;
	private Cursor mCursor;
	private static final String[] TOPICS_FIELDS = {
        "_id",
        "target1",
        "target2",
        "target3",
        "text1",
        "text2",
        "text3",
    };

	@Override
	public String getBackName() {
		return mBackName;
	}

	public String getLevel() {
		return(mParamParentID);
	}

	public String getTocTitle() {
		return(mParamTitle);
	}

	/**
	 * This method is called to retrieve the result of an option item which has been selected.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The options menu may not have been created yet, so the handler is built on demand.
		if (mOptionMenuHandler == null)
			mOptionMenuHandler = new OptionMenuHandler(mBackName, mNightMode);
		mOptionMenuHandler.onActivityResult(requestCode, resultCode, data, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.topics_list);

		mTags = new HashMap<View, String>();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mNightMode = pref.getBoolean("night_mode", false);

		if (mNightMode) {
			RelativeLayout navBar = (RelativeLayout) this.findViewById(R.id.navBarGroup);
			navBar.setBackgroundResource(R.drawable.top_menu_background_nm);
			Button backButton = (Button) this.findViewById(R.id.backButton);
			backButton.setBackgroundResource(R.drawable.back_button_nm_9);
			setTheme(R.style.SciNightTheme);
			getListView().setDivider(getResources().getDrawable(R.drawable.divider_dark));
		} else {
			getListView().setDivider(getResources().getDrawable(R.drawable.divider));
		}

		mApp = (SciApplication) getApplication();

		mParamParentID = (String) ActivityParameter.getString(this, savedInstanceState, PARAM_PARENT_ID);
		mParamTitle = (String) ActivityParameter.getString(this, savedInstanceState, PARAM_TITLE);

		// This runs before the top-level default is applied, so it uses the parent ID exactly as
		// received.
		AnalyticsManager.getInstance().report(mApp, ("sci_topic"+mParamParentID), ("sci_topic"+mParamParentID));

		/*
		 * Set the back button text. There should always be an intent with a parameter containing
		 * the back button text, but if there isn't one then we just leave the default "Back" text
		 * from the XML.
		 */
		Button backButton = (Button) this.findViewById(R.id.backButton);
		mParamBackName = ActivityParameter.getString(this, savedInstanceState, "pb");
		if (mParamBackName != null) {
			backButton.setText(mParamBackName);
		} else {
			// With no "pb" extra, the layout's default text is kept so that a restart passes it on
			// unchanged.
			mParamBackName = backButton.getText().toString();
		}

		/*
		 * Set the click listener on the back button
		 */
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		/*
		 * Set up the contents appropriately
		 */
		if(mParamTitle != null) {
			TextView title = (TextView)findViewById(R.id.navTitle);
			title.setText(mParamTitle);
			// The title becomes the back-button text for the screens opened from here.
			mBackName = mParamTitle;
		}

		/*
		 * Top level will not be passed in, so handle it here
		 */
		if(mParamParentID == null) {
			// The top level has no parent in the intent, so ID "1" and the generic topics title
			// and back name are used.
			mParamParentID = "1";
			mParamTitle = getString(R.string.topics_title);
			TextView title = (TextView)findViewById(R.id.navTitle);
			title.setText(mParamTitle);
			mBackName = getString(R.string.topics_back);
		}

		/*
		 * Fix back name
		 */
		if (mBackName.length() <= 1) {
			// A title of zero or one character, for example "A", becomes the topics back string
			// followed by ": A", so the back button still reads sensibly.
			mBackName = getString(R.string.topics_back) + ": " + mBackName;
		}

		Log.d("SciApplication", "parent ID: "+mParamParentID);

		/*
		 * Retrieve the topic index entries for this parent
		 */
		mCursor = getContentResolver().query(
				Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "jdindex"),
				TOPICS_FIELDS, null, new String[] {mParamParentID,mParamParentID,mParamParentID}, null);

		// from and to are empty because bindView fills each row itself from the column indexes.
		TwoLineSimpleAdapter adapter = new TwoLineSimpleAdapter(this, R.layout.topic_item, mCursor, new String[] {}, new int[] {}, mNightMode, mTags);
		setListAdapter(adapter);

		/*
		 * Based on our cursor count, decide whether fastscroll is enabled
		 */
		getListView().setFastScrollEnabled(mCursor.getCount()>FASTSCROLL_THRESHOLD);

		// Applied after the adapter is set, so the list background matches the row colours chosen
		// in bindView.
		updateViewMode();

		NavigationBarHandler.adjustNavBar(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mOptionMenuHandler = new OptionMenuHandler(mBackName, mNightMode);
		return mOptionMenuHandler.onCreateOptionsMenu(menu, this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// The tag that bindView stored for this exact row view.
		String tag = mTags.get(v);

		// Only citation tags, built as "target1:target2:target3", contain a colon.
		int colon = tag.indexOf(':');

		try	{
			Intent i;
			if (colon >= 0)	{

				String[] args = tag.split(":");
				int volumeID = Integer.parseInt(args[0]);
				int pageID = Integer.parseInt(args[1]);
				int titleID = Integer.parseInt(args[2]);

				i = new Intent(v.getContext(), CitationDocumentActivity.class);
				// The volume and title are packed into one number. For example, tag "3:120:45"
				// gives 3 * 10000 + 45 = 30045, and page 120 is sent separately.
				i.putExtra("cda_tid", (volumeID * 10000) + titleID);
				i.putExtra("cda_jdpg", pageID);
			} else {
				// A topic tag may carry ", " and the row's second text after the ID; only the ID
				// is looked up and passed on.
				int comma = tag.indexOf(',');
				// For example, "57, Faith" gives "57"; a tag with no comma is used whole.
				String topicId = comma >= 0 ? tag.substring(0, comma) : tag;

				// Looks up the subtopic's own text so that the next screen can use it as its
				// title.
				Cursor c = getContentResolver().query(
						Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "jdtopic"),
						new String[] {"TopicText"}, "ID=?", new String[] {topicId}, null);

				// The query selects by a single ID, so the first row is the one needed.
				c.moveToFirst();
				i = new Intent(v.getContext(), TopicsListActivity.class);
				i.putExtra(TopicsListActivity.PARAM_PARENT_ID, topicId);
				i.putExtra(TopicsListActivity.PARAM_TITLE, c.getString(0));
				
				c.close();
			}
			// Any screen opened from here shows this screen's back name on its back button.
			i.putExtra("pb", mBackName);	// Parent back name
			v.getContext().startActivity(i);
		} catch (NumberFormatException nfe) {
			// A citation tag with a non-numeric part is only logged, and the click does nothing.
			Log.d("SciApplication", "Number format exception: "+nfe);
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return mOptionMenuHandler.onMenuItemSelected(this, featureId, item) ? true: super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// See if night mode has changed while we were away
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean current = pref.getBoolean("night_mode", false);

		if (current != mNightMode) {
			// The theme and divider are chosen only in onCreate, so a mode change needs a fresh
			// instance.
			restartActivity();
		}
	}

    /**
     * Start the Flurry session
     */
    @Override
    protected void onStart() {
    	super.onStart();
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    /**
     * End the Flurry session
     */
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

	public void restartActivity() {
		Intent intent = new Intent(this, TopicsListActivity.class);
		intent.putExtra(TopicsListActivity.PARAM_PARENT_ID, mParamParentID);
		// The parent ID is always set by now, because onCreate defaults it to "1". The title is
		// added only when it is present.
		if (mParamTitle != null) {
			intent.putExtra(TopicsListActivity.PARAM_TITLE, mParamTitle);
		}
		intent.putExtra("pb", mParamBackName);
		finish();
		startActivity(intent);
	}

	/*
	 * Update the background mode
	 */
	private void updateViewMode() {
		// The cache colour hint matches the background, so the list draws rows against the same
		// colour while scrolling.
		ListView listView = getListView();
		if (mNightMode) {
			listView.setBackgroundColor(Color.BLACK);
			listView.setCacheColorHint(Color.BLACK);
		} else {
			listView.setBackgroundColor(Colors.WHITE_ALPHA);
			listView.setCacheColorHint(Colors.WHITE_WHITE);
		}
	}

	/**
	 * Simple cursor adapter for two-line text.
	 * 
	 */
	private static class TwoLineSimpleAdapter extends SimpleCursorAdapter {

		private Map<View, String> mTags;
		private boolean mNightMode;
		private int mIndexTarget1;
		private int mIndexTarget2;
		private int mIndexTarget3;
		private int mIndexText1;
		private int mIndexText2;
		private int mIndexText3;
		/**
		 * TargetType decides whether a row shows the chevron in bindView.
		 */
		private int mIndexTargetType;

		// Constructor
		public TwoLineSimpleAdapter(Context context, int layout, Cursor c, String[] from, int[] to, boolean nightMode, Map<View, String> tags) {
			// The empty from and to arrays leave the superclass no columns to bind automatically.
			super(context, layout, c, from, to);
			mNightMode = nightMode;
			mTags = tags;
			mIndexTarget1 = c.getColumnIndexOrThrow("target1");
			mIndexTarget2 = c.getColumnIndexOrThrow("target2");
			mIndexTarget3 = c.getColumnIndexOrThrow("target3");
			mIndexText1 = c.getColumnIndexOrThrow("text1");
			mIndexText2 = c.getColumnIndexOrThrow("text2");
			mIndexText3 = c.getColumnIndexOrThrow("text3");
			mIndexTargetType = c.getColumnIndexOrThrow("TargetType");
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// The tag starts as target1 and gains more parts only for citations.
			String tag = cursor.getString(mIndexTarget1);
			int target2 = cursor.getInt(mIndexTarget2);
			int target3 = cursor.getInt(mIndexTarget3);

			String cText1 = cursor.getString(mIndexText1);
			String cText2 = cursor.getString(mIndexText2);
			String cText3 = cursor.getString(mIndexText3);

			String targetType = cursor.getString(mIndexTargetType);

			// A positive target2 marks a citation, and the tag becomes "target1:target2:target3",
			// for example "3:120:45".
			if(target2 > 0) {
				tag += (":" + target2 + ":" + target3);
			}

			TextView text1 = (TextView) view.findViewById(android.R.id.text1);
			TextView text2 = (TextView) view.findViewById(android.R.id.text2);

			/*
			 * Here we build the top text and set all the elements
			 */
			SpannableStringBuilder ssbCText1 = new SpannableStringBuilder(Html.fromHtml(cText1));
			// The second text is always shown after the first line's text, separated by ", ".
			if(!TextUtils.isEmpty(cText2)) {
				if(target2 <= 0) {
					// For topic links the second text is appended after ", ". Such a tag has no
					// colon; onListItemClick drops the text before the topic query.
					tag = tag + ", " + cText2;
				}
				ssbCText1.append(", ");
				ssbCText1.append(cText2);
			}

			// Overwrites any tag left by a row this view showed earlier.
			mTags.put(view, tag);
			text1.setText(ssbCText1);

			// A third text shows the second line. text1 then loses its bottom padding so the two
			// lines sit close together.
			if(!TextUtils.isEmpty(cText3)) {
				text2.setText(Html.fromHtml(cursor.getString(mIndexText3)));
				text2.setVisibility(View.VISIBLE);
				text1.setPadding(0, 6, 6, 0);
			} else {
				text2.setVisibility(View.GONE);
				text1.setPadding(0, 6, 6, 6);
			}

			/*
			 * Disable indicator if this entry has no children
			 */
			ImageView indicator = (ImageView)view.findViewById(R.id.topic_chev);
			// Rows of type C or Z have no children, so the chevron is hidden.
			if(targetType.equalsIgnoreCase("C") || targetType.equalsIgnoreCase("Z")) {
				Log.d("Topics", "Visibility gone, type "+targetType);
				indicator.setVisibility(View.GONE);
			} else {
				Log.d("Topics", "Visibility visible, type "+targetType);
				indicator.setVisibility(View.VISIBLE);
			}

			/*
			 * Restore the text and background colors
			 */
			if (mNightMode) {
				// Colours are set on every bind because recycled views may still carry another
				// row's state.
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
			// The text is treated as HTML, and an empty string hides the view entirely.
			v.setText(Html.fromHtml(text));

			// Hide the column if it is empty
			if (text.length() <= 0) {
				v.setVisibility(View.GONE);
			} else {
				v.setVisibility(View.VISIBLE);
			}
		}
	}
}
