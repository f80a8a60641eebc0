/*
 * Shows the shared SearchModel's options in a list dialog. While the dialog is resumed it becomes
 * the model's only update listener, so the list refreshes when options change.
 */
package edu.byu.scriptures.controller.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.adapter.SearchOptionsListAdapter;
import edu.byu.scriptures.model.search.SearchModel;
import edu.byu.scriptures.search.ModelUpdateListener;

/**
 * Displays a dialog for the user to change certain options when
 * searching the works.
 */
public class SearchOptionsDialogFragment extends SciDialogFragment
    implements ModelUpdateListener {

	private SearchOptionsListAdapter mAdapter;

	// The listener that was on SearchModel before this became active
	private ModelUpdateListener mSaveListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MainActivity mainActivity = (MainActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

		mAdapter = new SearchOptionsListAdapter(SearchModel.getInstance(),
				mainActivity, this);
		builder.setAdapter(mAdapter, null);
		builder.setPositiveButton(R.string.dialog_ok_button, null);

		AlertDialog dialog = builder.create();
		return dialog;
	}

	@Override
	public void onPause() {
		super.onPause();

		SearchModel model = SearchModel.getInstance();
		model.removeListener(this);
		if(mSaveListener != null) {
			model.addModelUpdateListener(mSaveListener);
			mSaveListener.update();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		SearchModel model = SearchModel.getInstance();
		// onResume saves the model's current listener and replaces every listener with this one;
		// onPause undoes that, restoring the saved listener and calling its update() so it catches
		// up on changes made while the dialog held the model.
		mSaveListener = model.getListener();
		model.removeAllListeners();
		model.addModelUpdateListener(this);
	}

	@Override
	public void update() {
		// Rebuilds the option items from the model before notifying the list, so redrawn rows show
		// current values.
		mAdapter.updateOptionItems();
		mAdapter.notifyDataSetChanged();
	}
}
