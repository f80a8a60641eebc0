package edu.byu.scriptures.citations;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import edu.byu.scriptures.GridButtonView;
import edu.byu.scriptures.R;
import edu.byu.scriptures.RestartableActivity;
import edu.byu.scriptures.ScriptureBookCache;
import edu.byu.scriptures.app.OptionMenuHandler;
import edu.byu.scriptures.app.SciApplication;
import edu.byu.scriptures.app.SplashActivity;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.DensityHandler;
import edu.byu.scriptures.util.MetricsManager;

/**
 * Provides a grid of books to switch to. Either a single grid of all books is shown, or one grid
 * per volume, each preceded by a volume divider.
 */
public class CitationBookGridActivity extends Activity implements RestartableActivity {

	/**
	 * The application for this activity.
	 */
	private SciApplication mApp;

	/**
	 * Used to obtain metrics about physical display characteristics.
	 */
	private MetricsManager mMetricsManager;

	/**
	 * Used to obtain metrics about visual density.
	 */
	private DensityHandler mDensityHandler;

	/**
	 * Our options menu handler if an options menu request comes in.
	 */
	private OptionMenuHandler mOptionMenuHandler;

	/**
	 * Indicates whether we are in compact grid mode or not. If true, all books are displayed in a
	 * single grid; if false, the books are grouped by volume.
	 */
	private boolean mCompactGrid;

	/**
	 * Indicates whether we are in night mode. If no, we are in day mode.
	 */
	private boolean mNightMode;

	/**
	 * Indicates whether we are displaying the number of citations for each element or not.
	 */
	private boolean mDisplayCounts;

	/**
	 * The cache of books that are currently loaded in application memory.
	 */
	private ScriptureBookCache mBookCache;

	/**
	 * The scroll view that will allow the user to swipe up and down to get portions not currently
	 * viewable on the screen.
	 */
	private ScrollView mScrollView;

	/**
	 * An ImageView that draws a shadow under the top menu bar.
	 */
	private ImageView mImageView;

	/**
	 * Create a view to be shown between volumes.
	 * 
	 * @param volumeLabel The label to be applied to that view.
	 * @param background The background to show for the label.
	 * @param citationCount The number of citations in the volume.
	 * @return The view that contains the label.
	 */
	private View createDividerView(String volumeLabel, Drawable background, int citationCount) {
		RelativeLayout layout = new RelativeLayout(this);

		TextView label = new TextView(this);
		label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		label.setTextAppearance(this, R.style.volumeHeader);
		label.setText(volumeLabel);
		label.setBackgroundDrawable(background);
		label.setHeight(background.getIntrinsicHeight());
		label.setWidth(mMetricsManager.displayWidth());
		if (mNightMode) {
			label.setTextColor(0xffcccccc);
		}
		layout.addView(label);

		if (mDisplayCounts) {
			TextView count = new TextView(this);
			count.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			count.setTextAppearance(this, R.style.volumeCitationCount);
			count.setText("[" + citationCount + "]  ");
			count.setHeight(background.getIntrinsicHeight());
			count.setWidth(mMetricsManager.displayWidth());
			if (mNightMode) {
				count.setTextColor(0xffcccccc);
			}
			layout.addView(count);
		}

		return layout;
	}

	/**
	 * Takes all of the views that have been created that represent parts of our display and draws
	 * them where they go.
	 */
	private void drawView() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mCompactGrid = prefs.getBoolean("grid_mode", false);
		mDisplayCounts = prefs.getBoolean("display_counts", true);
		mNightMode = prefs.getBoolean("night_mode", false);

		// Keep track of the remaining height that we can fill. This allows us to add any padding that we
		// need to make the view look better.
		int heightAvailable = mMetricsManager.displayHeight() - getNoticationBarHeight();

		// Since we will be positioning below the menu bar, we must adjust for its height.
		RelativeLayout navBar = (RelativeLayout) findViewById(R.id.navBarGroup);
		if (mNightMode) {
			navBar.setBackgroundResource(R.drawable.top_menu_background_nm);
		} else {
			navBar.setBackgroundResource(R.drawable.top_menu_background);
		}
		// The nav bar's layout height is given in unscaled units, so it is scaled before being
		// subtracted.
		heightAvailable -= mDensityHandler.scaleMetric(navBar.getLayoutParams().height);

		LinearLayout gridSpace = (LinearLayout) findViewById(R.id.gridSpace);
		// drawView is called again whenever preferences change, so the old grids are cleared first
		// to avoid stacking them.
		gridSpace.removeAllViews();

		// If our options handler has already been instantiated, update the display to reflect the new
		// mode.
		if (mOptionMenuHandler != null) {
			mOptionMenuHandler.setNightMode(mNightMode);
		}

