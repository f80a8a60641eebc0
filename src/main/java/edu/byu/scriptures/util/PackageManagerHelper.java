package edu.byu.scriptures.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageManagerHelper {

	/**
	 * The app's version name from the package manager, or "" when it is not available, so the
	 * result is never null.
	 */
	public static String getAppVersionName(Context context) {
		try {
			// versionName is null when the manifest sets none. That case becomes "" below.
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return (versionName == null) ? "" : versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
