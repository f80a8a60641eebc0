/*
 * Shows the chapters of one book as a grid of buttons. onCreate reads the book id ("ID") and back
 * label ("pb"), reports analytics, then calls displayGrid. displayGrid reads the display
 * preferences, styles the nav bar and queries the book row for its title, chapter count and back
 * name. It then builds a GridView whose adapter is fed per-chapter citation counts from the
 * "citation4" query. displayGrid runs again from restartActivity, from the restart request's
 * result, and from onResume when the count or night-mode setting has changed.
 */
package edu.byu.scriptures.citations;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import edu.byu.scriptures.GridButtonView;
import edu.byu.scriptures.R;
import edu.byu.scriptures.RestartableActivity;
import edu.byu.scriptures.app.OptionMenuHandler;
import edu.byu.scriptures.app.SciApplication;
import edu.byu.scriptures.app.SplashActivity;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.ActivityParameter;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.MetricsManager;
import edu.byu.scriptures.util.NavigationBarHandler;

public class CitationChapterActivity extends Activity implements RestartableActivity {
	
	/**
	 * Stays null until onCreate reads it, which is why onSaveInstanceState checks for null.
	 */
	private Integer mBookId;
	private MetricsManager mMetricsManager;
	private TextView mScriptureRef;
	private String mTitle;
	private String mBackName;
	private SciApplication mApp;
	
	private boolean mDisplayCounts;
	private boolean mNightMode;
	private boolean mHideZeroChapters;

	private OptionMenuHandler mOptionMenuHandler;
	
	private static final int ACTIVITY_RESTART_APPLICATION = 4;
	
	/**
	 * Rebuilds the whole grid on each call, clearing gridSpace first so repeated calls replace the
	 * grid instead of stacking new ones.
	 */
	public void displayGrid() {
		Cursor c;
		int bookId;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mDisplayCounts = settings.getBoolean("display_counts", true);
		mNightMode = settings.getBoolean("night_mode", false);
		mHideZeroChapters = settings.getBoolean("hide_zeroes", true);
		
		RelativeLayout navBar = (RelativeLayout)findViewById(R.id.navBarGroup);
		Button backButton = (Button)findViewById(R.id.backButton);	
		if (mNightMode) {
			navBar.setBackgroundResource(R.drawable.top_menu_background_nm);
			backButton.setBackgroundResource(R.drawable.back_button_nm_9);			
		} else {
			navBar.setBackgroundResource(R.drawable.top_menu_background);
			backButton.setBackgroundResource(R.drawable.back_button_9);			
		}
				
		// The handler only exists once the options menu has been created, so this update is
		// skipped before then.
		if (mOptionMenuHandler != null) {
			mOptionMenuHandler.setNightMode(mNightMode);
		}
	
		// If no book row matches mBookId, nothing is drawn and the cursor is simply closed.
		c = getContentResolver().query(Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "book"),
				new String[] {"TOCName", "NumChapters", "BackName"},
				"ID=?", new String[] {"" + mBookId}, null);
		int numChapters;
		
		if (c.moveToFirst()) {
			numChapters = c.getInt(c.getColumnIndexOrThrow("NumChapters"));
			bookId = mBookId.intValue();
			
			int buttonWidth = mMetricsManager.scaledMetric(GridButtonView.getButtonWidth(this));
			// Buttons are shorter when citation counts are not shown
			int buttonHeight = mMetricsManager.scaledMetric((mDisplayCounts)?GridButtonView.getButtonHeight(this):GridButtonView.getButtonNoCiteHeight(this));
			// Columns are the display width integer-divided by the button width: for example, 480
			// / 80 gives 6 columns.
			int width = mMetricsManager.displayWidth() / buttonWidth;
			
			mTitle = c.getString(c.getColumnIndexOrThrow("TOCName"));
			mScriptureRef.setText(mTitle);
			mBackName = c.getString(c.getColumnIndexOrThrow("BackName"));
			
			LinearLayout gridSpace = (LinearLayout)findViewById(R.id.gridSpace);
			gridSpace.removeAllViews();
			
			GridView chaptersGrid = new GridView(this);
			
			// Closed by the adapter once the counts are read
			Cursor chapterCursor = getContentResolver().query(Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "citation4"),
					new String[] {"Chapter", "Count"},
					null,
					new String[] {"" + mBookId}, null);
			// Rows come from ceiling division: 50 chapters in 6 columns gives (50 + 5) / 6 = 9
			// rows, times the button height. With hiding on, the chapter cursor's row count
			// replaces numChapters.
			int zeroRemovedHeightAdjustment = numChapters;
			if (mHideZeroChapters) {zeroRemovedHeightAdjustment = chapterCursor.getCount();}
			int actualHeight = ( (zeroRemovedHeightAdjustment + width - 1) / width) * buttonHeight;
			
