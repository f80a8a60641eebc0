/*
 * Queries the citations provider for the topics whose ParentID is 1 and turns each row into one
 * grid button. The constructor looks up the column indexes once. getItem and getItemId move the
 * shared cursor to a position before they read it, so getView reads the row it has just selected.
 * Clicking a button starts TopicsListActivity with that row's ID as the parent, its text as the
 * title, and the constructor's back name as "pb".
 */
package edu.byu.scriptures.contents;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import edu.byu.scriptures.GridButtonView;
import edu.byu.scriptures.R;
import edu.byu.scriptures.app.SciApplication;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.MetricsManager;

/**
 * Topics grid adapter.
 * 
 */
public class TopicsGridAdapter extends BaseAdapter {

	/**
	 * Fixed for the adapter's lifetime; the grid activity builds a new adapter whenever it
	 * redraws.
	 */
	private boolean mNightMode;

	/**
	 * Shared by every lookup below; its position changes on each getItem or getItemId call.
	 */
	private Cursor mCursor;
	private int mFieldIndexId;
	private int mFieldIndexText;
	private Activity mContext;
	private MetricsManager mMetricsManager;
	private String mBackName;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param nightMode
	 * @param metricsManager
	 */
	public TopicsGridAdapter(SciApplication application, Activity context, String backName, boolean nightMode, MetricsManager metricsManager) {
		mContext = context;
		mBackName = backName;
		mNightMode = nightMode;
		mMetricsManager = metricsManager;

		// "ParentID=1" limits the grid to the direct children of topic 1, which is the level
		// TopicsListActivity treats as the top.
		mCursor = context.getContentResolver().query(Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "jdtopic"), new String[] {"ID", "TopicText"}, "ParentID=1", null, null);

		/*
		 * Find the index positions for ID and TopicText
		 */
		mFieldIndexId = mCursor.getColumnIndexOrThrow("ID");
		mFieldIndexText = mCursor.getColumnIndexOrThrow("TopicText");
	}

	@Override
	public int getCount() {
		return mCursor.getCount();
	}

	public Cursor getCursor() {
		return mCursor;
	}

	@Override
	public Object getItem(int position) {
		// Returns the cursor itself, positioned at the row, so callers must read it before the
		// next move.
		mCursor.moveToPosition(position);
		return mCursor;
	}

	@Override
	public long getItemId(int position) {
		mCursor.moveToPosition(position);
		return mCursor.getInt(mFieldIndexId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Button button;

		// Only new buttons get the night-mode drawable, size and colour. A recycled convertView
		// keeps that styling, and only its text, id and listener are refreshed.
		if (convertView == null) {

			button = new Button(mContext);
			button.setPadding(1, 1, 0, 1);

			int id = R.drawable.grid_button;
			
			if (mNightMode) {
				id = R.drawable.grid_button_nm;
			}
			
			Drawable d = mContext.getResources().getDrawable(id);
			
			button.setBackgroundDrawable(d);

			button.setHeight(mMetricsManager.scaledMetric(GridButtonView.getButtonHeight(mContext)));
			button.setWidth(mMetricsManager.scaledMetric(GridButtonView.getButtonWidth(mContext)));
			button.setTextSize(GridButtonView.getButtonFontSize(mContext));

			if (mNightMode) {
				button.setTextColor(Color.LTGRAY);
			} else {
				button.setTextColor(Color.BLACK);
			}

		} else {
			button = (Button) convertView;
		}

		final Cursor item = (Cursor)getItem(position);
		int itemId;
		final String itemText;

		itemId = item.getInt(mFieldIndexId);
		itemText = item.getString(mFieldIndexText);

		button.setText(itemText);
		button.setId(itemId);

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(mContext, TopicsListActivity.class);
				// The ID is sent as a string, for example "42", because the list screen reads this
				// parameter as a string.
				i.putExtra(TopicsListActivity.PARAM_PARENT_ID, ""+itemId);
				i.putExtra(TopicsListActivity.PARAM_TITLE, itemText);
				i.putExtra("pb", mBackName);	// Parent back name
				mContext.startActivity(i);
			}
		});

		return(button);
	}
}
