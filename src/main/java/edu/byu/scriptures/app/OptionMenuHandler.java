/*
 * Builds the shared options menu and carries out its choices for whichever activity hosts it,
 * using the back label and night mode the host passed in. Most choices start another activity with
 * the pb back label. Bookmarks and preferences are started for a result, so the host must forward
 * onActivityResult here; that lets a chosen bookmark open, and lets a night mode change restart a
 * RestartableActivity. History is shown in place as a dialog listing the history table.
 */
package edu.byu.scriptures.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import edu.byu.scriptures.R;
import edu.byu.scriptures.RestartableActivity;
import edu.byu.scriptures.citations.CitationBookGridActivity;
import edu.byu.scriptures.citations.CitationChapterActivity;
import edu.byu.scriptures.citations.CitationDocumentActivity;
import edu.byu.scriptures.citations.CitationListActivity;
import edu.byu.scriptures.contents.ContentsActivity;
import edu.byu.scriptures.contents.TopicsGridActivity;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.BookmarksDialog;
import edu.byu.scriptures.util.TwoLineSimpleAdapter;

public class OptionMenuHandler {
	/**
	 * Menu.FIRST is 1, so these ids run from 1 to 11. PREFERENCES also serves as its own request
	 * code in startActivityForResult and onActivityResult.
	 */
	public static final int SEARCH = Menu.FIRST;
	public static final int SEARCH_SCRIP = Menu.FIRST + 1;
	public static final int HOME = Menu.FIRST + 2;
	public static final int PREFERENCES = Menu.FIRST + 3;
	public static final int HELP = Menu.FIRST + 4;
	public static final int GC_TOC = Menu.FIRST + 5;
	public static final int JD_TOC = Menu.FIRST + 6;
	public static final int BOOKMARK = Menu.FIRST + 7;
	public static final int HISTORY = Menu.FIRST + 8;
	public static final int COPY_TEXT = Menu.FIRST + 9;
	public static final int JD_TOPICS = Menu.FIRST + 10;
	

	/**
	 * Request codes; they must differ from PREFERENCES (4) because all three are matched in one
	 * switch in onActivityResult.
	 */
	private static final int HISTORY_REQUEST = 1;
	private static final int BOOKMARK_REQUEST = 2;
	private boolean mNightMode;
	private String mBackName;
	/**
	 * Set only by the three-argument constructor; the two-argument one leaves it false.
	 */
	private boolean mIsDocumentActivity; 
	
	public OptionMenuHandler( String backName, boolean nightMode ) {
		mBackName = backName;
		mNightMode = nightMode;
		mIsDocumentActivity = false;
	}
	
	public OptionMenuHandler( String backName, boolean nightMode, boolean isDocumentActivity ) {
		mBackName = backName;
		mNightMode = nightMode;
		mIsDocumentActivity = isDocumentActivity;
	}


	/**
	 * Packs the current location into extras for the bookmarks dialog: IL is a label, IT a
	 * one-letter kind (b, h, d, l or c), IID the item and EID an extra position. Only the first
	 * matching activity type contributes extras, so an unmatched activity gets only NM. For
	 * ContentsActivity, IID is left out when the level is null.
	 */
	private Intent buildBookmarksDialogIntent(Activity activity) {
		Intent i = new Intent( activity, BookmarksDialog.class );
		
		if (activity instanceof CitationBookGridActivity) {
			i.putExtra( "IL", "Books" );
			i.putExtra( "IT", "b" );
			
		} else if (activity instanceof CitationChapterActivity) {
			i.putExtra( "IL", ((CitationChapterActivity)activity).getChapterTitle() );
			i.putExtra( "IT", "h" );
			i.putExtra( "IID", "" + ((CitationChapterActivity)activity).getBookId() );
			
		} else if (activity instanceof CitationDocumentActivity) {
			i.putExtra( "IL", ((CitationDocumentActivity)activity).getBackName() );
			i.putExtra( "IT", "d" );
			i.putExtra( "IID", "" + ((CitationDocumentActivity)activity).getTalkId() );
			i.putExtra( "EID", "" + ((CitationDocumentActivity)activity).getCurrentOffset() );
			
		} else if (activity instanceof CitationListActivity) {
			i.putExtra( "IL", ((CitationListActivity)activity).getBackName() );
			i.putExtra( "IT", "l" );
			i.putExtra( "IID", ((CitationListActivity) activity).getBook() );
			i.putExtra( "EID", ((CitationListActivity) activity).getChapter() );
			
		} else if ( activity instanceof ContentsActivity ) {
			i.putExtra( "IL", ((ContentsActivity)activity).getTocTitle() );
			i.putExtra( "IT", "c" ); // Contents
			// Book IDs are only shifted down to the next level
			String level = ((ContentsActivity) activity).getLevel();
			if ( level != null ) {
				i.putExtra( "IID", level );
			}
			
			// Talk IDs are not shifted down the hierarchy
			i.putExtra( "EID", ((ContentsActivity) activity).getCorpus() );
		}
		
		i.putExtra( "NM", mNightMode );
			
		return i;
	}

	
	private void displayHistoryDialog(Activity activity) {
		AlertDialog.Builder builder;
		AlertDialog alertDialog;
		builder = new AlertDialog.Builder(activity);

		// Build the cursor adapter that will point to the set
		ContentResolver cr = activity.getContentResolver();
		// Newest views come first, since rows are ordered by viewed descending.
		Cursor c = cr.query(
			Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "history"),
			new String[] { "_id", "item_id", "item_type", "label", "description" },
			null,
			null,
			"viewed DESC"
		);
		
