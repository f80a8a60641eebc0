/*
 * Color constants: opaque white, plus fully transparent black and white used as list row
 * backgrounds.
 */
package edu.byu.scriptures.util;

import android.graphics.Color;

public class Colors {
	public final static int WHITE_WHITE = Color.argb(255, 255, 255, 255);
	public final static int BLACK_ALPHA = Color.argb(0, 0, 0, 0);
	public final static int WHITE_ALPHA = Color.argb(0, 255, 255, 255);
}
