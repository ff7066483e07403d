/*
 * Stand-in for Google Play Billing (a billing service, not rebuilt): the listener the client calls.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult billingResult);
	void onBillingServiceDisconnected();
}
