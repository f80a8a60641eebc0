package edu.byu.scriptures.controller.fragment;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.Toaster;

/**
 * The HistoryDialogFragment shows the history dialog showing the list of history rows.
 */
public class HistoryDialogFragment extends DialogFragment {
    /**
     * The HistoryItemAdapter binds each item visual in the dialog to information in the row data,
     * and sets up the click listener to let users navigate to the chosen item.
     */
    private class HistoryItemAdapter extends SimpleCursorAdapter
                                     implements DialogInterface.OnClickListener {
        private final Context mContext;
        private final int mIndexText1;
        private final int mIndexText2;

        /**
         * @param context SCI Activity context for creating views
         * @param c       The cursor to display
         * @param from    The names of the fields in the cursor for the label and description
         * @param to      The IDs of the UI elements in which to display the default label and
         *                description
         */
        private HistoryItemAdapter(Context context, Cursor c, String[] from, int[] to) {
            super(context, R.layout.two_line_two_icon_item, c, from, to, 0);
            mContext = context;
            // Column indices are resolved once here, so the cursor must already hold "label" and
            // "description" or construction throws; bindView then reuses them for every row.
            mIndexText1 = c.getColumnIndexOrThrow(from[0]);
            mIndexText2 = c.getColumnIndexOrThrow(from[1]);
        }

        /**
         * Binds the data in a row of the cursor to the UI elements.
         *
         * @param view    The list item View
         * @param context The current Context
         * @param cursor  The cursor positioned at a row of data
         */
        @Override
        public void bindView(@NonNull View view, Context context, @NonNull Cursor cursor) {
            TextView text1 = (TextView) view.findViewById(android.R.id.text1);
            TextView text2 = (TextView) view.findViewById(android.R.id.text2);

            // A null or empty value hides its line instead of leaving a blank row, because
            // setViewText is overridden below.
            setViewText(text1, cursor.getString(mIndexText1));
            setViewText(text2, cursor.getString(mIndexText2));
        }

        /**
         * This is the onClick handler, called on the item that was chosen, with the DialogInterface
         * and the index of the chosen item.
         *
         * @param dialog            The DialogInterface of the history dialog
         * @param which             The index of the chosen item
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Cursor cursor = getCursor();

            // An index outside the cursor's rows does nothing; a valid one positions the shared
            // cursor, which bindView also reads.
            if (cursor.moveToPosition(which)) {
                String itemType = cursor.getString(cursor.getColumnIndexOrThrow("item_type"));
                int itemId = cursor.getInt(cursor.getColumnIndexOrThrow("item_id"));

                // Citation items only log a message here; they never navigate.
                if (itemType.equalsIgnoreCase("C")) {
                    // This is a citation item
                    Log.d("SciApplication", "Need to display citation");
                } else {
                    // Navigation needs a positive item id and a host that is the MainActivity; any
                    // other host ignores the click.
                    if (itemId > 0 && mContext instanceof MainActivity) {
                        int scrollOffsetRatio = -1;
                        // Characters after the first two of the item type hold the scroll offset ratio
                        if (itemType.length() > 2) {
                            // parseInt throws NumberFormatException if the trailing characters are
                            // not digits. For example, "D:42" gives a ratio of 42, and a
                            // two-character type keeps -1.
                            scrollOffsetRatio = Integer.parseInt(itemType.substring(2));
                        }

                        ((MainActivity) mContext).navigateToDocument(itemId, null, 0,
                                                                     scrollOffsetRatio, null);
                    }
                }
            }
        }

        /**
         * Sets the TextView's text value as HTML if it's non-null and not empty, and hides it
         * otherwise. Since we have a two-line list with the possibility of having one or both
         * values empty, we don't want to use the space of a non-existent line.
         *
         * @param v    The TextView to set for
         * @param text The text value
         */
        @Override
        public void setViewText(@NonNull TextView v, String text) {
            if (TextUtils.isEmpty(text)) {
                v.setVisibility(View.GONE);
            } else {
                v.setText(Html.fromHtml(text));
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates the dialog and populates it accordingly, or notifies if there is no data.
     *
     * @param savedInstanceState The saved state
     * @return The configured Dialog
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ContentResolver cr = getActivity().getContentResolver();
        Cursor historyCursor =
                cr.query(Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "history"),
                         new String[]{"_id", "item_id", "item_type", "label", "description"}, null,
                         null, "viewed DESC");

        // A null cursor takes the "no data" branch, so the adapter constructor always gets a
        // real cursor for getColumnIndexOrThrow.
        if (historyCursor != null && historyCursor.getCount() > 0) {
            // Have data, create the adapter
            HistoryItemAdapter listAdapter =
                    new HistoryItemAdapter(getActivity(), historyCursor,
                                           new String[]{"label", "description"},
                                           new int[]{android.R.id.text1, android.R.id.text2});
            // The adapter is also the click listener, so choosing a row calls its onClick with
            // that row's position.
            builder.setAdapter(listAdapter, listAdapter);
        } else {
            // No data, just add the "no data" message
            ArrayAdapter<CharSequence> emptyAdapter =
                    new ArrayAdapter<>(getActivity(), R.layout.simple_list_item_1,
                                       new CharSequence[]{getText(R.string.history_empty)});
            // With a null listener, tapping the "no data" row does nothing.
            builder.setAdapter(emptyAdapter, null);
        }

        AlertDialog dialog = builder.create();
        // The dialog can be dismissed with back or an outside tap; dismissal is what closes the
        // cursor.
        dialog.setCancelable(true);

        // The clear button is offered only when rows exist, so clearing an empty history never
        // happens from here.
        if (historyCursor != null && historyCursor.getCount() > 0) {
            // There is history, set the clear button
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.history_button_clear),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     // Clearing deletes the rows through the provider, and
                                     // dismissal then closes the cursor this dialog still holds.
                                     clearHistory();
                                     dialog.dismiss();
                                 }
                             });
        }

        if (historyCursor != null && historyCursor.getCount() > 0) {
            ListView view = dialog.getListView();
            view.setBackgroundColor(Color.WHITE);
            view.setDivider(ContextCompat.getDrawable(getActivity().getApplicationContext(),
                                                      R.drawable.divider));
        }

        // Ensure we clean up the cursor
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Close only on dismiss, because the adapter reads the cursor for as long as the
                // list is shown.
                if (historyCursor != null) {
                    historyCursor.close();
                }
            }
        });
        return dialog;
    }

    /**
     * Gets a content URI for history rows and has the ContentProvider delete all of them.
     */
    private void clearHistory() {
        Uri historyUri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "history");
        // Null selection and arguments ask the provider to delete every history row.
        int numCleared = getActivity().getContentResolver().delete(historyUri, null, null);

        // The toast appears only when at least one row was removed.
        if (numCleared != 0) {
            Toaster.display(getActivity(), R.string.history_cleared);
        }
    }
}