		TwoLineSimpleAdapter adapter = new TwoLineSimpleAdapter(
			activity,
			android.R.layout.two_line_list_item,
			c,
			new String[] { "label", "description" },
			new int[] { android.R.id.text1, android.R.id.text2 },
			mNightMode, mBackName
		);
		// The adapter is both the list's data source and its click listener, so tapping an entry
		// is handled by the adapter.
		builder.setAdapter(adapter, adapter);
		alertDialog = builder.create();
		alertDialog.setCancelable(true);
		alertDialog.setTitle(R.string.history_title);
		alertDialog.setIcon(R.drawable.title_history);
		
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.history_button_done), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// The list is restyled after create so that its background and divider match night mode.
		ListView lv = alertDialog.getListView();
		if (mNightMode) {
			lv.setBackgroundColor(Color.BLACK);
			lv.setDivider(activity.getResources().getDrawable(R.drawable.divider_dark));
		}
		else {
			lv.setBackgroundColor(Color.WHITE);
			lv.setDivider(activity.getResources().getDrawable(R.drawable.divider));
		}

		alertDialog.show();
	}

	
	/**
	 * Does nothing unless the result is RESULT_OK. For history and bookmarks, the returned Intent,
	 * if present, is started as it is.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case HISTORY_REQUEST: {
					if (data != null) {
						activity.startActivity(data);
					}
					break;
				}
				case BOOKMARK_REQUEST: {
					if (data != null) {
						activity.startActivity(data);
					}
					break;
				}
				case PREFERENCES: {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
					boolean currentNightMode = preferences.getBoolean("night_mode", false);
					// mNightMode holds the mode the handler was given, so a difference means the
					// setting changed on the preferences screen. Activities that are not
					// RestartableActivity keep their current look.
					if (mNightMode != currentNightMode) {
						if (activity instanceof RestartableActivity) {
							((RestartableActivity)activity).restartActivity();
						}
					}
					break;
				}
			}
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu, Activity activity) {		
		// The third argument is the display order, from 0 to 8; PREFERENCES and HELP both use 7.
		menu.add(Menu.NONE, GC_TOC, Menu.NONE, R.string.menu_gctoc).setIcon(R.drawable.tocg);
		menu.add(Menu.NONE, JD_TOC, Menu.NONE + 1, R.string.menu_jdtoc).setIcon(R.drawable.tocj);

		menu.add(Menu.NONE, SEARCH, Menu.NONE + 2, R.string.menu_search_talks).setIcon(android.R.drawable.ic_menu_search);
		menu.add(Menu.NONE, HOME, Menu.NONE + 4, R.string.menu_home).setIcon(R.drawable.menu_home);
		menu.add(Menu.NONE, BOOKMARK, Menu.NONE + 5, R.string.menu_bookmark).setIcon(R.drawable.menu_bookmark);
		menu.add(Menu.NONE, HISTORY, Menu.NONE + 6, R.string.menu_history).setIcon(R.drawable.menu_history);
		menu.add(Menu.NONE, PREFERENCES, Menu.NONE + 7, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, JD_TOPICS, Menu.NONE + 8, R.string.menu_topics).setIcon(R.drawable.tocj);
		menu.add(Menu.NONE, HELP, Menu.NONE + 7, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	public boolean onMenuItemSelected(Activity activity, int featureId, MenuItem item) {
		// Returning false for unknown ids lets the caller pass the item on to default handling.
		boolean used = true;
		Intent intent;
		switch (item.getItemId()) {
			case SEARCH:
				activity.onSearchRequested();
				break;
			
			case JD_TOPICS:
				intent = new Intent(activity, TopicsGridActivity.class);
				intent.putExtra("pb", mBackName );
				activity.startActivity(intent);
				break;

			case PREFERENCES:
				activity.startActivityForResult(new Intent(activity, Preferences.class), PREFERENCES);
				break;

			case HOME:
				// With CLEAR_TOP, if a book grid is already in the task, the activities above it
				// are closed rather than another grid being stacked.
				activity.startActivity(new Intent(activity, CitationBookGridActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;

			case GC_TOC:
				intent = new Intent(activity, ContentsActivity.class);
				intent.putExtra("corpus", "G");
				intent.putExtra("pb", mBackName );
				activity.startActivity(intent);
				break;
				
			case JD_TOC:
				intent = new Intent(activity, ContentsActivity.class);
				intent.putExtra("corpus", "J");
				intent.putExtra("pb", mBackName );
				activity.startActivity(intent);
				break;
				
			case HELP:
				activity.startActivity( new Intent( activity, HelpActivity.class ).
					putExtra("pb", mBackName));
				break;

			case BOOKMARK:
				intent = buildBookmarksDialogIntent(activity);
				activity.startActivityForResult(intent, BOOKMARK_REQUEST);
				break;

			case HISTORY:
				displayHistoryDialog(activity);
				break;

			// Only a CitationDocumentActivity copies text; from any other activity the item is
			// consumed with no effect.
			case COPY_TEXT:
				if (activity instanceof CitationDocumentActivity) {
					((CitationDocumentActivity) activity ).copyTalkText();
				}
				break;

			default:
				used = false;
				break;
		}

		return used;
	}


	/**
	 * Updates the stored mode so that later comparisons in onActivityResult use the new value.
	 */
	public void setNightMode(boolean enabled) {
		mNightMode = enabled;
	}		

}
