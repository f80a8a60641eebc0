/*
 * Hosts the app's one screen: a master container for navigation fragments (grids, lists, search,
 * table of contents) and, when the layout has a detail container, a second pane for documents.
 * Each navigateTo method builds a fragment with an argument bundle and passes it to
 * pushMasterFragment. The fragment's tag is also its back-stack entry name, so popToParent can
 * unwind to that level by name. Document requests go through loadDocumentRequest, which either
 * reuses the visible DocumentFragment or replaces a new one into the proper container. Back-stack
 * changes, layout passes and bottom-navigation taps keep the title, up arrow, menu items and
 * selected tab in step. onCreate sends the user to the download screen until files are complete,
 * and on restore in dual pane it moves document fragments from the master to the detail pane.
 */
package edu.byu.scriptures.controller.activity;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.os.BundleCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.controller.fragment.DocumentFragment;
import edu.byu.scriptures.controller.fragment.dialog.BookmarksDialogFragment;
import edu.byu.scriptures.controller.fragment.dialog.HistoryDialogFragment;
import edu.byu.scriptures.controller.fragment.dialog.SettingsDialogFragment;
import edu.byu.scriptures.controller.fragment.restartable.RestartableFragment;
import edu.byu.scriptures.controller.fragment.restartable.RestartableListFragment;
import edu.byu.scriptures.controller.fragment.restartable.RestartableRecyclerFragment;
import edu.byu.scriptures.controller.fragment.restartable.grid.BooksGridFragment;
import edu.byu.scriptures.controller.fragment.restartable.grid.CitationChapterGridFragment;
import edu.byu.scriptures.controller.fragment.restartable.grid.ConferenceGridFragment;
import edu.byu.scriptures.controller.fragment.restartable.grid.JournalOfDiscoursesGridFragment;
import edu.byu.scriptures.controller.fragment.restartable.grid.ScriptureChapterGridFragment;
import edu.byu.scriptures.controller.fragment.restartable.grid.TeachingsGridFragment;
import edu.byu.scriptures.controller.fragment.restartable.grid.TopicsGridFragment;
import edu.byu.scriptures.controller.fragment.restartable.list.CitationListFragment;
import edu.byu.scriptures.controller.fragment.restartable.list.CitationVersesListFragment;
import edu.byu.scriptures.controller.fragment.restartable.list.ConferenceSessionsListFragment;
import edu.byu.scriptures.controller.fragment.restartable.list.JournalOfDiscoursesListFragment;
import edu.byu.scriptures.controller.fragment.restartable.list.TableOfContentsFragment;
import edu.byu.scriptures.controller.fragment.restartable.list.TopicsListFragment;
import edu.byu.scriptures.controller.fragment.restartable.recycler.SearchFragment;
import edu.byu.scriptures.download.DownloadWorker;
import edu.byu.scriptures.model.CitationRecord;
import edu.byu.scriptures.model.CoreDatabase;
import edu.byu.scriptures.model.Preferences;
import edu.byu.scriptures.model.request.DocumentRequest;
import edu.byu.scriptures.model.request.RequestBackStack;
import edu.byu.scriptures.model.request.ScriptureRequest;
import edu.byu.scriptures.model.request.TalkRequest;
import edu.byu.scriptures.model.scroll.ScrollTarget;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.GospelLibraryHelper;
import edu.byu.scriptures.util.MetricsManager;
import edu.byu.scriptures.util.PackageManagerHelper;
import edu.byu.scriptures.util.StringUtil;

/**
 * Main activity. Provides routines for dynamic fragment loading. Contains the activity views.
 * The words master and detail may be used interchangeably with the words multi and dual, i.e., multi-pane
 * and dual-pane.
 * These words correspond to the fact that in dual-pane (multi-pane) mode there are two panes, one on
 * the left and one on the right. This applies only to dual-pane and not single-pane mode.
 */
