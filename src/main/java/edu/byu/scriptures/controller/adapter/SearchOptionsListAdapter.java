/*
 * Builds the rows of the advanced search options list from the SearchModel's scope, and loads
 * speaker names and ids once from the citations content provider. Each SearchOptionItem inflates
 * and configures its own view; the adapter only picks the item by position and hands over a view.
 * Every item is constructed with this adapter, which gives it access to the activity, the speaker
 * lists and dismissDialog.
 */
package edu.byu.scriptures.controller.adapter;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.DialogFragment;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.model.search.SearchModel;
import edu.byu.scriptures.search.SearchOptionAction;
import edu.byu.scriptures.search.SearchOptionControls;
import edu.byu.scriptures.search.SearchOptionHeader;
import edu.byu.scriptures.search.SearchOptionItem;
import edu.byu.scriptures.search.SearchOptionSpeaker;
import edu.byu.scriptures.search.SearchOptionSubtitleSwitch;
import edu.byu.scriptures.search.SearchOptionSwitch;
import edu.byu.scriptures.search.SearchOptionYears;
import edu.byu.scriptures.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link android.widget.ListAdapter} that is used in advanced search
 * activities to toggle the values used for searching.
 *
 */
public class SearchOptionsListAdapter extends BaseAdapter
{
	/**
	 * Projection for the speaker query; both columns are looked up with getColumnIndexOrThrow, so
	 * the provider must return them under exactly these names.
	 */
	private static final String[] SPEAKER_FIELDS =
		new String[] { "_id", "SpeakerName" };

	private final List<SearchOptionItem> mOptionItems;
	/**
	 * Parallel to mSpeakerIds: both are appended in the same loop iteration, so index i in one
	 * matches index i in the other.
	 */
	private final List<String> mSpeakers;
	private final List<Integer> mSpeakerIds;
	private final SearchModel mSearchModel;
	private final MainActivity mMainActivity;
	private final DialogFragment mDialogFragment;

