/*
 * Density helpers: one scales a size given for 160 dpi (10 becomes 15 at 240 dpi), the other tests
 * for exactly 240 dpi.
 */
package edu.byu.scriptures.util;

import android.util.DisplayMetrics;

public class DonutMetricsManager {

	public static int scaledMetric(int defaultSize, DisplayMetrics metrics) {
		return defaultSize * metrics.densityDpi / 160;
	}
	
	public static boolean isHighDensity(DisplayMetrics metrics) {
		if (metrics.densityDpi == 240) {
			return true;
		} else {
			return false;
		}
	}
}
