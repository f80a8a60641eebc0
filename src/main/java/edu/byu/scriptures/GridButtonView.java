/*
 * Sorts the screen into one of three size classes (small, large or extra large) and keeps the
 * result in static fields that every caller shares. detectDisplaySize runs lazily from whichever
 * getter is called first. It sets the class flags and a button width stretched so that whole
 * buttons fill the screen's shorter side. Heights, no-cite heights and font sizes are then fixed
 * values for each class.
 */
package edu.byu.scriptures;

import android.app.Activity;
import android.util.DisplayMetrics;

import edu.byu.scriptures.util.DensityHandler;

public class GridButtonView {
	
	private static final int BUTTON_HEIGHT = 40;
	private static final int BUTTON_NOCITE_HEIGHT = 32;
	
	private static final int LARGE_BUTTON_HEIGHT = 54;
	private static final int LARGE_BUTTON_NOCITE_HEIGHT = 44;

	
	private static final int BUTTON_WIDTH = 60;
	private static final int LARGE_BUTTON_WIDTH = 80;
	private static final int XLARGE_BUTTON_HEIGHT = 67;
	private static final int XLARGE_BUTTON_NOCITE_HEIGHT = 54;
	private static final int XLARGE_BUTTON_WIDTH = 100;

	
	/**
	 * Set by detectDisplaySize. Once it is true the getters never measure again, so a later size
	 * change is only seen if detectDisplaySize is called directly.
	 */
	private static boolean initialized = false;
	private static boolean isLargeDisplay = false;
	private static boolean isXLargeDisplay = false;
	private static float sCalculatedButtonWidth = 0;
	
	public static void detectDisplaySize(Activity activity) {
		// Build the necessary metrics
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		
		// And possibly swap those values into the correct place
		if (width > height) {
			int tmp = width;
			width = height;
			height = tmp;
		}		
		
		// Screen is definitely 'xlarge'
		if (width > 1200 || height > 1200) {
			isXLargeDisplay = true;
			isLargeDisplay = false;
		}
		
		// Additional tests for 'large'
		else if (width <= 600 && DensityHandler.getDensityHandler(activity).scaleMetric(width) <= 450) {
			isXLargeDisplay = false;
			isLargeDisplay = false;
		}
		else {
			isXLargeDisplay = false;
			isLargeDisplay = true;
		}
		
		int buttonWidth = isXLargeDisplay ? XLARGE_BUTTON_WIDTH: (isLargeDisplay ? LARGE_BUTTON_WIDTH : BUTTON_WIDTH);
		// Divides the shorter side into whole buttons and spreads the remainder across them. For
		// example, a small screen 500 pixels wide fits 8 buttons of 60, giving 62.5, which
		// getButtonWidth rounds to 63.
		int NUM_BUTTONS_PER_ROW = (width / buttonWidth);
		sCalculatedButtonWidth = (float) width / NUM_BUTTONS_PER_ROW;

		
		initialized = true;
	}
	
	public static int getButtonHeight(Activity activity) {
		if (!initialized) {
			detectDisplaySize(activity);
		}
		if (isXLargeDisplay)
			return XLARGE_BUTTON_HEIGHT;
		else if (isLargeDisplay)
			return LARGE_BUTTON_HEIGHT;
		else {
			return BUTTON_HEIGHT;
		}
	}
	
	public static int getButtonWidth(Activity activity) {
		if (!initialized) {
			detectDisplaySize(activity);
		}
		return Math.round(sCalculatedButtonWidth);
	}
	public static int getButtonNoCiteHeight(Activity activity) {
		if (!initialized) {
			detectDisplaySize(activity);
		}

		if (isXLargeDisplay)
			return XLARGE_BUTTON_NOCITE_HEIGHT;
		else if (isLargeDisplay) {
			return LARGE_BUTTON_NOCITE_HEIGHT;
		}
		else {
			return BUTTON_NOCITE_HEIGHT;
		}
	}
	
	public static float getButtonFontSize(Activity activity) {
		if (!initialized) {
			detectDisplaySize(activity);
		}

		if (isXLargeDisplay)
			return 20;
		else if (isLargeDisplay) {
			return 18;
		}
		else {
			return 14;
		}
	}
}
