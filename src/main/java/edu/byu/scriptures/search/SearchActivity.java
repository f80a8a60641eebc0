/*
 * Runs a search from a search intent against a remote service on a background thread, then lists
 * the results in rows that render HTML; tapping a row opens the matching document in
 * CitationDocumentActivity along with any highlight terms. handleIntent resets the screen and
 * calls performSearch, which cleans up the query, fetches and parses JSON into shared fields
 * (cursor, count, summary, highlights) while holding mSearchLock, then posts reportResults to the
 * UI thread through mHandler. The mSearchId sequence number lets only the newest search write and
 * report results.
 */
package edu.byu.scriptures.search;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import edu.byu.scriptures.R;
import edu.byu.scriptures.app.OptionMenuHandler;
import edu.byu.scriptures.app.SciApplication;
import edu.byu.scriptures.citations.CitationDocumentActivity;
import edu.byu.scriptures.util.ActivityParameter;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.HttpHandler;
import edu.byu.scriptures.util.NavigationBarHandler;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that performs the search, and shows a list of the results.
 * Clicking on a result will cause the matching document to be displayed
 * in the CitationDocument activity.
 */
public class SearchActivity extends ListActivity {
	
	/**
	 * Created in onCreateOptionsMenu, or lazily in onActivityResult if that runs first;
	 * onMenuItemSelected assumes it already exists.
	 */
	private OptionMenuHandler mOptionMenuHandler;
	private boolean mNightMode;
	private int mResultCount;
	/**
	 * Holds "highlight=" followed by space-separated terms, or null when the summary has no bold
	 * terms; passed to the document screen.
	 */
	private String mHighlights;
	private String mResultSummary;
	/**
	 * Set only on the failure paths, and shown only when mCanSearch is false.
	 */
	private String mResultMessage;
	/**
	 * False after a missing network or any exception; reportResults uses it to decide whether to
	 * show the failure message.
	 */
	private boolean mCanSearch;
	/**
	 * Columns are _id, title, context and talkId; null after a failed search.
	 */
	private MatrixCursor mResultsCursor;
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * runnables posted from the search thread run there.
	 */
	private final Handler mHandler = new Handler();
	private final Object mSearchLock = new Object();
	/**
	 * Incremented on the calling thread for each new search; volatile so that search threads and
	 * posted runnables see the latest value.
	 */
	private volatile int mSearchId;
	
