/*
 * Shows an alert whose title and message come from string resource IDs passed in the arguments.
 * Its OK button closes the app's activities in this task. setArguments must run before the dialog
 * is built, because onCreateDialog reads the IDs it stores.
 */
package edu.byu.scriptures.controller.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;

import edu.byu.scriptures.R;

public class OkayFinishDialogFragment extends DialogFragment {
    public static final String TITLE_ID = "dti";
    public static final String MESSAGE_ID = "mi";

    private int mDialogTitleId;
    private int mMessageId;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // A key missing from the Bundle leaves its ID at 0.
        mDialogTitleId = args.getInt(TITLE_ID);
        mMessageId = args.getInt(MESSAGE_ID);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps this instance, and with it the two IDs, across a configuration change such as
        // rotation, since the IDs are not saved to the instance state.
        setRetainInstance(true);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.SciAlertDialog));

        builder.setTitle(mDialogTitleId);
        builder.setMessage(mMessageId);

        builder.setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Finishes this activity and every activity below it in the task that shares its
                // affinity.
                getActivity().finishAffinity();
            }
        });

        return builder.create();
    }
}
