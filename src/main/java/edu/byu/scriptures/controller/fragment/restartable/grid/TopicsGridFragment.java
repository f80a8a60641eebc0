/*
 * Lists topics loaded from CitationsProvider as rows of buttons, several topics per row, and opens
 * the chosen topic's list on click. onViewCreated sets an empty JdTopicsListAdapter and starts a
 * loader. When the query finishes, swapCursor hands the cursor to the adapter, which first
 * recomputes its row count and column indexes. Each list row maps to a run of mNumColumns cursor
 * rows, so the column count from updateSizes and the row count must stay in step;
 * onConfigurationChanged keeps them in step by calling both again. Button ids carry the topic _id
 * to the click listener.
 */
package edu.byu.scriptures.controller.fragment.restartable.grid;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.SciApplication;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.fragment.restartable.RestartableListFragment;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.GridViewCreator;
import edu.byu.scriptures.util.MetricsManager;

public class TopicsGridFragment extends RestartableListFragment
	implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Projection for the query; initWithCursor looks these columns up by name.
	 */
	private static final String[] JDTOPIC_FIELDS = {
		"_id",
		"TopicText"
	};
	
	private JdTopicsListAdapter mTopicsGridAdapter;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		prepareBackground();
		
		AnalyticsManager.report("sci_topics", "root");
	
		setTitle(getString(R.string.topics_title));
		
		getListView().setDividerHeight(0);
		getListView().setDivider(null);
		
		MainActivity activity = getMainActivity();
		mTopicsGridAdapter = new JdTopicsListAdapter(activity);
		setListAdapter(mTopicsGridAdapter);
		
		getLoaderManager().initLoader(SciApplication.LOADER_ID_TOPICS_GRID, null, this);
	}
	
	@Override
	public void navigateToParent() {
		getMainActivity().navigateToTableOfContents();
	}	
	
	/**
	 * When we change orientations, we need to recreate the list views for adjusted sizes.
	 */
	@Override
	public void onConfigurationChanged(Configuration saved)
	{
		savePosition();
		super.onConfigurationChanged(saved);
		// The row count is recomputed here so it reflects the new column count.
		mTopicsGridAdapter.updateSizes();
		// getCursor may still be null if loading has not finished, and initWithCursor then gives
		// zero rows.
		mTopicsGridAdapter.initWithCursor(mTopicsGridAdapter.getCursor());
		setListAdapter(mTopicsGridAdapter);
		restorePosition();		
	}

	//#MARK: Loader Callbacks
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The query uses the jdtopic1 path under the provider's content URI with no selection and
		// no sort order, so rows come in whatever order the provider returns.
		Uri uri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "jdtopic1");
		return new CursorLoader(getMainActivity(), uri, JDTOPIC_FIELDS, null, null, null);
	}
	
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		mTopicsGridAdapter.swapCursor(data);
		// The empty text is set for a null or empty result, after the adapter has already taken
		// the new cursor.
		if(data == null || data.getCount() <= 0) setEmptyText(getString(R.string.empty_topics));
	}
	
	public void onLoaderReset(Loader<Cursor> loader)
	{
		mTopicsGridAdapter.swapCursor(null);
	}

	@Override
	public boolean hasParent() { return true; }
	
	
	/**
	 * Adapter that pulls topics from a cursor and displays them in a grid.
	 */
	private class JdTopicsListAdapter extends CursorAdapter {
		
		private final Context mContext;
		
		private int mNumColumns;
		private int mButtonWidth;
		private int mButtonHeight;
		private float mFontSize;
		private int mRowCount;
		private int mFieldIndexId;
		private int mFieldIndexText;
		
		private final View.OnClickListener mClickListener;	
		
		JdTopicsListAdapter(Context context)
		{
			super(context, null, 0); // no auto-requerying is okay; we're using a loader
			mContext = context;
			updateSizes();
			initWithCursor(null);
			
			mClickListener = new View.OnClickListener() {
				public void onClick(View v)
				{
					// The id was set to the topic's _id in bindView.
					int id = v.getId();
					((MainActivity)mContext).navigateToTopicsList(id, true);
				}
			};
		}
		
		public void bindView(View view, Context context, Cursor cursor)
		{
			LinearLayout layout = (LinearLayout)view;
			int buttonCount = layout.getChildCount();
			
			// Each list row shows mNumColumns consecutive topics.
			cursor.moveToPosition(cursor.getPosition() * mNumColumns);
			
			for(int buttonIndex = 0; buttonIndex < buttonCount; buttonIndex++) {
				Button button = (Button)layout.getChildAt(buttonIndex);
				// Example: 23 topics in 4 columns gives 6 rows; row 5 starts at cursor row 20,
				// fills three buttons and hides the fourth once the cursor passes the end.
				if(cursor.isAfterLast()) {
					button.setVisibility(View.GONE);
				} else {					
					int id = cursor.getInt(mFieldIndexId);
					button.setText(cursor.getString(mFieldIndexText));
					button.setId(id);
					button.setVisibility(View.VISIBLE);
					cursor.moveToNext();
				}
			}
		}		
		
		/**
		 * Returns list rows, not cursor rows, overriding CursorAdapter's count; CursorAdapter
		 * moves the cursor to this row index before bindView, which then scales it by mNumColumns.
		 */
		public int getCount() { return mRowCount; }
		
		private void initWithCursor(Cursor cursor)
		{
			int count = (cursor != null) ? cursor.getCount() : 0;
			// Rounds up, so a partly filled last row still counts; a null cursor gives 0 rows and
			// keeps the old column indexes.
			mRowCount = (count + mNumColumns - 1) / mNumColumns;
			if(cursor != null) {
				mFieldIndexId = cursor.getColumnIndexOrThrow("_id");
				mFieldIndexText = cursor.getColumnIndexOrThrow("TopicText");
			}
		}
		
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return GridViewCreator.createButtonBar(mContext, mNumColumns, mButtonWidth,
				mButtonHeight, mFontSize, mClickListener);
		}
		
		public Cursor swapCursor(Cursor data)
		{
			// Row count and column indexes are updated before super.swapCursor notifies the list,
			// so the refreshed list already sees the new count; the old cursor is returned, not
			// closed here.
			initWithCursor(data);			
			return super.swapCursor(data);			
		}
		
		void updateSizes()
		{
			MetricsManager metricsManager = getMainActivity().getMetricsManager();
			int nominalWidth = metricsManager.masterViewWidth();
			mButtonWidth = metricsManager.gridButtonWidth();
			mButtonHeight = metricsManager.gridButtonNoCiteHeight();
			// Integer division drops the leftover width: a width of 700 with buttons of 96 gives 7
			// columns.
			mNumColumns = nominalWidth / mButtonWidth;
			mFontSize = metricsManager.gridButtonFontSize();
		}
	}
}
