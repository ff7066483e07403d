/*
 * Stand-in for the Unity engine's UnityPlayer (the engine that loads this plug-in is not rebuilt).
 * It is a plain FrameLayout; UnitySendMessage logs each message and keeps it so that a run shows
 * what the game would have received.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	/** Every message sent to the game, as "object|method|text", oldest first. */
	public static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<String>());

	public UnityPlayer(Context context) {
		super(context);
	}

	public static void UnitySendMessage(String object, String method, String text) {
		Log.d("ZenbeNoSDKPlugin", "UnitySendMessage " + object + "." + method + "(" + text + ")");
		sentMessages.add(object + "|" + method + "|" + text);
	}

	/**
	 * Unity's quit stops the engine; this only removes child views.
	 */
	public void quit() {
		removeAllViews();
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.d("ZenbeNoSDKPlugin", "UnityPlayer windowFocusChanged " + hasFocus);
	}
}
