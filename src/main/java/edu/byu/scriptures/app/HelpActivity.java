/*
 * Shows the bundled help page in a WebView beneath a navigation bar styled for the night mode
 * preference. A back button closes the activity, and its label comes from the pb parameter passed
 * by the caller. An analytics session is opened in onStart and closed in onStop.
 */
package edu.byu.scriptures.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.util.ActivityParameter;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.NavigationBarHandler;

public class HelpActivity extends Activity {
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SciApplication app = (SciApplication) getApplication();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean nightMode = preferences.getBoolean("night_mode", false);
		
		// App Analytics
		AnalyticsManager.report( "sci_help", "" );
		setContentView(R.layout.help_view);
		RelativeLayout navBarGroup = (RelativeLayout) findViewById(R.id.navBarGroup);
		Button backButton = (Button) findViewById(R.id.backButton);
		// pb carries the label of the screen to go back to; when it is absent, the default back
		// label is shown instead.
		String backName = ActivityParameter.getString(this, savedInstanceState, "pb");
		if (backName != null) {
			backButton.setText(backName);
		} else {
			backButton.setText(getString(R.string.back_default));
		}
		TextView navTitle = (TextView) findViewById(R.id.navTitle);
		navTitle.setText(R.string.title_help);
		if (nightMode) {
			navBarGroup.setBackgroundResource(R.drawable.top_menu_background_nm);
			backButton.setBackgroundResource(R.drawable.back_button_nm_9);
		}
		else {
			navBarGroup.setBackgroundResource(R.drawable.top_menu_background);
			backButton.setBackgroundResource(R.drawable.back_button_9);
		}
		
		WebView webview = (WebView) findViewById(R.id.webview);
	    // A color of 0 is fully transparent, so the layout's background shows behind the page.
	    webview.setBackgroundColor(0);
	    webview.getSettings().setJavaScriptEnabled(true);
	    webview.getSettings().setBuiltInZoomControls(true);
	    webview.loadUrl("file:///android_asset/help.html");
	    
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		NavigationBarHandler.adjustNavBar(this);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each period the activity is visible counts as one
		// session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
