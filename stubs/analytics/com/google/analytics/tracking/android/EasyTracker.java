// Stand-in for the Google Analytics v3 EasyTracker, which no registry serves. It lets the app's
// screens report their start and stop and sends nothing anywhere.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance(Context context) {
		return INSTANCE;
	}

	/**
	 * Does nothing, whereas the library's activityStart sends a screen view when automatic
	 * activity tracking is on in its settings.
	 */
	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
