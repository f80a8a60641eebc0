package edu.byu.scriptures.controller.fragment.dialog;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;

import edu.byu.scriptures.controller.activity.MainActivity;

/**
 * Holds basic information that all dialogs will share. For now,
 * this will just take the place of normal Fragments in handling
 * rotation events.
 */
public class SciDialogFragment extends DialogFragment {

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
