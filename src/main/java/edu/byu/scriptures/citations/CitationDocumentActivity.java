package edu.byu.scriptures.citations;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import edu.byu.scriptures.R;
import edu.byu.scriptures.RestartableActivity;
import edu.byu.scriptures.app.OptionMenuHandler;
import edu.byu.scriptures.app.SciApplication;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.ActivityParameter;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.DensityHandler;
import edu.byu.scriptures.util.HttpHandler;
import edu.byu.scriptures.util.NavigationBarHandler;
import edu.byu.scriptures.util.ScriptureRenderer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles the display of the document from the citation list, using a WebView.
 * This Activity is created so as to allow the status of the citation index to
 * remain available to the user when he/she moves between the citation list and
 * the document it is in.
 * 
 */
public class CitationDocumentActivity extends Activity implements RestartableActivity {
	
	private static final String COPY_HTML = "COPYHTML"; // prompt message for copy function
	public static final String PARAM_CID = "cda_cid";
	public static final String PARAM_HIGHLIGHT = "cda_high";
	public static final String PARAM_JDPAGE = "cda_jdpg";
	public static final String PARAM_OFFSET = "cda_off";
	public static final String PARAM_TALKID = "cda_tid";
	public static final String PARAM_URL = "cda_url"; // url to be displayed
	private static final int OFFSET_SCALE = 10000; // used to compute offset to a scroll Y
	public static final String URL_BASE = "http://citation-index.example/";
	public static final String URL_SCRIPTURE = URL_BASE + "getscrip.php?"; 
	public static final String URL_SEARCH = URL_BASE + "search.php?corpus=mtalks&offset=0&maxResults=250&query=";
	public static final String URL_TALK1 = URL_BASE + "gt5.php?ID=";
	public static final String URL_TALK2 = "&CID=";
	
	private int mCid; // citation id to jump to on teh page
	private SciApplication mApp;
	private String mBackName; // store the name of the origin for back button
	private DensityHandler mDensityHandler; // handles consistent interpretation of pixel units
	private String mHighlights; // words to highlight (in url format)
	private boolean mNightMode; // set if night mode
	private int mOffset; // offset to scroll to
	private OptionMenuHandler mOptionMenuHandler; // handles the menu for the activity
	private int mTalkId; // id of talk to jump to
	private String mTargetId; // id to jump to in target WebPage
	private String mUrl; // indicates the url of the document to be displayed
	private WebView mWebview;
	
	// allows the Javascript to copy talk text to the clipboard
	private class CopyTextHandler {
        public void copyHtml(String html)
        {
            ClipboardManager clipMan = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            // The first replace turns tags into spaces, the second turns &nbsp; entities into
            // spaces, and the last collapses runs of two or more whitespace characters into one
            // space.
            clipMan.setText(html.replaceAll("[<][/a-zA-Z][^>]*[>]"," ")
            					.replaceAll("[&]nbsp[;]"," ")
            					.replaceAll("\\s\\s\\s*", " ")); 
            Toast.makeText(CitationDocumentActivity.this, "Copied talk text to clipboard", Toast.LENGTH_LONG).show();
        }
    }
	
	// call function to copy the text of a talk
	public void copyTalkText() {
		// The WebChromeClient intercepts a prompt tagged COPY_HTML (see onJsPrompt) and receives
		// the page HTML as its default value. If the document has no body, the html element is
		// used instead.
		mWebview.loadUrl("javascript:prompt('" + COPY_HTML + "', (document.getElementsByTagName('body')).length > 0 ? "
					+ "document.getElementsByTagName('body')[0].innerHTML : "
					+ "document.getElementsByTagName('html')[0].innerHTML);"); 
	}
	
	/**
	 * @return name of Activity to return to
	 */
	public String getBackName() {
		return mBackName;
	}
	
	/**
	 * @return current offset (for storage on return to list), scale [0:10000]
	 */
	public int getCurrentOffset() {
		// Returns 0 before any content is measured, which also keeps the divisor from being zero.
		// For example, scrollY 300 over a scaled height of 1200 gives 10000*300/1200 = 2500, a
		// quarter of the way down.
		return (mWebview.getContentHeight() <= 0 ? 0 : (OFFSET_SCALE
				* mWebview.getScrollY() / mDensityHandler.scaleMetric(mWebview
				.getContentHeight())));
	}
	
