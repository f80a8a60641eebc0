/*
 * Builds the rows of a bookmarks list dialog and handles taps on them: a History row that is
 * always present, optional Add Bookmark and Update Current rows that the dialog fragment switches
 * on, then one row per cursor record. getCount and getItem both use getAuxiliaryCount, so a
 * bookmark row's cursor index is its list position minus the number of auxiliary rows. getView
 * binds each row and wires two click targets: the row body goes to processClick, which navigates
 * or runs an auxiliary action and then dismisses the fragment. The info icon copies the row's
 * columns into a Bundle and opens displayItemDialog, whose menu leads to navigation, update,
 * rename or delete through the content resolver. Details of the currently viewed item are always
 * read from the fragment, never stored here.
 */
package edu.byu.scriptures.controller.adapter;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.controller.fragment.dialog.BookmarksDialogFragment;
import edu.byu.scriptures.model.CitationsProvider;
import edu.byu.scriptures.util.ResourceUtil;
import edu.byu.scriptures.util.StringUtil;
import edu.byu.scriptures.util.Toaster;

/**
 * Custom adapter for general Bookmarks. Includes optional auxiliary items if they are needed
 * (ex. History, Add Bookmark, Update Current).
 */
public class BookmarksAdapter implements ListAdapter {
    /**
     * Fixed list slots for the auxiliary rows; Add Bookmark and Update Current only occupy theirs
     * when the fragment's matching flag is on, which is why getItem tests the flag together with
     * the position.
     */
    private static final int POSITION_HISTORY = 0;
    private static final int POSITION_ADD_BOOKMARK = 1;
    private static final int POSITION_UPDATE_CURRENT = 2;

    /**
     * Row ids for the operations menu built in displayItemDialog; performClick reads the _id
     * column back and switches on these values, so each must stay distinct.
     */
    private static final int INDEX_GOTO = 1;
    private static final int INDEX_UPDATE = 2;
    private static final int INDEX_RENAME = 3;
    private static final int INDEX_DELETE = 4;

    private final MainActivity mMainActivity;
    /**
     * Bookmark rows shown after the auxiliary rows; may be null, in which case only auxiliary rows
     * are counted. getItem moves this single shared cursor, so its position reflects the last row
     * fetched.
     */
    private final Cursor mCursor;
    private final BookmarksDialogFragment mBookmarksDialogFragment;

    /**
     * Loaded once; getView and processClick recognise an auxiliary row by comparing getItem's
     * result with these strings using equals.
     */
    private final String mTitleHistory;
    private final String mTitleAddBookmark;
    private final String mTitleUpdateBookmark;

