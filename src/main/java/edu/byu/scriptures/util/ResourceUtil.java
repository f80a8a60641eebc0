package edu.byu.scriptures.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads values of the current theme's attributes.
 */
public class ResourceUtil {

	/**
	 * The resource id the theme attribute points to, or 0 when the theme does not set it.
	 */
	public static int getThemeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed. resourceId is the id of the resource
		// finally reached.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The colour value of the theme attribute, or 0 (transparent) when the theme does not set it.
	 */
	public static int getThemeColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// data is a colour only when the attribute resolves to a colour. For other types it holds
		// that type's raw data.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	/**
	 * The string value of the theme attribute, or null when the theme does not set it.
	 */
	public static CharSequence getThemeString(Context context, int attr) {
		TypedValue value = new TypedValue();
		// string is null when the resolved value is not a string.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.string : null;
	}
}
