/*
 * Drives the banner flow under Robolectric. A local HTTP server serves two solid-colour PNGs,
 * banner JSON pointing at them is handed to SDKProxyHelper, and the BannerActivity that
 * startBanner launches is built from its intent and checked by the colour of the image it shows.
 * Before each test, setup resets banner state, installs an empty language map and registers
 * "Banner" as the callback object; the server is stopped after each test. The tests cover tapping
 * through, hiding a banner for today, the callback sent when the list ends, the immediate answer
 * when nothing is to be shown, the localised label and the image downloader's cache handling.
 */
package com.zenbeno.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenbeno.unitysdk.activity.BannerActivity;
import com.zenbeno.unitysdk.protocol.BannerItem;
import com.zenbeno.unitysdk.protocol.BannerList;
import com.zenbeno.unitysdk.protocol.ImageItem;
import com.zenbeno.unitysdk.protocol.ImageItemList;
import com.zenbeno.unitysdk.task.ImageItemDownloader;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	/**
	 * Proxy activity started fresh for each test; its started-intent queue and files directory are
	 * read by the tests.
	 */
	private SDKProxyActivity game;
	private HttpServer server;
	/**
	 * Two banners: id 1 shows the red image and has a clickURL, id 2 shows the blue image and has
	 * none, so only the first opens anything when tapped.
	 */
	private JSONArray banners;

	@Before
	public void startGame() throws Exception {
		// Runs before anything else so that each test starts from BannerActivity's reset static
		// state rather than what an earlier test left.
		BannerActivity.resetBanner();
		// With this empty message map the label keeps its built-in text, which
		// dontShowTodayTextFollowsSetLang checks.
		SDKProxyHelper.setLang("{\"message\":{}}");
		game = TestSupport.startGame().get();
		Map<String, byte[]> files = new HashMap<>();
		files.put("/one.png", TestSupport.png(Color.RED, 40, 20));
		files.put("/two.png", TestSupport.png(Color.BLUE, 40, 20));
		server = TestSupport.serve(files);
		banners = new JSONArray("[{\"bannerId\":1,\"imageUrl\":\"" + TestSupport.url(server, "/one.png")
				+ "\",\"clickURL\":\"https://game.example/event\"},{\"bannerId\":2,\"imageUrl\":\""
				+ TestSupport.url(server, "/two.png") + "\"}]");
		// Callbacks for the banner go to the "Banner" object, which is the name the tests later
		// read through TestSupport.sent.
		SDKProxyHelper.initBannerAndMenuObject("Banner", "game", false);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private BannerActivity startBanner() throws Exception {
		// Result "0" marks a usable list; the JSONArray's text is spliced in as the message.
		SDKProxyHelper.initBanner("{\"result\":\"0\",\"message\":" + banners + "}");
		SDKProxyHelper.instance().startBanner();
		// startBanner only fires an intent, so the test checks its target and then builds the
		// activity from that same intent to get a live instance.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(BannerActivity.class.getName(), intent.getComponent().getClassName());
		BannerActivity banner = Robolectric.buildActivity(BannerActivity.class, intent).setup().get();
		// Waits for the main view to become visible, then idles another 400 ms before the caller
		// reads the image.
		TestSupport.waitFor(() -> banner.findViewById(R.id.banner_main_view).getVisibility() == View.VISIBLE);
		TestSupport.idleFor(400);
		return banner;
	}

	private static int shownColor(BannerActivity banner) {
		ImageView image = banner.findViewById(R.id.banner_main_image);
		// Pixel (5,5) lies inside the 40x20 image, and the images are single-colour, so any
		// in-bounds pixel yields the banner's colour.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5);
	}

	@Test
	public void bannersAreShownOneByOneAndCanBeHiddenForToday() throws Exception {
		BannerActivity banner = startBanner();
		// Once the banner is visible the progress view is expected to be INVISIBLE.
		assertEquals(View.INVISIBLE, banner.findViewById(R.id.banner_progress_view).getVisibility());
		assertEquals(Color.RED, shownColor(banner));
		// Tapping the red banner is expected to start an ACTION_VIEW intent carrying banner 1's
		// clickURL.
		banner.findViewById(R.id.banner_main_image).performClick();
		Intent opened = shadowOf(banner).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://game.example/event", opened.getDataString());

		// Hiding the current banner for today moves on to the next one; the blue pixel after 400
		// ms confirms banner 2 is now shown.
		banner.findViewById(R.id.not_show_today_text).performClick();
		TestSupport.idleFor(400);
		assertEquals(Color.BLUE, shownColor(banner));
		banner.findViewById(R.id.banner_main_image).performClick();
		// Banner 2 has no clickURL, so tapping it starts nothing.
		assertNull(shadowOf(banner).getNextStartedActivity());
		// No result is sent while a banner is still on screen.
		assertTrue(TestSupport.sent("Banner", "OnBannerResult").isEmpty());
		// Pressing next on the last banner finishes the activity and sends exactly one
		// empty-string OnBannerResult.
		banner.findViewById(R.id.banner_next).performClick();
		TestSupport.idleFor(800);

		assertTrue(banner.isFinishing());
		assertEquals(Collections.singletonList(""), TestSupport.sent("Banner", "OnBannerResult"));
		// shouldShow stays true, and a fresh BannerList built from the same JSON keeps only banner
		// 2, so "not today" removed banner 1 alone.
		assertTrue(BannerActivity.shouldShow());
		List<BannerItem> left = new BannerList(banners, game).getEnableBanners();
		assertEquals(1, left.size());
		assertEquals(Long.valueOf(2), left.get(0).getBannerId());
	}

	@Test
	public void nothingToShowAnswersAtOnce() {
		// startBanner is called before any list has been given.
		SDKProxyHelper.instance().startBanner();
		SDKProxyHelper.initBanner("{\"result\":\"0\",\"message\":" + banners + "}");
		// Result "1" with an empty array follows a successful init.
		SDKProxyHelper.initBanner("{\"result\":\"1\",\"message\":[]}");
		assertTrue(BannerActivity.shouldShow());
		SDKProxyHelper.instance().resetBannerAndMenu();
		SDKProxyHelper.instance().startBanner();

		// The two empty answers match the two startBanner calls, and neither call starts an
		// activity.
		assertNull(shadowOf(game).getNextStartedActivity());
		assertEquals(Arrays.asList("", ""), TestSupport.sent("Banner", "OnBannerResult"));
	}

	@Test
	public void dontShowTodayTextFollowsSetLang() throws Exception {
		BannerActivity banner = startBanner();
		assertEquals("Don't show today", ((TextView) banner.findViewById(R.id.not_show_today_text)).getText().toString());
		SDKProxyHelper.setLang("{\"message\":{\"map\":{\"not_show_today\":\"Not today\"}}}");
		// This JSON has no "message" key; the test expects the earlier "Not today" to remain, so
		// such input leaves the text unchanged.
		SDKProxyHelper.setLang("{\"other\":{}}");
		banner = startBanner();
		assertEquals("Not today", ((TextView) banner.findViewById(R.id.not_show_today_text)).getText().toString());
	}

	@Test
	public void downloaderKeepsCachedFilesAndDropsUnlisted() throws Exception {
		// Cached files are named prefix_id_file; this one matches list item 1 and holds only 3
		// bytes, which shows whether it is downloaded again.
		File cached = new File(game.getFilesDir(), "gt_banner_1_one.png");
		Files.write(cached.toPath(), new byte[]{1, 2, 3});
		// Id 9 is not in the list, so the downloader is expected to delete this file.
		File old = new File(game.getFilesDir(), "gt_banner_9_old.png");
		Files.write(old.toPath(), new byte[]{4});
		ImageItemList list = new ImageItemList();
		list.add(new ImageItem(1L, TestSupport.url(server, "/one.png")));
		list.add(new ImageItem(2L, TestSupport.url(server, "/two.png")));
		AtomicBoolean done = new AtomicBoolean();
		// The completion callback only sets a flag, which waitFor polls.
		new ImageItemDownloader(game, list, "gt_banner", () -> done.set(true)).execute();
		TestSupport.waitFor(done::get);

		// The cached file still has 3 bytes, so it was kept and not fetched again, while item 2
		// was downloaded to a non-empty local file.
		assertEquals(3, Files.readAllBytes(cached.toPath()).length);
		assertFalse(old.exists());
		assertNotNull(list.get(1).getLocalFilePath());
		assertTrue(new File(list.get(1).getLocalFilePath()).length() > 0);
	}
}