		if (mCompactGrid) {
			// Fixed total book count, which must match the count passed to the adapter below.
			int numBooks = 94;
			int buttonWidth = mMetricsManager.scaledMetric(GridButtonView.getButtonWidth(this));
			int buttonHeight = mMetricsManager.scaledMetric((mDisplayCounts) ? GridButtonView
					.getButtonHeight(this) : GridButtonView.getButtonNoCiteHeight(this));

			// Add the buttons to the main grid.
			int numColumns = mMetricsManager.displayWidth() / buttonWidth;
			// Always adds one row, even when numBooks divides evenly. For example, with 94 books
			// and 5 columns there are 19 full rows plus 1, so 20 rows are reserved.
			int allBooksHeight = ((numBooks / numColumns) + 1) * buttonHeight;

			GridView allBooksGrid = new GridView(this);
			allBooksGrid.setAdapter(new CitationBookGridAdapter(this, true, buttonHeight, buttonWidth,
					mDisplayCounts, mNightMode, mBookCache.books, 0, 94));
			allBooksGrid.setMinimumHeight(allBooksHeight);
			allBooksGrid.setNumColumns(numColumns);
			allBooksGrid.setSelector(R.drawable.light_gray);

			gridSpace.addView(allBooksGrid, new ViewGroup.LayoutParams(mMetricsManager.displayWidth(), allBooksHeight));

			heightAvailable -= allBooksHeight;
		} else {
			int numVolumes = ScriptureBookCache.VOLUME_LABELS.length;
			int buttonWidth = mMetricsManager.scaledMetric(GridButtonView.getButtonWidth(this));
			int buttonHeight = mMetricsManager.scaledMetric((mDisplayCounts) ? GridButtonView
					.getButtonHeight(this) : GridButtonView.getButtonNoCiteHeight(this));
			int numCols = mMetricsManager.displayWidth() / buttonWidth;

			Drawable firstDividerBackground = getResources().getDrawable(
					(mNightMode) ? R.drawable.volume_divider_nm : R.drawable.volume_divider);
			Drawable dividerBackground = getResources().getDrawable(
					(mNightMode) ? R.drawable.volume_divider_top_border_nm
							: R.drawable.volume_divider_top_border);
			for (int i = 0; i < numVolumes; i++) {
				gridSpace.addView(createDividerView(ScriptureBookCache.VOLUME_LABELS[i],
						(i <= 0) ? firstDividerBackground : dividerBackground, mBookCache.volumeCitationCounts[i]));
				heightAvailable -= (i <= 0) ? firstDividerBackground.getIntrinsicHeight()
						: dividerBackground.getIntrinsicHeight();
				int gridHeight = getGridHeight(ScriptureBookCache.BOOK_COUNTS[i], mDisplayCounts);

				GridView gridView = new GridView(this);
				gridView.setAdapter(new CitationBookGridAdapter(this, false, buttonHeight, buttonWidth,
						mDisplayCounts, mNightMode, mBookCache.books, ScriptureBookCache.BOOK_OFFSETS[i],
						ScriptureBookCache.BOOK_COUNTS[i]));
				gridView.setNumColumns(numCols);
				gridView.setSelector(R.drawable.light_gray);
				gridSpace.addView(gridView, new ViewGroup.LayoutParams(mMetricsManager.displayWidth(), gridHeight));
				heightAvailable -= gridHeight;
			}
		}

		// If we have excess space that doesn't fill the available scrollable space, then put a space at
		// the bottom of our scroller to improve scrolling and clarify to the user that we've reached
		// the end.
		if (heightAvailable > 0) {
			// Pads with an empty view so the content fills at least the screen height. A negative
			// remainder adds nothing.
			gridSpace.addView(new TextView(this), new ViewGroup.LayoutParams(0, heightAvailable));
		}