	public int getTalkId() {
		return mTalkId;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// pass the activity result to the handler for the option menu
		if (mOptionMenuHandler == null)
			mOptionMenuHandler = new OptionMenuHandler(mBackName, mNightMode, true);
		mOptionMenuHandler.onActivityResult(requestCode, responseCode, intent, this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		mApp = (SciApplication)this.getApplication();
		
		mBackName = this.getString(R.string.back_document);
		mTargetId = null; // unless set below
		
		// check for night mode
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this.getBaseContext());
		mNightMode = pref.getBoolean("night_mode", false);
		
		// read command line parameters
		mCid = ActivityParameter.getInt(this, savedInstanceState, PARAM_CID);
		mTalkId = ActivityParameter.getInt(this, savedInstanceState, PARAM_TALKID);
		mHighlights = ActivityParameter.getString(this, savedInstanceState, PARAM_HIGHLIGHT);
		mUrl = ActivityParameter.getString(this, savedInstanceState, PARAM_URL);
		String offsetParam = ActivityParameter.getString(this, savedInstanceState, PARAM_OFFSET);
		int jdPage = ActivityParameter.getInt(this, savedInstanceState, PARAM_JDPAGE);
		mOffset = 0;
		if (offsetParam != null) {
			try {
				// A malformed offset is ignored, leaving the offset at 0 (no scroll offset).
				mOffset = Integer.valueOf(offsetParam);
			} catch (NumberFormatException ex) {
				;
			}
		}
		
		// use the given url, or else go directly
		// to the talk URL
		String urlToLoad;
		// An empty or missing URL means the document is a talk identified by mTalkId.
		if (mUrl != null && mUrl.length() > 0)
			urlToLoad = mUrl;
		else
			urlToLoad = talkUrl(jdPage);
		
		AnalyticsManager.getInstance().report(mApp, "sci_document", urlToLoad);
		
		// display the document in the WebView
		this.setContentView(R.layout.citation_document_view);
		requestLoad(urlToLoad);
    	
    	// This is assigned after requestLoad starts the load. It relies on the page-finished
    	// callbacks running later on this thread.
    	mDensityHandler = DensityHandler.getDensityHandler(this);
		
		// Handle back button click by ending activity
    	Button backButton = (Button)this.findViewById(R.id.backButton);
    	String backParam = ActivityParameter.getString(this, savedInstanceState, "pb");
    	if (backParam != null) {
			backButton.setText(backParam);
		}
		backButton.setOnClickListener(new View.OnClickListener() {
			 @Override
			public void onClick(View v) {
				 finish();
			 }
		});
		
		// Adjust navigation menu so that title
    	// just fits into the space available,
    	// depending on the size of the device
		NavigationBarHandler.adjustNavBar(this);
		
		// determine the talk's title for the bar, 
		// and add to History for the Talk page
		if (mUrl == null || mUrl.length() <= 0) {
			String title = "Talk/Discourse";
			String description = null;
			ContentResolver provider = this.getContentResolver();
			Uri contentUriBase = CitationsProvider.CONTENT_URI;
			Uri historyUri = Uri.withAppendedPath(contentUriBase,
					"talk_history");
	    	String[] whereParams = new String[] {
	    		"" + mTalkId
	    	};
			Cursor cursor = provider.query(historyUri, 
					new String[] {"Label", "Description", "Abbr"}, 
					"", whereParams, null);
			if (cursor.moveToFirst()) {
				title = cursor.getString(cursor.getColumnIndexOrThrow("Label"));
				description = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
				mBackName = cursor.getString(cursor.getColumnIndexOrThrow("Abbr"));
			}
			cursor.close();
			CitationsProvider.addToHistory(provider, mTalkId, "T", title, description);
		}
		TextView navTitle = (TextView)this.findViewById(R.id.navTitle);
		// This shows mBackName, which the history lookup or a local scripture render may have
		// replaced.
		navTitle.setText(mBackName);
		
    }
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The menu handler is created only here. onActivityResult and onMenuItemSelected assume
    	// the menu has already been built.
    	mOptionMenuHandler = new OptionMenuHandler(mBackName, mNightMode, true);
        return mOptionMenuHandler.onCreateOptionsMenu(menu, this);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item){
    	if (mOptionMenuHandler.onMenuItemSelected(this, featureId, item)) {
    		return true;
    	}
    	return super.onMenuItemSelected(featureId, item);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// reload the document if the night mode has changed
    	SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this.getBaseContext());
		boolean nightMode = pref.getBoolean("night_mode", false);
		if (nightMode != mNightMode) {
			mNightMode = nightMode;
			// reload the existing document in night mode
			requestLoad((mUrl != null && mUrl.length() > 0) ? mUrl : null); 
			if (mOptionMenuHandler != null) {
				mOptionMenuHandler.setNightMode(mNightMode);
			}
    	}	
    }
    
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // don't save WebView.  Just save the ids needed to reload it
        outState.putInt(PARAM_CID, mCid);
        outState.putInt(PARAM_TALKID, mTalkId);
    }
    
	@Override
    protected void onStart() {
    	super.onStart();
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
	@Override
    protected void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }

	/**
     * Class to handle Web client.  This class
     * replaces the WebViewClient in order to prevent
     * the Android browser from being started.
     *
     */
    final class MyWebViewClient extends WebViewClient {
    	
    	/**
    	 * Scroll to location specified by the URL id value
    	 * using JavaScript.
    	 */
    	public void scrollViaJavaScript() {
    		
    		// hide the progress bar
    		findViewById(R.id.loadProgress).setVisibility(View.GONE);
    		findViewById(R.id.loadProgressInd).setVisibility(View.GONE);
        	
    		// scroll the page to the correct location
    		// defined by id ref or an offset
    		if (mOffset > 0) {
    			// scroll down to roughly the same offset
    			int y = (mOffset * mDensityHandler.scaleMetric(mWebview.getContentHeight()))/OFFSET_SCALE;
				mWebview.scrollTo(0, y);
    		} else if (mTargetId != null && mTargetId.length() > 0) {
    			String urlScroll = "javascript:" 
    					+ "function scrollToElement(id) {var elem = document.getElementById(id); "
    					+ "var x = 0; var y = 0; "
    					+ "while (elem != null) {"
    					+ "x += elem.offsetLeft; "
    					+ "y += elem.offsetTop; "
    					+ "elem = elem.offsetParent; "
    					+ "} "
    					+ "window.scrollTo(x, y - 5); }"
    					+ " scrollToElement('" + mTargetId + "');";
    			mWebview.loadUrl(urlScroll);
    		}
    	}
    	
    	@Override
        public void onPageFinished(WebView view, String url) {
    		
			// The page may still be laying out when onPageFinished fires. Scrolling again after
			// 100 and 500 ms gives offset-based scrolling a fuller content height to work with.
			scrollViaJavaScript();
			// some talks take longer to load than others
    		// so attempt to scroll again after delays
    		// specified in milliseconds
    		Handler handler = new Handler();
    		handler.postDelayed(new Runnable() {
    			@Override
				public void run() {
    				scrollViaJavaScript();
    			}
    		}, 100);
    		handler.postDelayed(new Runnable() {
    			@Override
				public void run() {
    				scrollViaJavaScript();
    			}
    		}, 500);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	
	        // Sync links have the form URL_BASE + "sync/<kind>/<value>". After splitting on "/",
	        // the "http:" and empty pieces come before the host, so pieces[4] is the kind and
	        // pieces[5] is the value.
	        if (url.startsWith(URL_BASE + "sync/")) {
	        	
	        	// substitute spaces
	        	url = url.replaceAll("%20", " ");
	        	
	        	// if link is a sync action, then turn it into an Intent
	        	// for the citation list
	        	String[] pieces = url.split("/");
	        	if (pieces.length >= 5) {
	        		// An "id" link with no value after it starts nothing, yet it is still consumed
	        		// and reported below.
	        		if (pieces[4].equalsIgnoreCase("id")) {
	        			// sync to the index, specifying the user's 
	        			// current citation , if any
	        			if (pieces.length >= 6) {
	        				String citationId = pieces[5];
	        				Intent intent = new Intent(CitationDocumentActivity.this, CitationListActivity.class)
	        				.putExtra("cla_cid", citationId)
	        				.putExtra("pb", mBackName);
	        				Toast.makeText(CitationDocumentActivity.this, 
	        						"Synchronizing index", Toast.LENGTH_SHORT).show();
	        				CitationDocumentActivity.this.startActivity(intent);
	        			}
	        		} else {
		        		// default return label is the document view
		            	Intent intent = new Intent(CitationDocumentActivity.this, CitationListActivity.class)
		        				.putExtra("cla_b", pieces[4])
		        				.putExtra("pb", mBackName);
		            	if (pieces.length >= 6 
		        				&& pieces[5] != null && pieces[5].length() > 0) {
		            		// sync to the given chapter as well
		            		intent.putExtra("cla_c", pieces[5]);
		            	}
		            	Toast.makeText(CitationDocumentActivity.this, 
		            			"Synchronizing index", Toast.LENGTH_SHORT).show();
		            	startActivity(intent);
	        		}
	            	AnalyticsManager.getInstance().reportLink(mApp, url,
	            			"o", "sync_index");
	            	return true;
	        	}
	        }
	        else if (url.contains("getscrip.php")) {
	        	// display a reference in the SCI
	        	Intent intent = new Intent(CitationDocumentActivity.this, CitationDocumentActivity.class)
	        	.putExtra(PARAM_URL, url)
	        	.putExtra("pb", mBackName);
	        	CitationDocumentActivity.this.startActivity(intent);
	        	return true;
	        } else if (url.contains(".pdf") 
	        	|| url.contains("archive-docs.example")) {
	        	try {
					Uri uri = Uri.parse("http://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(url, HttpHandler.DEFAULT_ENCODING));
		        	Intent intent = new Intent(Intent.ACTION_VIEW, uri)
		        	.putExtra("pb", mBackName);
		        	CitationDocumentActivity.this.startActivity(intent);
		        	return true;
				} catch (UnsupportedEncodingException ex) {
					// use default processing of Url
				}
	        }
	        AnalyticsManager.getInstance().reportLink(mApp, url,
	        		"e", "web_link");
	        // return false to let the WebView continue processing,
	        // loading the url itself
	        return false;
        }
    }
    
	final class MyWebChromeClient extends WebChromeClient {
	   @Override
	   public void onProgressChanged(WebView view, int progress) {
		   super.onProgressChanged(view, progress);
		   ProgressBar prog_bar = (ProgressBar) findViewById(R.id.loadProgress);
		   prog_bar.setProgress(progress);
	   }

	   @Override
	   public boolean onJsPrompt(WebView view, String url, String message,
			   String defaultValue, JsPromptResult result) {
		   // Only prompts tagged COPY_HTML are consumed. Confirming the result closes the prompt
		   // without showing a dialog. Any other prompt goes to the default handling.
		   if (COPY_HTML.equals(message)) {
			   if (defaultValue != null) {
				   new CopyTextHandler().copyHtml(defaultValue);
			   }
			   result.confirm();
			   return true;
		   }
		   return super.onJsPrompt(view, url, message, defaultValue, result);
	   }
	}
    
    // upon request, initializes the document view,
    // loading the given url, or the current talk
    // page in the correct render mode (day or night)
    @SuppressLint({ "SetJavaScriptEnabled" })
	private void requestLoad(String url) {
    	
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this.getBaseContext());
		// Night mode is re-read here, so every reload uses the current preference, including the
		// talk URL built by talkUrl(0).
		mNightMode = pref.getBoolean("night_mode", false);
		RelativeLayout navBar = (RelativeLayout)this.findViewById(R.id.navBarGroup);
    	Button backButton = (Button)this.findViewById(R.id.backButton);
    	if (mNightMode) {
    		navBar.setBackgroundResource(R.drawable.top_menu_background_nm);
    		backButton.setBackgroundResource(R.drawable.back_button_nm_9);
    	} else {
    		navBar.setBackgroundResource(R.drawable.top_menu_background);
    		backButton.setBackgroundResource(R.drawable.back_button_9);
    	}
    	
		ProgressBar prog_bar = (ProgressBar) findViewById(R.id.loadProgress);
        prog_bar.setProgress(0);
        prog_bar.setVisibility(ProgressBar.VISIBLE);
        ProgressBar prog_ind = (ProgressBar) findViewById(R.id.loadProgressInd);
        prog_ind.setVisibility(ProgressBar.VISIBLE);
        mWebview = (WebView)this.findViewById(R.id.webview);

		// The first time the document is displayed,
		// it must be created in application code, rather than as part
		// of the layout.  This is because the configuration may change
		// and the WebView cannot be re-used.
		if (mWebview == null) {
			mWebview =  new WebView(this);
        	RelativeLayout layout = (RelativeLayout)this.findViewById(R.id.documentView);
        	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
					(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.BELOW, R.id.navBarGroup);
			layout.addView(mWebview, layout.getChildCount() - 1, layoutParams);
		}
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.setWebChromeClient(new MyWebChromeClient());
        mWebview.setWebViewClient(new MyWebViewClient());
        
        mWebview.getSettings().setBuiltInZoomControls(true);
        
        if (mNightMode) {
        	mWebview.setBackgroundColor(Color.BLACK);
        } else {
        	mWebview.setBackgroundColor(Color.WHITE);
        }
        
        // if no url given, then get URL for talk
        if (url == null) {
        	url = talkUrl(0);
        }
        
        // A getscrip.php reference is rendered locally. convUrl (the gs3.php equivalent with
        // "#match") serves only as the history URL, and the page is scrolled to the "match"
        // element.
        if (url.contains("getscrip.php")) {
        	// render the reference locally where possible
        	Pattern id_regex = Pattern.compile(".*ID=(\\d+).*$");
        	Matcher matcher = id_regex.matcher(url);
        	
        	// add night mode to the url, if set
        	String night = "";
        	if (mNightMode)
        		night = "&M=n";
        		
        	// convert to a reference URL in the chosen color mode
        	String convUrl = url.replace("getscrip.php", "gs3.php");
        	convUrl = convUrl + night + "#match";
        	mTargetId = "match";
        	
            if (matcher.matches()){
            	// convert the reference to HTML and use loadData instead
            	HashMap<String, String> params = new HashMap<String, String>();
            	params.put("ID", matcher.group(1));
            	String[] results = ScriptureRenderer.renderScripturesForParameters(params, this);
            	if (mOffset != 0)
            		mOffset = 0; // only use Id
            	// The renderer's second result becomes the back label in place of the earlier
            	// name.
            	mBackName = results[1];
            	mWebview.loadDataWithBaseURL(
            		"http://citation-index.example",
            		results[0],
            		"text/html",
            		"UTF-8", convUrl);
            } else {
            	// in this case, we have to process multiple verses
            	// get the query substring of URL
            	String[] queryParts = url.split("\\?");
            	if (queryParts.length > 1) {
            		String query = queryParts[1];
            		// strip off the tag, if it exists
            		int cPos = query.indexOf('#');
            		// Removing the fragment keeps "#..." out of the last parameter's value.
            		if (cPos >= 0)
            			query = query.substring(0, cPos);
            		// break request into references
            		String[] refs = query.split("&");
            		HashMap<String, String> params = new HashMap<String, String>();
            		for (String ref: refs) {
            			// split each reference into its parts
            			String[] vParts = ref.split("=");
            			// Pairs without "=" or with an empty value are skipped. If a key repeats,
            			// the later value replaces the earlier one.
            			if (vParts.length > 1) {
            				params.put(vParts[0],vParts[1]);
            			}
            		}
            		// render the request
            		String[] results = ScriptureRenderer.renderScripturesForParameters(params, this);
            		if (mOffset != 0)
	            		mOffset = 0; // only use Id for offsets
            		mBackName = results[1];
            		mWebview.loadDataWithBaseURL(
                		"http://citation-index.example",
                		results[0],
                		"text/html",
                		"UTF-8", convUrl);
            	} else {
            		// load the converted url in the WebView
            		mWebview.loadUrl(convUrl);
            	}
            }
        } else {
        	// load the url in the WebView
        	mWebview.loadUrl(url);
        }
    }
    
    @Override
    public void restartActivity() {
    	if (mOptionMenuHandler != null) {
			mOptionMenuHandler.setNightMode(mNightMode);
		}
    }
    
    // returns a URL with the values for CID, JDPage, etc. in the #nn
    // format for an gt5.php page, with highlighting and night-mode
    private String talkUrl(int jdPage) {
    	
    	String target = "";
    	if (jdPage > 0) {
    		target = "#" + jdPage + "a";
			mTargetId = jdPage + "a";
    	}
    	
		// A citation id takes precedence over jdPage: when mCid > 0 it overwrites both the
		// fragment and mTargetId that jdPage may have set.
		String cid = "";
		if (mCid > 0) {
			cid = URL_TALK2 + mCid;
			target = "#" + mCid;
			mTargetId = mCid + "";
		}
		String night = "";
		if (mNightMode)
    		night = "&M=n";
		String hs = "";
		// mHighlights is appended raw after "&", so it must already be in URL query form
		// (name=value pairs).
		if (mHighlights != null)
			hs = "&" + mHighlights;
		// Order is fixed: query parameters first, fragment last. For example, talk 12, citation
		// 345 with night mode gives "gt5.php?ID=12&CID=345&M=n#345".
		String url = URL_TALK1 + mTalkId + cid + night + hs + target;
		return url;
    }
}
