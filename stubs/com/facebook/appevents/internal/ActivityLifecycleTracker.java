/*
 * Stand-in for the Facebook SDK's ActivityLifecycleTracker (an analytics service, not rebuilt): it
 * keeps and logs the last activity reported to it.
 */
package com.facebook.appevents.internal;

import android.app.Activity;
import android.util.Log;

public class ActivityLifecycleTracker {
	private static Activity resumedActivity;

	public static void onActivityCreated(Activity activity) {
		Log.d("ZenbeNoSDKPlugin", "ActivityLifecycleTracker.onActivityCreated " + activity);
	}

	public static void onActivityResumed(Activity activity) {
		Log.d("ZenbeNoSDKPlugin", "ActivityLifecycleTracker.onActivityResumed " + activity);
		resumedActivity = activity;
	}

	public static Activity getResumedActivity() {
		return resumedActivity;
	}
}
