/*
 * Shows every bookmark row from the citations provider's "bookmarks" path, sorted by label, as a
 * tappable list in an alert dialog built around a BookmarksAdapter. The adapter is given this
 * fragment, so it can read the item fields and the two flags through the public getters.
 * setArguments copies the argument bundle into fields, and onSaveInstanceState writes the same
 * keys back out. That lets onCreateDialog feed a saved bundle straight back through setArguments
 * after recreation. Taps are passed to the adapter together with the hosting MainActivity, and the
 * query cursor is closed when the dialog is dismissed.
 */
package edu.byu.scriptures.controller.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.adapter.BookmarksAdapter;
import edu.byu.scriptures.model.CitationsProvider;

public class BookmarksDialogFragment extends DialogFragment {

    /**
     * Bundle keys shared by setArguments and onSaveInstanceState. Because both sides use the same
     * keys, a saved state bundle is also a valid argument bundle.
     */
    public static final String PARAM_CAN_ADD = "BFA";
    public static final String PARAM_CAN_UPDATE = "BFU";
    public static final String PARAM_ITEM_CURRENT_BOOKMARK_ID = "CBI";
    public static final String PARAM_ITEM_DESCRIPTION = "ID";
    public static final String PARAM_ITEM_EXTRA_ID = "EID";
    public static final String PARAM_ITEM_ID = "IID";
    public static final String PARAM_ITEM_LABEL = "IL";
    public static final String PARAM_ITEM_TYPE = "IT";
    /**
     * Projection for the bookmarks query in onCreateDialog.
     */
    private static final String[] BOOKMARKS_FIELDS = {
            "_id",
            "item_id",
            "item_type",
            "label",
            "description"
    };
    /**
     * Set in onCreateDialog. It is kept so that onDismiss can close it, and it is null again once
     * closed.
     */
    private BookmarksAdapter mAdapter;
    private boolean mShowAddBookmark = false;
    private boolean mShowUpdateCurrent = false;
    private String mItemType;
    private String mItemId;
    private String mItemExtraId;
    private String mItemLabel;
    private String mItemDescription;
    private String mItemCurrentBookmarkId;
    private Cursor mCursor;

    /**
     * The getters return the values copied in by setArguments. The adapter receives this fragment
     * in its constructor and can reach them through it.
     */
    public BookmarksAdapter getAdapter() {
        return mAdapter;
    }

    public String getItemCurrentBookmarkId() {
        return mItemCurrentBookmarkId;
    }

    public String getItemDescription() {
        return mItemDescription;
    }

    public String getItemExtraId() {
        return mItemExtraId;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getItemLabel() {
        return mItemLabel;
    }

    public String getItemType() {
        return mItemType;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation, the saved bundle holds the keys written by onSaveInstanceState.
        // Routing it through setArguments restores the fields before the adapter is built.
        if (savedInstanceState != null) {
            setArguments(savedInstanceState);
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Uri baseUri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "bookmarks");
        // No selection is given, so all bookmarks are returned, ordered by label ascending. The
        // query can return null, which is why the dismiss listener checks before closing.
        final Cursor cursor = getContext().getContentResolver().query(baseUri,
                BOOKMARKS_FIELDS, null, null, "label ASC");
        mCursor = cursor;
        mAdapter = new BookmarksAdapter(getContext(), cursor, this);
        builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cast requires the hosting activity to be a MainActivity. Any other host
                // throws ClassCastException on the first tap.
                mAdapter.processClick((MainActivity) getActivity(), dialog, which);
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (cursor != null) {
                    cursor.close();
                }
            }
        });
        Dialog dialog = builder.create();
        // The divider is replaced only when the dialog and its list view both exist.
        if (dialog != null) {
            AlertDialog ad = (AlertDialog) dialog;
            if (ad.getListView() != null) {
                ad.getListView().setDivider(ContextCompat.getDrawable(getContext(),
                        R.drawable.divider));
            }
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing the field after closing makes any later dismiss skip the close.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stash arguments so that screen rotation retains values
        outState.putBoolean(PARAM_CAN_ADD, mShowAddBookmark);
        outState.putBoolean(PARAM_CAN_UPDATE, mShowUpdateCurrent);
        outState.putString(PARAM_ITEM_TYPE, mItemType);
        outState.putString(PARAM_ITEM_ID, mItemId);
        outState.putString(PARAM_ITEM_EXTRA_ID, mItemExtraId);
        outState.putString(PARAM_ITEM_LABEL, mItemLabel);
        outState.putString(PARAM_ITEM_DESCRIPTION, mItemDescription);
        outState.putString(PARAM_ITEM_CURRENT_BOOKMARK_ID, mItemCurrentBookmarkId);
    }

    @Override
    public void setArguments(Bundle args) {
        // A null bundle is ignored and the current values stay. Missing booleans default to false,
        // and missing strings come back null.
        if (args != null) {
            super.setArguments(args);
            mShowAddBookmark = args.getBoolean(PARAM_CAN_ADD, false);
            mShowUpdateCurrent = args.getBoolean(PARAM_CAN_UPDATE, false);
            mItemType = args.getString(PARAM_ITEM_TYPE);
            mItemId = args.getString(PARAM_ITEM_ID);
            mItemExtraId = args.getString(PARAM_ITEM_EXTRA_ID);
            mItemLabel = args.getString(PARAM_ITEM_LABEL);
            mItemDescription = args.getString(PARAM_ITEM_DESCRIPTION);
            mItemCurrentBookmarkId = args.getString(PARAM_ITEM_CURRENT_BOOKMARK_ID);
        }
    }

    /**
     * These return the two flags read from the arguments and are exposed for callers such as the
     * adapter.
     */
    public boolean showAddBookmark() {
        return mShowAddBookmark;
    }

    public boolean showUpdateCurrent() {
        return mShowUpdateCurrent;
    }
}
