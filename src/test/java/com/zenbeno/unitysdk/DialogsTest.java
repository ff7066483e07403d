/*
 * Covers the native dialogs and helpers the Unity side calls: AlertMessage dialogs, the single
 * progress dialog, toasts, the Facebook app id switch, runtime permissions, SDK activities that
 * finish at once for app status -1, and Trace logging. Each test starts the proxy activity and
 * points AlertMessage at the "Dialogs" object. Answers are read back as the string arguments sent
 * to that object's ALERT or MULTI callback, in the order buttons were pressed.
 */
package com.zenbeno.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.zenbeno.unitysdk.activity.BannerActivity;
import com.zenbeno.unitysdk.activity.PermissionActivity;
import com.zenbeno.unitysdk.common.AppStatusManager;
import com.zenbeno.unitysdk.ui.GtProgressDialog;
import com.zenbeno.unitysdk.utils.Trace;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	/**
	 * ALERT carries "true" or "false"; MULTI carries a numeric code as text.
	 */
	private static final String ALERT = "OnAlertMessageResult";
	private static final String MULTI = "OnAlertMessageResultMultiBtn";

	private SDKProxyActivity game;
	private final AlertMessage alert = new AlertMessage();

	@Before
	public void startGame() throws Exception {
		game = TestSupport.startGame().get();
		alert.Init("Dialogs");
	}

	@Test
	public void simpleDialogsAnswerTrueOrFalse() {
		alert.ShowMessage("hello", "OK");
		// The neutral button answers "true" and the negative button "false"; the custom dialog's
		// OK answers "true" and closes it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestSupport.idle();
		alert.ShowMessageYESNO("sure?", "YES", "NO");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		alert.ShowAlertDialog("Title", "content", "OK", "NO");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("content", ((TextView) dialog.findViewById(R.id.alertContent)).getText().toString());
		dialog.findViewById(R.id.alertBtnOK).performClick();

		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("true", "false", "true"), TestSupport.sent("Dialogs", ALERT));
	}

	@Test
	public void termsDialogStaysForLinksAndClosesOnAgree() {
		alert.ShowInfoAccept("Terms", "text", "Agree", "Service", "Policy");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The service and policy buttons send 10 and 11 and leave the dialog open; agree sends 0
		// and closes it, giving "10", "11", "0".
		dialog.findViewById(R.id.btn_term_service).performClick();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btn_term_policy).performClick();
		dialog.findViewById(R.id.btn_term_agree).performClick();

		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("10", "11", "0"), TestSupport.sent("Dialogs", MULTI));
	}

	@Test
	public void networkCheckDialogShowsResults() {
		alert.ShowNetChkDialog("Net", "Internet", "Login", "Game", "Check", "1.0", "Close");
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView loginRes = dialog.findViewById(R.id.tv_login_evalution);
		int oldColor = loginRes.getCurrentTextColor();

		// The check button shows the progress view and sends "10" before any results arrive.
		dialog.findViewById(R.id.btn_chknet).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.ping_progress_view).getVisibility());
		// Results come back through SetUI_NetChkDialog. With these arguments the test expects the
		// progress view hidden, the red ping icon, "Good" in green for internet, "Slow" with its
		// old colour for login because the colour string does not parse, and empty game text.
		alert.SetUI_NetChkDialog(0, "12ms", "30ms", "", "Good", "Slow", "x", "#00ff00", "not a colour", "#0000ff");

		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.ping_progress_view).getVisibility());
		ImageView state = dialog.findViewById(R.id.image_state_ping);
		assertEquals(Color.rgb(229, 57, 53), ((BitmapDrawable) state.getDrawable()).getBitmap().getPixel(0, 0));
		TextView internetRes = dialog.findViewById(R.id.tv_internet_evalution);
		assertEquals("Good", internetRes.getText().toString());
		assertEquals(Color.GREEN, internetRes.getCurrentTextColor());
		assertEquals("Slow", loginRes.getText().toString());
		assertEquals(oldColor, loginRes.getCurrentTextColor());
		assertEquals("", ((TextView) dialog.findViewById(R.id.tv_game_evalution)).getText().toString());

		// Back closes the dialog and sends "0".
		dialog.onBackPressed();
		TestSupport.idle();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("10", "0"), TestSupport.sent("Dialogs", MULTI));
		// Updates after closing leave the old views unchanged.
		alert.SetUI_NetChkDialog(1, "99ms", "", "", "Bad", "", "", "#ff0000", "", "");
		assertEquals("Good", internetRes.getText().toString());
	}

	@Test
	public void progressDialogIsOneDialogRetitled() {
		// Counted relative to what was already shown, so only dialogs this test adds matter.
		int before = ShadowDialog.getShownDialogs().size();
		SDKProxyHelper.instance().showProgressDialog("Loading");
		SDKProxyHelper.instance().showProgressDialog("Paying");
		Dialog dialog = ShadowDialog.getLatestDialog();

		// Two show calls add one dialog, whose text is updated to the second title.
		assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
		assertTrue(dialog instanceof GtProgressDialog);
		assertNotNull(TestSupport.find(dialog.getWindow().getDecorView(),
				view -> view instanceof TextView && "Paying".contentEquals(((TextView) view).getText())));
		SDKProxyHelper.instance().dismissProgressDialog();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void toastAndFacebookAppId() {
		ZenbeNoSDKPlugin.instance().toast("hi there");
		assertEquals("hi there", ShadowToast.getTextOfLatestToast());

		ZenbeNoSDKPlugin.instance().switchFacebookAppId_Native("1234567");
		// "12" is not applied; the app id stays "1234567", is activated for app events, and the
		// game stays the resumed activity.
		ZenbeNoSDKPlugin.instance().switchFacebookAppId_Native("12");
		TestSupport.idle();
		assertEquals("1234567", FacebookSdk.getApplicationId());
		assertEquals("1234567", AppEventsLogger.getActivatedAppId());
		assertSame(game, ActivityLifecycleTracker.getResumedActivity());
	}

	@Test
	public void permissionsAreCheckedAndAsked() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		// hasPermission returns 0 for granted and 2 for denied.
		assertEquals(0, SDKProxyHelper.instance().hasPermission(Manifest.permission.CAMERA));
		assertEquals(2, SDKProxyHelper.instance().hasPermission(Manifest.permission.RECORD_AUDIO));

		SDKProxyHelper.initPermissionObject("Perm");
		SDKProxyHelper.instance().askPermission(Manifest.permission.CAMERA);
		Intent asked = shadowOf(game).getNextStartedActivity();
		assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());

		// Three outcomes, each on a new PermissionActivity from the same intent: granted, denied,
		// and an empty result. They are expected to answer "0", "3" and "2" in that order, and
		// each activity finishes.
		int[][] results = {{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED}, {}};
		for (int[] result : results) {
			PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, asked).setup().get();
			assertEquals(Collections.singletonList(Manifest.permission.CAMERA),
					Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
			String[] permissions = result.length == 0 ? new String[0] : new String[]{Manifest.permission.CAMERA};
			activity.onRequestPermissionsResult(900, permissions, result);
			assertTrue(activity.isFinishing());
		}
		assertEquals(Arrays.asList("0", "3", "2"), TestSupport.sent("Perm", "AskPermissionFromNative"));
	}

	@Test
	public void sdkActivityRestoredAfterProcessDeathClosesItself() {
		// With app status -1, the SDK activities below finish on create without building their
		// views, asking for permissions or sending callbacks.
		AppStatusManager.getInstance().setAppStatus(-1);
		Activity banner = Robolectric.buildActivity(BannerActivity.class).setup().get();
		PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class,
				new Intent().putExtra("permission", Manifest.permission.CAMERA)).setup().get();

		assertTrue(banner.isFinishing());
		assertNull(banner.findViewById(R.id.banner_main_view));
		assertTrue(permission.isFinishing());
		assertNull(shadowOf(permission).getLastRequestedPermission());
		assertTrue(TestSupport.sent(SDKProxyHelper.SDK_BANNER_MENU_OBJ, BannerActivity.UNITY_SEND_CALLBACK).isEmpty());
	}

	@Test
	public void traceLogsOnlyInTestMode() {
		ShadowLog.clear();
		Trace.debug("TraceTag", "seen");
		// The finally block restores test mode, so later tests keep logging even if this call
		// throws.
		TaiyouSetting.setTestMode(false);
		try {
			Trace.debug("TraceTag", "hidden");
		} finally {
			TaiyouSetting.setTestMode(true);
		}
		// Only the message logged in test mode appears under the tag.
		assertEquals(1, ShadowLog.getLogsForTag("TraceTag").size());
		assertEquals("seen", ShadowLog.getLogsForTag("TraceTag").get(0).msg);
	}
}
