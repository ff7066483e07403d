/*
 * A lazily created singleton that gives Unity access to the current activity, toasts and logging,
 * and lets it switch the Facebook app id at runtime.
 */
package com.zenbeno.unitysdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.zenbeno.unitysdk.utils.ToastHelper;
import com.unity3d.player.UnityPlayer;

public class ZenbeNoSDKPlugin {

	private static ZenbeNoSDKPlugin INSTANCE;

	public static ZenbeNoSDKPlugin instance() {
		if (INSTANCE == null) {
			INSTANCE = new ZenbeNoSDKPlugin();
		}
		return INSTANCE;
	}

	public static Activity getActivity() {
		return UnityPlayer.currentActivity;
	}

	public void toast(String msg) {
		ToastHelper.ShowToast(getActivity(), msg);
	}

	public static void log(String msg) {
		Log.d(Const.LOG_TAG, msg);
	}

	/**
	 * Ids that are null or shorter than 3 characters are logged and ignored. Otherwise the SDK's
	 * app id is set and app events are activated under that id. The current activity is then
	 * reported as created and resumed, posted to the main thread.
	 */
	public void switchFacebookAppId_Native(final String appId){
		if(appId == null || appId.length() < 3) {
			Log.w(Const.LOG_TAG, "SwitchAppId : appId is null or invalid");
			return;
		}
		Log.d(Const.LOG_TAG, "SwitchAppId : appId is " + appId);
		FacebookSdk.setApplicationId(appId);
		AppEventsLogger.activateApp(getActivity().getApplication(), appId);

		// Re-report the current activity so tracking picks up the new app id
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ActivityLifecycleTracker.onActivityCreated(getActivity());
				ActivityLifecycleTracker.onActivityResumed(getActivity());
			}
		});
	}

}
