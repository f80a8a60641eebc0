package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics service's FlurryAgent, with only the members the app calls
 * (no release on Maven Central has the two-argument onStartSession). It reports nothing.
 */
public final class FlurryAgent {
	private FlurryAgent() {}

	public static void onStartSession(Context context, String apiKey) {}

	public static void onEndSession(Context context) {}
}
