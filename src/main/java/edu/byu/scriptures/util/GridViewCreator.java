/*
 * Builds small view pieces for the citation grid: a row of identical, unlabeled buttons sharing
 * one click listener, and a header showing a title with an optional bracketed count.
 */
package edu.byu.scriptures.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;

public class GridViewCreator {
	public static LinearLayout createButtonBar(Context context, int count, int buttonWidth, int buttonHeight, float fontSize, View.OnClickListener listener) {
		LinearLayout linearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);
		linearLayout.setLayoutParams(params);

		LayoutInflater inflater = LayoutInflater.from(context);

		for (int i = 0; i < count; i++) {
			// Inflating against the row supplies its layout params without attaching; the button
			// is added explicitly below.
			Button button = (Button) inflater.inflate(R.layout.grid_button, linearLayout, false);
			button.setWidth(buttonWidth);
			button.setHeight(buttonHeight);
			button.setTextSize(fontSize);

			button.setOnClickListener(listener);
			linearLayout.addView(button);
		}
		return linearLayout;
	}

	public static View createHeaderView(String text, Integer volumeCount, Context context) {
		// The context must be a MainActivity, since it is cast to find main_layout as the
		// inflation parent. A null count leaves text2 untouched, while 7 shows "[7]".
		View grid_header = LayoutInflater.from(context).inflate(R.layout.list_header, (ViewGroup) ((MainActivity)context).findViewById(R.id.main_layout), false);

		((TextView)grid_header.findViewById(android.R.id.text1)).setText(text);

		if (volumeCount != null) {
			((TextView)grid_header.findViewById(android.R.id.text2)).setText(StringFormatter.citationGridVolumeCount(volumeCount));
		}

		return grid_header;
	}
}
