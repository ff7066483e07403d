/*
 * Checks SDKProxyActivity's own duties and the helpers around it. These are building the Unity
 * player; passing lifecycle events to web view dialogs, the proxy manager and the recorder; and
 * routing activity results by request code to the file chooser, sharing and Play Games sign-in.
 * The proxy, activity and file utilities are tested too. Each test starts the activity through
 * TestSupport.startGame and reads the effects from Robolectric shadows, system properties, logs
 * and the messages sent to Unity objects.
 */
package com.zenbeno.unitysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.google.android.gms.auth.api.Auth;
import com.onevcat.uniwebview.AndroidPlugin;
import com.onevcat.uniwebview.UniWebViewDialog;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.zenbeno.unitysdk.activity.FullScreenAcivity;
import com.zenbeno.unitysdk.common.AppStatusManager;
import com.zenbeno.unitysdk.record.ScreenRecordService;
import com.zenbeno.unitysdk.share.ShareDefine;
import com.zenbeno.unitysdk.utils.ActivityUtil;
import com.zenbeno.unitysdk.utils.FileUtils;
import com.zenbeno.unitysdk.utils.GooglePlayGamesSignIn;
import com.zenbeno.unitysdk.utils.TaiyouProxyManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SDKProxyActivityTest {

	@Test
	public void startBuildsThePlayerAndMarksTheAppStarted() throws Exception {
		// Set to -1 first, so the later value 2 shows that the start itself changed it.
		AppStatusManager.getInstance().setAppStatus(-1);
		SDKProxyActivity activity = TestSupport.startGame().get();

		assertSame(activity, UnityPlayer.currentActivity);
		UnityPlayer player = SDKProxyHelper.instance().mUnityPlayer;
		// The player is attached to a parent view and uses the activity as its context.
		assertNotNull(player.getParent());
		assertSame(activity, player.getContext());
		assertEquals(2, AppStatusManager.getInstance().getAppStatus());
	}

	@Test
	public void lifecycleIsHandedToWebViewsProxyAndRecorder() throws Exception {
		ActivityController<SDKProxyActivity> controller = TestSupport.startGame();
		TestSupport.idleFor(1000);
		UniWebViewDialog webView = new UniWebViewDialog(controller.get());
		webView.show();

		// Pause hides the dialog. Resume shows it again only after a 200 ms delay: still hidden at
		// 199 ms and shown at 200 ms.
		controller.pause();
		assertFalse(webView.isShowing());
		controller.resume();
		TestSupport.idleFor(199);
		assertFalse(webView.isShowing());
		TestSupport.idleFor(1);
		assertTrue(webView.isShowing());

		ShadowLog.clear();
		// Focus changes are logged under the "ZenbeNoSDKPlugin" tag.
		SDKProxyHelper.instance().onNotifyUnityWindowFocusChanged(false);
		assertTrue(ShadowLog.getLogsForTag("ZenbeNoSDKPlugin").stream()
				.anyMatch(log -> log.msg.equals("UnityPlayer windowFocusChanged false")));

		// A proxy is set before destroy so the test can check that destroy clears http.proxyHost
		// and stops ScreenRecordService.
		TaiyouProxyManager.setProxy("127.0.0.1", 3128, "", "", controller.get());
		controller.pause().stop().destroy();
		assertNull(System.getProperty("http.proxyHost"));
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(ScreenRecordService.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void fileChooserAndShareResultsAreHandedOn() throws Exception {
		SDKProxyActivity activity = TestSupport.startGame().get();
		AtomicReference<Uri[]> picked = new AtomicReference<>();
		AtomicReference<Uri> single = new AtomicReference<>();
		Uri a = Uri.parse("content://files/a");
		Uri b = Uri.parse("content://files/b");

		// Request code 19238467 is the file chooser. Both upload callbacks receive the result and
		// are set to null afterwards, so a second result cannot reach them.
		AndroidPlugin._uploadCallback = picked::set;
		AndroidPlugin._uploadMessages = single::set;
		shadowOf(activity).callOnActivityResult(19238467, Activity.RESULT_OK, new Intent().setData(a));
		assertArrayEquals(new Uri[]{a}, picked.get());
		assertEquals(a, single.get());
		assertNull(AndroidPlugin._uploadCallback);
		assertNull(AndroidPlugin._uploadMessages);

		// With ClipData, every URI is passed on in clip order.
		ClipData clip = ClipData.newRawUri("", a);
		clip.addItem(new ClipData.Item(b));
		Intent multiple = new Intent();
		multiple.setClipData(clip);
		AndroidPlugin._uploadCallback = picked::set;
		shadowOf(activity).callOnActivityResult(19238467, Activity.RESULT_OK, multiple);
		assertArrayEquals(new Uri[]{a, b}, picked.get());

		AndroidPlugin._uploadCallback = picked::set;
		// A cancelled result passes null to the callback.
		shadowOf(activity).callOnActivityResult(19238467, Activity.RESULT_CANCELED, new Intent().setData(a));
		assertNull(picked.get());

		// Share results use code 10002: RESULT_OK sends "0", and result code 10003 sends nothing.
		shadowOf(activity).callOnActivityResult(10002, Activity.RESULT_OK, new Intent());
		shadowOf(activity).callOnActivityResult(10002, 10003, new Intent());
		assertEquals(Arrays.asList("0"), TestSupport.sent(ShareDefine.UNITY_SEND_GAMEOBJECT, "OnSocialWorkerResult"));
	}

	@Test
	public void failedPlayGamesSignInTurnsAutomaticSignInOff() throws Exception {
		SDKProxyActivity activity = TestSupport.startGame().get();
		// Silent sign-in is expected to launch an intent with RC_GAMES_SIGN_IN as its request
		// code.
		GooglePlayGamesSignIn.signInSilently();
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GooglePlayGamesSignIn.RC_GAMES_SIGN_IN, signIn.requestCode);

		// A cancel without a status message leaves automatic sign-in on, so the next silent
		// sign-in launches again.
		shadowOf(activity).callOnActivityResult(10004, Activity.RESULT_CANCELED, new Intent());
		GooglePlayGamesSignIn.signInSilently();
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());

		// A cancel that carries a status message turns automatic sign-in off, so no further intent
		// is launched.
		shadowOf(activity).callOnActivityResult(10004, Activity.RESULT_CANCELED,
				new Intent().putExtra(Auth.EXTRA_STATUS_MESSAGE, "sign-in failed"));
		GooglePlayGamesSignIn.signInSilently();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		GooglePlayGamesSignIn.signOut();
		assertTrue(ShadowLog.getLogsForTag("ZenbeNoSDKPlugin").stream()
				.anyMatch(log -> log.msg.equals("GooglePlayGames SignOut")));
	}

	@Test
	public void proxySendsWebRequestsThroughTheGivenServer() throws Exception {
		// The server with no files acts as the proxy; the /far/ context records the Host header
		// plus path it was asked for.
		HttpServer proxy = TestSupport.serve(new HashMap<>());
		AtomicReference<String> asked = new AtomicReference<>();
		proxy.createContext("/far/", exchange -> {
			asked.set(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		ProxySelector before = ProxySelector.getDefault();
		try {
			// A null activity is accepted, and setProxy returns true on success.
			assertTrue(TaiyouProxyManager.setProxy("127.0.0.1", proxy.getAddress().getPort(), "", "", null));
			HttpURLConnection connection = (HttpURLConnection) new URL("http://game.example/far/away").openConnection();
			assertEquals(200, connection.getResponseCode());
			// The request for a remote host reached the local server with the original host and
			// path, so it went through the proxy.
			assertEquals("game.example/far/away", asked.get());

			assertTrue(TaiyouProxyManager.setProxy("127.0.0.1", proxy.getAddress().getPort(), "", "", null));
			// clearProxy restores the earlier default ProxySelector and clears all twelve proxy
			// system properties checked below.
			TaiyouProxyManager.clearProxy();
			assertSame(before, ProxySelector.getDefault());
			for (String key : new String[]{"proxyHost", "proxyPort", "http.proxyHost", "http.proxyPort", "https.proxyHost",
					"https.proxyPort", "ftp.proxyHost", "ftp.proxyPort", "socksProxyHost", "socksProxyPort",
					"socks.proxyHost", "socks.proxyPort"}) {
				assertNull(key, System.getProperty(key));
			}
		} finally {
			// Restored in finally, so a failed assertion doesn't leave the proxy set for later
			// tests.
			ProxySelector.setDefault(before);
			proxy.stop(0);
		}
	}

	@Test
	public void activityAndFileHelpers() throws Exception {
		SDKProxyActivity activity = TestSupport.startGame().get();
		HashMap<String, String> extras = new HashMap<>();
		// Surrounding spaces are trimmed when the value is read back through getExtraString.
		extras.put("action", "  googleBilling ");
		ActivityUtil.nextActivity(activity, FullScreenAcivity.class, extras);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullScreenAcivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, started.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION);
		Bundle bundle = started.getExtras();
		assertEquals("googleBilling", ActivityUtil.getExtraString(bundle, "action"));
		// A missing key or a null bundle gives "" rather than null.
		assertEquals("", ActivityUtil.getExtraString(bundle, "missing"));
		assertEquals("", ActivityUtil.getExtraString(null, "action"));
		// With checkActivities on, starting an unregistered activity throws in Robolectric; the
		// test only passes if nextActivity handles that without throwing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ActivityUtil.nextActivity(activity, Activity.class, null);

		// getNewFilePath creates the missing parent directories.
		String path = FileUtils.getNewFilePath(Environment.DIRECTORY_DOCUMENTS, "/ZenbeNo/new/a.txt");
		assertTrue(new File(path).getParentFile().isDirectory());
		Files.write(new File(path).toPath(), "data".getBytes(StandardCharsets.UTF_8));
		String copy = new File(path).getParent() + "/b.txt";
		assertTrue(FileUtils.copyFileUsingFileChannels(path, copy));
		// Copying a missing source returns false instead of throwing.
		assertFalse(FileUtils.copyFileUsingFileChannels(path + ".none", copy));
		try (InputStream in = Files.newInputStream(new File(copy).toPath())) {
			assertEquals("data", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// getAllPath returns bare file names, sorted here because their order is not fixed.
		String[] listed = FileUtils.getAllPath(new File(path).getParent());
		Arrays.sort(listed);
		assertArrayEquals(new String[]{"a.txt", "b.txt"}, listed);
		FileUtils.deleteFile(copy);
		assertFalse(new File(copy).exists());
	}
}
