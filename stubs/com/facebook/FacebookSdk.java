/*
 * Stand-in for the Facebook SDK (an ads and analytics service, not rebuilt): it keeps and logs the
 * application id it is given.
 */
package com.facebook;

import android.util.Log;

public final class FacebookSdk {
	private static String applicationId;

	public static void setApplicationId(String id) {
		Log.d("ZenbeNoSDKPlugin", "FacebookSdk.setApplicationId " + id);
		applicationId = id;
	}

	public static String getApplicationId() {
		return applicationId;
	}
}
