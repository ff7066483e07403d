/*
 * Stand-in for Google Play Billing (a billing service, not rebuilt). It answers unpaid: it
 * connects, but knows no products and no purchases, and a billing flow ends in USER_CANCELED,
 * unless a test's own call has given it products (addProduct), owned purchases (addOwnedPurchase)
 * or the purchase that the next billing flow returns (setNextPurchase). Listeners are called
 * later on the main thread, as the real service does.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
	public static final class BillingResponseCode {
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";
	}

	public static final class FeatureType {
		public static final String SUBSCRIPTIONS = "subscriptions";
	}

	/**
	 * Static, so every client and test shares this store until reset.
	 */
	private static final Map<String, SkuDetails> products = new LinkedHashMap<String, SkuDetails>();
	private static final List<Purchase> ownedPurchases = new ArrayList<Purchase>();
	private static Purchase nextPurchase;

	/** For a test: a product that the store sells. */
	public static synchronized void addProduct(SkuDetails skuDetails) {
		products.put(skuDetails.getSku(), skuDetails);
	}

	/** For a test: a purchase the user owns and has not consumed yet. */
	public static synchronized void addOwnedPurchase(Purchase purchase) {
		ownedPurchases.add(purchase);
	}

	/** For a test: the purchase that the next billing flow for its product returns. */
	public static synchronized void setNextPurchase(Purchase purchase) {
		nextPurchase = purchase;
	}

	/** For a test: back to a store that knows nothing. */
	public static synchronized void reset() {
		products.clear();
		ownedPurchases.clear();
		nextPurchase = null;
	}

	public static synchronized List<Purchase> getOwnedPurchases() {
		return new ArrayList<Purchase>(ownedPurchases);
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	private final PurchasesUpdatedListener purchasesUpdatedListener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean ready;

	private BillingClient(PurchasesUpdatedListener listener) {
		purchasesUpdatedListener = listener;
	}

	private static BillingResult result(int code) {
		return new BillingResult(code, code == BillingResponseCode.OK ? "" : "response code " + code);
	}

	/**
	 * Never calls onBillingServiceDisconnected, unlike the real client when the service drops.
	 */
	public void startConnection(final BillingClientStateListener listener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				ready = true;
				listener.onBillingSetupFinished(result(BillingResponseCode.OK));
			}
		});
	}

	public void endConnection() {
		ready = false;
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Once connected, every feature counts as supported here; the real client can answer
	 * FEATURE_NOT_SUPPORTED.
	 */
	public BillingResult isFeatureSupported(String feature) {
		return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		if (!ready) {
			return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
		}
		List<Purchase> purchases = new ArrayList<Purchase>();
		if (SkuType.INAPP.equals(skuType)) {
			synchronized (BillingClient.class) {
				purchases.addAll(ownedPurchases);
			}
		}
		return new Purchase.PurchasesResult(result(BillingResponseCode.OK), purchases);
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
		final List<SkuDetails> found = new ArrayList<SkuDetails>();
		synchronized (BillingClient.class) {
			for (String sku : params.getSkusList()) {
				if (products.containsKey(sku)) {
					found.add(products.get(sku));
				}
			}
		}
		final int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSkuDetailsResponse(result(code), code == BillingResponseCode.OK ? found : null);
			}
		});
	}

	/**
	 * Shows no purchase screen and ignores the activity; the result comes only from
	 * setNextPurchase.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		final Purchase purchase;
		synchronized (BillingClient.class) {
			purchase = nextPurchase != null && nextPurchase.getSku().equals(params.getSkuDetails().getSku()) ? nextPurchase : null;
			if (purchase != null) {
				nextPurchase = null;
				ownedPurchases.add(purchase);
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (purchase == null) {
					purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
				} else {
					List<Purchase> purchases = new ArrayList<Purchase>();
					purchases.add(purchase);
					purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
				}
			}
		});
		return result(BillingResponseCode.OK);
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
		boolean consumed = false;
		synchronized (BillingClient.class) {
			for (Purchase purchase : ownedPurchases) {
				if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
					consumed = ownedPurchases.remove(purchase);
					break;
				}
			}
		}
		final int code = consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeResponse(result(code), params.getPurchaseToken());
			}
		});
	}
}
