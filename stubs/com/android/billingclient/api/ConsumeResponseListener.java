/*
 * Stand-in for Google Play Billing (a billing service, not rebuilt): the listener the client calls.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
