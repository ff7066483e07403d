/*
 * Stand-in for Google Play Billing (a billing service, not rebuilt): the listener the client calls.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