		// Scroll back to the top of the page after redrawing.
		mScrollView.post(new Runnable() {

			@Override
			public void run() {
				mScrollView.scrollTo(0, 0);
			}
		});
	}

	/**
	 * A short name that represents this activity in a short back menu.
	 * 
	 * @return the name of the activity.
	 */
	@Override
	public String getBackName() {
		return "Books";
	}

	/**
	 * Get the actual height of a grid containing the indicated number of buttons.
	 * 
	 * @param numButtons The number of buttons in the grid.
	 * @param displayCounts Indicates whether we are displaying the number of citations that go with
	 *        each button.
	 * @return The height of the grid.
	 */
	private int getGridHeight(int numButtons, boolean displayCounts) {
		int buttonHeight = mMetricsManager.scaledMetric((displayCounts) ? GridButtonView
				.getButtonHeight(this) : GridButtonView.getButtonNoCiteHeight(this));
		int buttonWidth = mMetricsManager.scaledMetric(GridButtonView.getButtonWidth(this));
		int columns = (mMetricsManager.displayWidth() / buttonWidth);
		// Rows are found by ceiling division. For example, 13 buttons in 4 columns take 4 rows.
		return ((numButtons + columns - 1) / columns) * buttonHeight;
	}

	/**
	 * Determine the height of the notification bar that appears in the window at the top of the
	 * screen. I can't find any code for accessing this directly, so we will use a convenient
	 * notification bar item as a proxy.
	 * 
	 * @return the notification bar height, or -1 if it could not be determined.
	 */
	private int getNoticationBarHeight() {
		int[] notificationBarResources = { android.R.drawable.stat_notify_call_mute,
				android.R.drawable.stat_notify_sdcard, android.R.drawable.stat_notify_sync,
				android.R.drawable.stat_notify_missed_call, android.R.drawable.stat_sys_headset,
				android.R.drawable.stat_sys_warning };
		int notificationBarHeight = -1;
		for (int i = 0; i < notificationBarResources.length; i++) {
			// We are just trying to find a random convenient notification bar drawable resource that will
			// provide an actual height.
			try {
				Drawable notificationBarRep = getResources().getDrawable(notificationBarResources[i]);
				notificationBarHeight = notificationBarRep.getIntrinsicHeight();
				// getIntrinsicHeight returns -1 when a drawable has no size of its own, so the
				// search moves on to the next resource.
				if (notificationBarHeight != -1) {
					break;
				}
			} catch (Resources.NotFoundException e) {
				// Just skip this one I guess.
			}
		}
		return notificationBarHeight;
	}

	/**
	 * Handle changes in activities that were subordinate to this one.
	 * 
	 * @param requestCode the code to indicate the subordinate request.
	 * @param resultCode what the status code is for that request.
	 * @param data any data that was returned.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 4 is treated as a return from preferences. Every other result is passed to
		// the options menu handler.
		if (requestCode == 4) {
			// Redraw the UI elements, since preferences may have changed.
			drawView();
		} else if (mOptionMenuHandler != null) {
			mOptionMenuHandler.onActivityResult(requestCode, resultCode, data, this);
		}
	}

	/**
	 * Standard on create function.
	 * 
	 * @param savedInstanceState The savedInstanceState object (unused).
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetch services from application instance.
		mApp = (SciApplication) getApplication();
		// Without the core database this screen cannot be built, so the user is sent back to the
		// splash screen, and this activity is finished without the rest of its setup.
		if ((mApp != null) && CitationsProvider.coreDatabaseAvailable()) {
			// Enable the user interface and setup the buttons and messages.
			AnalyticsManager.getInstance().report(mApp, "sci_books", "");
			setContentView(R.layout.citation_book_grid);
			mMetricsManager = new MetricsManager(this);
			mBookCache = ScriptureBookCache.getSingleton(mApp, this);
			mScrollView = (ScrollView) findViewById(R.id.gridScroller);
			mImageView = (ImageView) findViewById(R.id.navShadow);
			mDensityHandler = DensityHandler.getDensityHandler(this);
			drawView();
		} else {
			// Bail out in an orderly way if we get into this state.
			Log.e("SciApplication", "Unable to get SCI application");
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}
	}

	/**
	 * Provides UI response to the request to display the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The handler is created here, so before the menu is first built it is null.
		// onMenuItemSelected would then throw, and drawView skips the night-mode update.
		mOptionMenuHandler = new OptionMenuHandler(getBackName(), mNightMode);
		return mOptionMenuHandler.onCreateOptionsMenu(menu, this);
	}

	/**
	 * On an options menu item selection, run the options menu handler.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return (mOptionMenuHandler.onMenuItemSelected(this, featureId, item) ? true : super
				.onMenuItemSelected(featureId, item));
	}

	/**
	 * Whenever we resume, check that the grid mode, count display and night mode are still the
	 * same. If not, redraw the view.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean newCompactGrid = prefs.getBoolean("grid_mode", false);
		boolean newDisplayCounts = prefs.getBoolean("display_counts", true);
		boolean newNightMode = prefs.getBoolean("night_mode", false);
		// The screen is redrawn only when one of the three preferences read in drawView has
		// changed since the last draw.
		if ((newCompactGrid != mCompactGrid) || (newDisplayCounts != mDisplayCounts) || (newNightMode != mNightMode)) {
			drawView();
		}
	}

	/**
	 * Get context for tracking by Flurry.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	/**
	 * Stop Flurry from tracking context.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Allows other objects or activities to request that this activity redraw.
	 */
	@Override
	public void restartActivity() {
		drawView();
	}
}
