/*
 * Applies theme-dependent styling to list views and list items.
 */
package edu.byu.scriptures.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import edu.byu.scriptures.R;

public class StyleHelper {

	public static void configureListView(ListView list, Context context) {
		list.setDivider(ContextCompat.getDrawable(context, R.drawable.divider));
		// Set after setDivider, which resets the height from the drawable; 1 is in pixels.
		list.setDividerHeight(1);
	}

	public static Drawable getListItemBackground(Context context) {
		int attrs[] = new int[] { R.attr.listItemBackground };
		TypedArray themeDrawableAttributes = context.obtainStyledAttributes(attrs);
		Drawable ret = themeDrawableAttributes.getDrawable(0);
		// Recycling the TypedArray after reading returns it for reuse, so the drawable must be
		// read first.
		themeDrawableAttributes.recycle();
		return ret;
	}

}
