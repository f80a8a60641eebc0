package edu.byu.scriptures.contents;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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

/**
 * Topics grid.
 * 
 */
public class TopicsGridActivity extends Activity implements RestartableActivity {

	private SciApplication mApp;
	private String mBackName;
	private boolean mNightMode;
	private OptionMenuHandler mOptionMenuHandler;
	private MetricsManager mMetricsManager;

	/**
	 * Show the topic grid
	 */
	public void displayGrid() {

		/*
		 * Set the background images on the menu bar
		 */
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The flag is stored so onResume can compare it with the saved preference and rebuild only
		// when it changed.
		mNightMode = pref.getBoolean("night_mode", false);
		RelativeLayout navBar = (RelativeLayout) findViewById(R.id.navBarGroup);
		Button backButton = (Button) this.findViewById(R.id.backButton);
		if (mNightMode) {
			navBar.setBackgroundResource(R.drawable.top_menu_background_nm);
			backButton.setBackgroundResource(R.drawable.back_button_nm_9);
		} else {
			navBar.setBackgroundResource(R.drawable.top_menu_background);
			backButton.setBackgroundResource(R.drawable.back_button_9);
		}

		if (mOptionMenuHandler != null) {
			mOptionMenuHandler.setNightMode(mNightMode);
		}

		/*
		 * Title
		 */
		TextView title = (TextView)findViewById(R.id.navTitle);
		title.setText(getString(R.string.topics_title));

		/*
		 * Define back name before creating adapter
		 */
		mBackName = getString(R.string.topics_back);

		// mBackName must already be set here, because the adapter keeps it and passes it to every
		// child list it opens.
		TopicsGridAdapter adapter = new TopicsGridAdapter(mApp, this, mBackName, mNightMode, mMetricsManager);

		/*
		 * Total number is number of top-level topics
		 */
		Cursor cursor = adapter.getCursor();
		int numTopics = cursor.getCount();

		/*
		 * Determine column and row count
		 */
		int buttonWidth = mMetricsManager.scaledMetric(GridButtonView.getButtonWidth(this));
		int buttonHeight = mMetricsManager.scaledMetric(GridButtonView.getButtonHeight(this));
		// Integer division drops the partial column. If buttonWidth scales to zero, this throws,
		// and a zero column count would break the row math below.
		int numColumns = mMetricsManager.displayWidth() / buttonWidth;

		LinearLayout gridSpace = (LinearLayout)findViewById(R.id.gridSpace);
		// Clearing first lets this method run again, from onResume, restartActivity or a result,
		// without stacking a second grid.
		gridSpace.removeAllViews();
		GridView topicsGrid = new GridView(this);

		// Grid height fits all rows, but is at least the available screen height
		int allTopicsHeight = (((numTopics + numColumns - 1) / numColumns) * buttonHeight);
		// The grid is at least the display height minus a scaled 69, so the background fills the
		// screen when there are few topics.
		int minHeight = mMetricsManager.displayHeight() - mMetricsManager.scaledMetric(69);
		if (mMetricsManager.isHighDensity()) {
			minHeight -= 1;
		}
		if (allTopicsHeight < minHeight) {
			allTopicsHeight = minHeight;
		}

		topicsGrid.setAdapter(adapter);
		topicsGrid.setMinimumHeight(allTopicsHeight);
		topicsGrid.setNumColumns(numColumns);
		topicsGrid.setSelector(R.drawable.light_gray);

		gridSpace.addView(topicsGrid, new ViewGroup.LayoutParams(mMetricsManager.displayWidth(), allTopicsHeight));
	}

	@Override
	public String getBackName() {
		return mBackName;
	}

	/**
	 * This method is called to retrieve the result of an option item which has been selected.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 4 rebuilds the grid directly. Every other code goes to the option menu
		// handler, which is built here when onCreateOptionsMenu has not run yet.
		if (requestCode == 4) {
			displayGrid();
		} else {
			if (mOptionMenuHandler == null)
				mOptionMenuHandler = new OptionMenuHandler(mBackName, mNightMode);
			mOptionMenuHandler.onActivityResult(requestCode, resultCode, data, this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.citation_chapter_grid);

		mApp = (SciApplication) getApplication();

		// When setup fails, this screen starts the splash activity and finishes itself. At
		// that point mBackName is still null, so the "pb" extra carries null.
		if (mApp == null || (!CitationsProvider.coreDatabaseAvailable())) {

			Log.e("SciApplication", "Unable to get SCI application");
			Intent intent = new Intent(this, SplashActivity.class).putExtra("pb", mBackName);
			startActivity(intent);
			finish();

		} else {

			mMetricsManager = new MetricsManager(this);

			/*
			 * Set the back button text. There should always be an intent with a parameter containing
			 * the back button text, but if there isn't one then we just leave the default "Back" text
			 * from the XML.
			 */
			Button backButton = (Button) this.findViewById(R.id.backButton);
			String backName = ActivityParameter.getString(this, savedInstanceState, "pb");
			if (backName != null) {
				backButton.setText(backName);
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
			 * Report it to analytics
			 */
			try {
				AnalyticsManager.getInstance().report(mApp, "sci_topics", "root");
			} catch (VerifyError e)	{
			}

			displayGrid();

			NavigationBarHandler.adjustNavBar(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The handler is created with the current back name and night mode. onMenuItemSelected and
		// most of onActivityResult depend on it being non-null.
		mOptionMenuHandler = new OptionMenuHandler(mBackName, mNightMode);
		return mOptionMenuHandler.onCreateOptionsMenu(menu, this);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return mOptionMenuHandler.onMenuItemSelected(this, featureId, item) ? true: super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// See if night mode has changed while we were away
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean current = pref.getBoolean("night_mode", false);
		// The grid is rebuilt only when the preference differs from the value read at the last
		// displayGrid.
		if(current != mNightMode) {
			displayGrid();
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
		displayGrid();
	}
}
