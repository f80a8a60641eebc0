/*
 * Shows the saved bookmarks as a list read from the provider's bookmarks path, sorted by label,
 * and lets the user add, overwrite, remove or open one. The launching intent describes the current
 * item through the PARAM_ extras. onCreate copies them into fields, and the add dialog and the
 * Update menu action encode them as an item_type of "<type>" or "<type>:<extra id>" plus an
 * integer item_id. Tapping a row decodes that pair into an intent for the matching screen and
 * hands it back with setResult before finishing, so that intent reaches the caller only as the
 * activity result.
 */
package edu.byu.scriptures.util;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import edu.byu.scriptures.R;
import edu.byu.scriptures.citations.CitationBookGridActivity;
import edu.byu.scriptures.citations.CitationChapterActivity;
import edu.byu.scriptures.citations.CitationDocumentActivity;
import edu.byu.scriptures.citations.CitationListActivity;
import edu.byu.scriptures.contents.ContentsActivity;
import edu.byu.scriptures.model.CitationsProvider;

public class BookmarksDialog extends ListActivity {
	
	// Param Keys - item - type, id, extra id, label
	public static final String PARAM_ITEM_TYPE = "IT";
	public static final String PARAM_ITEM_ID = "IID";
	public static final String PARAM_ITEM_EXTRA_ID = "EID";
	public static final String PARAM_ITEM_LABEL = "IL";
	// Param Keys - style
	public static final String PARAM_NIGHT_MODE = "NM";
	
	// Item Types
	public static final String BOOKMARK_TYPE_BOOKS = "b";
	public static final String BOOKMARK_TYPE_CHAPTERS = "h";
	public static final String BOOKMARK_TYPE_CITATIONS = "l";
	public static final String BOOKMARK_TYPE_DOCUMENT = "d";
	public static final String BOOKMARK_TYPE_CONTENTS = "c";
	
	// Menu Options
	public static final int BOOKMARK_UPDATE = 0;
	public static final int BOOKMARK_REMOVE = 1;
	
	// Private Params
	private String mItemType = null;
	/**
	 * These are copied from the intent extras in onCreate. When mItemId is present it must parse
	 * as an int, because both write paths call Integer.valueOf on it.
	 */
	private String mItemId = null;
	private String mItemExtraId = null;
	private String mItemLabel = null;
	private boolean mNightMode = false;
	
	/**
	 * The current item can be bookmarked only when a non-empty type was passed in. This check
	 * controls both the Add button and the Update menu entry.
	 */
	private boolean isBookmarkableActivity() {
		boolean bValid = false;
		if (mItemType != null && mItemType.length() > 0) {
			bValid = true;
		}
		return bValid;
	}
	
