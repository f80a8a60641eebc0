/*
 * Shows the topic index as a grid in which each list row is a horizontal bar of buttons, one
 * button per topic. The column count is the master view width divided by the grid button width.
 * Loader 7 fills the adapter from the "jdtopic1" rows, and each cursor swap recomputes how many
 * rows those topics fill. When the list binds a row, the row index is turned into the offset of
 * that row's first topic. A button click opens the topic list for the topic id stored on the
 * button.
 */
package edu.byu.scriptures.controller.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;

import com.balysv.materialripple.MaterialRippleLayout;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.AnalyticsManager;
import edu.byu.scriptures.util.MetricsManager;
import edu.byu.scriptures.util.Utilities;

public class TopicsGridFragment extends RestartableListFragment
		implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Column names the adapter resolves with getColumnIndexOrThrow, so they must stay in step with
	 * initWithCursor.
	 */
	private static final String[] JDTOPIC_FIELDS = new String[] {
			BaseColumns._ID,
			"TopicText"
	};
	
	private JdTopicsListAdapter mTopicsGridAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		MainActivity activity = getMainActivity();
		
        // Both the list and the optional empty view get the same background, so there is no colour
        // change between the loading state and the loaded state.
        int backgroundColor = ContextCompat.getColor(activity, R.color.light_background);
        activity.findViewById(android.R.id.list).setBackgroundColor(backgroundColor);
        if (mStandardEmptyView != null) {
            mStandardEmptyView.setBackgroundColor(backgroundColor);
        }
        
		setEmptyText(getString(R.string.loading));
		
		AnalyticsManager.report("sci_topics", "root");
		setTitle(getString(R.string.topics_title));	
		getListView().setDividerHeight(0);		
		getListView().setDivider(null);
		
		// The adapter must exist before initLoader, because onLoadFinished swaps the cursor
		// straight into it.
		mTopicsGridAdapter = new JdTopicsListAdapter(getActivity());
		setListAdapter(mTopicsGridAdapter);	
		getLoaderManager().initLoader(7, null, this);
	}
	
	@Override
	public boolean hasParent() {
		return true;
	}

	@Override
	public void navigateToParent() {
		getMainActivity().navigateToTableOfContents();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Sizes must be updated first because the row count depends on the new column count.
		// Setting the adapter again makes the list rebuild its rows, since rows already built
		// still hold the old number of buttons.
		mTopicsGridAdapter.updateSizes();
		mTopicsGridAdapter.initWithCursor(mTopicsGridAdapter.getCursor());
		setListAdapter(mTopicsGridAdapter);	
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final Uri jdtopicsUri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "jdtopic1");
		return new CursorLoader(getActivity(), jdtopicsUri, JDTOPIC_FIELDS,
				null, null, null);
		
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mTopicsGridAdapter.swapCursor(data);
		// The "loading" text is replaced only when the query returns no topics.
		if ((data == null) || (data.getCount() <= 0)) {
			setEmptyText(getString(R.string.empty_topics));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mTopicsGridAdapter.swapCursor(null);
	}
	
	/**
	 * Adapts a topic cursor to rows of buttons: list position N covers topics N*mNumColumns up to
	 * (N+1)*mNumColumns-1.
	 */
	private class JdTopicsListAdapter extends CursorAdapter {

		private int mNumColumns;
		private int mMasterWidth;
		private int mButtonWidth;
		private int mButtonHeight;
		private float mFontSize;
		
		private final View.OnClickListener mClickListener;
		private final Context mContext;
		
		private int mFieldIndexId;
		private int mFieldIndexText;
		private int mRowCount;
		private int mNumTopics;
		
		JdTopicsListAdapter(Context context) {
			super(context, null, 0);
			mContext = context;
			updateSizes();
			initWithCursor(null);
			// Each button's id is the topic id to open.
			mClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The context is the hosting activity passed in from onActivityCreated.
					final MainActivity activity = (MainActivity) mContext;
					activity.navigateToTopicsList(v.getId(), true);
				}
			};
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			final LinearLayout layoutView = (LinearLayout) view;
			final int childCount = layoutView.getChildCount();

			// Set the cursor at the appropriate row
			cursor.moveToPosition(cursor.getPosition() * mNumColumns);

			for (int i = 0; i < childCount; i++) {
				final MaterialRippleLayout buttonView = (MaterialRippleLayout) layoutView
						.getChildAt(i);

				final Button button = (Button) buttonView.getChildAt(0);

				// Hide the buttons if we've reached the last valid cursor
				// position.
				if (cursor.isAfterLast()) {
					button.setVisibility(View.GONE);
				} else {
					final int itemId = cursor.getInt(mFieldIndexId);
					final String itemText = cursor.getString(mFieldIndexText);
					button.setText(itemText);
					// The click listener reads the topic id back from the view id.
					button.setId(itemId);
					button.setVisibility(View.VISIBLE);
					cursor.moveToNext();
				}
			}
		}

		@Override
		public int getCount() {
			// Reports rows, not topics, so the list asks for one view per button bar.
			return mRowCount;
		}
		
		private void initWithCursor(Cursor cursor) {
			mNumTopics = (cursor != null) ? cursor.getCount() : 0;
			// Ceiling division. For example, 10 topics in 3 columns gives (10 + 2) / 3 = 4 rows. A
			// null cursor gives 0 rows.
			mRowCount = (mNumTopics + mNumColumns - 1) / mNumColumns;
			if (cursor != null) {
				mFieldIndexId = cursor.getColumnIndexOrThrow(BaseColumns._ID);
				mFieldIndexText = cursor.getColumnIndexOrThrow("TopicText");
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return Utilities.createButtonBar(mContext, mNumColumns,
					mButtonWidth, mButtonHeight, mFontSize, mClickListener);
		}

		@Override
		public Cursor swapCursor(Cursor newCursor) {
			// Counts are recomputed before the superclass swap notifies observers, so getCount
			// already returns the new row count when the list refreshes.
			initWithCursor(newCursor);
			return super.swapCursor(newCursor);
		}
		
		void updateSizes() {
			final MetricsManager manager = getMainActivity().getMetricsManager();
			mMasterWidth = manager.masterViewWidth();
			mButtonWidth = manager.gridButtonWidth();
			mButtonHeight = manager.gridButtonNoCiteHeight();
			// Integer division rounds down. For example, a width of 1000 with buttons 300 wide
			// gives 3 columns.
			mNumColumns = mMasterWidth / mButtonWidth;
			mFontSize = manager.gridButtonFontSize();	
		}
	}
}
