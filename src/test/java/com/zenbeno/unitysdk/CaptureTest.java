/*
 * Checks screen capture and recording. Screenshots are asked for with width and height as strings,
 * and the saved path, or an empty string on failure, comes back through OnCaptureResult on the
 * "Capture" object. Recording asks for the microphone first, then starts a screen-capture request
 * with code 10006, and only a RESULT_OK answer to it starts ScreenRecordService.
 */
package com.zenbeno.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;

import com.zenbeno.unitysdk.record.ScreenRecordHelper;
import com.zenbeno.unitysdk.record.ScreenRecordService;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	@Test
	public void screenshotIsSavedAtTheAskedSize() throws Exception {
		TestSupport.startGame();
		SDKProxyHelper.initCaptureObject("Capture");
		SDKProxyHelper.startScreenShot("shot.png", "360", "640");
		// A non-numeric width is expected to produce an empty path and no file.
		SDKProxyHelper.startScreenShot("bad.png", "abc", "640");

		List<String> paths = TestSupport.sent("Capture", "OnCaptureResult");
		assertEquals(2, paths.size());
		assertTrue(paths.get(0).endsWith("/ZenbeNo/shot.png"));
		BitmapFactory.Options size = new BitmapFactory.Options();
		// Decodes only the bounds, enough to check the saved size is exactly 360x640.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(paths.get(0), size);
		assertEquals(360, size.outWidth);
		assertEquals(640, size.outHeight);
		assertEquals("", paths.get(1));
		assertFalse(new File(new File(paths.get(0)).getParent(), "bad.png").exists());
	}

	@Test
	public void recordingAsksForMicrophoneThenScreenAndFollowsTheActivity() throws Exception {
		SDKProxyActivity game = TestSupport.startGame().get();
		Application app = RuntimeEnvironment.getApplication();
		// The microphone is denied at first, so startRecording has to ask for it.
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		ScreenRecordHelper recorder = ScreenRecordHelper.getInstance();

		recorder.startRecording();
		ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
		assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
		// Drains any intent already queued, so the assertNull below sees only what the denied
		// answer caused.
		shadowOf(game).getNextStartedActivityForResult();
		game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		// A denied microphone answer starts no capture request.
		assertNull(shadowOf(game).getNextStartedActivityForResult());

		// The permission is granted in the shadow as well as in the result array, and only then is
		// the capture request with code 10006 expected.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		ShadowActivity.IntentForResult capture = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(10006, capture.requestCode);

		shadowOf(game).callOnActivityResult(10006, Activity.RESULT_CANCELED, new Intent());
		// A cancelled capture result starts no service.
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(game).callOnActivityResult(10006, Activity.RESULT_OK, new Intent());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ScreenRecordService.class.getName(), service.getComponent().getClassName());
		// Robolectric gives no MediaProjection for a capture result, so the service goes to the
		// foreground and the recording stops there.
		ScreenRecordService running = Robolectric.buildService(ScreenRecordService.class, service).create().startCommand(0, 1).get();
		// The running service uses 10006 as its foreground notification id; afterwards the
		// recorder is not recording, stopRecording returns null and the service has been stopped.
		assertEquals(10006, shadowOf(running).getLastForegroundNotificationId());
		assertFalse(recorder.isRecording());
		assertNull(recorder.stopRecording());
		assertEquals(service.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
	}
}
