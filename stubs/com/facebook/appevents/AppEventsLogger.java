/*
 * Stand-in for the Facebook SDK's AppEventsLogger (an analytics service, not rebuilt): it keeps
 * and logs the app id that an activation reports.
 */
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger {
	private static String activatedAppId;

	public static void activateApp(Application application, String applicationId) {
		Log.d("ZenbeNoSDKPlugin", "AppEventsLogger.activateApp " + applicationId);
		activatedAppId = applicationId;
	}

	public static String getActivatedAppId() {
		return activatedAppId;
	}
}
