package edu.byu.scriptures.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import edu.byu.scriptures.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Works out grid and master-pane sizes from display metrics once, when constructed.
 */
public class MetricsManager {
	private final boolean mIsTablet;
	private final DisplayMetrics mDisplayMetrics;
	private final float mGridButtonFontSize;
	private final int mGridButtonHeight;
	private final int mGridButtonNoCiteHeight;
	private int mGridButtonWidth;
	private int mMasterViewWidth;
	private int mAvailableWidth;

	private Map<String, Integer> mSizeMap;

	public MetricsManager(Activity activity) {
		mDisplayMetrics = new DisplayMetrics();
		// Measures the full display width in pixels, not the window, so split-screen sizes are not
		// reflected.
		activity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		Resources res = activity.getResources();
		mIsTablet = (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;

		mGridButtonFontSize = res.getDimension(R.dimen.gridButtonFontSize);
		mGridButtonHeight = (int)res.getDimension(R.dimen.gridButtonHeight);
		mGridButtonNoCiteHeight = (int)res.getDimension(R.dimen.gridButtonNoCiteHeight);
		mGridButtonWidth = (int)res.getDimension(R.dimen.gridButtonWidth);

		calculateMasterViewWidth(res);

		// At least one button per row, so a master view narrower than one button cannot give zero.
		int buttonsPerRow = Math.max(1, mMasterViewWidth / mGridButtonWidth);
		// Stretches buttons to fill the row exactly; e.g. 1000 px with 120 px buttons gives 8 per
		// row, each 125 px wide.
		mGridButtonWidth = mMasterViewWidth / buttonsPerRow;
	}

	private void calculateMasterViewWidth(Resources resources) {
		int categoryFlag = resources.getInteger(R.integer.categoryFlag);

		mMasterViewWidth = mDisplayMetrics.widthPixels;

		/** Portrait orientation = 1, and landscape = 2 */
		int orientation = resources.getConfiguration().orientation;

		/**
		 * If the current device is a tablet with landscape orientation or if the category flag is
		 * 2 or more, then the master view can occupy only 1/3 of the total width of the device
		 */
		if ( (mIsTablet && orientation == 2) || (categoryFlag >= 2)) {
			mMasterViewWidth /= 3;
		}
		// Recorded before the max-width clamp, so getTroughPadding can centre the narrower view.
		mAvailableWidth = mMasterViewWidth;

		/**
		 * If the calculated mMasterViewWidth is greater than the maxWidth of the Master View, then
		 * the maxWidth must be used for the mMasterViewWidth
		 */
		int maxWidth = (int)resources.getDimension(R.dimen.masterMaxWidth);
		if(mMasterViewWidth > maxWidth) {
			mMasterViewWidth = maxWidth;
		}
	}

	public float gridButtonFontSize() {
		return mGridButtonFontSize;
	}

	public int gridButtonHeight() {
		return mGridButtonHeight;
	}

	public int gridButtonNoCiteHeight() {
		return mGridButtonNoCiteHeight;
	}

	public int gridButtonWidth() {
		return mGridButtonWidth;
	}

	/**
	 * Calculates the pixel width for a button to display a title, taking
	 * into account the device pixel density and the given font size.
	 * @param buttonTitle The text on the button
	 * @param fontSize The text size used to measure the title
	 * @return The pixel width needed to display the button
	 */
	public int gridButtonWidthForString(String buttonTitle, float fontSize) {
		if (mSizeMap == null) {
			mSizeMap = new HashMap<>();
		}
		// Cached by title only, so a later call with another fontSize returns the first measured
		// width.
		if(mSizeMap.containsKey(buttonTitle)) {
			Integer size = mSizeMap.get(buttonTitle);
			if(size != null) {
				return size;
			}
		}
		Paint size = new Paint();
		size.setTextSize(fontSize);
		// Adds 20 units of padding, scales by density, and the +0.5 with round can add one more
		// pixel; e.g. 100 text + 20 at density 2 gives 241.
		int buttonWidth = (int)Math.round((size.measureText(buttonTitle) + 20) * mDisplayMetrics.density + 0.5);

		mSizeMap.put(buttonTitle, buttonWidth);
		return buttonWidth;
	}

	public boolean isTablet() {
		return mIsTablet;
	}

	public int masterViewWidth() {
		return mMasterViewWidth;
	}

	public int dpToRawPixels(int dp) {
		// 160 dpi is Android's baseline density; integer division rounds down.
		return dp * mDisplayMetrics.densityDpi / 160;
	}

	public int rawPixelsToDp(int pixels) {
		return pixels * 160 / mDisplayMetrics.densityDpi;
	}

	public int getTroughPadding() {
		// Half of the width trimmed by the max-width clamp; 0 when no clamp happened.
		return (mAvailableWidth - mMasterViewWidth)/2;
	}
}
