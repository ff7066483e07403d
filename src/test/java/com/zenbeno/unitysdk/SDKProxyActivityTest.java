package com.zenbeno.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.unity3d.player.UnityPlayer;
import com.zenbeno.unitysdk.common.AppStatusManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDKProxyActivityTest {

	@Test
	public void startBuildsThePlayerAndMarksTheAppStarted() throws Exception {
		AppStatusManager.getInstance().setAppStatus(-1);
		SDKProxyActivity activity = TestSupport.startGame().get();

		assertSame(activity, UnityPlayer.currentActivity);
		UnityPlayer player = SDKProxyHelper.instance().mUnityPlayer;
		assertNotNull(player.getParent());
		assertSame(activity, player.getContext());
		assertEquals(2, AppStatusManager.getInstance().getAppStatus());
	}
}