public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Indexes accepted by navigateToContentItem, one per top-level grid; any other value makes
     * that method do nothing.
     */
    private static final int CONTENT_CONFERENCE_INDEX = 1;
    private static final int CONTENT_JOD_INDEX = 2;
    private static final int CONTENT_JOD_TOPICS_INDEX = 3;
    private static final int CONTENT_SCRIPTURES_INDEX = 0;
    private static final int CONTENT_STPJS_INDEX = 4;
    /**
     * Fragment tags. pushMasterFragment uses each tag both to find the fragment and as its
     * back-stack entry name, which is what popToParent and selectBottomNavTabForCurrentFragment
     * match against.
     */
    private static final String FRAGMENT_BOOKMARKS_TAG = "bookmarks";
    private static final String FRAGMENT_CONFERENCE_GRID_TAG = "confGrid";
    private static final String FRAGMENT_CONFERENCE_SESSIONS_TAG = "confSessions";
    private static final String FRAGMENT_DOCUMENT_TAG = "documentFragment";
    private static final String FRAGMENT_HISTORY_TAG = "history";
    private static final String FRAGMENT_JOD_GRID_TAG = "jodGrid";
    private static final String FRAGMENT_JOD_VOLUME_TAG = "jodVolume";
    private static final String FRAGMENT_SCI_BOOKS_TAG = "citationBooks";
    private static final String FRAGMENT_SCI_CHAPTERS_TAG = "citationChapters";
    private static final String FRAGMENT_SCI_LIST_TAG = "citationsList";
    private static final String FRAGMENT_SCI_VERSES_TAG = "versesList";
    private static final String FRAGMENT_SCRIP_BOOKS_TAG = "scriptureBooks";
    private static final String FRAGMENT_SCRIP_CHAPTERS_TAG = "scriptureChapters";
    private static final String FRAGMENT_SEARCH_TAG = "search";
    private static final String FRAGMENT_SETTINGS_TAG = "settings";
    private static final String FRAGMENT_TABLE_OF_CONTENTS_TAG = "tableOfContents";
    private static final String FRAGMENT_TEACHINGS_GRID_TAG = "teachingsGrid";
    private static final String FRAGMENT_TOPICS_GRID_TAG = "topicsGrid";
    private static final String FRAGMENT_TOPICS_LIST_TAG = "topicsList";
    /**
     * Named boolean arguments: the navigate pair chooses between pushing a new fragment and
     * popping to an existing level, and the parent pairs are passed into fragment argument
     * bundles.
     */
    public static final boolean NAVIGATE_FORWARD = false;
    public static final boolean NAVIGATE_TO_PARENT = true;
    public static final boolean PARENT_IS_GRID = true;
    public static final boolean PARENT_IS_LIST = false;
    public static final boolean PARENT_IS_NOT_SYNC = false;
    private static final boolean PARENT_IS_SYNC = true;
    /**
     * Passed as targetIsSearch to navigateToHelp, so help opens at its top rather than at the
     * search anchor.
     */
    private static final boolean TARGET_HELP_TOP = false;


    // array of fragment tags
    private static final String[] FRAGMENT_TAGS = {
            FRAGMENT_BOOKMARKS_TAG,
            FRAGMENT_CONFERENCE_GRID_TAG,
            FRAGMENT_CONFERENCE_SESSIONS_TAG,
            FRAGMENT_DOCUMENT_TAG,
            FRAGMENT_HISTORY_TAG,
            FRAGMENT_JOD_GRID_TAG,
            FRAGMENT_JOD_VOLUME_TAG,
            FRAGMENT_SCI_BOOKS_TAG,
            FRAGMENT_SCI_CHAPTERS_TAG,
            FRAGMENT_SCI_LIST_TAG,
            FRAGMENT_SCI_VERSES_TAG,
            FRAGMENT_SCRIP_BOOKS_TAG,
            FRAGMENT_SCRIP_CHAPTERS_TAG,
            FRAGMENT_SEARCH_TAG,
            FRAGMENT_TABLE_OF_CONTENTS_TAG,
            FRAGMENT_TEACHINGS_GRID_TAG,
            FRAGMENT_TOPICS_GRID_TAG,
            FRAGMENT_TOPICS_LIST_TAG
    };

    /**
     * Loaded from integer resources in onCreate; the menu code dims icons with the first and
     * restores them with the second.
     */
    private static int sMenuDisabledAlpha;  // alpha used for disabled menu icons
    private static int sMenuEnabledAlpha;   // alpha used for enabled menu icons

    static {
        // allow vector drawables from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private BottomNavigationView mBottomNavigationView;     // the bottom navigation bar
    private View mDetailContainer;                          // detail container, dual pane mode only
    /**
     * Holds at most one detector; registerTouchListener replaces any earlier one.
     */
    private GestureDetector mGestureDetector;               // registered gesture detector, if any
    private MenuItem mMenuItemHelp;                         // help menu item
    private MenuItem mMenuItemNext;                         // next menu item
    private MenuItem mMenuItemPrevious;                     // previous menu item
    private MetricsManager mMetricsManager;                 // metrics manager
    private Preferences mPreferences;                       // user preferences
    private RequestBackStack mRequestBackStackToPost;       // back stack to show in the detail pane
    /**
     * Loaded lazily by getSeparatorMarginAdjustment; zero means not yet read.
     */
    private int mSeparatorMarginAdjustment;                 // fine tuning of action bar divider when two panes
    /**
     * Set only in dual pane; when null, updateTitleField falls back to the activity and action bar
     * titles.
     */
    private TextView mTitleDocument;                        // document title
    private TextView mTitleNavigation;                      // navigation title
    private View mView;                                     // root view


    /**
     * Lets the registered gesture detector, if any, handle the event first.
     *
     * @param event The motion event.
     * @return True or false.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Short-circuits: if the detector consumes the event, super.dispatchTouchEvent is skipped
        // and the views never receive it.
        return (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) ||
                (super.dispatchTouchEvent(event));
    }


    /**
     * Called by Android.
     *
     * @param savedInstanceState The saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView so that inflated views use it;
        // this call also loads mPreferences.
        applyChosenTheme();
        super.onCreate(savedInstanceState);
        // When the downloaded files are incomplete, the download activity is started and this one
        // finishes; returning here skips all view setup, so every view field stays null.
        if (ensureFilesDownloaded()) return;
        setContentView(R.layout.activity_main);
        mView = findViewById(R.id.coordinator);
        // Null when the current layout has no detail container, and that alone decides single
        // versus dual pane for this activity instance.
        mDetailContainer = findViewById(R.id.detail_container);
        sMenuDisabledAlpha = getResources().getInteger(R.integer.menuDisabledAlpha);
        sMenuEnabledAlpha = getResources().getInteger(R.integer.menuEnabledAlpha);
        // Pads the root view by the system-bar and keyboard insets and returns CONSUMED, so child
        // views do not apply the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(mView, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // The bottom nav and back-stack listener are set up before configureActionBarAndViews
        // pushes the first fragment, so that first push already triggers a title update.
        configureBottomNav();
        configureFragmentBackStackListener();
        configureActionBarAndViews(savedInstanceState);
        // Back handling has three cases: close the task, pop in dual pane, or defer to default
        // handling in single pane.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // With one entry or none left, popping would empty the master container, so all of
                // the task's activities are finished instead.
                if (isLastFragmentOnStack()) {
                    finishAffinity();
                } else if (isDualPane()) {
                    // Pops immediately so the new top is known at once, then moves any document
                    // fragment now showing in the master container into the detail pane.
                    getSupportFragmentManager().popBackStackImmediate();
                    moveTopDocumentFragmentFromMasterToDetail();
                } else {
                    // Disabling this callback makes the dispatcher fall through to the default
                    // back handling (the fragment back stack, or the activity); it is then
                    // re-enabled and the bottom tab is synced with the new top entry.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                    selectBottomNavTabForCurrentFragment();
                }
            }
        });
    }


    /**
     * Called by android.
     *
     * @param menu The menu.
     * @return Always true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Caches the next, previous and help items and gives each icon an alpha that matches its
        // enabled state; items without an icon are neither dimmed nor cached.
        getMenuInflater().inflate(R.menu.main, menu);
        int[] itemIds = {R.id.action_next, R.id.action_previous, R.id.action_help};
        for (int id : itemIds) {
            MenuItem menuItem = menu.findItem(id);
            if ((menuItem != null) && (menuItem.getIcon() != null)) {
                menuItem.getIcon().setAlpha(menuItem.isEnabled() ? sMenuEnabledAlpha : sMenuDisabledAlpha);
                if (id == R.id.action_next) {
                    mMenuItemNext = menuItem;
                } else if (id == R.id.action_previous) {
                    mMenuItemPrevious = menuItem;
                } else {
                    // Any id other than next or previous lands here, which in this array is only
                    // the help item.
                    mMenuItemHelp = menuItem;
                }
            }
        }
        return true;
    }


    /**
     * Handler for menu item selections.
     *
     * @param item The item selected.
     * @return True if handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The up arrow asks the master fragment to go to its parent; see navigateUp.
        if (id == android.R.id.home) {
            navigateUp();
            return true;
        }
        if (id == R.id.action_help) {
            navigateToHelp(TARGET_HELP_TOP);
            return true;
        }
        if (id == R.id.action_bookmark) {
            BookmarksDialogFragment bookmarksDialogFragment = new BookmarksDialogFragment();
            DocumentFragment documentFragment = getVisibleDocumentFragment();
            // The bookmark dialog receives arguments from the document only when a document is
            // visible; otherwise it opens without arguments.
            if (!documentFragmentIsNotVisible(documentFragment)) bookmarksDialogFragment.setArguments(documentFragment.getBookmarkDialogArguments());
            bookmarksDialogFragment.show(getSupportFragmentManager(), FRAGMENT_BOOKMARKS_TAG);
            return true;
        }
        if (id == R.id.action_settings) {
            new SettingsDialogFragment().show(getSupportFragmentManager(), FRAGMENT_SETTINGS_TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Unregisters us as listener for changes in preferences.
     */
    @Override
    protected void onPause() {

        super.onPause();
        // Pairs with the registration in onResume, so preference changes are delivered only while
        // the activity is in the foreground.
        Preferences.getSharedPreferencesForContext(this).unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * Registers us as listener for changes in preferences.
     */
    @Override
    public void onResume() {

        super.onResume();
        Preferences.getSharedPreferencesForContext(this).registerOnSharedPreferenceChangeListener(this);
        // Runs after registration on every resume, but it only acts when the stored app version
        // differs from the installed one.
        showHelpIfFirstTime();
    }


    /**
     * Saves the tagged fragments into the state bundle.
     *
     * @param outState The state to be preserved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Each tagged fragment found is written into the bundle under its tag;
        // restoreFragmentsFromSavedState reads the same keys back.
        super.onSaveInstanceState(outState);

        // get the fragment manager
        FragmentManager fm = getSupportFragmentManager();

        // move through list of fragment tags
        for (String tag : FRAGMENT_TAGS) {

            // get the fragment for a tag
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment == null) continue;
            Log.d("SciApplication", "Saving fragment " + tag);

            // put the fragment to be preserved
            fm.putFragment(outState, fragment.getTag() == null ? "" : fragment.getTag(), fragment);
        }
    }


    /**
     * Listens for changes in some preferences.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // The framework can report a null key, for example when all preferences are cleared, and
        // there is nothing to match then.
        if (key == null) return;
        switch (key) {
            case "text_zoom":
                // A text zoom change is forwarded only to a document that is visible and has a
                // view.
                DocumentFragment fragment = getVisibleDocumentFragment();
                if (!documentFragmentIsNotVisible(fragment)) fragment.notifyTextZoomLevelChanged();
                break;
            case "night_mode":
                // recreate reruns onCreate, so applyChosenTheme picks the day or night theme
                // again; the case then falls through to the default return.
                recreate();
            default:
                return;
        }
    }


    /**
     * Initializes the application object on every start. A null application or any exception,
     * including a failed cast, is reported to analytics and is not rethrown.
     */
    @Override
    protected void onStart() {

        super.onStart();
        Application app = getApplication();
        if (app == null) {
            AnalyticsManager.report("sci_error", "null app main activity");
            return;
        }
        try {
            ((SciApplication) app).initializeApplication();
        } catch (Exception e) {
            AnalyticsManager.report("sci_error", "class cast exception");
            return;
        }
    }


    /**
     * Lets the registered gesture detector, if any, handle the event.
     *
     * @param event The event.
     * @return True or false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // When a detector is registered, its result replaces the default handling entirely.
        if (mGestureDetector != null) return mGestureDetector.onTouchEvent(event);
        else return super.onTouchEvent(event);
    }


    /**
     * Launches the display history dialog.
     */
    public void displayHistoryDialog() {

        new HistoryDialogFragment().show(getSupportFragmentManager(), FRAGMENT_HISTORY_TAG);
    }


    /**
     * Null if onCreate returned early for downloading or if the MetricsManager constructor threw.
     */
    public MetricsManager getMetricsManager() {

        return mMetricsManager;
    }


    public Preferences getPreferences() {

        return mPreferences;
    }


    /**
     * Dual pane is decided only by whether the layout has a detail container; isSinglePane is its
     * exact negation.
     */
    public boolean isDualPane() {

        return mDetailContainer != null;
    }


    public boolean isSinglePane() {

        return mDetailContainer == null;
    }


    /**
     * Adds a GestureDetector as the touch listener.
     * Only one GestureDetector can be added as the touch listener at a time.
     *
     * @param gestureDetector The gesture detector.
     */
    public void registerTouchListener(GestureDetector gestureDetector) {

        mGestureDetector = gestureDetector;
    }


    /**
     * Removes the specified GestureDetector as the touch listener. Only that GestureDetector.
     *
     * @param gestureDetector The gesture detector.
     */
    public void unregisterTouchListener(final GestureDetector gestureDetector) {

        // Compares by identity, so an old detector that unregisters late cannot remove a newer
        // one.
        if (mGestureDetector == gestureDetector) mGestureDetector = null;
    }


    /**
     * Sets up the title for a document from its full and short titles.
     * The chosen title goes in the document title field, if any, and in single-pane
     * mode also in the navigation title while the document is visible.
     */
    public void setDocumentTitle(String fullTitle, String shortTitle) {

        // convert the titles from html and pick the title to display
        Spanned fullTitleSpanned = StringUtil.fromHtml(fullTitle);
        // Note the argument order: shortTitleIfNeeded gets the short title as its first parameter
        // and the full title as its second, so it returns the full title when that is non-null and
        // categoryFlag is zero or less, and the short title otherwise.
        Spanned shortTitleSpanned = shortTitleIfNeeded(StringUtil.fromHtml(shortTitle), fullTitleSpanned);

        // the document title (right side), if present
        if (mTitleDocument != null) updateTitleField(mTitleDocument, shortTitleSpanned);

        // take care of the navigation (left side) title
        DocumentFragment fragment = getVisibleDocumentFragment();
        // In single pane the navigation title follows the document only while the document is on
        // screen; in dual pane it stays with the master fragment.
        if (isSinglePane() && (fragment != null) && fragment.isVisible())
            setNavigationTitle(shortTitleSpanned);
    }


    public void navigateToBookGrid(boolean isCitation, boolean navigateToParent) {

        // The citation index and the scripture books use different tags, so each has its own
        // back-stack level that popToParent can return to.
        String backStackTag = isCitation ? FRAGMENT_SCI_BOOKS_TAG : FRAGMENT_SCRIP_BOOKS_TAG;
        // Going to the parent reuses the existing books level instead of pushing a second one.
        if (navigateToParent) {
            popToParent(backStackTag);
            return;
        }
        BooksGridFragment booksGridFragment = new BooksGridFragment();
        Bundle args = new Bundle();
        // The citation flag is passed to the grid in its arguments; the same class serves both
        // book lists.
        args.putBoolean("bgf_pm", isCitation);
        booksGridFragment.setArguments(args);
        pushMasterFragment(booksGridFragment, backStackTag);
    }


    public void navigateToBookmark(int bookmarkHash, String bookmarkString) {

        // Only bookmark strings beginning with "T" are handled; others are ignored. When the
        // string contains a colon, the text from index 2 onward is parsed as the scroll target,
        // e.g. "T:42" gives 42. No colon or a parse failure leaves 0, which navigateToDocument
        // treats as no scroll target because it requires a positive value.
        if (bookmarkString.startsWith("T")) {
            int scrollTargetId = 0;
            if (bookmarkString.contains(":")) {
                try {
                    scrollTargetId = Integer.parseInt(bookmarkString.substring(2));
                } catch (NumberFormatException e) {
                    scrollTargetId = 0;
                }
            }
            // A null desired id and page 0 make this a plain talk request with an optional scroll
            // target.
            navigateToDocument(bookmarkHash, null, 0, scrollTargetId, null);
        }
    }


    public void navigateToCitationChapterGrid(int bookId, boolean navigateToParent) {

        // When going to the parent, the back stack pops to the chapters level and that fragment is
        // given the new book id; only if it cannot be found is a fresh grid pushed below.
        if (navigateToParent) {
            popToParent(FRAGMENT_SCI_CHAPTERS_TAG);
            CitationChapterGridFragment citationChapterGridFragment =
                    (CitationChapterGridFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_SCI_CHAPTERS_TAG);
            if (citationChapterGridFragment != null) {
                citationChapterGridFragment.setBookId(bookId);
                return;
            }
        }
        CitationChapterGridFragment citationChapterGridFragment = new CitationChapterGridFragment();
        Bundle args = new Bundle();
        args.putInt("cglf_b", bookId);
        citationChapterGridFragment.setArguments(args);
        pushMasterFragment(citationChapterGridFragment, FRAGMENT_SCI_CHAPTERS_TAG);
    }


    public void navigateToCitationList(String bookId, String chapter,
                                       boolean navigateToParent, boolean parentIsSync) {

        // A pop happens only when the parent is not the sync view; with a sync parent a new list
        // is pushed, even when navigateToParent is true.
        if (navigateToParent && (!parentIsSync)) {
            popToParent(FRAGMENT_SCI_LIST_TAG);
            return;
        }
        CitationListFragment f = new CitationListFragment();
        Bundle args = new Bundle();
        args.putString("clf_b", bookId);
        args.putString("clf_c", chapter);
        args.putBoolean("clf_ps", parentIsSync);
        f.setArguments(args);
        pushMasterFragment(f, FRAGMENT_SCI_LIST_TAG);
    }


    public void navigateToCitationVersesList(String bookId, String chapter, String verses,
                                             String flag, boolean parentIsGrid) {

        CitationVersesListFragment citationVersesListFragment = new CitationVersesListFragment();
        Bundle args = new Bundle();
        args.putString("cvlf_b", bookId);
        args.putString("cvlf_c", chapter);
        args.putString("cvlf_v", verses);
        args.putString("cvlf_f", flag);
        args.putBoolean("cvlf_pg", parentIsGrid);
        // The verse list always records a sync parent, whatever parentIsGrid says.
        args.putBoolean("cvlf_ps", PARENT_IS_SYNC);
        citationVersesListFragment.setArguments(args);
        pushMasterFragment(citationVersesListFragment, FRAGMENT_SCI_VERSES_TAG);
    }


    public void navigateToConferenceGrid(boolean navigateToParent) {

        if (navigateToParent) {
            popToParent(FRAGMENT_CONFERENCE_GRID_TAG);
            return;
        }
        ConferenceGridFragment conferenceGridFragment = new ConferenceGridFragment();
        pushMasterFragment(conferenceGridFragment, FRAGMENT_CONFERENCE_GRID_TAG);
    }


    public void navigateToConferenceSessions(final int confHash) {

        ConferenceSessionsListFragment conferenceSessionsListFragment = new ConferenceSessionsListFragment();
        Bundle args = new Bundle();
        // The conference hash is passed under this key for the sessions list to use.
        args.putInt("PARAM_CONF_ID", confHash);
        conferenceSessionsListFragment.setArguments(args);
        pushMasterFragment(conferenceSessionsListFragment, FRAGMENT_CONFERENCE_SESSIONS_TAG);
    }


    /**
     * Displays a top level section for a menu item.
     */
    public void navigateToContentItem(final int index) {

        // Each case pushes its grid only when that grid is absent or hidden, so choosing the
        // section already on screen does not add a duplicate entry.
        FragmentManager fm = getSupportFragmentManager();
        switch (index) {

            case CONTENT_JOD_INDEX:
                JournalOfDiscoursesGridFragment jodFragment =
                        (JournalOfDiscoursesGridFragment) fm.findFragmentByTag(FRAGMENT_JOD_GRID_TAG);
                if ((jodFragment == null) || !jodFragment.isVisible())
                    navigateToJournalOfDiscoursesGrid(false);
                break;

            case CONTENT_CONFERENCE_INDEX:
                ConferenceGridFragment confFragment =
                        (ConferenceGridFragment) fm.findFragmentByTag(FRAGMENT_CONFERENCE_GRID_TAG);
                if ((confFragment == null) || !confFragment.isVisible())
                    navigateToConferenceGrid(NAVIGATE_FORWARD);
                break;

            case CONTENT_JOD_TOPICS_INDEX:
                TopicsGridFragment topicsFragment =
                        (TopicsGridFragment) fm.findFragmentByTag(FRAGMENT_TOPICS_GRID_TAG);
                if ((topicsFragment == null) || !topicsFragment.isVisible())
                    navigateToTopicsGrid(NAVIGATE_FORWARD);
                break;

            case CONTENT_SCRIPTURES_INDEX:
                BooksGridFragment booksGridFragment =
                        (BooksGridFragment) fm.findFragmentByTag(FRAGMENT_SCRIP_BOOKS_TAG);
                if ((booksGridFragment == null) || !booksGridFragment.isVisible())
                    navigateToBookGrid(false, NAVIGATE_FORWARD);
                break;

            case CONTENT_STPJS_INDEX:
                TeachingsGridFragment teachingsGridFragment =
                        (TeachingsGridFragment) fm.findFragmentByTag(FRAGMENT_TEACHINGS_GRID_TAG);
                if ((teachingsGridFragment == null) || !teachingsGridFragment.isVisible())
                    navigateToTeachingsGrid();
                break;
        }
    }


    /**
     * Displays a document.
     *
     * @param conferenceTalkId The conference talk id, combined with the talk index.
     */
    public void navigateToDiscourse(int conferenceTalkId, int talkIndex, int targetPage) {

        // Packs the two values into one id: conference 12 with talk index 3 gives 12 * 10000 + 3 =
        // 120003. A scroll target of -1 means none.
        navigateToDocument((conferenceTalkId * 10000) + talkIndex, null, targetPage, -1, null);
    }


    public void navigateToDocument(int talkId) {

        // Plain talk with no sub id, page, scroll target or highlights.
        navigateToDocument(talkId, null, 0, -1, null);
    }


    /**
     * Unified method for loading a document for both single and dual pane modes, optionally
     * with a sub id (for navigating inside a conference session).
     */
    public void navigateToDocument(final int talkId, String desiredId,
                                   int targetPage, int scrollTargetId, final String highlightString) {

        // parse the desired id if necessary
        TalkRequest request = null;
        // A numeric desired id makes a sub-document request, e.g. a talk inside a session; for
        // that request targetPage and scrollTargetId are ignored. Non-numeric text falls back to
        // the plain request.
        if (!TextUtils.isEmpty(desiredId)) {
            try {
                int subId = Integer.parseInt(desiredId);
                request = new TalkRequest(talkId, subId);
            } catch (NumberFormatException e) {
                // not a number; fall back to the basic talk request
            }
        }

        // if the request isn't a session sub document
        if (request == null) {

            // construct the basic talk request
            request = new TalkRequest(talkId);

            // always prefer scrolling to page if specified
            if (targetPage > 0) request.setTargetPage(targetPage);
            else if (scrollTargetId > 0) request.setScrollTarget(scrollTargetId);
        }
        // Highlights apply to either kind of request.
        if (!TextUtils.isEmpty(highlightString)) request.setHighlights(highlightString);

        // now actually get the talk
        if (!navigateToTalkGospelLibrary(request)) loadDocumentRequest(request);
    }


    public void navigateToDocumentCitation(final int talkId, String desiredId) {

        navigateToDocument(talkId, desiredId, 0, -1, null);
    }


    public void navigateToDocumentRequestBackStack(RequestBackStack requestBackStack) {

        Log.d("SciApplication", "navigating to back stack document");
        DocumentFragment detailDocumentFragment = getVisibleDocumentFragment();
        // Without a visible document, a new fragment receives the whole request stack in its
        // arguments; otherwise the existing fragment loads only the newest request in the stack,
        // the last element.
        if (documentFragmentIsNotVisible(detailDocumentFragment)) {
            Bundle args = new Bundle();
            args.putParcelable("requestBackStack", requestBackStack);
            loadDocumentForArguments(args);
        } else
            detailDocumentFragment.loadRequest(requestBackStack.get(requestBackStack.size() - 1), false);
    }


    public void navigateToDocumentWithHighlights(int docId, String highlightWords) {

        navigateToDocument(docId, null, 0, -1, highlightWords);
    }


    /**
     * Displays the help page from the app assets.
     */
    public void navigateToHelp(boolean targetIsSearch) {

        // The help page comes from the app's bundled assets; targetIsSearch adds a scroll anchor
        // for the search section.
        DocumentRequest request = new DocumentRequest("file:///android_asset/help");
        if (targetIsSearch) request.setScrollTarget("searchTarget");
        loadDocumentRequest(request);
    }


    public void navigateToIndexSyncBookChapter(int bookId, int chapterId) {

        // A positive chapter opens the citation list for that chapter with a sync parent; 0 or
        // less opens the verse list at book level, with chapter, verses and flag null.
        if (chapterId > 0) navigateToCitationList(String.valueOf(bookId),
                String.valueOf(chapterId), NAVIGATE_FORWARD, PARENT_IS_SYNC);
        else navigateToCitationVersesList(String.valueOf(bookId), null, null,
                null, PARENT_IS_GRID);
        // In single pane the bottom bar is made visible again after the sync navigation.
        if (isSinglePane()) showBottomNav();
    }


    public void navigateToIndexSyncCitationId(int citationId) {

        // The record's chapter picks the parent kind: a positive chapter gives a not-sync list
        // parent, otherwise the grid.
        CitationRecord citation = CoreDatabase.readCitationForId(citationId, this);
        navigateToCitationVersesList(String.valueOf(citation.bookId), String.valueOf(citation.chapter),
                citation.verses, citation.flag, citation.chapter > 0 ? PARENT_IS_NOT_SYNC : PARENT_IS_GRID);
        if (isSinglePane()) showBottomNav();
    }


    public void navigateToJournalOfDiscoursesGrid(boolean navigateToParent) {

        if (navigateToParent) {
            popToParent(FRAGMENT_JOD_GRID_TAG);
            return;
        }
        JournalOfDiscoursesGridFragment journalOfDiscoursesGridFragment = new JournalOfDiscoursesGridFragment();
        pushMasterFragment(journalOfDiscoursesGridFragment, FRAGMENT_JOD_GRID_TAG);
    }


    public void navigateToScriptureChapterGrid(int bookId) {

        Bundle args = new Bundle();
        ScriptureChapterGridFragment scriptureChapterGridFragment = new ScriptureChapterGridFragment();
        args.putInt("cglf_b", bookId);
        scriptureChapterGridFragment.setArguments(args);
        pushMasterFragment(scriptureChapterGridFragment, FRAGMENT_SCRIP_CHAPTERS_TAG);
    }


    public void navigateToScriptureContent(int bookId, int chapterId, String highlightVerses, boolean revision) {

        // Revision requests always load in the app. Other requests go to the external app only
        // when the preference is set and the helper reports that the link was opened; otherwise
        // the app loads them.
        if ((!revision) && mPreferences.openScripturesInGospelLibrary()) {
            GospelLibraryHelper helper = GospelLibraryHelper.getSharedInstance(MainActivity.this);
            if (helper.linkToGospelLibrary(helper.uriForScripture(bookId, chapterId,
                    highlightVerses), mView)) return;
        }

        // Highlight verses are set only when non-empty, so an empty string behaves like null.
        ScriptureRequest scriptureRequest = new ScriptureRequest(bookId, chapterId, revision);
        if (!TextUtils.isEmpty(highlightVerses)) scriptureRequest.setHighlightVerses(highlightVerses);
        loadDocumentRequest(scriptureRequest);
    }


    public boolean navigateToScriptureContentGospelLibrary(ScriptureRequest scriptureRequest) {

        // Returns true only when the hand-off was made. The scroll target's URL modifier is
        // appended to the scripture URI, or nothing when there is no target.
        if ((!scriptureRequest.getIsJst()) && mPreferences.openScripturesInGospelLibrary()) {
            GospelLibraryHelper helper = GospelLibraryHelper.getSharedInstance(MainActivity.this);
            ScrollTarget target = scriptureRequest.getScrollTarget();
            return helper.linkToGospelLibrary(helper.uriForScripture(
                    scriptureRequest.getBookId(), scriptureRequest.getChapter(),
                    scriptureRequest.getHighlightVerses()) +
                    (target == null ? "" : target.urlModifier()), mView);
        }
        return false;
    }


    private void navigateToSearch(final boolean navigateToParent) {

        // When true, pops to the existing search level rather than pushing another search
        // fragment.
        if (navigateToParent) {
            popToParent(FRAGMENT_SEARCH_TAG);
            return;
        }
        pushMasterFragment(new SearchFragment(), FRAGMENT_SEARCH_TAG);
    }


    public void navigateToTableOfContents() {

        pushMasterFragment(new TableOfContentsFragment(), FRAGMENT_TABLE_OF_CONTENTS_TAG);
    }


    public boolean navigateToTalkGospelLibrary(TalkRequest talkRequest) {

        // Only general conference talks are eligible, and only when the talks preference is set;
        // everything else returns false so the caller loads the talk itself.
        if (talkRequest.isCorpusGeneralConference() && mPreferences.openTalksInGospelLibrary()) {
            GospelLibraryHelper helper = GospelLibraryHelper.getSharedInstance(MainActivity.this);
            return helper.linkToGospelLibrary(helper.uriForTalk(talkRequest), mView);
        }
        return false;
    }


    private void navigateToTeachingsGrid() {

        pushMasterFragment(new TeachingsGridFragment(), FRAGMENT_TEACHINGS_GRID_TAG);
    }


    public void navigateToTeachingsPage(int pageIndex) {

        // Offsets the page index into the document id range, e.g. page 5 gives document 270005.
        navigateToDocument(270000 + pageIndex);
    }


    public void navigateToTopicsGrid(boolean navigateToParent) {

        if (navigateToParent) {
            popToParent(FRAGMENT_TOPICS_GRID_TAG);
            return;
        }
        pushMasterFragment(new TopicsGridFragment(), FRAGMENT_TOPICS_GRID_TAG);
    }


    public void navigateToTopicsList(int parent, boolean parentIsGrid) {

        TopicsListFragment topicsListFragment = new TopicsListFragment();
        Bundle args = new Bundle();
        // The parent id and whether that parent is a grid both go into the list's arguments.
        args.putInt("tlf_pi", parent);
        args.putBoolean("tlf_pg", parentIsGrid);
        topicsListFragment.setArguments(args);
        pushMasterFragment(topicsListFragment, FRAGMENT_TOPICS_LIST_TAG);
    }


    public void navigateToVolume(int volumeNumber) {

        JournalOfDiscoursesListFragment f = new JournalOfDiscoursesListFragment();
        Bundle args = new Bundle();
        // The volume number is the list's only argument.
        args.putInt("jdlf_v", volumeNumber);
        f.setArguments(args);
        pushMasterFragment(f, FRAGMENT_JOD_VOLUME_TAG);
    }


    /**
     * Adjusts the padding of the divider in the custom action bar.
     */
    private void adjustCustomActionBarLayout(ActionBar actionBar) {

        // if single pane or no custom view, no adjustment
        if (isSinglePane() || (actionBar.getCustomView() == null)) return;

        // get the children and parent of the interior container
        View child = actionBar.getCustomView();
        // The divider's left margin decides where the navigation title ends and the document title
        // begins in the action bar.
        View divider = child.findViewById(R.id.action_bar_divider);
        ViewParent viewParent = child.getParent();

        // make the divider the width of the left pane minus the separator adjustment
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) divider.getLayoutParams();
        // Starts from the master container's laid-out width, so the method needs a completed
        // layout pass; before layout the width is 0.
        params.leftMargin = findViewById(R.id.content_container).getWidth() -
                getSeparatorMarginAdjustment();

        // reduce left margin by width of menu button
        if (viewParent instanceof Toolbar) {
            // Searches the toolbar children from the last one backward and subtracts the minimum
            // width of the first ImageButton found. Example: a master width of 600, an adjustment
            // of 8 and a button minimum of 56 give a margin of 536.
            final Toolbar toolbar = (Toolbar) viewParent;
            final int menuButtonCount = toolbar.getChildCount();
            for (int ii = menuButtonCount - 1; ii >= 0; ii--) {
                View possibleMenuButton = toolbar.getChildAt(ii);
                if (possibleMenuButton instanceof ImageButton) {
                    final int menuButtonWidth = possibleMenuButton.getMinimumWidth();
                    params.leftMargin -= menuButtonWidth;
                    break;
                }
            }
        }
        divider.setLayoutParams(params);
        // The navigation title is capped at the same width so it cannot run past the divider.
        mTitleNavigation.setMaxWidth(params.leftMargin);
    }


    /**
     * Updates the layout of the visible master fragment.
     */
    private void adjustMasterTroughPadding() {

        // Uses the first visible non-document fragment on the back stack; only list and recycler
        // fragments are re-laid out, and other kinds are left as they are.
        Fragment masterFragment = getVisibleNonDocumentFragment();
        if (masterFragment == null) return;
        if (masterFragment instanceof RestartableListFragment)
            ((RestartableListFragment) masterFragment).updateLayout();
        else if (masterFragment instanceof RestartableRecyclerFragment)
            ((RestartableRecyclerFragment) masterFragment).updateLayout();
    }


    /**
     * Sets the three menu items to their initial state, or lets the document fragment set them.
     *
     * @param setAllToDisabled True if entering a list or having problems.
     */
    private void adjustMenuItems(boolean setAllToDisabled) {

        // get the document fragment, if any
        DocumentFragment documentFragment = getVisibleDocumentFragment();

        // if we can't adjust
        if ((documentFragment == null) || setAllToDisabled) {

            // Next and previous are disabled and dimmed; help stays enabled even though its icon
            // is dimmed too.
            if (mMenuItemNext != null) {
                Drawable icon = mMenuItemNext.getIcon();
                if (icon != null) icon.setAlpha(sMenuDisabledAlpha);
                mMenuItemNext.setEnabled(false);
            }
            if (mMenuItemPrevious != null) {
                Drawable icon = mMenuItemPrevious.getIcon();
                if (icon != null) icon.setAlpha(sMenuDisabledAlpha);
                mMenuItemPrevious.setEnabled(false);
            }
            if (mMenuItemHelp != null) {
                Drawable icon = mMenuItemHelp.getIcon();
                if (icon != null) icon.setAlpha(sMenuDisabledAlpha);
                mMenuItemHelp.setEnabled(true);
            }
        } else {
            // With a document available, the fragment decides the next and previous state itself.
            documentFragment.setNextPreviousMenuItemStatus();
        }
    }


    private void applyChosenTheme() {

        // When the application is not a SciApplication, mPreferences keeps whatever it held before
        // and the day theme is used.
        if (getApplication() instanceof SciApplication) {
            mPreferences = SciApplication.getPreferences();
            if (mPreferences.isNightMode()) {
                setTheme(R.style.SciNightTheme);
                return;
            }
        }
        setTheme(R.style.SciTheme);
    }


    private void configureActionBarAndViews(Bundle bundle) {

        // get the action bar and configure it
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Only dual pane gets the custom two-title view and the layout callback that positions
            // its divider.
            if (isDualPane()) {
                // configure action bar
                actionBar.setCustomView(R.layout.action_bar_title);
                actionBar.setDisplayShowCustomEnabled(true);

                // get pointers to title text views in action bar
                mTitleDocument = actionBar.getCustomView().findViewById(R.id.document_title);
                mTitleNavigation = actionBar.getCustomView().findViewById(R.id.navigation_title);
                configureActionBarLayoutCallback(actionBar);
            }
            // These steps run only when an action bar exists; without one, no layout callback,
            // metrics manager or bottom-nav setup happens here.
            configureTitleUpdateLayoutCallback();
            configureActivityViews();
        }

        // set the fragments on the stack depending on whether we saved instance state or not
        if (bundle == null) {
            // A fresh start pushes a books grid with no arguments, tagged as the citation books
            // level; dual pane also opens help in the detail pane.
            pushMasterFragment(new BooksGridFragment(), FRAGMENT_SCI_BOOKS_TAG);
            if (isDualPane()) navigateToHelp(TARGET_HELP_TOP);
        } else {
            // After restore in dual pane, document fragments left on the master stack are moved
            // into the detail pane, and help is loaded if no document ends up there.
            restoreFragmentsFromSavedState(bundle);
            if (isDualPane()) {
                moveTopDocumentFragmentFromMasterToDetail();
                ensureDualPaneDocumentFragmentPresent();
            } else {
                adjustMenuItems(true);
            }
        }
        DocumentFragment documentFragment = getVisibleDocumentFragment();
        // Whatever the path, the menu items are disabled when no document is visible.
        if ((documentFragment == null) || !documentFragment.isVisible()) adjustMenuItems(true);
    }


    /**
     * Adjusts the custom action bar once the detail container has been laid out.
     */
    private void configureActionBarLayoutCallback(final ActionBar actionBar) {

        // set the real callback
        if (mDetailContainer.getViewTreeObserver().isAlive()) {
            // One-shot listener: it runs after the first layout, when container widths are known,
            // then removes itself so later layouts do not call it again.
            mDetailContainer.getViewTreeObserver().
                    addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            adjustCustomActionBarLayout(actionBar);
                            mDetailContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
        }
    }


    private void configureActivityViews() {

        // create the metrics manager
        try {
            // If the constructor throws, the error is reported and the remaining setup (master
            // padding, menu items, bottom nav) is skipped.
            mMetricsManager = new MetricsManager(this);
        } catch (Exception e) {
            AnalyticsManager.report("sci_error", "occmm: " + e);
            return;
        }

        // Single pane only; re-lays out the visible master list.
        if (isSinglePane()) adjustMasterTroughPadding();
        adjustMenuItems(false);
        showBottomNav();
    }


    private void configureFragmentBackStackListener() {

        // The title update is posted to the main looper, so it runs after the back-stack callback
        // returns instead of inside it.
        Handler handler = new Handler(Looper.getMainLooper());
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            handler.post(this::updateNavigationTitle);
        });
    }


    /**
     * Updates the navigation title once the master container has been laid out.
     */
    private void configureTitleUpdateLayoutCallback() {

        final View masterView = findViewById(R.id.content_container);
        // Without a master container, or with a dead tree observer, the initial title waits for
        // the first back-stack change.
        if ((masterView == null) || (!masterView.getViewTreeObserver().isAlive())) return;
        // One-shot, like the action bar callback: sets the title once the master view has been
        // laid out, then unregisters.
        masterView.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        updateNavigationTitle();
                        masterView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }


    private boolean documentFragmentIsNotVisible(final DocumentFragment documentFragment) {

        // Counts as not visible when null, hidden or detached, or when its view has not been
        // created yet.
        return ((documentFragment == null) || (!documentFragment.isVisible()) || (documentFragment.getView() == null));
    }


    private void ensureDualPaneDocumentFragmentPresent() {

        // A pending request stack takes precedence and is cleared once posted; otherwise help is
        // loaded only if no document fragment exists at all.
        if (mRequestBackStackToPost != null) {
            Log.d("SciApplication", "navigating to back stack");
            navigateToDocumentRequestBackStack(mRequestBackStackToPost);
            mRequestBackStackToPost = null;
        } else if (getVisibleDocumentFragment() == null) navigateToHelp(TARGET_HELP_TOP);
    }


    /**
     * Return true if need to switch to the download activity.
     */
    private boolean ensureFilesDownloaded() {

        // Starts the download activity in a new task placed over the home screen and finishes this
        // activity, so onCreate must stop at once.
        if (!DownloadWorker.downloadedFilesComplete(getApplication())) {
            Intent intent = new Intent(this, DownloadActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivity(intent);
            finish();
            return true;
        }
        return false;
    }


    private int getSeparatorMarginAdjustment() {

        // Read from resources on first use and cached; a resource value of 0 or less is simply
        // read again on each call.
        if (mSeparatorMarginAdjustment <= 0)
            mSeparatorMarginAdjustment = getResources().getDimensionPixelSize(R.dimen.separatorMarginAdjustment);
        return mSeparatorMarginAdjustment;
    }


    private String getTopFragmentTag() {

        FragmentManager fm = getSupportFragmentManager();
        // Requires a non-empty back stack. The back handler calls this only after popping from two
        // or more entries, so at least one remains.
        FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
        return entry.getName();
    }


    /**
     * Gets the document fragment, if any, first by tag and then by the detail container.
     *
     * @return The document fragment, if any.
     */
    private DocumentFragment getVisibleDocumentFragment() {

        // first try to find the document fragment by tag
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_DOCUMENT_TAG);

        // not being found by tag, try finding it by the containers id
        if (fragment == null) fragment = getSupportFragmentManager().findFragmentById(R.id.detail_container);

        // if found and it's a document fragment, return it
        return (fragment instanceof DocumentFragment) ? (DocumentFragment) fragment : null;
    }


    private Fragment getVisibleNonDocumentFragment() {

        FragmentManager fm = getSupportFragmentManager();
        // Scans from the oldest entry upward and returns the first fragment that is found, visible
        // and not a document; entries without a name are skipped.
        for (int ii = 0, lenII = fm.getBackStackEntryCount(); ii < lenII; ii++) {
            String name = fm.getBackStackEntryAt(ii).getName();
            if (name == null) continue;
            Fragment f = fm.findFragmentByTag(name);
            if ((f == null) || !f.isVisible() || (f instanceof DocumentFragment)) continue;
            return f;
        }
        return null;
    }


    private boolean isLastFragmentOnStack() {

        // One entry or fewer means back would leave the master container empty.
        return getSupportFragmentManager().getBackStackEntryCount() <= 1;
    }


    private void loadDocumentForArguments(Bundle args) {

        Fragment fragment = new DocumentFragment();
        fragment.setArguments(args);
        // Single pane replaces the master content and records a back-stack entry named by the
        // document tag; dual pane replaces the detail pane with no entry, so back never pops
        // documents out of the detail pane.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction().
                replace(isSinglePane() ? R.id.content_container : R.id.detail_container, fragment, FRAGMENT_DOCUMENT_TAG).
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (isSinglePane()) fragmentTransaction.addToBackStack(FRAGMENT_DOCUMENT_TAG);
        fragmentTransaction.commit();
    }


    private void loadDocumentRequest(DocumentRequest request) {

        DocumentFragment detailDocumentFragment = getVisibleDocumentFragment();
        if (documentFragmentIsNotVisible(detailDocumentFragment)) {
            // Removes a hidden or viewless document fragment first, so at most one fragment
            // carries the document tag when the new one is added.
            removeExistingDocumentFragment();
            Bundle args = new Bundle();
            args.putParcelable("request", request);
            loadDocumentForArguments(args);
        } else detailDocumentFragment.loadRequest(request, false);
    }


    private void moveTopDocumentFragmentFromMasterToDetail() {

        // Runs pending transactions so findFragmentById sees the real top of the master container.
        getSupportFragmentManager().executePendingTransactions();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_container);
        if (!(fragment instanceof DocumentFragment)) return;
        // Pops the document off the master stack, re-posts its request stack into the detail pane,
        // then recurses until the top is not a document. Example: two stacked documents mean two
        // pops and two loads.
        getSupportFragmentManager().popBackStackImmediate();
        RequestBackStack requestBackStack = getRequestBackStack((DocumentFragment) fragment);
        if (requestBackStack != null) navigateToDocumentRequestBackStack(requestBackStack);
        moveTopDocumentFragmentFromMasterToDetail();
    }


    private static RequestBackStack getRequestBackStack(DocumentFragment documentFragment) {

        // Prefers the fragment's live request stack, then a stack saved in its arguments, then a
        // single saved request wrapped in a new stack; returns null when none exists.
        RequestBackStack requestBackStack = documentFragment.getRequestBackStack();
        if (requestBackStack == null) {
            Bundle args = documentFragment.getArguments();
            if (args != null) {
                requestBackStack = BundleCompat.getParcelable(args, "requestBackStack", RequestBackStack.class);
                if (requestBackStack == null) {
                    DocumentRequest documentRequest = BundleCompat.getParcelable(args, "request", DocumentRequest.class);
                    if (documentRequest != null) requestBackStack = new RequestBackStack(documentRequest);
                }
            }
        }
        return requestBackStack;
    }


    private void navigateUp() {

        Fragment restartableFragment = getSupportFragmentManager().
                findFragmentById(R.id.content_container);
        // Only restartable fragments know their parent; for any other fragment, or an empty
        // container, up does nothing.
        if ((restartableFragment != null) && (restartableFragment instanceof RestartableFragment))
            ((RestartableFragment) restartableFragment).navigateToParent();
    }


    private void navigationItemSelected(int selectedItemId) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Index tab: push the citation books grid if it is absent, pop back to it if it exists but
        // is hidden, and do nothing if it is already visible.
        if (selectedItemId == R.id.bottom_nav_index) {
            BooksGridFragment result = (BooksGridFragment) fragmentManager.findFragmentByTag(FRAGMENT_SCI_BOOKS_TAG);
            if (result == null) navigateToBookGrid(true, NAVIGATE_FORWARD);
            else if (!result.isVisible()) {
                popToParent(FRAGMENT_SCI_BOOKS_TAG);
            }
        } else if (selectedItemId == R.id.bottom_nav_contents) {
            // Contents tab follows the same three cases for the table of contents.
            TableOfContentsFragment result = (TableOfContentsFragment) fragmentManager.findFragmentByTag(FRAGMENT_TABLE_OF_CONTENTS_TAG);
            if (result == null) {
                navigateToTableOfContents();
            } else if (!result.isVisible()) {
                popToParent(FRAGMENT_TABLE_OF_CONTENTS_TAG);
            }
        } else if (selectedItemId == R.id.bottom_nav_search) {
            SearchFragment result = (SearchFragment) fragmentManager.findFragmentByTag(FRAGMENT_SEARCH_TAG);
            // Search tab pops to an existing search level, or pushes a new search fragment when
            // none exists.
            navigateToSearch((result != null));
        }
    }


    /**
     * Pops stack back to the level specified. Finds first occurrence from the top of the stack.
     */
    private void popToParent(final String backStackLevel) {

        // Flags of 0 pop down to the most recent entry with this name and keep that entry on top.
        getSupportFragmentManager().popBackStack(backStackLevel, 0);
    }


    /**
     * Pushes the specified fragment into the master (or single pane) area. This is for navigation
     * forward and backward. Pushes onto the backstack with an open transition.
     *
     * @param fragment The fragment to push.
     * @param backStackLevel The backstack level in the fragment manager where this fragment goes.
     */
    private void pushMasterFragment(final Fragment fragment, final String backStackLevel) {

        // A commit after the state has been saved throws IllegalStateException; it is reported and
        // the navigation is dropped.
        try {
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.content_container, fragment, backStackLevel).
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                    addToBackStack(backStackLevel).commit();
        } catch (IllegalStateException ise) {
            AnalyticsManager.report("sci_error", "illegal state pmf");
        }
    }


    /**
     * Removes an existing document fragment.
     */
    private void removeExistingDocumentFragment() {

        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_DOCUMENT_TAG);
        // The removal commits asynchronously, queued before the replace that
        // loadDocumentForArguments commits next.
        if (oldFragment != null)
            getSupportFragmentManager().beginTransaction().remove(oldFragment).commit();
    }


    /**
     * Gets the fragments saved before save instance state was called.
     *
     * @param savedInstanceState The saved state. Must not be null.
     */
    private void restoreFragmentsFromSavedState(Bundle savedInstanceState) {

        FragmentManager fm = getSupportFragmentManager();
        // getFragment is called only to check that each saved fragment can be restored; one that
        // cannot throws IllegalStateException and is skipped.
        for (String tag : FRAGMENT_TAGS) {
            try {
                if (fm.getFragment(savedInstanceState, tag) != null)
                    Log.d("SciApplication", "Got fragment for tag " + tag);
            } catch (IllegalStateException e) {
                // fragment for this tag can't be restored; skip it
            }
        }
    }


    private void setNavigationTitle(Spanned title) {

        // toString drops any spans, and the plain text is parsed as HTML again before display.
        Spanned spanned = StringUtil.fromHtml(title.toString());
        updateTitleField(mTitleNavigation, spanned);
    }


    /**
     * Uses the short title if present, unless the category flag resource is positive,
     * in which case the given title is used.
     */
    private Spanned shortTitleIfNeeded(Spanned title, Spanned shortTitle) {

        // Returns the second parameter when it is non-null and categoryFlag is zero or less, or
        // when resources are unavailable; otherwise the first. Example: with the flag at 1, the
        // first parameter is always returned.
        if (shortTitle != null) {
            Resources res = getResources();
            if ((res == null) || (res.getInteger(R.integer.categoryFlag) <= 0)) return shortTitle;
        }
        return title;
    }


    /**
     * Displays the help file the first time the app is run or if the app has been upgraded.
     */
    private void showHelpIfFirstTime() {

        if (getApplication() instanceof SciApplication) {
            mPreferences = SciApplication.getPreferences();
            String currentVersion = PackageManagerHelper.getAppVersionName(getApplicationContext());
            // Compares the stored viewed version with the installed version name, ignoring case;
            // on a mismatch the new version is saved before navigating, so help appears once per
            // version.
            if (!mPreferences.getViewedAppVersion().equalsIgnoreCase(currentVersion)) {
                mPreferences.setViewedAppVersion(currentVersion);
                mPreferences.saveAll();
                // Dual pane skips the push here.
                if (!isDualPane()) navigateToHelp(TARGET_HELP_TOP);
            }
        }
    }


    /**
     * Updates the navigation title and up button from the fragment in the master container.
     */
    private void updateNavigationTitle() {

        // get a handle on the fragment
        Fragment restartableFragment = getSupportFragmentManager().findFragmentById(R.id.content_container);
        // Defaults when the master top is not restartable: no up arrow and the app's short name as
        // the title.
        boolean hasParent = false;
        Spanned navigationTitle = null;
        if ((restartableFragment != null) && (restartableFragment instanceof RestartableFragment)) {
            RestartableFragment fragment = (RestartableFragment) restartableFragment;
            hasParent = fragment.hasParent();
            navigationTitle = StringUtil.fromHtml(fragment.getTitle());
            // A document sitting in the master container may swap its title for the request's
            // short title, following shortTitleIfNeeded's rule.
            if (restartableFragment instanceof DocumentFragment) {
                DocumentRequest request = ((DocumentFragment) restartableFragment).getRequest();
                if (request != null)
                    navigationTitle = shortTitleIfNeeded(navigationTitle, new SpannedString(request.getShortTitle()));
            }
        } else navigationTitle = new SpannedString(getString(R.string.app_short_name));

        // configure custom action bar, if any
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow shows only when the master fragment reports a parent; the divider is
            // realigned on every update.
            actionBar.setDisplayHomeAsUpEnabled(hasParent);
            adjustCustomActionBarLayout(actionBar);
        }

        // always set the navigation title whether two-pane or not
        setNavigationTitle(navigationTitle);

        // make sure the action bar gets the title
        if (actionBar != null) actionBar.setTitle(navigationTitle);
    }


    /**
     * Updates a text view with a title, or when the text view isn't present,
     * sets the activity and action bar title instead.
     *
     * @param textView The text view to update.
     * @param title    The title.
     */
    private void updateTitleField(TextView textView, Spanned title) {

        // use the text view if present
        if (textView != null) textView.setText(title);
        else {
            // if not, use the action bar itself
            setTitle(title);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.setTitle(title);
        }
    }


    private void clearBottomNavListeners() {

        // Listeners are cleared so that the programmatic tab selection below does not trigger
        // navigation.
        mBottomNavigationView.setOnItemReselectedListener(null);
        mBottomNavigationView.setOnItemSelectedListener(null);
    }


    private void configureBottomNav() {

        mBottomNavigationView = findViewById(R.id.bottom_navigation);
        // Reselection is routed to the same handler, so tapping the current tab still pops back to
        // that section's root level.
        mBottomNavigationView.setOnItemReselectedListener((item) -> {
            navigationItemSelected(item.getItemId());
        });
        mBottomNavigationView.setOnItemSelectedListener(item -> {
            navigationItemSelected(item.getItemId());
            return true;
        });
    }


    private void selectBottomNavTabForCurrentFragment() {

        clearBottomNavListeners();
        // Maps the top entry to a tab: search to search, the four citation levels to index, and
        // any other tag, including documents, to contents.
        String topFragmentTag = getTopFragmentTag();
        if (topFragmentTag != null) {
            switch (topFragmentTag) {
                case FRAGMENT_SEARCH_TAG: {
                    mBottomNavigationView.setSelectedItemId(R.id.bottom_nav_search);
                    break;
                }
                case FRAGMENT_SCI_BOOKS_TAG:
                case FRAGMENT_SCI_CHAPTERS_TAG:
                case FRAGMENT_SCI_LIST_TAG:
                case FRAGMENT_SCI_VERSES_TAG: {
                    mBottomNavigationView.setSelectedItemId(R.id.bottom_nav_index);
                    break;
                }
                default: {
                    mBottomNavigationView.setSelectedItemId(R.id.bottom_nav_contents);
                }
            }
        }
        // Listeners are restored only after the tab is set, and the bar is shown again.
        setBottomNavListeners();
        showBottomNav();
    }


    private void setBottomNavListeners() {

        // Same wiring as configureBottomNav, so the restored behavior matches the original.
        mBottomNavigationView.setOnItemReselectedListener(item -> {
            navigationItemSelected(item.getItemId());
        });
        mBottomNavigationView.setOnItemSelectedListener(item -> {
            navigationItemSelected(item.getItemId());
            return true;
        });
    }


    private void showBottomNav() {

        FrameLayout contentContainer = findViewById(R.id.content_container);
        ImageView topShadow = findViewById(R.id.top_shadow);
        // Acts only when the content container, the shadow and the bar all exist; otherwise
        // nothing changes.
        if ((contentContainer == null) || (topShadow == null) || (mBottomNavigationView == null)) return;
        topShadow.setVisibility(View.VISIBLE);
        mBottomNavigationView.setVisibility(View.VISIBLE);
    }
}
