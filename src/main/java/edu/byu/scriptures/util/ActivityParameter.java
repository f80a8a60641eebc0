/*
 * Reads and writes named activity parameters in two places: the saved instance state Bundle and
 * the activity's intent extras. Getters check the saved state first and fall back to the extras,
 * while setters write to both. Exceptions from a missing intent or missing extras are swallowed,
 * so the getters return null or false instead.
 */
package edu.byu.scriptures.util;

import android.app.Activity;
import android.os.Bundle;

public class ActivityParameter
{
	public static final String PARAM_BACK = "pb";

	public static boolean getBoolean(Activity activity, Bundle savedInstanceState, String paramName, String trueString)
	{
		String value = null;
		if (savedInstanceState != null)
			value = savedInstanceState.getString(paramName);
		if (value == null)
			try
			{
				Bundle extras = activity.getIntent().getExtras();
				value = extras.getString(paramName);
			}
		catch (Exception ex)
		{
		}
		// The match ignores case, so "TRUE" matches a trueString of "true", and a missing value
		// gives false.
		return (value != null && value.equalsIgnoreCase(trueString));
	}

	public static Integer getInt(Activity activity, Bundle savedInstanceState, String paramName)
	{
		Integer value = null;
		// containsKey is needed because Bundle.getInt returns 0 for an absent key, which would
		// otherwise hide the fallback to the extras.
		if (savedInstanceState != null && savedInstanceState.containsKey(paramName))
			value = savedInstanceState.getInt(paramName);
		if (value == null)
			try
			{
				Bundle extras = activity.getIntent().getExtras();
				// If the extras exist but lack this key, this yields 0 rather than null.
				value = extras.getInt(paramName);
			}
		catch (Exception ex)
		{
		}
		return (value);
	}

	public static void setString(Activity activity, Bundle savedInstanceState, String paramName, String value)
	{
		if (savedInstanceState != null)
			savedInstanceState.putString(paramName, value);
		try
		{
			// The value is also stored in the intent extras, which are created when the intent
			// has none.
			activity.getIntent().putExtra(paramName, value);
		}
		catch (Exception ex)
		{
		}
	}

	public static void setInt(Activity activity, Bundle savedInstanceState, String paramName, int value)
	{
		if (savedInstanceState != null)
			savedInstanceState.putInt(paramName, value);
		try
		{
			activity.getIntent().putExtra(paramName, value);
		}
		catch (Exception ex)
		{
		}
	}

	public static String getString(Activity activity, Bundle savedInstanceState, String paramName)
	{
		String value = null;
		if (savedInstanceState != null)
			value = savedInstanceState.getString(paramName);
		if (value == null)
			try
			{
				Bundle extras = activity.getIntent().getExtras();
				value = extras.getString(paramName);
			}
		catch (Exception ex)
		{
		}
		return (value);
	}

	public static Activity getActivity(Activity activity, Bundle savedInstanceState, String paramName)
	{
		Activity item = null;
		if (savedInstanceState != null)
			item = (Activity) savedInstanceState.get(paramName);
		if (activity != null)
			try
			{
				// When activity is non-null, the extras override the saved state, and the saved
				// value survives only if this lookup throws.
				item = (Activity) activity.getIntent().getExtras().get(paramName);
			}
		catch (Exception ex)
		{
		}
		return (item);
	}
}