	public SearchOptionsListAdapter(final SearchModel model,
	                                final MainActivity mainActivity,
	                                final DialogFragment dialogFragment)
	{
		mSpeakers = new ArrayList<>();
		mSpeakerIds = new ArrayList<>();
		mOptionItems = new ArrayList<>();
		mMainActivity = mainActivity;
		mSearchModel = model;
		mDialogFragment = dialogFragment;
		// The option items are built before the speaker query runs, so the speaker lists are still
		// empty while the items' constructors execute.
		updateOptionItems();
		// uses the CitationsProvider to access the speakers in the
		// scripture citations database
		final Uri uri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "speaker1");
		// Try-with-resources closes the cursor even if a column lookup throws.
		try (Cursor cursor = mMainActivity.getContentResolver()
				.query(uri, SPEAKER_FIELDS, null, null, null)) {
			// A null cursor or an empty result (moveToFirst returns false) leaves both speaker
			// lists empty.
			if (cursor != null && cursor.moveToFirst()) {
				final int idI = cursor.getColumnIndexOrThrow("_id");
				final int speakerI =
						cursor.getColumnIndexOrThrow("SpeakerName");
				do {
					// Each name goes through StringUtil.fromHtml and is stored as a plain String.
					mSpeakers.add(StringUtil.fromHtml(cursor.getString(speakerI)).toString());
					mSpeakerIds.add(cursor.getInt(idI));
				}
				while (cursor.moveToNext());
			}
		}
	}

	/**
	 * Does nothing when the adapter was created without a DialogFragment.
	 */
	public void dismissDialog()
	{
		if (mDialogFragment != null) {
			mDialogFragment.dismiss();
		}
	}

	@Override
	public int getCount()
	{
		return mOptionItems.size();
	}

	@Override
	public Object getItem(final int position)
	{
		return mOptionItems.get(position);
	}

	@Override
	public long getItemId(final int position)
	{
		return position;
	}

	@Override
	public int getItemViewType(final int position)
	{
		// The item's type is the view type, so it must fall in 0 to getViewTypeCount() - 1 for
		// ListView recycling to work.
		return mOptionItems.get(position).getType();
	}

	public MainActivity getMainActivity()
	{
		return mMainActivity;
	}

	/**
	 * Returns the live list, so changes made by callers are seen by the adapter and its items.
	 */
	public List<Integer> getSpeakerIds()
	{
		return mSpeakerIds;
	}

	public List<String> getSpeakers()
	{
		return mSpeakers;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		final SearchOptionItem item = mOptionItems.get(position);
		// ListView only passes back a convertView of the same view type, so a recycled view fits
		// this item's layout.
		if (convertView == null) {
			convertView = item.inflateLayout(mMainActivity, parent);
		}
		if (convertView == null) {
			throw new RuntimeException("Unable to inflate view at position " + position);
		}
		// Runs on both new and recycled views so the view shows this item's current state.
		item.configure(convertView);
		return convertView;
	}

	@Override
	public int getViewTypeCount()
	{
		return SearchOptionItem.Type.getCount();
	}

	/**
	 * Clears and rebuilds the list for the current scope: scope 0 gives 12 talk rows, any other
	 * value gives 13 scripture rows. Both lists start with the controls row and end with the help
	 * header and action.
	 */
	public void updateOptionItems()
	{
		mOptionItems.clear();
		// scope 0 is the talks scope
		if (mSearchModel.getScope() == 0) {
			mOptionItems.add(new SearchOptionControls(this));

			mOptionItems.add(new SearchOptionHeader(this, R.string.search_talks_filter));
			mOptionItems.add(new SearchOptionSpeaker(this, R.string.search_any));
			mOptionItems.add(new SearchOptionYears(this));

			mOptionItems.add(new SearchOptionHeader(this, R.string.search_talks_sources));
			mOptionItems.add(new SearchOptionSwitch(this, R.string.search_gc,  SearchOptionSwitch.SwitchType.GeneralConference));
			mOptionItems.add(new SearchOptionSwitch(this, R.string.search_jd,  SearchOptionSwitch.SwitchType.JournalOfDiscourses));
			mOptionItems.add(new SearchOptionSubtitleSwitch( this, R.string. search_tpjs1, R.string.search_tpjs2, SearchOptionSwitch.SwitchType.ScripturalTeachings));

			mOptionItems.add(new SearchOptionHeader(this, R.string.search_other));
			mOptionItems.add(new SearchOptionSwitch(this, R.string.search_sort, SearchOptionSwitch.SwitchType.TalksRelevance));

			mOptionItems.add(new SearchOptionHeader(this, R.string.search_help));
			mOptionItems.add(new SearchOptionAction(this, R.string.search_how));
		}
		else { // scriptures scope
			mOptionItems.add(new SearchOptionControls(this));

			mOptionItems.add(new SearchOptionHeader(this, R.string.search_scrip_filter));
			mOptionItems.add(new SearchOptionSwitch(this, R.string.search_ot, SearchOptionSwitch.SwitchType.OldTestament));
			mOptionItems.add(new SearchOptionSwitch(this, R.string.search_nt, SearchOptionSwitch.SwitchType.NewTestament));
			mOptionItems.add(new SearchOptionSwitch(this, R.string.search_jst_foot, SearchOptionSwitch.SwitchType.JstFootnotes));
			mOptionItems.add(new SearchOptionSwitch(this, R.string.search_bm, SearchOptionSwitch.SwitchType.BookOfMormon));
			mOptionItems.add(new SearchOptionSwitch(this, R.string.search_dc, SearchOptionSwitch.SwitchType.DoctrineAndCovenants));
			mOptionItems.add(new SearchOptionSwitch(this, R.string.search_pgp, SearchOptionSwitch.SwitchType.PearlOfGreatPrice));
			mOptionItems.add(new SearchOptionSwitch(this, R.string.search_jst, SearchOptionSwitch.SwitchType.JST));

			mOptionItems.add(new SearchOptionHeader(this, R.string.search_other));
			mOptionItems.add(new SearchOptionSwitch(this, R.string.search_sort, SearchOptionSwitch.SwitchType.ScripturesRelevance));

			mOptionItems.add(new SearchOptionHeader(this, R.string.search_help));
			mOptionItems.add(new SearchOptionAction(this, R.string.search_how));
		}
	}
}