			// The grid is at least the display height minus a scaled 69, and one less on
			// high-density screens, so a short grid still fills the screen.
			int minimumHeight = mMetricsManager.displayHeight() - mMetricsManager.scaledMetric(69);
			if (mMetricsManager.isHighDensity())
				minimumHeight--;
			if (actualHeight < minimumHeight) {
				actualHeight = minimumHeight;
			}
			chaptersGrid.setAdapter(new CitationChapterGridAdapter(mApp, this, chapterCursor, mBackName, bookId, numChapters, mDisplayCounts, mNightMode, mHideZeroChapters, mMetricsManager));
			chaptersGrid.setMinimumHeight(actualHeight);
			chaptersGrid.setNumColumns(width);
			chaptersGrid.setSelector(R.drawable.light_gray);

			gridSpace.addView(chaptersGrid, new ViewGroup.LayoutParams(mMetricsManager.displayWidth(), actualHeight));			
		}
		
		c.close();
	}
	
	/**
	 * Filled from the book row by displayGrid, so it is null until a matching book has been found.
	 */
	@Override
	public String getBackName() {
		return mBackName;
	}
	
	public int getBookId() {
		return mBookId;
	}
	
	public String getChapterTitle() {
		return mTitle;
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the restart request just redraws the grid; all other results go to the
		// menu handler, which is built here when the menu has not been created yet.
		if (requestCode == ACTIVITY_RESTART_APPLICATION) {
			this.displayGrid();
		} else {
			if (mOptionMenuHandler == null)
				mOptionMenuHandler = new OptionMenuHandler(mBackName, mNightMode);
			mOptionMenuHandler.onActivityResult(requestCode, resultCode, data, this);
		}
    }
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.citation_chapter_grid);
		
		mApp = (SciApplication) getApplication();
		
		// Without the application object or the core database, the activity opens SplashActivity
		// and finishes instead of drawing.
		if (mApp != null && CitationsProvider.coreDatabaseAvailable()) {
			mMetricsManager = new MetricsManager(this);
			mScriptureRef = (TextView)findViewById(R.id.navTitle);
			Button backButton = (Button)findViewById(R.id.backButton);

			String params = ActivityParameter.getString(this, savedInstanceState, "pb");		
			if (params != null) {
				backButton.setText(params);
			}
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CitationChapterActivity.this.finish();
				}
			});
			
			mBookId = ActivityParameter.getInt(this, savedInstanceState, "ID");
			
			// A VerifyError from analytics is swallowed so reporting cannot stop the activity from
			// being created.
			try{AnalyticsManager.getInstance().report(mApp, "sci_chapters", mBookId+"");} catch(VerifyError e){};
			
			displayGrid();	
			
			NavigationBarHandler.adjustNavBar(this);
		} else {
			Log.e("SciApplication", "Unable to get SCI application");
			startActivity(new Intent(this, SplashActivity.class).putExtra("pb", mBackName));
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A fresh handler is built each time the menu is created, taking the current back name and
		// night mode.
		mOptionMenuHandler = new OptionMenuHandler(mBackName, mNightMode);
		return mOptionMenuHandler.onCreateOptionsMenu(menu, this);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The handler gets the first chance at the item, and items it does not handle fall through
		// to the superclass.
		return mOptionMenuHandler.onMenuItemSelected(this, featureId, item) ? true : super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean displayCounts = settings.getBoolean("display_counts", true),
		nightMode = settings.getBoolean("night_mode", false);
		
		// Only the count and night-mode settings are compared here, so the grid is rebuilt only
		// when one of them differs from the values the last displayGrid read.
		if (displayCounts != mDisplayCounts || nightMode != mNightMode) {
			displayGrid();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mBookId != null) {
			// Stored under "ID", the same key onCreate reads with savedInstanceState, so a
			// recreated activity shows the same book.
			outState.putInt("ID", mBookId);
		}
		
		super.onSaveInstanceState(outState);
	}

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session is opened in onStart and ended in onStop, so each visible period
        // counts as one session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
    
	@Override
	public void restartActivity() {
		// Redraws the grid in place, picking up changed preferences without recreating the
		// activity.
		displayGrid();
	}
}
