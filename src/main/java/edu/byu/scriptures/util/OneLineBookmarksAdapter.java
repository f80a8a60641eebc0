/*
 * Binds one label column of a cursor into single-line rows with night or day colors. The
 * constructor caches the column index of the first from entry. newView styles each new row once,
 * and bindView fills in the text and re-applies the colors each time, since the list reuses row
 * views.
 */
package edu.byu.scriptures.util;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class OneLineBookmarksAdapter extends SimpleCursorAdapter implements DialogInterface.OnClickListener {

	private int mIndexText1 = -1;
	private boolean mNightMode = false;
	
	public OneLineBookmarksAdapter(
			Context context, int layout, Cursor c,
			String[] from, int[] to, boolean nightMode) {
		super(context, layout, c, from, to);
		mNightMode = nightMode;
		// Throws during construction if the cursor lacks the first from column.
		mIndexText1 = c.getColumnIndexOrThrow(from[0]);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView tv1 = (TextView) view.findViewById(android.R.id.text1);
		
		String text1 = cursor.getString(mIndexText1);
		setViewText(tv1, text1);
		
		if (mNightMode) {
			view.setBackgroundColor(Colors.BLACK_ALPHA);
			tv1.setTextColor(Color.LTGRAY);
		} else {
			view.setBackgroundColor(Colors.WHITE_ALPHA);
			tv1.setTextColor(Color.DKGRAY);
		}
	}
	
	/**
	 * The size 16 and the sans-serif face are set only when a row is created, and reused rows keep
	 * them.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = super.newView(context, cursor, parent);
		TextView tv1 = (TextView) view.findViewById(android.R.id.text1);

		if (mNightMode) {
			view.setBackgroundColor(Colors.BLACK_ALPHA);
			tv1.setTextColor(Color.LTGRAY);
		} else {
			view.setBackgroundColor(Colors.WHITE_ALPHA);
			tv1.setTextColor(Color.DKGRAY);
		}

		tv1.setTextSize(16);
		tv1.setTypeface(Typeface.SANS_SERIF);
		return view;
	}

	/**
	 * Null or empty text hides the TextView. Other text is parsed as HTML, so markup in a label is
	 * rendered rather than shown as tags.
	 */
	public void setViewText(TextView v, String text) {
		if (TextUtils.isEmpty(text)) { 
			v.setVisibility(View.GONE);
		} else {
			v.setText(Html.fromHtml(text));
			v.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
