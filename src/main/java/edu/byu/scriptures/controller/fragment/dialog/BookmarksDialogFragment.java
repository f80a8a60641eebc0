package edu.byu.scriptures.controller.fragment.dialog;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.adapter.BookmarksAdapter;
import edu.byu.scriptures.model.CitationsProvider;

/**
 * Allows the user to add, delete, or jump to a bookmark.
 */
public class BookmarksDialogFragment extends SciDialogFragment {
    // Ids of all of the fields in the cursor
    private static final String[] BOOKMARKS_FIELDS = new String[] {
            "_id",
            "item_id",
            "item_type",
            "label",
            "description"
                             };

    /**
     * Indicates whether the "Add Bookmark..." item should be shown
     */
    public static final String PARAM_CAN_ADD = "BFA";

    /**
     * Indicates whether the "Update Current" item should be shown
     */
    public static final String PARAM_CAN_UPDATE = "BFU";

    /**
     * The type of the item.
     */
    public static final String PARAM_ITEM_TYPE = "IT";

    /**
     * The integral identifier for the item.
     */
    public static final String PARAM_ITEM_ID = "IID";

    /**
     * The extended information about the item (link directly to a reference
     * inside an item, for example.
     */
    public static final String PARAM_ITEM_EXTRA_ID = "EID";

    /**
     * The label of the item (for easier identification). May be null.
     */
    public static final String PARAM_ITEM_LABEL = "IL";

    /**
     * The description to associate with the item. May be null.
     */
    public static final String PARAM_ITEM_DESCRIPTION = "ID";

    /**
     * In case we're updating the displayed bookmark, this is its id.
     */
    public static final String PARAM_ITEM_CURRENT_BOOKMARK_ID = "CBI";

    // Whether or not the "Add Bookmark" list item will be shown to the user
    private boolean mShowAddBookmark = false;

    // Whether or not the "Update Bookmark" list item will be shown to the user
    private boolean mShowUpdateCurrent = false;

    // Type of the subject ("D" for document, "C" for citation) for the item the
    // user wants
    // to add or view
    private String mItemType;

    // User-friendly label to associate with the item
    private String mItemLabel;

    // User-friendly description to associate with the item
    private String mItemDescription;

    // Item ID (document's ID or bookmark ID)
    private String mItemId;

    // ID of bookmark that's currently being viewed (this will be empty if the
    // user should be allowed to bookmark the item instead)
    private String mItemCurrentBookmarkId;

    // Extra information about the item (e.g. paragraph reference inside a
    // document)
    private String mItemExtraId;

    // The Adapter to inform the list of bookmarks in the view
    private BookmarksAdapter mAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state takes precedence over the arguments read in setArguments, so values survive
        // rotation even if the arguments were not reapplied.
        if (savedInstanceState != null)
            restoreArguments(savedInstanceState);

        MainActivity mainActivity = this.getMainActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

        Cursor cursor;
        Uri bookmarkUri = Uri.withAppendedPath(CitationsProvider.CONTENT_URI, "bookmarks");
        // The cursor is handed to the adapter and owned by this dialog; it is closed only when the
        // dialog is dismissed, so it must stay open while the list is shown.
        cursor = mainActivity.getContentResolver().query(bookmarkUri, BOOKMARKS_FIELDS, null,
                                                         null, "label ASC");

        mAdapter = new BookmarksAdapter(mainActivity, cursor, this);
        builder.setAdapter(mAdapter, null);

        // The fragment owns the cursor and closes it on dismiss.
        closeOnDismiss(cursor);
        AlertDialog dialog = builder.create();
        // The list view can be absent, so the divider is only applied when it exists.
        if (dialog.getListView() != null) {
            Drawable divider = ContextCompat.getDrawable(mainActivity, R.drawable.divider);
            dialog.getListView().setDivider(divider);
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Every field read in restoreArguments must be written here under the same key, or it is
        // lost on recreation.
        super.onSaveInstanceState(bundle);
        bundle.putBoolean(PARAM_CAN_ADD, mShowAddBookmark);
        bundle.putBoolean(PARAM_CAN_UPDATE, mShowUpdateCurrent);
        bundle.putString(PARAM_ITEM_TYPE, mItemType);
        bundle.putString(PARAM_ITEM_ID, mItemId);
        bundle.putString(PARAM_ITEM_EXTRA_ID, mItemExtraId);
        bundle.putString(PARAM_ITEM_LABEL, mItemLabel);
        bundle.putString(PARAM_ITEM_DESCRIPTION, mItemDescription);
        bundle.putString(PARAM_ITEM_CURRENT_BOOKMARK_ID, mItemCurrentBookmarkId);
    }

    /**
     * Retrieve arguments from the bundle
     */
    private void restoreArguments(Bundle bundle) {
        // Missing flags default to false, so the add and update items stay hidden unless a caller
        // asks for them.
        mShowAddBookmark = bundle.getBoolean(PARAM_CAN_ADD, false);
        mShowUpdateCurrent = bundle.getBoolean(PARAM_CAN_UPDATE, false);
        mItemType = bundle.getString(PARAM_ITEM_TYPE);
        mItemId = bundle.getString(PARAM_ITEM_ID);
        mItemExtraId = bundle.getString(PARAM_ITEM_EXTRA_ID);
        mItemLabel = bundle.getString(PARAM_ITEM_LABEL);
        mItemDescription = bundle.getString(PARAM_ITEM_DESCRIPTION);
        mItemCurrentBookmarkId = bundle.getString(PARAM_ITEM_CURRENT_BOOKMARK_ID);
    }

    @Override
    public void setArguments(Bundle bundle) {
        // A null bundle is ignored entirely, leaving the defaults and any earlier arguments in
        // place.
        if (bundle != null) {
            super.setArguments(bundle);
            restoreArguments(bundle);
        }
    }

    /**
     * Whether or not the "Add Bookmark" list item will be shown to the user
     */
    public boolean showAddBookmark() {
        return mShowAddBookmark;
    }

    /**
     * Whether or not the "Update Current" list item will be shown to the user
     */
    public boolean showUpdateCurrent() {
        return mShowUpdateCurrent;
    }

    /**
     * Type of the subject ("D" for document, "C" for citation) for the item the user wants
     * to add or view
     */
    public String getItemType() {
        return mItemType;
    }

    /**
     * User-friendly label to associate with the item
     */
    public String getItemLabel() {
        return mItemLabel;
    }

    /**
     * User-friendly description to associate with the item
     */
    public String getItemDescription() {
        return mItemDescription;
    }

    /**
     * Item ID (document's ID or bookmark ID)
     */
    public String getItemId() {
        return mItemId;
    }

    /**
     * ID of bookmark that's currently being viewed (this will
     * be empty if the user should be allowed to bookmark the item
     * instead)
     */
    public String getItemCurrentBookmarkId() {
        return mItemCurrentBookmarkId;
    }

    /**
     * Extra information about the item (e.g. paragraph
     * reference inside a document)
     */
    public String getItemExtraId() {
        return mItemExtraId;
    }

    /**
     * Returns the list adapter currently in use. Note that this
     * may return null since the adapter is set in onCreateDialog().
     */
    public BookmarksAdapter getAdapter() {
        return mAdapter;
    }
}
