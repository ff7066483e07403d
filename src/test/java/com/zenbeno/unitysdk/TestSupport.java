package com.zenbeno.unitysdk;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What many tests need: the game started as Android starts it, its messages, a local HTTP server. */
final class TestSupport {
	private TestSupport() {
	}

	/** Starts SDKProxyActivity as Android would, with a fresh SDKProxyHelper and no messages yet. */
	static ActivityController<SDKProxyActivity> startGame() throws Exception {
		// Clearing the static INSTANCE by reflection is what makes the helper fresh; without it
		// one test's helper would carry into the next.
		Field instance = SDKProxyHelper.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, null);
		// Cleared before setup, so the messages sent while the game starts are kept.
		UnityPlayer.sentMessages.clear();
		return Robolectric.buildActivity(SDKProxyActivity.class).setup();
	}

	/** The texts sent to object.method, oldest first. */
	static List<String> sent(String object, String method) {
		List<String> texts = new ArrayList<>();
		// Messages are stored as "object|method|text"; for prefix "Game|Buy|", the message
		// "Game|Buy|ok" gives "ok".
		String prefix = object + "|" + method + "|";
		synchronized (UnityPlayer.sentMessages) {
			for (String message : UnityPlayer.sentMessages) {
				if (message.startsWith(prefix)) {
					texts.add(message.substring(prefix.length()));
				}
			}
		}
		return texts;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, for background work such as downloads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Ten-second deadline. A condition that already holds returns at once, without idling the
		// looper.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// The sleep lets background threads run. Idling then runs what they posted to the main
			// looper, which the condition may wait on.
			Thread.sleep(10);
			idle();
		}
	}

	/** Serves each path's bytes on 127.0.0.1; the caller stops it. */
	static HttpServer serve(Map<String, byte[]> files) throws Exception {
		// Port 0 takes a free port, which url reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// Length -1 sends no body. An empty byte array gives length 0, which HttpServer takes
			// as a chunked body of unknown length.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static byte[] png(int color, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The first view under view, itself included, that matches. */
	static View find(View view, Predicate<View> matches) {
		if (matches.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), matches);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