	/**
	 * Acts on the long-pressed row. Its list item id is the cursor's _ID, so appending it to the
	 * bookmarks URI addresses exactly that row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		Uri baseUri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "bookmarks");
		long lId = getListView().getItemIdAtPosition(info.position);
		Uri bookmarkUri = ContentUris.withAppendedId(baseUri, lId);
		int id = item.getItemId();
		ContentValues values = null;
		switch (id) {
		// Update overwrites the row's item_id and item_type with the current item but keeps its
		// label. For example, type "l", extra "5" and id "12" store "l:5" and 12.
		case BOOKMARK_UPDATE:
			values = new ContentValues(2);
			String itemType = mItemType;
			int iId = 0;
			if (mItemExtraId != null && mItemExtraId.length() > 0) {
				itemType += ":";
				itemType += mItemExtraId;
			}
			if (mItemId != null) {
				iId = Integer.valueOf(mItemId);
			}
			values.put("item_id", iId);
			values.put("item_type", itemType);
			int count = getContentResolver().update(bookmarkUri, values, null, null);
			// The screen closes only if the provider reports a changed row; otherwise it stays
			// open with no message.
			if (count != 0) {
				Toast.makeText(BookmarksDialog.this, R.string.bookmark_updated, Toast.LENGTH_LONG).show();
				this.finish();
			}
			break;
		case BOOKMARK_REMOVE:
			count = getContentResolver().delete(bookmarkUri, null, null);
			if (count != 0) {
				Toast.makeText(BookmarksDialog.this, R.string.bookmark_removed, Toast.LENGTH_LONG).show();
				this.finish();
			}
			break;
		}
		// Returns true for every menu id, so the event is not passed on.
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// getExtras() returns null for an intent without extras, so this screen expects to be
		// launched with the item keys set.
		Bundle extras = intent.getExtras();
		mItemType = extras.getString(PARAM_ITEM_TYPE);
		mItemId = extras.getString(PARAM_ITEM_ID);
		mItemExtraId = extras.getString(PARAM_ITEM_EXTRA_ID);
		mItemLabel = extras.getString(PARAM_ITEM_LABEL);
		mNightMode = extras.getBoolean(PARAM_NIGHT_MODE);
		
		// The no-title feature must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bookmarks);
		
		// Makes the window as wide as the screen while its height follows the content.
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
		
		Button addBookmarkButton = (Button) findViewById(R.id.addBookmarkButton);
		Button doneButton = (Button) findViewById(R.id.doneButton);
		
		if (isBookmarkableActivity()) {
			addBookmarkButton.setVisibility(View.VISIBLE);
		} else {
			addBookmarkButton.setVisibility(View.GONE);
		}
		
		Uri baseUri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "bookmarks");
		// The _ID column is required because the cursor adapter takes row ids from it, and
		// onContextItemSelected later appends those ids to the URI.
		Cursor c = getContentResolver().query(baseUri,
				new String[] { BaseColumns._ID, 
					"item_id", "item_type",
					"label"},
				null, null, "label ASC");
		
		// An empty result hides the list and shows the two empty-state views instead.
		if (c.getCount() <= 0) {
			findViewById(android.R.id.list).setVisibility(View.GONE);
			findViewById(R.id.emptyBookmarks).setVisibility(View.VISIBLE);
			findViewById(R.id.emptyBookmarks2).setVisibility(View.VISIBLE);
		} else {
			findViewById(android.R.id.list).setVisibility(View.VISIBLE);
			findViewById(R.id.emptyBookmarks).setVisibility(View.GONE);
			findViewById(R.id.emptyBookmarks2).setVisibility(View.GONE);
		}
		
		OneLineBookmarksAdapter adapter = new OneLineBookmarksAdapter(this, R.layout.bookmarks_list_item, c,
				new String[] { "label" },
				new int[] { android.R.id.text1 },	mNightMode);
		setListAdapter(adapter);
		
		addBookmarkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addBookmark();
			}
		});
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BookmarksDialog.this.finish();
			}
		});
		
		ListView lv = getListView();
		// The list background and divider follow the same night-mode flag that the adapter applies
		// to the rows.
		if (mNightMode) {
			lv.setBackgroundColor(Color.BLACK);
			lv.setDivider(getResources().getDrawable(R.drawable.divider_dark));
		} else {
			lv.setBackgroundColor(Color.WHITE);
			lv.setDivider(getResources().getDrawable(R.drawable.divider));
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// Assumes each row is a LinearLayout whose first child is the label TextView, and that
		// label becomes the menu header.
		LinearLayout ll = (LinearLayout)info.targetView;
		TextView tv = (TextView)ll.getChildAt(0);
		String title = tv.getText().toString();
		menu.setHeaderTitle(title);
		menu.setHeaderIcon(R.drawable.title_bookmark);
		// Update appears only when there is a current item to write into the row; Remove is always
		// offered.
		if (isBookmarkableActivity()) {
			menu.add(0, BOOKMARK_UPDATE, 0, R.string.bookmark_update);
		}
		menu.add(0, BOOKMARK_REMOVE, 0, R.string.bookmark_remove);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ListView lv = getListView();
		// The adapter's item at a position is its cursor moved to that row, so the columns read
		// below belong to the tapped bookmark.
		Cursor c = (Cursor)lv.getItemAtPosition(position);
		Intent intent = null;
		String itemType = c.getString(c.getColumnIndexOrThrow("item_type"));
		int itemId = c.getInt(c.getColumnIndexOrThrow("item_id"));
		// Stored type is "<type>" or "<type>:<extra id>"
		String type = itemType.charAt(0) + "";
		String param = null;
		if (itemType.length() > 2) {
			param = itemType.substring(2);
		}
		// Types are matched ignoring case, and an unrecognized type leaves the intent null.
		if (type.equalsIgnoreCase(BOOKMARK_TYPE_BOOKS)) {
			intent = new Intent(BookmarksDialog.this, CitationBookGridActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else if (type.equalsIgnoreCase(BOOKMARK_TYPE_CHAPTERS)) {
			intent = new Intent(BookmarksDialog.this, CitationChapterActivity.class);
			intent.putExtra("ID", itemId);
		} else if (type.equalsIgnoreCase(BOOKMARK_TYPE_CITATIONS)) {
			intent = new Intent(BookmarksDialog.this, CitationListActivity.class);
			intent.putExtra("cla_b", itemId + "");
			intent.putExtra("cla_c", param);
		} else if (type.equalsIgnoreCase(BOOKMARK_TYPE_CONTENTS)) {
			intent = new Intent(BookmarksDialog.this, ContentsActivity.class);
			intent.putExtra("corpus", param);
			// A level is added only for a positive item id, so id 0 sends only the corpus.
			if (itemId > 0) {
				intent.putExtra("level", itemId + "");
			}
		} else if (type.equalsIgnoreCase(BOOKMARK_TYPE_DOCUMENT)) {
			intent = new Intent(BookmarksDialog.this, CitationDocumentActivity.class);
			intent.putExtra("cda_tid", itemId);
			if (param != null) {
				intent.putExtra("cda_off", param);
			}
		}
		if (intent != null) {
			// Every built intent also carries the current item label under pb.
			intent.putExtra("pb", mItemLabel);
		}
		// RESULT_OK is returned even when no type matched, in which case the result carries no
		// intent.
		setResult(RESULT_OK, intent);
		this.finish();
	}
	
	private void addBookmark() {
		// Name field, pre-filled with the current item label
		final EditText textEdit = new EditText(this);
		textEdit.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		textEdit.setText(mItemLabel);
			
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(R.drawable.title_bookmark);
		alert.setTitle(R.string.bookmarks_title_add);
		alert.setView(textEdit);
			
		alert.setPositiveButton(R.string.bookmark_name_add, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// add
				String value = textEdit.getText().toString().trim();
				// The name is trimmed first, so a blank or spaces-only name cancels without saving
				// and leaves this screen open.
				if (value.length() > 0) {
					// Encodes the current item the same way as the Update action, so both paths
					// store identical item_type and item_id values.
					String itemType = mItemType;
					int itemId = 0;
					if (mItemExtraId != null && mItemExtraId.length() > 0) {
						itemType += ":";
						itemType += mItemExtraId;
					}
					if (mItemId != null) {
						itemId = Integer.valueOf(mItemId);
					}
					CitationsProvider.addBookmark(getContentResolver(), itemId, itemType, value);
					Toast.makeText(BookmarksDialog.this, R.string.bookmark_added, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					// Finishing here sets no result, so the caller sees the default canceled
					// result.
					BookmarksDialog.this.finish();
				} else {
					Toast.makeText(BookmarksDialog.this, R.string.bookmark_canceled, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			}
		});
			
		alert.setNegativeButton(R.string.bookmark_name_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// cancel
				Toast.makeText(BookmarksDialog.this, R.string.bookmark_canceled, Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
		});
		alert.create().show();

	}

}
