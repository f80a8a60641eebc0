/*
 * Queries the history table through the content provider, newest first, and shows it as a list
 * dialog; tapping a row opens that document through MainActivity. When the query returns null or
 * no rows, a one-item list with the empty message is shown instead, and no clear button is added.
 * The negative button deletes every history row and then dismisses. The cursor is handed to
 * closeOnDismiss, so the base class closes it when the dialog goes away.
 */
package edu.byu.scriptures.controller.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.adapter.RippleCursorAdapter;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.StringUtil;
import edu.byu.scriptures.util.Toaster;

/**
 * Shows the recently viewed items and lets the user open one of them
 * or clear the history.
 */
public class HistoryDialogFragment extends SciDialogFragment {

    /**
     * Cursor adapter for history rows: binds label and description into the two text lines and
     * turns a row click into navigation.
     */
    private class HistoryItemAdapter extends RippleCursorAdapter {
        private final MainActivity mMainActivity;
        private final int mIndexText1;
        private final int mIndexText2;

        private HistoryItemAdapter(MainActivity activityContext, Cursor cursor, String[] from,
                                         int[] to) {
            super(activityContext, R.layout.two_line_two_icon_item, cursor, from, to, 0);
            // The listener reads mMainActivity only when a row is tapped, so assigning that field
            // after registering the listener is still in time.
            setClickListener(new ClickListener() {
                @Override
                public void performClick(View v, int item) {
                    Cursor cursor = getCursor();
                    // item is the clicked row position; if the cursor cannot move there, the click
                    // does nothing.
                    if (cursor.moveToPosition(item)) {
                        String itemType = cursor.getString(cursor.getColumnIndexOrThrow("item_type"));
                        int itemId = cursor.getInt(cursor.getColumnIndexOrThrow("item_id"));

                        // Citation rows are only logged and not opened; document rows open only
                        // when their item_id is positive.
                        if (itemType.equalsIgnoreCase("C")) {
                            Log.d("SciApplication", "Need to display citation");
                            return;
                        } else if (itemId > 0) {
                            int subdocId = -1;
                            // Any text past the first two characters of item_type is parsed as the
                            // subdocument id; shorter values leave it at -1.
                            if (itemType.length() > 2)
                                subdocId = Integer.parseInt(itemType.substring(2));
                            mMainActivity.navigateToDocument(itemId, null, 0, subdocId, null);
                        }
                    }
                }
            });
            mMainActivity = activityContext;
            // Column indices are looked up once from the from names and reused by bindView for
            // every row; getColumnIndexOrThrow fails at construction if the query omitted a
            // column.
            mIndexText1 = cursor.getColumnIndexOrThrow(from[0]);
            mIndexText2 = cursor.getColumnIndexOrThrow(from[1]);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView text1View = (TextView) view.findViewById(android.R.id.text1);
            TextView text2View = (TextView) view.findViewById(android.R.id.text2);
            setViewText(text1View, cursor.getString(mIndexText1));
            setViewText(text2View, cursor.getString(mIndexText2));
        }

        @Override
        public void setViewText(TextView v, String text) {
            // Null or empty text hides the line entirely, so a row without a description collapses
            // to one line; otherwise the text is rendered as HTML.
            if (TextUtils.isEmpty(text)) {
                v.setVisibility(View.GONE);
                return;
            }

            v.setText(StringUtil.fromHtml(text));
            v.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        MainActivity activityContext = getMainActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

        AlertDialog dialog;

        // May be null; isCursorEmpty treats null the same as zero rows, and closeOnDismiss accepts
        // null because the base class checks before closing.
        Cursor historyCursor = buildHistoryCursor();
        // If nothing in the history list then provide the empty message
        // in the dialog
        if (isCursorEmpty(historyCursor)) {
            builder.setAdapter(buildEmptyAdapter(), null);
            dialog = builder.create();
        }

        // Otherwise provide history items in dialog
        else {
            HistoryItemAdapter historyItemAdapter = buildHistoryAdapter(historyCursor);
            builder.setAdapter(historyItemAdapter, null);
            dialog = builder.create();
            // The clear button is attached only in this branch, so an empty history offers nothing
            // to clear.
            historyItemAdapter.setDialog(dialog);
            provideClearHistoryButton(dialog);
            configureDividers(dialog);
        }

        dialog.setCancelable(true);
        // The fragment owns the cursor and closes it on dismiss.
        closeOnDismiss(historyCursor);
        return dialog;
    }

    private ListAdapter buildEmptyAdapter() {
        return new ArrayAdapter<CharSequence>(getMainActivity(),
                R.layout.simple_list_item_1, new CharSequence[]{getText(
                R.string.history_empty)});
    }

    private HistoryItemAdapter buildHistoryAdapter(Cursor cursor ) {
        return new HistoryItemAdapter(getMainActivity(), cursor,
                new String[]{"label", "description"},
                new int[]{android.R.id.text1, android.R.id.text2});
    }


    private Cursor buildHistoryCursor(){
        String[] fields = new String[]
                {"_id",
                 "item_id",
                 "item_type",
                 "label",
                 "description"};
        Uri historyUri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI,
                "history");
        // The projection holds the columns that HistoryItemAdapter and its click listener read;
        // "viewed DESC" puts the most recently viewed item first.
        return getMainActivity().getContentResolver().query(historyUri, fields, null, null,
                    "viewed DESC");
    }

    private void clearHistory(){
        Uri historyUri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI,
                "history");
        // A null selection deletes all history rows; the toast appears only when at least one row
        // was removed.
        int rows = getMainActivity().getContentResolver().delete(historyUri, null, null);
        if (rows != 0){
            Toaster.display(getMainActivity(), R.string.history_cleared);
        }
    }

    private void configureDividers(AlertDialog dialog){
        Drawable divider = ContextCompat.getDrawable( getMainActivity().getApplicationContext(), R.drawable.divider);
        ListView lview = dialog.getListView();
        lview.setDivider(divider);

    }

    private boolean isCursorEmpty(Cursor cursor ) {
        return (cursor==null
                || cursor.getCount() <=0 ) ;
    }

    private void provideClearHistoryButton(AlertDialog dialog) {
        // Set after create() because it is added to the built dialog; the dismiss that follows
        // clearing also runs onDismiss, which closes the history cursor.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.history_button_clear),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clearHistory();
                        dialog.dismiss();
                    }
                });

    }
}
