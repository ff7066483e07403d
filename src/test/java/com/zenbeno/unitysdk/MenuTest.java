/*
 * Tests the floating menu the SDK adds over the game's window: a button that opens a row of image
 * entries built from JSON whose images come from a local HTTP server. Each test resets banner and
 * menu state, registers "Menu" as the callback object and serves a red and a green 8x8 PNG. Views
 * are found by walking the decor view, and tapping an entry answers with its imageId through
 * OnMenuResult.
 */
package com.zenbeno.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private SDKProxyActivity game;
	private HttpServer server;

	@Before
	public void startGame() throws Exception {
		game = TestSupport.startGame().get();
		// Resets before registering, so entries from an earlier test don't show up here.
		SDKProxyHelper.instance().resetBannerAndMenu();
		SDKProxyHelper.initBannerAndMenuObject("Menu", "game", false);
		Map<String, byte[]> files = new HashMap<>();
		files.put("/a.png", TestSupport.png(Color.RED, 8, 8));
		files.put("/b.png", TestSupport.png(Color.GREEN, 8, 8));
		server = TestSupport.serve(files);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private Button mainButton() {
		// First Button in the window's tree; after a reset this is expected to be null.
		return (Button) TestSupport.find(game.getWindow().getDecorView(), view -> view instanceof Button);
	}

	private static ViewGroup entries(Button button) {
		// The row of entries is the second child of the button's parent.
		return (ViewGroup) ((ViewGroup) button.getParent()).getChildAt(1);
	}

	private void initMenu() throws Exception {
		SDKProxyHelper.initMenu("[{\"imageId\":11,\"imageUrl\":\"" + TestSupport.url(server, "/a.png")
				+ "\"},{\"imageId\":12,\"imageUrl\":\"" + TestSupport.url(server, "/b.png") + "\"}]");
		// Waits for the last image file, named prefix_id_name (gt_menu_12_b.png), then idles so
		// the entries are built before the test looks at them.
		TestSupport.waitFor(() -> game.getFileStreamPath("gt_menu_12_b.png").exists());
		TestSupport.idle();
	}

	@Test
	public void menuButtonOpensEntriesThatAnswerWithTheirId() throws Exception {
		initMenu();
		SDKProxyHelper.instance().toggleMenu(true);
		Button button = mainButton();
		assertEquals(View.VISIBLE, button.getVisibility());

		button.performClick();
		ViewGroup entries = entries(button);
		assertEquals(View.VISIBLE, entries.getVisibility());
		assertEquals(2, entries.getChildCount());
		ImageView second = (ImageView) entries.getChildAt(1);
		// The second entry shows the green b.png image.
		assertEquals(Color.GREEN, ((BitmapDrawable) second.getDrawable()).getBitmap().getPixel(1, 1));
		// Tapping an entry hides the row and sends its imageId, "12".
		second.performClick();
		assertEquals(View.GONE, entries.getVisibility());
		assertEquals(Collections.singletonList("12"), TestSupport.sent("Menu", "OnMenuResult"));

		SDKProxyHelper.instance().toggleMenu(false);
		assertEquals(View.GONE, button.getVisibility());
	}

	@Test
	public void menuButtonIsPlacedAgainstTheAskedEdge() throws Exception {
		initMenu();
		// With the second argument true, the button's right edge meets the screen's right edge.
		// The 0.5 becomes a top margin of half the display height, for example 320 on a
		// 640-pixel-high display.
		SDKProxyHelper.instance().toggleMenuSetPosition(true, true, 0.5f, 0f);
		TestSupport.idle();
		Button button = mainButton();
		View bar = (View) button.getParent();
		View screen = (View) bar.getParent();
		int[] at = new int[2];
		button.getLocationInWindow(at);
		int[] screenAt = new int[2];
		screen.getLocationInWindow(screenAt);
		assertEquals(screenAt[0] + screen.getWidth(), at[0] + button.getWidth());
		int halfway = (int) (0.5f * game.getResources().getDisplayMetrics().heightPixels);
		assertEquals(halfway, ((LinearLayout.MarginLayoutParams) bar.getLayoutParams()).topMargin);

		button.performClick();
		TestSupport.idle();
		assertEquals(2, entries(button).getChildCount());
		button.getLocationInWindow(at);
		// Opening the entries keeps the button right-aligned.
		assertEquals(screenAt[0] + screen.getWidth(), at[0] + button.getWidth());
		button.performClick();

		// With the second argument false, the button moves to the screen's left edge.
		SDKProxyHelper.instance().toggleMenuSetPosition(true, false, 0.5f, 0f);
		TestSupport.idle();
		button.getLocationInWindow(at);
		assertEquals(screenAt[0], at[0]);
	}

	@Test
	public void resetRemovesTheMenuAndItsEntries() throws Exception {
		initMenu();
		SDKProxyHelper.instance().toggleMenu(true);
		// Reset removes the button; toggling again builds a new one with no entries until initMenu
		// runs again.
		SDKProxyHelper.instance().resetBannerAndMenu();
		assertNull(mainButton());

		SDKProxyHelper.instance().toggleMenu(true);
		Button button = mainButton();
		button.performClick();
		assertEquals(0, entries(button).getChildCount());
	}
}