    public BookmarksAdapter(MainActivity activity, Cursor cursor, BookmarksDialogFragment fragment) {
        mMainActivity = activity;
        mCursor = cursor;
        mBookmarksDialogFragment = fragment;

        mTitleHistory = activity.getString(R.string.bookmark_history);
        mTitleAddBookmark = activity.getString(R.string.bookmark_add);
        mTitleUpdateBookmark = activity.getString(R.string.bookmark_update);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) { }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) { }

    @Override
    public int getCount() {
        // Example: History plus Add Bookmark with 5 cursor rows gives 2 + 5 = 7.
        int items = getAuxiliaryCount();

        if (mCursor != null) {
            items += mCursor.getCount();
        }

        return items;
    }

    /**
     * Counts the rows placed before the bookmarks, from 1 to 3, reading the fragment's two flags
     * on every call rather than caching them.
     */
    private int getAuxiliaryCount() {
        // History will always be there
        int auxiliaryItems = 1;

        // +1 if Add Bookmark is needed
        if (mBookmarksDialogFragment.showAddBookmark()) {
            auxiliaryItems += 1;
        }
        // +1 if Update Current is needed
        if (mBookmarksDialogFragment.showUpdateCurrent()) {
            auxiliaryItems += 1;
        }

        return auxiliaryItems;
    }

    @Override
    public Object getItem(int position) {
        if (position <= POSITION_HISTORY) {
            // Position 0: Reading History
            return mTitleHistory;
        } else if (mBookmarksDialogFragment.showAddBookmark() && position == POSITION_ADD_BOOKMARK) {
            // Position 1 (Option): Add Bookmark
            return mTitleAddBookmark;
        } else if (mBookmarksDialogFragment.showUpdateCurrent() && position == POSITION_UPDATE_CURRENT) {
            // Position 2 (Option): Update Current Bookmark
            return mTitleUpdateBookmark;
        }

        // Maps a bookmark row to the cursor: with 3 auxiliary rows, list position 4 moves the
        // cursor to row 1. The shared cursor itself is returned, so callers must read its columns
        // before anything moves it again.
        if (mCursor != null) {
            mCursor.moveToPosition(position - getAuxiliaryCount());
        }
        return mCursor;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, which is why hasStableIds reports false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reused as scratch space, first for the label's HTML and then for the description's.
        String title;
        Spanned label = null, description = null;
        // Zero means no icon; the binding below hides the matching ImageView in that case.
        int icon1Resource = 0, icon2Resource = 0;

        // A recycled row view is reused; inflation happens only when the list supplies none.
        if (convertView == null) {
            convertView = LayoutInflater.from(mMainActivity).inflate(R.layout.two_line_two_icon_item, parent, false);
        }
        Object item = getItem(position);

        // Positions below the auxiliary count are auxiliary rows; equals against the stored titles
        // decides which one. An unmatched row gets a null label and no icons.
        if (position < getAuxiliaryCount()) {
            // Auxiliary options
            if (mTitleHistory.equals(item)) {
                label = new SpannedString(mTitleHistory);
                icon1Resource = ResourceUtil.getThemeResourceId(mMainActivity, R.attr.iconHistory);
            } else if (mTitleAddBookmark.equals(item)) {
                label = new SpannedString(mTitleAddBookmark);
                icon1Resource = ResourceUtil.getThemeResourceId(mMainActivity, R.attr.iconAdd);
            } else if (mTitleUpdateBookmark.equals(item)) {
                label = new SpannedString(mTitleUpdateBookmark);
                icon1Resource = ResourceUtil.getThemeResourceId(mMainActivity, R.attr.iconSync);
            } else {
                label = null;
            }
        } else {
            // Actual bookmark item
            Cursor bookmarksCursor = ((Cursor) item);

            // The label and description columns hold HTML and are converted to Spanned text;
            // getColumnIndexOrThrow throws if the cursor lacks either column.
            title = bookmarksCursor.getString(bookmarksCursor.getColumnIndexOrThrow("label"));
            label = StringUtil.fromHtml(title);
            title = bookmarksCursor.getString(bookmarksCursor.getColumnIndexOrThrow("description"));
            description = StringUtil.fromHtml(title);

            // Only bookmark rows get the info icon, and this nonzero id is what later triggers the
            // click-listener setup.
            icon2Resource = ResourceUtil.getThemeResourceId(mMainActivity, R.attr.iconInfo);
        }

        TextView labelTextView = convertView.findViewById(android.R.id.text1);
        TextView descriptionTextView = convertView.findViewById(android.R.id.text2);
        ImageView icon1 = convertView.findViewById(android.R.id.icon1);
        ImageView icon2 = convertView.findViewById(android.R.id.icon2);

        labelTextView.setText(label);
        // Views are recycled, so every branch sets visibility explicitly; otherwise a reused row
        // would keep the previous row's description or icons.
        if (description != null) {
            descriptionTextView.setText(description);
            descriptionTextView.setVisibility(View.VISIBLE);
        } else {
            descriptionTextView.setVisibility(View.GONE);
        }

        if (icon1Resource == 0) {
            icon1.setVisibility(View.GONE);
        } else {
            icon1.setVisibility(View.VISIBLE);
            icon1.setImageResource(icon1Resource);
        }

        if (icon2Resource == 0) {
            icon2.setVisibility(View.GONE);
        } else {
            icon2.setVisibility(View.VISIBLE);
            icon2.setImageResource(icon2Resource);

            // The info icon opens the operations dialog for this bookmark, so copy the
            // bookmark's fields out of the cursor before it moves on.
            icon2.setOnClickListener(null);
            // Bundle keys mirror the column names; displayItemDialog and its handlers read _id,
            // label, description, item_id and item_type from it.
            final Bundle bookmark = new Bundle();
            bookmark.putInt("_id", ((Cursor) item).getInt(((Cursor) item).getColumnIndexOrThrow("_id")));
            bookmark.putString("label", ((Cursor) item).getString(((Cursor) item).getColumnIndexOrThrow("label")));
            bookmark.putString("description", ((Cursor) item).getString(((Cursor) item).getColumnIndexOrThrow("description")));
            bookmark.putInt(
                    "item_id",
                    ((Cursor) item).getInt(
                            ((Cursor) item).getColumnIndexOrThrow(
                                    "item_id"
                            )
                    )
            );
            bookmark.putString(
                    "item_type",
                    ((Cursor) item).getString(
                            ((Cursor) item).getColumnIndexOrThrow(
                                    "item_type"
                            )
                    )
            );
            // The listener captures the bundle rather than the cursor, so a later tap uses this
            // row's values wherever the cursor has moved since.
            icon2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    displayItemDialog(bookmark);
                }
            });
        }

        // The captured position is resolved again at tap time by processClick, not from the item
        // bound here.
        convertView.findViewById(R.id.list_item_container).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                processClick(position);
            }
        });

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        // Always false because the History row is always counted.
        return false;
    }

    /**
     * Called when the item's primary body is clicked. Performs the main task associated with
     * whichever item in the list is clicked (ie. navigate to the saved bookmark)
     */
    private void processClick(int position) {
        // Fetching the item through the fragment's adapter moves the cursor to this row before any
        // column is read.
        Object item = mBookmarksDialogFragment.getAdapter().getItem(position);

        // For Update Current, Long.parseLong on the fragment's current bookmark id throws
        // NumberFormatException if that string is null or not numeric.
        if (position < getAuxiliaryCount()) {
            // Auxiliary options
            if (mTitleHistory.equals(item)) {
                // Display History
                mMainActivity.displayHistoryDialog();
            } else if (mTitleAddBookmark.equals(item)) {
                // Launch Add Bookmark dialog
                addBookmark();
            } else if (mTitleUpdateBookmark.equals(item)) {
                // Update Current Bookmark
                updateCurrentBookmark(Long.parseLong(mBookmarksDialogFragment.getItemCurrentBookmarkId()));
            }
        } else {
            // Actual bookmark item
            Cursor cursor = (Cursor) item;
            // Navigation uses the row's item_id and item_type columns, the same pair that
            // addBookmark and updateCurrentBookmark write.
            mMainActivity.navigateToBookmark(
                    cursor.getInt(cursor.getColumnIndexOrThrow("item_id")),
                    cursor.getString(cursor.getColumnIndexOrThrow("item_type"))
            );
        }
        // Runs after every branch, including History and Add Bookmark, whose own dialogs come from
        // separate builders and stay open.
        mBookmarksDialogFragment.dismiss();
    }

    /**
     * Shows a dialog to name and add a bookmark for the current item, and displays a
     * confirmation message if the bookmark was saved.
     */
    private void addBookmark() {
        // The main layout is passed only for layout parameters; attachToRoot is false, so the form
        // is not added there and is handed to the dialog instead.
        final View form = LayoutInflater.from(mMainActivity).inflate(R.layout.edit_bookmark, mMainActivity.findViewById(R.id.main_layout), false);
        final EditText label = form.findViewById(android.R.id.text1);
        TextView description = form.findViewById(android.R.id.text2);

        // Prefills the label from the current item's HTML label; defaultTitle is then reused for
        // the description.
        String defaultTitle = mBookmarksDialogFragment.getItemLabel();
        if (defaultTitle != null) {
            label.setText(StringUtil.fromHtml(defaultTitle));
        }
        defaultTitle = mBookmarksDialogFragment.getItemDescription();
        // Selecting all on focus lets typing replace the suggested title outright.
        label.setSelectAllOnFocus(true);
        if (defaultTitle != null) {
            description.setText(StringUtil.fromHtml(defaultTitle));
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(mMainActivity);
        dialog.setIcon(ResourceUtil.getThemeResourceId(mMainActivity, R.attr.iconBookmark));
        dialog.setTitle(R.string.bookmark_add);
        dialog.setView(form);
        dialog.setPositiveButton(R.string.bookmark_name_add, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // The label is trimmed; an empty or all-space label saves nothing and shows the
                // canceled message.
                String labelString = label.getText().toString().trim();

                if (labelString.length() > 0) {
                    int type;
                    String itemType = mBookmarksDialogFragment.getItemType();
                    String extraId = mBookmarksDialogFragment.getItemExtraId();
                    String itemId = mBookmarksDialogFragment.getItemId();
                    String typeDescription = itemType;

                    // item_type becomes itemType alone, or itemType:extraId when an extra id is
                    // present, e.g. "X" and "7" give "X:7".
                    if (extraId != null && extraId.length() > 0) {
                        typeDescription += ":" + extraId;
                    }
                    // The variable type receives the parsed item id, falling back to 0 when there
                    // is none; a non-numeric id makes Integer.valueOf throw NumberFormatException.
                    if (itemId != null) {
                        type = Integer.valueOf(itemId);
                    } else {
                        type = 0;
                    }

                    // The description saved comes from the fragment; the form's description field
                    // is shown but never read back.
                    CitationsProvider.addBookmark(mMainActivity.getContentResolver(), type, typeDescription, labelString, mBookmarksDialogFragment.getItemDescription());
                    Toaster.display(mMainActivity, R.string.bookmark_added);
                    dialogInterface.dismiss();
                } else {
                    Toaster.display(mMainActivity, R.string.bookmark_canceled);
                    dialogInterface.dismiss();
                }
            }
        });
        dialog.setNegativeButton(R.string.bookmark_name_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                Toaster.display(mMainActivity, R.string.bookmark_canceled);
                dialogInterface.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * Updates a bookmark to the currently viewed location, and displays a confirmation message if
     * the bookmark was saved successfully.
     *
     * @param id Bookmark row id
     */
    private void updateCurrentBookmark(long id) {
        ContentValues bookmarkValues = new ContentValues(2);

        {
            // Same derivation as addBookmark for item_type and item_id; only description, item_id
            // and item_type are written, so the bookmark's label is left unchanged.
            int type;
            String itemType = mBookmarksDialogFragment.getItemType();
            String extraId = mBookmarksDialogFragment.getItemExtraId();
            String itemId = mBookmarksDialogFragment.getItemId();
            String typeDescription = itemType;

            if (extraId != null && extraId.length() > 0) {
                typeDescription += ":" + extraId;
            }
            if (itemId != null) {
                type = Integer.valueOf(itemId);
            } else {
                type = 0;
            }

            bookmarkValues.put("description", mBookmarksDialogFragment.getItemDescription());
            bookmarkValues.put("item_id", type);
            bookmarkValues.put("item_type", typeDescription);
        }

        // Addresses a single row, e.g. id 12 gives CONTENT_URI/bookmarks/12.
        Uri uri = ContentUris.withAppendedId(
                Uri.withAppendedPath(
                        CitationsProvider.CONTENT_URI,
                        "bookmarks"
                ), id);
        // update returns the number of rows changed; the toast and dismiss happen only when it is
        // nonzero, so a missing row gives no feedback.
        if (mMainActivity.getContentResolver().update(uri, bookmarkValues, null, null) != 0) {
            Toaster.display(mMainActivity, R.string.bookmark_updated);
            mBookmarksDialogFragment.dismiss();
        }
    }

    /**
     * Displays a list of operations that can be performed
     */
    private void displayItemDialog(Bundle bookmark) {
        // Dismiss the launching dialog first
        mBookmarksDialogFragment.dismiss();

        // Grab the bookmark's label from the bookmark bundle
        String label = bookmark.getString("label");

        // The menu is backed by an in-memory MatrixCursor whose _id column carries the INDEX
        // constants, so a choice can be identified by id rather than by position.
        AlertDialog.Builder dialog = new AlertDialog.Builder(mMainActivity);
        String[] from = new String[] { "_id", "label", "icon_resource" };
        MatrixCursor cursor = new MatrixCursor(from);
        dialog.setTitle(label);
        dialog.setIcon(ResourceUtil.getThemeResourceId(mMainActivity, R.attr.iconBookmark));

        cursor.addRow(new Object[]{ INDEX_GOTO, mMainActivity.getString(R.string.bookmark_goto),
                ResourceUtil.getThemeResourceId(mMainActivity, R.attr.iconForward) });
        // Update is only offered when adding the current location is offered
        if (mBookmarksDialogFragment.showAddBookmark()) {
            // With this row the menu has four entries, otherwise three, so Rename and Delete shift
            // position; this is why performClick reads _id instead of trusting the position.
            cursor.addRow(new Object[]{ INDEX_UPDATE, mMainActivity.getString(R.string.bookmark_update),
                    ResourceUtil.getThemeResourceId(mMainActivity, R.attr.iconSync) });
        }
        cursor.addRow(new Object[]{ INDEX_RENAME, mMainActivity.getString(R.string.bookmark_rename),
                ResourceUtil.getThemeResourceId(mMainActivity, R.attr.iconEdit) });
        cursor.addRow(new Object[]{ INDEX_DELETE, mMainActivity.getString(R.string.bookmark_delete),
                ResourceUtil.getThemeResourceId(mMainActivity, R.attr.iconDelete) });

        // Binds the label and icon_resource columns to text1 and icon1 of a one-line row; taps are
        // delivered through the ClickListener with the row position.
        RippleCursorAdapter adapter = new RippleCursorAdapter(
                mMainActivity,
                R.layout.one_line_icon_item,
                cursor,
                new String[] { "label", "icon_resource" },
                new int[] { android.R.id.text1, android.R.id.icon1 }, 0,
        new RippleCursorAdapter.ClickListener() {
            @Override
            public void performClick(View view, int position) {
                // Look up which operation was chosen
                cursor.moveToPosition(position);
                int index = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

                switch(index) {
                    case INDEX_GOTO:
                        String itemType;
                        // A bookmark saved without an item_type is navigated to as type "T".
                        if ((itemType = bookmark.getString("item_type")) == null) {
                            itemType = "T";
                        }
                        mMainActivity.navigateToBookmark(
                                bookmark.getInt("item_id"),
                                itemType
                        );
                        break;
                    case INDEX_UPDATE:
                        // Uses the bookmark's own row id from the bundle, applying the details of
                        // the item currently viewed.
                        updateCurrentBookmark(
                                bookmark.getInt("_id")
                        );
                        break;
                    case INDEX_RENAME:
                        renameBookmark(bookmark);
                        break;
                    case INDEX_DELETE:
                        deleteBookmark(bookmark.getInt("_id"));
                        break;
                }
            }
        });
        // No click listener is given to the builder; taps reach performClick through the adapter
        // instead.
        dialog.setAdapter(adapter, null);
        AlertDialog dialogInstance = dialog.create();
        // The dialog exists only after create, so it is handed to the adapter at this point,
        // before show.
        adapter.setDialog(dialogInstance);
        // Apply divider
        if (dialogInstance.getListView() != null) {
            // The divider is applied only when the dialog exposes a list view.
            dialogInstance.getListView().setDivider(ContextCompat.getDrawable(mMainActivity, R.drawable.divider));
        }
        dialogInstance.show();
    }

    /**
     * Deletes a bookmark, and displays a confirmation message if the bookmark was deleted
     * successfully.
     *
     * @param id Bookmark row id
     */
    private void deleteBookmark(long id) {
        // Same single-row URI form as updateCurrentBookmark.
        Uri uri = ContentUris.withAppendedId(Uri.withAppendedPath(
                CitationsProvider.CONTENT_URI,
                "bookmarks"
        ), id);
        // delete returns the number of rows removed; the confirmation appears only when one was
        // actually deleted.
        if (mMainActivity.getContentResolver().delete(uri, null, null) != 0) {
            Toaster.display(mMainActivity, R.string.bookmark_deleted);
            mBookmarksDialogFragment.dismiss();
        }
    }

    /**
     * Shows a dialog to rename a bookmark, and displays a confirmation message when renamed.
     */
    private void renameBookmark(final Bundle bookmark) {
        // Reuses the add form; the main layout again supplies only layout parameters.
        final View form = LayoutInflater.from(mMainActivity).inflate(R.layout.edit_bookmark, mMainActivity.findViewById(R.id.main_layout), false);
        final EditText label = form.findViewById(android.R.id.text1);
        TextView description = form.findViewById(android.R.id.text2);

        label.setText(StringUtil.fromHtml(bookmark.getString("label")));
        // Places the text cursor at the end of the existing label instead of selecting it, so the
        // user edits rather than replaces.
        label.setSelection(label.getText().length());
        // The description is shown for context only; just the label is saved.
        description.setText(StringUtil.fromHtml(bookmark.getString("description")));

        AlertDialog.Builder dialog = new AlertDialog.Builder(mMainActivity);
        dialog.setIcon(ResourceUtil.getThemeResourceId(mMainActivity, R.attr.iconBookmark));
        dialog.setTitle(R.string.bookmark_rename);
        dialog.setView(form);
        dialog.setPositiveButton(R.string.bookmark_name_rename, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // A trimmed empty label cancels the rename and leaves the stored label unchanged.
                String labelString = label.getText().toString().trim();
                if (labelString.length() > 0) {
                    // Renames by row id through the provider; the toast follows without checking
                    // how many rows changed.
                    CitationsProvider.renameBookmark(mMainActivity.getContentResolver(), bookmark.getInt("_id"), labelString);
                    Toaster.display(mMainActivity, R.string.bookmark_renamed);
                    dialogInterface.dismiss();
                } else {
                    Toaster.display(mMainActivity, R.string.bookmark_rename_canceled);
                    dialogInterface.dismiss();
                }
            }
        });
        dialog.setNegativeButton(R.string.bookmark_name_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                Toaster.display(mMainActivity, R.string.bookmark_rename_canceled);
                dialogInterface.dismiss();
            }
        });
        dialog.create().show();
    }
}
