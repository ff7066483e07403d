/*
 * Connects a Unity game to Android services: it forwards activity lifecycle and result callbacks
 * to web view dialogs, cookie syncing, screen recording, sharing and Play Games sign-in. It runs
 * Google Play billing through BillingHelper and reports outcomes back to Unity game objects with
 * UnitySendMessage. It also offers entry points for banners, menus, screenshots, permissions,
 * localisation and a progress dialog. A single instance holds the Unity object name, public key,
 * product id and user id. Each billing call stores these values and then builds a fresh
 * BillingHelper on the UI thread. purcharseInit must run first, because purcharse and
 * getProductMetadata return early until it turns on native IAP.
 */
package com.zenbeno.unitysdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.android.billingclient.api.Purchase;
import com.zenbeno.unitysdk.activity.BannerActivity;
import com.zenbeno.unitysdk.activity.PermissionActivity;
import com.zenbeno.unitysdk.common.AppStatusManager;
import com.zenbeno.unitysdk.common.ScreenShot;
import com.zenbeno.unitysdk.common.i18n;
import com.zenbeno.unitysdk.iab.BillingHelper;
import com.zenbeno.unitysdk.menu.MenuWrapper;
import com.zenbeno.unitysdk.record.ScreenRecordHelper;
import com.zenbeno.unitysdk.record.ScreenRecordService;
import com.zenbeno.unitysdk.share.ShareDefine;
import com.zenbeno.unitysdk.ui.GtProgressDialog;
import com.zenbeno.unitysdk.utils.ActivityUtil;
import com.zenbeno.unitysdk.utils.GooglePlayGamesSignIn;
import com.zenbeno.unitysdk.utils.TaiyouProxyManager;
import com.zenbeno.unitysdk.utils.Trace;
import com.onevcat.uniwebview.AndroidPlugin;
import com.onevcat.uniwebview.UniWebViewDialog;
import com.onevcat.uniwebview.UniWebViewManager;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKProxyHelper {
	/**
	 * Created on the first call to instance() and then reused, so every caller shares the billing
	 * state and progress dialog below.
	 */
	private static SDKProxyHelper INSTANCE = null;
	private static final int RC_REQUEST = 10001;

	private static final String PROXY_HOST = "203.0.113.10";
	private static final int PROXY_PORT = 3128;

	/**
	 * Only purcharseInit sets this; until then purcharse and getProductMetadata return without
	 * doing anything.
	 */
	private boolean isUseNativeIAP = false;
	private BillingHelper billingHelper;
	/**
	 * Target GameObject for every billing and metadata message; checkGooglePlayBilling and
	 * purcharseInit both overwrite it, so the last call wins.
	 */
	private String unityObjectName;
	private String publicKey = "";
	private String productID;
	private String userID;
	public static String SDK_CAPTURE_OBJ = "";
	public static String SDK_PERMISSION_OBJ = "";
	public static String SDK_BANNER_MENU_OBJ = "";
	public static String SDK_GAME_CODE = "";
	public static boolean SDK_USE_GAME_DOMAIN_NAME = false;
	/**
	 * Static, so it is shared across calls; purcharse sets it and notifyUnityIAPResult clears it
	 * on every outcome, success or failure.
	 */
	private static boolean isPurchaseProcessing = false;

	/**
	 * Read and written only inside runSafelyOnUiThread runnables; null means no dialog is showing.
	 */
	private GtProgressDialog progressDialog = null;

	public UnityPlayer mUnityPlayer = null;

	public static SDKProxyHelper instance() {
		if (INSTANCE == null) {
			INSTANCE = new SDKProxyHelper();
		}
		return INSTANCE;
	}
	public static Activity getActivity() {
		return UnityPlayer.currentActivity;
	}

	
	/**
	 * Must run before onNotifyUnityWindowFocusChanged, which uses mUnityPlayer; exceptions from
	 * the setup inside the try are logged, not rethrown.
	 */
	public void onCreate(UnityPlayer unityPlayer) {
		Log.d("ZenbeNoSDKPlugin", "onCreate Start");

		AppStatusManager.getInstance().setAppStatus(2);

		mUnityPlayer =  unityPlayer;
		Bundle b = getActivity().getIntent().getExtras();

		Log.d("ZenbeNoSDKPlugin", "onCreate get class name" + getActivity().getClass().getName());

		try {
			// onPause and onResume fetch this singleton, so it has to be created here first.
			CookieSyncManager.createInstance(SDKProxyHelper.getActivity());

			Trace.debug("ZenbeNoSDKPlugin", "start OK");

			if (ActivityUtil.getExtraString(b, "action").compareTo("googleBilling") != 0) {
				Trace.debug("ZenbeNoSDKPlugin", "ActivityUtil.getExtraString after  donothing");
			}

			Trace.debug("ZenbeNoSDKPlugin", "create OK");


		} catch (Exception e) {
			Trace.debug("ZenbeNoSDKPlugin", e.getMessage());
		}
	}

	public void onDestroy() {
		TaiyouProxyManager.clearProxy();

		// The recording service is stopped only on API 29 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Intent intent = new Intent(SDKProxyHelper.getActivity(), ScreenRecordService.class);
			SDKProxyHelper.getActivity().stopService(intent);
		}
	}

	public void onPause() {
		Log.d("ZenbeNoSDKPlugin", "onPause");
		ShowAllWebViewDialogs(false);

		CookieSyncManager cookieSyncMgr = CookieSyncManager.getInstance();
		if (cookieSyncMgr != null){
			cookieSyncMgr.stopSync();
		}

		ScreenRecordHelper.getInstance().pausedRecording();
	}

	public void onResume() {
		Log.d("ZenbeNoSDKPlugin", "onResume");
		ShowAllWebViewDialogs(false);
		// Dialogs are first pushed to the background and then brought forward 200 ms later; new
		// Handler() binds to the calling thread's looper, so onResume must be called on a thread
		// that has one.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ShowAllWebViewDialogs(true);
			}
		}, 200);

		CookieSyncManager cookieSyncMgr = CookieSyncManager.getInstance();
		if (cookieSyncMgr != null){
			cookieSyncMgr.startSync();
		}

		ScreenRecordHelper.getInstance().resumeRecording();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d("ZenbeNoSDKPlugin", "onActivityResult");
		Log.d("ZenbeNoSDKPlugin", Integer.toString(requestCode));
		// file chooser result from the web view
		if (requestCode == 19238467) {
			Uri result0 = null;
			Uri[] results = null;
			// Check that the response is a good one
			if (resultCode == Activity.RESULT_OK) {
				// Success with no intent data is treated as a camera capture, using the photo path
				// AndroidPlugin saved earlier.
				if (intent == null) {
					// If there is not data, then we may have taken a photo
					if (AndroidPlugin._cameraPhotoPath != null) {
						result0 = Uri.parse(AndroidPlugin._cameraPhotoPath);
						results = new Uri[]{ result0 };
					}
				} else {
					String dataString = intent.getDataString();
					if (dataString != null) {
						result0 = Uri.parse(dataString);
						results = new Uri[]{ result0 };
					} else {
						// Multiple selection arrives as ClipData and yields one Uri per item,
						// while result0 stays null, so the single-Uri callback gets null in this
						// case.
						if (intent.getClipData() != null) {
							results = new Uri[intent.getClipData().getItemCount()];
							for (int i = 0; i < intent.getClipData().getItemCount(); i++)
							{
								results[i] = intent.getClipData().getItemAt(i).getUri();
							}
						}
					}
				}
			}

			// Each callback is answered once and then cleared; on cancel or an empty result both
			// receive null.
			if (AndroidPlugin._uploadCallback != null) {
				AndroidPlugin._uploadCallback.onReceiveValue(results);
				AndroidPlugin._uploadCallback = null;
			}
			if (AndroidPlugin._uploadMessages != null) {
				AndroidPlugin._uploadMessages.onReceiveValue(result0);
				AndroidPlugin._uploadMessages = null;
			}
			// Cleared on every outcome so a later chooser request cannot pick up an old photo
			// path.
			AndroidPlugin._cameraPhotoPath = null;
		}
		else if (requestCode == 10002) {
			// Only result code 10003 is acted on: the returned intent is launched and Unity is
			// told "0".
			if (resultCode == 10003) {
				Log.d("ZenbeNoSDKPlugin", "share result on Main: ");
				UnityPlayer.currentActivity.startActivity(intent);
				UnityPlayer.UnitySendMessage(ShareDefine.UNITY_SEND_GAMEOBJECT, "OnSocialWorkerResult", "0");
			}
		} else if (requestCode == GooglePlayGamesSignIn.RC_GAMES_SIGN_IN) {
			GooglePlayGamesSignIn.onActivityResult(requestCode, resultCode, intent);
		} else if (requestCode == ScreenRecordHelper.REQUEST_MEDIA_PROJECTION) {
			ScreenRecordHelper.onActivityResult(resultCode, intent);
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only screen recording consumes permission results; the permissions array is not passed
		// on.
		ScreenRecordHelper.onRequestPermissionsResult(requestCode, grantResults);
	}

	protected void ShowAllWebViewDialogs(boolean isOn){
		ArrayList<UniWebViewDialog> dialogs = UniWebViewManager.Instance().getShowingWebViewDialogs();
		int size = dialogs.size();
		Trace.debug("ZenbeNoSDKPlugin", "size is" + size);
		for (UniWebViewDialog dialog : dialogs){
			if(isOn){
				Log.d("ZenbeNoSDKPlugin", dialog +"goForeGround");
				dialog.goForeGround();
			}else{
				Log.d("ZenbeNoSDKPlugin", dialog+"goBackGround");
				dialog.goBackGround();
			}
		}
	}

	/**
	 * Posts the action to the current activity's UI thread; any Exception it throws is logged and
	 * dropped, so callers get no failure signal.
	 */
	protected static void runSafelyOnUiThread(final Runnable action) {

		SDKProxyHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					action.run();
				} catch (Exception e) {
					Log.d("ZenbeNoSDKPlugin", "IAP should run on UI thread: " + e.getMessage());
				}
			}
		});
	}

	public void checkGooglePlayBilling(String unityPayload) {
		unityObjectName = unityPayload;
		Log.d("ZenbeNoSDKPlugin", "SDKProxy, Unity GameObj=" + unityPayload);
		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Built without a public key, unlike the helpers made by the purchase and query
				// paths.
				billingHelper = new BillingHelper(SDKProxyHelper.getActivity(), unityObjectName);
				billingHelper.checkBillingService();
			}
		});
	}


	/**
	 * Turns on native IAP and at once checks for unconsumed purchases, using the key and object
	 * name stored here.
	 */
	public void purcharseInit(String base64PublicKey, String unityObjectName) {
		publicKey = base64PublicKey;
		this.unityObjectName = unityObjectName;
		isUseNativeIAP = true;
		Log.d("ZenbeNoSDKPlugin", "SDKProxy, Unity GameObj=" + unityObjectName+", now IAP use native Google Billing.");

		queryNotConsumePurchase();
	}


	public void purcharse(final String productId, final String userId, final String base64PublicKey) {
		if (!isUseNativeIAP) {
			return;
		}
		// The fields below are set before googleIABInit posts its runnable, which reads them
		// later; a second call before that runnable runs replaces them.
		isPurchaseProcessing = true;
		this.productID = productId;
		this.userID = userId;
		this.publicKey = base64PublicKey;
		Trace.debug("ZenbeNoSDKPlugin", "purcharse begin...");

		googleIABInit();

	}

	public boolean purchaseIsProcessing() {
		return  isPurchaseProcessing;
	}

	private static void setPurchaseProcessFinished() {
		isPurchaseProcessing  = false;
	}

	private boolean haveGoogleMarketClient() {
		Activity activity = SDKProxyHelper.getActivity();
		Intent marketIntent = new Intent();

		marketIntent.setAction(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse("market://search?q=foo"));

		List<ResolveInfo> ri = activity.getPackageManager().queryIntentActivities(marketIntent, 0);
		return ri.size() > 0;
	}

	private void googleIABInit() {
		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (haveGoogleMarketClient()) {
					// Replaces any earlier BillingHelper each time.
					billingHelper = new BillingHelper(SDKProxyHelper.getActivity(), publicKey, unityObjectName);
					billingHelper.startQuery_Purchase(productID, userID);
				} else {
					// Reporting through notifyUnityIAPResult also clears the processing flag and
					// the progress dialog.
					notifyUnityIAPResult(null, false, "E803", "google play service not support,error : Google Market Not Installed");
				}
			}
		});
	}

	public void queryNotConsumePurchase() {
		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				billingHelper = new BillingHelper(SDKProxyHelper.getActivity(), publicKey, unityObjectName);
				billingHelper.startCheck_Consume();
			}
		});
	}

	/**
	 * productIds must be a JSON array string, e.g. ["gem_100","gem_500"] gives skuList [gem_100,
	 * gem_500]; optString turns non-string entries such as numbers into text.
	 */
	public void getProductMetadata(final String productIds, String base64PublicKey) {
		if (!isUseNativeIAP) {
			return;
		}
		this.publicKey = base64PublicKey;
		final List<String> skuList = new ArrayList<String>();

		try {
			JSONArray skuArray = new JSONArray(productIds);
			for (int i = 0; i < skuArray.length(); ++i) {
				skuList.add(skuArray.optString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse failure is reported, and the method returns before any UI-thread work.
			notifyUnityProductMetadata(false, "productIds to json failed");
			return;
		}

		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (haveGoogleMarketClient()) {
					billingHelper = new BillingHelper(SDKProxyHelper.getActivity(), publicKey, unityObjectName);
					billingHelper.startQueryProduct(skuList);
				} else {
					notifyUnityProductMetadata(false, "query sku details failed. error: google play service not support error: Google Market Not Installed");
				}
			}
		});
	}

	public void notifyUnityBillingState(boolean result, String message) {
		if (result) {
			UnityPlayer.UnitySendMessage(unityObjectName, "CheckPLAYSuccess", message);
		} else {
			Trace.debug("ZenbeNoSDKPlugin", message);
			UnityPlayer.UnitySendMessage(unityObjectName, "CheckPLAYFailed", message);
		}
	}

	/**
	 * Success and failure go to the same Unity method, and failures are marked by a prefix:
	 * "timeout" is sent as "error:timeout".
	 */
	public void notifyUnityProductMetadata(boolean result, String message) {
		if (result) {
			UnityPlayer.UnitySendMessage(unityObjectName, "GetProductMetadataResponse", message);
		} else {
			Trace.debug("ZenbeNoSDKPlugin", message);
			message = "error:" + message;
			UnityPlayer.UnitySendMessage(unityObjectName, "GetProductMetadataResponse", message);
		}
	}

	/**
	 * productID in the JSON is whatever purcharse stored last, not a value taken from the
	 * purchase.
	 */
	public void notifyUnityIAPResult(final Purchase purchase, boolean isSuccess, String errCode, String errMsg) {
		dismissProgressDialog();
		JSONObject json = new JSONObject();

		// Cleared before any message is sent, so Unity sees purchaseIsProcessing as false once it
		// gets a result.
		setPurchaseProcessFinished();
		// A null purchase always gives result -1 and IAPFailed, whatever isSuccess says.
		if (purchase == null) {
			try{
				json.put("result", -1);
				json.put("productID", productID);
				json.put("errorCode", errCode);
				json.put("errorMsg", errMsg);
			}catch(JSONException e){
				Trace.printStackTrace(e);
			}
			UnityPlayer.UnitySendMessage(unityObjectName, "IAPFailed", json.toString());
			return;
		}
		try{
			json.put("result", 0);
			json.put("productID", productID);
			json.put("googlePlaySignatureData", purchase.getOriginalJson());
			json.put("googlePlaySignature", purchase.getSignature());
			json.put("googlePlayToken", purchase.getPurchaseToken());
		}catch(JSONException e){
			Trace.printStackTrace(e);
		}
		if (isSuccess) {
			UnityPlayer.UnitySendMessage(unityObjectName, "IAPSuccess", json.toString());
		} else {
			// A purchase that exists but failed still has result 0 and its signature data, plus
			// the error fields, and is sent to IAPFailed.
			try{
				json.put("errorCode", errCode);
				json.put("errorMsg", errMsg);
			}catch(JSONException e){
				Trace.printStackTrace(e);
			}
			UnityPlayer.UnitySendMessage(unityObjectName, "IAPFailed", json.toString());
		}
	}

	/**
	 * These statics are read later: SDK_BANNER_MENU_OBJ is the callback target in startBanner.
	 */
	public static void initBannerAndMenuObject(String bannerOBJ, String gamecode, boolean isUseGameDomain) {
		SDK_BANNER_MENU_OBJ = bannerOBJ;
		SDK_GAME_CODE = gamecode;
		SDK_USE_GAME_DOMAIN_NAME = isUseGameDomain;
	}


	//Capture Begin
	public static void initCaptureObject(String OBJ) {
		SDK_CAPTURE_OBJ = OBJ;
	}

	public static void startScreenShot(String saveName,String width,String height){

		ScreenShot shot = new ScreenShot();
		// width and height are passed through as strings, without parsing here.
		shot.startAccountScreenShot(saveName,width,height);
	}


	//Capture End

	//Permission Begin
	public static void initPermissionObject(String OBJ) {
		SDK_PERMISSION_OBJ = OBJ;
	}

	//Permission End

	//Banner and Menu Begin

	public static void initBanner(String bannerID) {
		BannerActivity.initBanner(bannerID);
	}

	public void startBanner() {
		// When no banner should show, Unity gets the callback at once with an empty string, so its
		// flow continues without waiting for an activity.
		if (!BannerActivity.shouldShow()) {
			UnityPlayer.UnitySendMessage(SDK_BANNER_MENU_OBJ, BannerActivity.UNITY_SEND_CALLBACK, "");
			return ;
		}

		Intent intent = new Intent();
		intent.setClass(SDKProxyHelper.getActivity(), BannerActivity.class);
		SDKProxyHelper.getActivity().startActivity(intent);
	}

	public static void initMenu(String imageSet) {
		MenuWrapper.initMenu(imageSet);
	}

	public void toggleMenu(final boolean isShow) {
		Log.d("ZenbeNoSDKPlugin", "toggleMenu: " + isShow);

		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				MenuWrapper.setMainBtnVisibility(isShow);
			}
		});
	}

	public void toggleMenuSetPosition(final boolean isShow, final boolean isAlignToRight, final float relativePosY, final float align) {
		Log.d("ZenbeNoSDKPlugin", "toggleMenu: " + isShow);

		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The alignment flag is passed as 1 for right and 0 otherwise.
				MenuWrapper.setMainBtnVisibility(isShow, isAlignToRight ? 1 : 0, relativePosY, align);
			}
		});

	}

	public void resetBannerAndMenu() {
		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The menu is destroyed before it is reset, and the banner is reset last, all in
				// one UI-thread pass.
				MenuWrapper.destroyMenu();
				MenuWrapper.resetMenu();
				BannerActivity.resetBanner();
			}
		});
	}

	//Banner and Menu End

	//I18n
	public static void setLang(String json) {
		// Expects {"message":{"map":{...}}}; a missing "message" throws and is only logged, while
		// a missing "map" gives null, which is still passed to init.
		try {
			Log.d("ZenbeNoSDKPlugin", "setLang: " + json);

			JSONObject jsonObject = new JSONObject(json);

			jsonObject = jsonObject.getJSONObject("message");

			jsonObject = jsonObject.optJSONObject("map");

			i18n.getIns().init(SDKProxyHelper.getActivity(), jsonObject);
		} catch (Exception e) {
			Log.d("ZenbeNoSDKPlugin", "setLang: " + e.getMessage());
		}
	}
	//I18n end

	//check permission, return 0 granted (or below M), 2 denied, 3 otherwise
	public int hasPermission(String permission) {
		// Runtime permissions do not exist before Marshmallow, so they are reported as granted
		// there.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return PermissionActivity.PERMISSION_GRANTED;
		}
		// Checked against the application context of the current Unity activity.
		int perm = UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission(permission);
		if (perm == PackageManager.PERMISSION_GRANTED) {
			return PermissionActivity.PERMISSION_GRANTED;
		} else if (perm == PackageManager.PERMISSION_DENIED) {
			return  PermissionActivity.PERMISSION_DENY;
		} else {
			return 3;
		}
	}

	public void askPermission(String permission) {
		Intent intent = new Intent();
		intent.setClass(UnityPlayer.currentActivity, PermissionActivity.class);

		// PermissionActivity receives the permission name in the "permission" extra.
		intent.putExtra("permission", permission);
		UnityPlayer.currentActivity.startActivity(intent);
	}

	public void onNewIntent(Intent intent){
		Log.d("ZenbeNoSDKPlugin", "onNewIntent ");
	}

	// ProcessDialog
	public void showProgressDialog(final String titleId) {
		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An existing dialog is only given the new title, so repeated calls never stack
				// dialogs.
				if (progressDialog != null) {
					progressDialog.SetTitle(titleId);
					return ;
				}

				progressDialog = GtProgressDialog.create(SDKProxyHelper.getActivity(), titleId);
				progressDialog.show();
			}
		});
	}

	public void dismissProgressDialog() {
		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					// Reset to null so the next showProgressDialog creates a new dialog instead of
					// retitling a dismissed one.
					progressDialog = null;
				}
			}
		});
	}

	public void onNotifyUnityWindowFocusChanged(boolean isActive) {
		// Relies on onCreate having stored mUnityPlayer; before that this throws a
		// NullPointerException.
		mUnityPlayer.windowFocusChanged(isActive);
	}
}
