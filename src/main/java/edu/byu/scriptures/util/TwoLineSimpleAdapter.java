/*
 * Adapts a cursor with two text columns into two-line rows, and also acts as a dialog click
 * listener that opens a document for the chosen row. The constructor caches both column indexes
 * and keeps the context and the back label. newView sets padding, a scaled minimum height and text
 * sizes once per row, while bindView fills both lines and re-applies the colors on every reuse.
 * onClick reads item_type and item_id from the same cursor, so that cursor must hold those columns
 * too.
 */
package edu.byu.scriptures.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import edu.byu.scriptures.citations.CitationDocumentActivity;

public class TwoLineSimpleAdapter extends SimpleCursorAdapter implements DialogInterface.OnClickListener {

	private int mIndexText1 = -1;
	private int mIndexText2 = -1;
	private boolean mNightMode = false;
	private DensityHandler mDensityHandler;
	private String mBackName;
	private Context mContext;
	
	public TwoLineSimpleAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, boolean nightMode, String backName) {
		super(context, layout, c, from, to);	
		mBackName = backName;
		mContext = context;
		mNightMode = nightMode;
		// Both from entries must name cursor columns, or construction throws.
		mIndexText1 = c.getColumnIndexOrThrow(from[0]);
		mIndexText2 = c.getColumnIndexOrThrow(from[1]);
		mDensityHandler = DensityHandler.getDensityHandler(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {		
		TextView tv1 = (TextView) view.findViewById(android.R.id.text1);
		TextView tv2 = (TextView) view.findViewById(android.R.id.text2);
		
		String text1 = cursor.getString(mIndexText1);
		String text2 = cursor.getString(mIndexText2);
		
		setViewText(tv1, text1);
		setViewText(tv2, text2);

		if (mNightMode) {
			view.setBackgroundColor(Colors.BLACK_ALPHA);
			tv1.setTextColor(Color.LTGRAY);
			tv2.setTextColor(Color.LTGRAY);
		} else {
			view.setBackgroundColor(Colors.WHITE_ALPHA);
			tv1.setTextColor(Color.DKGRAY);
			tv2.setTextColor(Color.DKGRAY);
		}
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = super.newView(context, cursor, parent);
		view.setPadding(10, 10, 10, 10);
		// The minimum height of 51 goes through scaleMetric, while the 10-pixel padding is left
		// unscaled.
		view.setMinimumHeight(mDensityHandler.scaleMetric(51));
		
		TextView tv1 = (TextView) view.findViewById(android.R.id.text1);
		TextView tv2 = (TextView) view.findViewById(android.R.id.text2);
		
		if (mNightMode) {
			view.setBackgroundColor(Colors.BLACK_ALPHA);
			tv1.setTextColor(Color.LTGRAY);
			tv2.setTextColor(Color.LTGRAY);			
		} else {
			view.setBackgroundColor(Colors.WHITE_ALPHA);
			tv1.setTextColor(Color.DKGRAY);
			tv2.setTextColor(Color.DKGRAY);
		}

		tv1.setTextSize(16);
		// The second line is smaller, 12 against 16, and only the first line gets the sans-serif
		// face.
		tv2.setTextSize(12);
		tv1.setTypeface(Typeface.SANS_SERIF);
		return view;
	}

	public void setViewText(TextView v, String text) {
		// An empty value hides its line, so a row with no second text shows only the first line.
		if (TextUtils.isEmpty(text)) { 
			v.setVisibility(View.GONE);
		} else {
			v.setText(Html.fromHtml(text));
			v.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the tapped position in the dialog list and is used directly as the cursor row.
		// A type of C, in either case, opens nothing; any other type starts the document screen
		// with the row's item id and the back label under pb.
		final Cursor cursor = getCursor();
		if (cursor.moveToPosition(which)) {
			String itemType = cursor.getString(cursor.getColumnIndexOrThrow("item_type"));
			int itemId = cursor.getInt(cursor.getColumnIndexOrThrow("item_id"));
			if (!itemType.equalsIgnoreCase("C")) {
				Intent i = new Intent(mContext, CitationDocumentActivity.class);
				i.putExtra("cda_tid", itemId);
				i.putExtra("pb", mBackName);
				mContext.startActivity(i);
			}
		}
	}
}
