/*
 * Fits a navigation bar's back button and title to the screen width. It measures the labels'
 * current text, so it must run after both texts are set, and it needs backButton to sit in a
 * RelativeLayout. The title stays centered when the button and spacing fit within half the width
 * the title leaves free. Otherwise the title moves to the right of the button, and labels are
 * ellipsized if the total still overflows.
 */
package edu.byu.scriptures.util;

import android.app.Activity;
import android.graphics.Paint;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import edu.byu.scriptures.R;

public class NavigationBarHandler {
	
	private final static int BACK_THRESHOLD = 130;
	private final static int TITLE_SPACING = 7;
	private final static int SIMPLE_THRESHOLD = 35;
	
	public static void adjustNavBar(Activity activity) {
		Button backButton = (Button)activity.findViewById(R.id.backButton);
		TextView navTitle = (TextView)activity.findViewById(R.id.navTitle);
		Paint buttonPaint = backButton.getPaint();
		Paint titlePaint = navTitle.getPaint();
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		DensityHandler dh = DensityHandler.getDensityHandler(activity);
		
		// Measure the navTitle
		String title = navTitle.getText().toString();
		float navTitleWidth = titlePaint.measureText(title);
		float availableWidth = metrics.widthPixels;
		
		// Measure the backButton
		String buttonName = backButton.getText().toString();
		float backWidth = buttonPaint.measureText(buttonName);
		
		// A back label wider than the scaled threshold is cut to that width with an ellipsis, and
		// the capped width is used from here on.
		int limit = dh.scaleMetric(BACK_THRESHOLD);
		if (backWidth > limit) {
			backButton.setEllipsize(TruncateAt.END);
			backButton.setWidth(limit);
			backButton.setSingleLine();
			backWidth = limit;
		}
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)backButton.getLayoutParams();
		int bLeftMargin = params.leftMargin;
		// The button's footprint is its background's intrinsic width plus its text width plus its
		// left margin.
		float bWidth = backButton.getBackground().getIntrinsicWidth() + backWidth + bLeftMargin;
		float spacing = dh.scaleMetric(TITLE_SPACING);
		float remainingWidth = availableWidth - navTitleWidth - spacing;
		
		// Example: a 480 px screen with a 200 px title and spacing of 7 leaves 273, half of which
		// is 136.5. A 100 px button footprint plus 7 fits, so the title stays centered.
		float needWidth = navTitleWidth + bWidth + spacing;
		
		// Simple processing: if the navTitle can stay centered, do nothing.
		// Otherwise the title is placed right of the back button.
		if (bWidth + spacing <= remainingWidth / 2) {
			// Title can stay centered
		} else {
			if (needWidth > availableWidth) {
				if (needWidth <= SIMPLE_THRESHOLD) {
					// Ellipsize the wider of the two labels
					if (navTitleWidth > backWidth) {
						navTitle.setEllipsize(TruncateAt.END);
					} else {
						backButton.setEllipsize(TruncateAt.END);
					}
				} else {
					navTitle.setEllipsize(TruncateAt.END);
					backButton.setEllipsize(TruncateAt.END);				
				}
			}
			// The new params replace the title's old rules and anchor it to the right of the back
			// button, with the spacing as left padding.
			RelativeLayout.LayoutParams vparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			vparams.addRule(RelativeLayout.RIGHT_OF, R.id.backButton);
			vparams.addRule(RelativeLayout.CENTER_VERTICAL);
			navTitle.setLayoutParams(vparams);
			navTitle.setPadding((int)spacing, 0, 0, 0);
		}
	}
}
