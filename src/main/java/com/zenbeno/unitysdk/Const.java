/*
 * Collects the constants the plugin shares: its version string, the tag used by the Log calls, a
 * preferences name, keys, reference screen sizes, and string values exchanged with Unity for Play
 * services checks and in-app purchases.
 */
package com.zenbeno.unitysdk;

public class Const {
	public static final String SDK_VERSION = "1.2.0";
	public static final String LOG_TAG = "ZenbeNoSDKPlugin";
	public static final String SDK_PREF = "Gtv3SDK";

	public static final String KEY_ACTIVITY_ACTION_TYPE = "action";
	/**
	 * Portrait reference size in pixels, 720 wide by 1280 high.
	 */
	public static final int WIDTH = 720;
	public static final int HEIGHT = 1280;

    public static final String directoryName = "/ZenbeNo/";

	public static final String FIRST_OPEN_MENU = "FirstOpenMenu";

	public static final String VAL_ANDROID_PLAYSERVICE_FAILED = "CheckPLAYFailed";
	public static final String VAL_ANDROID_PLAYSERVICE_SUCCESS = "CheckPLAYSuccess";
	public static final String VAL_UNITY_IAP_METHOD_FAILED = "IAPFailed";
	public static final String VAL_UNITY_IAP_METHOD_SUCCESS = "IAPSuccess";
	public static final String VAL_UNITY_IAP_METHOD_PRODUCT_DATA = "GetProductMetadataResponse";
	public static final String VAL_UNITY_IAP_METHOD_RE_STORING = "ReStoring";

	public static final String KEY_UNITY_OBJECTNAME = "unityObjectName";
	public static final String VAL_GOOGLE_BILLING = "googleBilling";
}