	/**
	 * Only ACTION_SEARCH is handled; any other intent leaves the screen unchanged.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// Clears the previous results while the new search runs.
			setListAdapter(null);
			((TextView) findViewById(R.id.searchSummary)).setText(R.string.search_searching1);
			TextView searching = (TextView) findViewById(R.id.searching);
            searching.setText(R.string.search_searching);
            searching.setVisibility(View.VISIBLE);
            findViewById(R.id.searchProgressInd).setVisibility(View.VISIBLE);
            String query = intent.getStringExtra(SearchManager.QUERY);
            performSearch(query);
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (mOptionMenuHandler == null)
	        mOptionMenuHandler = new OptionMenuHandler(getString(R.string.search_results), mNightMode);
	    mOptionMenuHandler.onActivityResult(requestCode, resultCode, data, this);
	}
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {	
        super.onCreate(savedInstanceState);
        SciApplication app = (SciApplication) getApplication();
        // Read only once at creation, so changing the preference later does not restyle this
        // instance.
        mNightMode = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("night_mode", false);
        AnalyticsManager.getInstance().report(app, "sci_search", "");
        setContentView(R.layout.search_activity);
        TextView title = (TextView) findViewById(R.id.navTitle);
        title.setText(R.string.search_results);
        
        // Configure the back button
        RelativeLayout navBar = (RelativeLayout) findViewById(R.id.navBarGroup);
        Button backButton = (Button) findViewById(R.id.backButton);
        // "pb" is the back-button label from the previous screen; onListItemClick passes this
        // screen's title to the next one under the same key.
        String backButtonText = ActivityParameter.getString(this, savedInstanceState, "pb");
		if (backButtonText != null) {
		    backButton.setText(backButtonText);
		} else {
		    backButton.setText(getString(R.string.back_default));
		}
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		if (mNightMode) {
    		navBar.setBackgroundResource(R.drawable.top_menu_background_nm);
    		backButton.setBackgroundResource(R.drawable.back_button_nm_9);
    		TextView searchingText = (TextView) findViewById(R.id.searching);
    		// Opaque black background with light grey text for night mode.
    		searchingText.setBackgroundColor(0xff000000);
    		searchingText.setTextColor(0xffcccccc);
    	} else {
    		navBar.setBackgroundResource(R.drawable.top_menu_background);
    		backButton.setBackgroundResource(R.drawable.back_button_9);
    	}
    	NavigationBarHandler.adjustNavBar(this);
    	// The launching intent starts the first search; later queries arrive through onNewIntent.
    	handleIntent(getIntent());
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Builds a new handler each time the menu is created, replacing any one built in
    	// onActivityResult.
    	mOptionMenuHandler = new OptionMenuHandler(getString(R.string.search_results), mNightMode);
		return mOptionMenuHandler.onCreateOptionsMenu(menu, this);
    }
	
	@Override
	protected void onListItemClick(ListView list, View v, int position, long id) {
		super.onListItemClick(list, v, position, id);
			// List positions match cursor rows because the adapter is built from this cursor in
			// row order.
			mResultsCursor.moveToPosition(position);
			Integer talkId = 0;
			String targetId = mResultsCursor.getString(3);
			// A "T:" id is offset, so "T:15" becomes 270015; any other id is read as an int from
			// column 3.
			if (targetId.startsWith("T:")) {
				talkId = 270000 + Integer.parseInt(targetId.substring(2));
			} else {
				talkId = mResultsCursor.getInt(3);
			}
			Intent intent = new Intent(this, CitationDocumentActivity.class);
			intent.putExtra("cda_tid", talkId);
			if (mHighlights != null && !mHighlights.equals("")) intent.putExtra("cda_high", mHighlights);
			intent.putExtra("pb", getString(R.string.search_results));
			startActivity(intent);
    }
	
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	// Gives the handler the first chance, and falls back to the default behaviour when it does
    	// not consume the item.
    	return mOptionMenuHandler.onMenuItemSelected(this, featureId, item) ? true : super.onMenuItemSelected(featureId, item);
    }
	
	@Override
    protected void onNewIntent(Intent intent) {
        // Updates the stored intent so that getIntent returns the latest query.
        setIntent(intent);
        handleIntent(intent);
    }
    
    /** Called when the activity is visible */
	@Override
    protected void onStart() {
        super.onStart();
        // Starts an analytics session while the activity is visible; onStop ends it.
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this); 
    }
    
    private void performSearch(final String query) {
    	// Pre-increments, then captures the value; for example, two quick searches get ids 1 and
    	// 2, and if thread 1 takes the lock after search 2 has begun, it returns without doing any
    	// work.
    	final int searchId = ++mSearchId;
    	new Thread() {
    		public void run() {
    			synchronized (mSearchLock) {
    			// A newer search has started; leave the shared result fields to it.
    			if (searchId != mSearchId) return;
    			// Strip accents so the search service matches plain ASCII text
    			String searchQuery = query.replace("Å", "A").replace("à", "a").replace("á", "a");
    			searchQuery = searchQuery.replace("ã", "a").replace("ä", "a").replace("â", "a");
    			searchQuery = searchQuery.replace("ā", "a").replace("æ", "ae").replace("ç", "c");
    			searchQuery = searchQuery.replace("è", "e").replace("é", "e").replace("ë", "e");
    			searchQuery = searchQuery.replace("í", "i").replace("ï", "i").replace("ñ", "n");
    			searchQuery = searchQuery.replace("ó", "o").replace("ô", "o").replace("õ", "o");
    			searchQuery = searchQuery.replace("ö", "o").replace("ø", "o").replace("ú", "u");
    			// Besides accents, "½" becomes "1/2" and the curly apostrophe becomes a straight
    			// one.
    			searchQuery = searchQuery.replace("ü", "u").replace("½", "1/2").replace("’", "'");
    			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    			NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
    			// With no usable connection, no request is made and the else branch reports a
    			// network message.
    			if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
    				mCanSearch = true;
    				// A new cursor for each search, so the cursor held by the previous adapter is
    				// left untouched.
    				mResultsCursor = new MatrixCursor(new String[]{"_id", "title", "context", "talkId"});
    				try {
    					// Asks for only the first page of at most 250 results.
    					String urlToLoad = "https://search-service.example/search.php?corpus=mtalks&offset=0&maxResults=250&query=";
    					urlToLoad += URLEncoder.encode(searchQuery, HttpHandler.DEFAULT_ENCODING);
    					// If the request or JSON parsing fails, including a missing key, the
    					// exception goes to the catch below.
    					String resultJsonStr = HttpHandler.getContentOrError(urlToLoad);
    					Log.d("SearchActivity", "JSON <" + resultJsonStr + ">");
    					JSONObject json = new JSONObject(resultJsonStr);
    					mResultCount = json.getInt("resultCount");
    					// For example, 0 gives summary0, 1 gives summary1, and 12 gives "12 "
    					// followed by summary2.
    					if (mResultCount < 1) {
        					mResultSummary = getString(R.string.search_summary0);
        				} else if (mResultCount == 1) {
        					mResultSummary = getString(R.string.search_summary1);
        				} else {
        					mResultSummary = mResultCount + " " + getString(R.string.search_summary2);
        				}
    					// The description is added in brackets; its bold tags feed the highlight
    					// regex below and are rendered by Html.fromHtml.
    					mResultSummary += " [" + json.getString("resultDescription") + "]";
    					JSONArray jsonList = json.getJSONArray("resultList");
    					mHighlights = null;
    					// Captures the plain text between an opening b tag and its closing tag.
    					Pattern p =  Pattern.compile("<b[^>]*>([^<]*)<\\/b>", Pattern.CASE_INSENSITIVE);
    					Matcher m = p.matcher(mResultSummary);
    					while (m.find() == true){
    						if (mHighlights == null) {
    							mHighlights = "highlight=";
    						} else {
    							mHighlights += " ";
    						}
    						// For example, a summary holding "<b>faith</b> and <b>good works</b>"
    						// yields "highlight=faith good:works".
    						mHighlights += m.group(1).replaceAll("<\\/b>", "").replaceAll("<b [^>]*>", "").replaceAll(" ", ":");
    					}
    					for (int i = 0; i < jsonList.length(); i++) {
    						JSONObject searchResult = jsonList.getJSONObject(i);
    						String corpus = searchResult.getString("corpus");
    						String id = searchResult.getString("id");
    						// Results in corpus T store "T:" plus params, which onListItemClick
    						// then offsets.
    						if (corpus.equalsIgnoreCase("T")) {
    							id = "T:" + searchResult.getString("params");
    						}
    						// _id is the row index, and every column is stored as a string;
    						// onListItemClick reads column 3.
    						mResultsCursor.addRow(new String[]{i + "", searchResult.getString("title"), searchResult.getString("context"), id});
    					}
    				} catch (Exception e) {
    					mCanSearch = false;
		                mResultCount = 0;
		                mResultsCursor = null;
		                mResultSummary = getString(R.string.search_unable);
		                mResultMessage = "<b>" + mResultSummary + "</b> ";
		                mResultMessage += getString(R.string.search_unable_exception) + e.getMessage();
    				}
    			} else {
    				mCanSearch = false;
	                mResultCount = 0;
	                mResultsCursor = null;
	                mResultSummary = getString(R.string.search_unable);
	                mResultMessage = "<b>" + mResultSummary + "</b> ";
	                mResultMessage += getString(R.string.search_unable_network);
    			}
    			// Views may be touched only on the UI thread; the id check skips reporting when a
    			// newer search started while this one was running.
    			mHandler.post(new Runnable() {
    				public void run() {
    					if (searchId == mSearchId) reportResults();
    				}
    			});
    			}
    		}
    	}.start();
    }
    
    /**
     * Runs on the UI thread through mHandler and reads the fields written by the latest search.
     */
    public void reportResults() {
    	TextView searchingText = (TextView) findViewById(R.id.searching);
    	searchingText.setVisibility(View.GONE);
    	ProgressBar progress = (ProgressBar) findViewById(R.id.searchProgressInd);
    	progress.setVisibility(View.GONE);
    	TextView summary = (TextView) findViewById(R.id.searchSummary);
    	summary.setText(Html.fromHtml(mResultSummary));
    	// A successful search with zero results shows only the summary, with no error message.
    	if (mResultCount > 0) {
	        HtmlCursorAdapter resultsListAdapter = new HtmlCursorAdapter(this, 
	                android.R.layout.two_line_list_item, mResultsCursor,
	                new String[]{"title", "context"}, new int[]{android.R.id.text1, android.R.id.text2});
	        setListAdapter(resultsListAdapter);
    	} else {
    		setListAdapter(null);
    		if (!mCanSearch) {
    			searchingText.setText(Html.fromHtml(mResultMessage));
    			searchingText.setVisibility(View.VISIBLE);
    		}
    	}
    }
    
    /**
     * Renders the title and context columns as HTML, because the service returns them with markup.
     */
    private class HtmlCursorAdapter extends SimpleCursorAdapter {
		public HtmlCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// A null view falls through to the default binding.
			if (view != null) {
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				TextView text2 = (TextView) view.findViewById(android.R.id.text2);
				if (text1 != null) {
					// Columns 1 and 2 are the title and context of the results cursor.
					text1.setText(Html.fromHtml(cursor.getString(1)), TextView.BufferType.SPANNABLE);
				}
				if (text2 != null) {
					text2.setText(Html.fromHtml(cursor.getString(2)), TextView.BufferType.SPANNABLE);
				}
			} else {
				super.bindView(view, context, cursor);
			}
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Horizontal padding of 5 pixels is set once when a row is created; bindView then
			// reuses the row.
			View view = super.newView(context, cursor, parent);
			TextView text1 = (TextView) view.findViewById(android.R.id.text1);
			TextView text2 = (TextView) view.findViewById(android.R.id.text2);
			if (text1 != null) {
				text1.setPadding(5, 0, 5, 0);
			}
			if (text2 != null) {
				text2.setPadding(5, 0, 5, 0);
			}
			return view;
		}
    }
}
