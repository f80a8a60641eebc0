package edu.byu.scriptures.controller.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import edu.byu.scriptures.R;

/**
 * Notifies the user that something went wrong and that the program
 * will close.
 */
public class OkayFinishDialogFragment extends SciDialogFragment {
	/**
	 * Parameter indicating the id of the resource being used as the title.
	 */
	public static final String TITLE_ID = "dti";
	/**
	 * Parameter indicating the id of the resource being used as the message.
	 */
	public static final String MESSAGE_ID = "mi";
	
	private int mTitleId = 0;
	private int mMessageId = 0;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null)
			restoreArguments(savedInstanceState);

		
		final Activity activity = getActivityOrThrow();
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
				activity, R.style.SciAlertDialog));
		
		builder.setTitle(mTitleId);
		builder.setMessage(mMessageId);
		builder.setPositiveButton(R.string.dialog_ok_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Acknowledging closes this activity and every activity below it in the
						// same task.
						activity.finishAffinity();
					}
				});

		
		AlertDialog dialog = builder.create();
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt(TITLE_ID, mTitleId);
		bundle.putInt(MESSAGE_ID, mMessageId);
	}

	/**
	 * Missing keys yield 0, which is not a valid resource id for setTitle or setMessage.
	 */
	private void restoreArguments(Bundle bundle) {
		mTitleId = bundle.getInt(TITLE_ID);
		mMessageId = bundle.getInt(MESSAGE_ID);
	}

	/**
	 * Unlike the bookmarks dialog, a null bundle is not guarded here and would fail when read.
	 */
	@Override
	public void setArguments(Bundle bundle) {
		super.setArguments(bundle);
		restoreArguments(bundle);
	}
}
