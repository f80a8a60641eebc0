package edu.byu.scriptures.controller.fragment.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;

import androidx.fragment.app.DialogFragment;

import edu.byu.scriptures.controller.activity.MainActivity;

/**
 * Holds basic information that all dialogs will share. For now,
 * this will just take the place of normal Fragments in handling
 * rotation events.
 */
public class SciDialogFragment extends DialogFragment {

	private Cursor mOwnedCursor;

	/**
	 * Closes the cursor when the dialog is dismissed. A listener set on the dialog itself would
	 * never run, because DialogFragment puts its own dismiss listener in its place.
	 */
	protected void closeOnDismiss(Cursor cursor) {
		mOwnedCursor = cursor;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mOwnedCursor != null) {
			mOwnedCursor.close();
			mOwnedCursor = null;
		}
	}

	/**
	 * Throws when the fragment is detached, so callers never receive null.
	 */
	public Activity getActivityOrThrow() {
		Activity activity = this.getActivity();
		if(activity == null) {
			throw new RuntimeException("Activity is null");
		}
		return activity;
	}

	/**
	 * Subclasses rely on this to reach MainActivity-only members; hosting them in any other
	 * activity throws.
	 */
	public MainActivity getMainActivity() {
		Activity activity = this.getActivity();
		if(( activity == null )
				|| !(activity instanceof MainActivity )) {
			throw new RuntimeException("Activity is null or not MainActivity");
		}
		return (MainActivity) activity;
	}
}
