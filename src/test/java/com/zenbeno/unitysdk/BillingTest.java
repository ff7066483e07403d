/*
 * Exercises the in-app purchase path: product metadata lookup, restoring owned purchases, buying
 * with a signature check, and Security.verifyPurchase. A shared RSA key pair signs purchase JSON,
 * and the Base64 public key is passed to every SDK call that verifies. BillingClient's products,
 * owned purchases and next purchase are set up per test, and results are read back as messages
 * sent to the "Shop" object. Metadata lookups and successful purchases need installStore to
 * register an activity for market search intents first.
 */
package com.zenbeno.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zenbeno.unitysdk.iab.Security;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Store record for gem_1 only; no record is added for gem_2, so gem_2 is left out of the
	 * metadata answer.
	 */
	private static final String GEM = "{\"productId\":\"gem_1\",\"title\":\"Gems\",\"description\":\"A bag\","
			+ "\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}";

	/**
	 * Static so the 1024-bit RSA pair is generated once per JVM and not once per test.
	 */
	private static KeyPair keys;
	private SDKProxyActivity game;
	private String publicKey;

	@Before
	public void startGame() throws Exception {
		if (keys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			keys = generator.generateKeyPair();
		}
		// X.509-encoded public key in Base64, the form the SDK calls and verifyPurchase take.
		publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		// Called before the game starts so that each test begins from BillingClient's reset state.
		BillingClient.reset();
		game = TestSupport.startGame().get();
	}

	/**
	 * Registers an activity for a market search intent; before this runs, the first metadata call
	 * answers "Google Market Not Installed".
	 */
	private void installStore() {
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.example.store";
		store.activityInfo.name = "Store";
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=foo")), store);
	}

	/**
	 * Signs with SHA1withRSA. When goodSignature is false, the data plus a trailing space is
	 * signed, giving a well-formed signature that does not match the JSON.
	 */
	private Purchase purchase(String token, boolean goodSignature) throws Exception {
		String data = "{\"productId\":\"gem_1\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":0}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update((goodSignature ? data : data + " ").getBytes("UTF-8"));
		return new Purchase(data, Base64.getEncoder().encodeToString(signer.sign()));
	}

	private List<String> sent(String method) {
		return TestSupport.sent("Shop", method);
	}

	@Test
	public void billingServiceIsAvailable() {
		SDKProxyHelper.instance().checkGooglePlayBilling("Shop");
		TestSupport.idle();
		// An available billing service answers CheckPLAYSuccess with an empty string.
		assertEquals(Collections.singletonList(""), sent("CheckPLAYSuccess"));
	}

	@Test
	public void productPricesComeFromTheStore() throws Exception {
		BillingClient.addProduct(new SkuDetails(GEM));
		SDKProxyHelper.instance().purcharseInit(publicKey, "Shop");
		// Expected answers, in call order: this call fails with a market error, the next fails
		// because "gem_1" is not a JSON array, and the third succeeds once a store is installed.
		SDKProxyHelper.instance().getProductMetadata("[\"gem_1\",\"gem_2\"]", publicKey);
		SDKProxyHelper.instance().getProductMetadata("gem_1", publicKey);
		installStore();
		SDKProxyHelper.instance().getProductMetadata("[\"gem_1\",\"gem_2\"]", publicKey);
		TestSupport.idle();

		List<String> answers = sent("GetProductMetadataResponse");
		assertEquals(3, answers.size());
		assertTrue(answers.get(0), answers.get(0).startsWith("error:") && answers.get(0).contains("Google Market Not Installed"));
		assertEquals("error:productIds to json failed", answers.get(1));
		JSONObject products = new JSONObject(answers.get(2));
		// Only ids with a store record appear, keyed by product id.
		assertFalse(products.has("gem_2"));
		JSONObject gem = products.getJSONObject("gem_1");
		assertEquals("Gems", gem.getString("localizedTitle"));
		assertEquals("USD", gem.getString("isoCurrencyCode"));
		assertEquals("1", gem.getString("localizedPrice"));
		assertEquals("$1.99", gem.getString("localizedPriceAndSymbol"));
	}

	@Test
	public void unconsumedPurchaseIsRestoredAndConsumed() throws Exception {
		Purchase owned = purchase("token-old", true);
		// Added before init, so purcharseInit finds it, reports it through ReStoring and consumes
		// it.
		BillingClient.addOwnedPurchase(owned);
		SDKProxyHelper.instance().purcharseInit(publicKey, "Shop");
		TestSupport.idle();

		JSONObject restored = new JSONObject(sent("ReStoring").get(0));
		assertEquals(owned.getOriginalJson(), restored.getString("googlePlaySignatureData"));
		assertEquals(owned.getSignature(), restored.getString("googlePlaySignature"));
		assertEquals("token-old", restored.getString("googlePlayToken"));
		assertTrue(BillingClient.getOwnedPurchases().isEmpty());
	}

	@Test
	public void purchaseIsCheckedConsumedAndReported() throws Exception {
		SDKProxyHelper helper = SDKProxyHelper.instance();
		// Buying before init ends without processing and without an IAPFailed message.
		helper.purcharse("gem_1", "user", publicKey);
		TestSupport.idle();
		assertFalse(helper.purchaseIsProcessing());
		assertTrue(TestSupport.sent("Shop", "IAPFailed").isEmpty());

		installStore();
		BillingClient.addProduct(new SkuDetails(GEM));
		helper.purcharseInit(publicKey, "Shop");
		BillingClient.setNextPurchase(purchase("token-1", true));
		helper.purcharse("gem_1", "user", publicKey);
		// Processing stays true until the main looper runs the store's answer.
		assertTrue(helper.purchaseIsProcessing());
		TestSupport.idle();
		assertFalse(helper.purchaseIsProcessing());
		assertEquals("token-1", new JSONObject(sent("IAPSuccess").get(0)).getString("googlePlayToken"));
		// A successful purchase is consumed, so nothing remains owned.
		assertTrue(BillingClient.getOwnedPurchases().isEmpty());

		// A mismatched signature is expected to fail with E808.
		BillingClient.setNextPurchase(purchase("token-2", false));
		helper.purcharse("gem_1", "user", publicKey);
		TestSupport.idle();
		// Nothing new is queued with setNextPurchase, and this call is expected to fail with E807.
		helper.purcharse("gem_1", "user", publicKey);
		TestSupport.idle();

		List<String> failed = sent("IAPFailed");
		assertEquals(2, failed.size());
		assertEquals("E808", new JSONObject(failed.get(0)).getString("errorCode"));
		assertEquals("E807", new JSONObject(failed.get(1)).getString("errorCode"));
		assertEquals(1, sent("IAPSuccess").size());
	}

	@Test
	public void signatureCheckNeedsTheRightKeyAndData() throws Exception {
		Purchase good = purchase("t", true);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		String otherKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());

		// Only the matching key verifies. A wrong key, a non-Base64 signature or an empty
		// signature each give false, and a key that cannot be parsed throws IOException.
		assertTrue(Security.verifyPurchase(publicKey, good.getOriginalJson(), good.getSignature()));
		assertFalse(Security.verifyPurchase(otherKey, good.getOriginalJson(), good.getSignature()));
		assertFalse(Security.verifyPurchase(publicKey, good.getOriginalJson(), "not base64!"));
		assertFalse(Security.verifyPurchase(publicKey, good.getOriginalJson(), ""));
		try {
			Security.verifyPurchase("AAAA", good.getOriginalJson(), good.getSignature());
			throw new AssertionError("an unreadable key must throw");
		} catch (IOException expected) {
		}
	}
}
