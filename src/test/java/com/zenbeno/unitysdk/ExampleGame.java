package com.zenbeno.unitysdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the Unity game's part: Android starts SDKProxyActivity, the game's scripts make a few calls,
 * and each message the plug-in sends back through UnityPlayer.UnitySendMessage is printed.
 * Run: mvn test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

	@Test
	public void play() {
		// setup runs create, start and resume, so the plug-in has a current activity for the calls
		// below.
		Robolectric.buildActivity(SDKProxyActivity.class).setup();

		AlertMessage alert = new AlertMessage();
		alert.Init("GameUI");
		alert.ShowMessage("Welcome to the game", "OK");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Runs the main-looper work the click posted before the next calls.
		shadowOf(Looper.getMainLooper()).idle();

		SDKProxyHelper sdk = SDKProxyHelper.instance();
		sdk.checkGooglePlayBilling("GameShop");
		SDKProxyHelper.setLang("{\"message\":{\"map\":{\"not_show_today\":\"Not today\"}}}");
		SDKProxyHelper.initBannerAndMenuObject("GameBanner", "game", false);
		sdk.startBanner();
		System.out.println("hasPermission(CAMERA) = " + sdk.hasPermission(Manifest.permission.CAMERA));
		shadowOf(Looper.getMainLooper()).idle();

		// UnityPlayer here keeps every message in the order it was sent.
		for (String message : UnityPlayer.sentMessages) {
			System.out.println("UnitySendMessage " + message);
		}
	}
}
