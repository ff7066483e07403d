/*
 * A Unity player activity that forwards each lifecycle, result and intent callback to the
 * SDKProxyHelper singleton, and keeps the player active in multi-window mode.
 */
package com.zenbeno.unitysdk;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class SDKProxyActivity extends UnityPlayerActivity
{
	@Override
	protected void onCreate(Bundle bundle) {
		// Quits any player left over from an earlier creation, so super.onCreate builds a fresh
		// one that is then handed to the helper.
		if (mUnityPlayer != null) {
			mUnityPlayer.quit();
			mUnityPlayer = null;
		}
		super.onCreate(bundle);
		SDKProxyHelper.instance().onCreate(mUnityPlayer);
	}

	@Override
	protected void onDestroy() {
		// The helper runs before the base class tears down the player.
		SDKProxyHelper.instance().onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SDKProxyHelper.instance().onPause();

		// Keep the player running while in multi-window mode
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (isInMultiWindowMode()){
				onResume();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SDKProxyHelper.instance().onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper sees the result before the Unity base class does.
		SDKProxyHelper.instance().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		SDKProxyHelper.instance().onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent goes only to the helper; the base class is not called.
		SDKProxyHelper.instance().onNewIntent(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// In multi-window mode, a focus loss is also reported to the base class as a focus
			// gain, so the player keeps running while another window has focus.
			if (isInMultiWindowMode() && !hasFocus) {
				super.onWindowFocusChanged(true);
			}
		}
	}
}
