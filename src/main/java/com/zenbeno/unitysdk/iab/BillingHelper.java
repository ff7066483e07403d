/*
 * Wraps the Google Play Billing client for a Unity game through four public entry points:
 * checkBillingService probes availability, startCheck_Consume consumes leftover purchases for
 * restore, startQueryProduct fetches price data, and startQuery_Purchase runs a purchase. Each
 * entry point builds a fresh BillingClient into the shared mBillingClient field, connects, and on
 * a successful setup issues its request. Results reach Unity through SDKProxyHelper notify calls
 * or UnitySendMessage. Purchases are checked with verifyValidSignature and then consumed, with one
 * retry. Terminal branches call destroy(), which ends the connection and nulls the shared client,
 * so the next entry point starts from a new client.
 */
package com.zenbeno.unitysdk.iab;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zenbeno.unitysdk.SDKProxyHelper;
import com.zenbeno.unitysdk.TaiyouSetting;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * @BillingHelper Google Play IAB billing library wrapper
 */
public class BillingHelper {
    /**
     * Prefix for every log line, so the messages from this class can be picked out under the
     * shared "ZenbeNoSDKPlugin" tag.
     */
    private static final String ClassLogTitle = BillingHelper.class.getSimpleName() + " - ";
    /**
     * Shared by every flow. Each start method overwrites it with a new client, and destroy() ends
     * the connection and sets it to null, so code reached from callbacks reads whatever client is
     * current.
     */
    private BillingClient mBillingClient;
    /**
     * Each listener field holds the most recent listener handed to startConnection or
     * consumeAsync. The field is assigned just before use, so it only keeps a reference to the
     * last one created.
     */
    private BillingClientStateListener mSetupListenerPurchase;
    private BillingClientStateListener mSetupListenerCheckConsume;
    private BillingClientStateListener mSetupListenerGetProduct;
    private PurchasesUpdatedListener mPurchasesUpdatedListener;
    /**
     * Reassigned on every loop pass in startConsumeIncompletePurchase. Each pass hands its own
     * listener to consumePurchase at once, so earlier listeners still get their callbacks even
     * though the field then points elsewhere.
     */
    private ConsumeResponseListener onConsume_whenInit;
    private ConsumeResponseListener onConsume_finishBilling;

    /**
     * Name of the Unity GameObject that receives the "ReStoring" UnitySendMessage for each
     * purchase consumed during restore.
     */
    private String unityObject_forIAP;
    /**
     * Leaves mSignatureBase64 null. In this class only verifyValidSignature, reached from the
     * purchase flow, reads that field.
     */
    public BillingHelper (Activity activity, String unityObject_iap) {
        mActivity = activity;
        unityObject_forIAP = unityObject_iap;
    }

    /**
     * The base64 key is kept for verifyValidSignature, which passes it to Security.verifyPurchase
     * for every PURCHASED item.
     */
    public BillingHelper(Activity activity, String base64EncodedPublicKey, String unityObject_iap) {
        mActivity = activity;
        mSignatureBase64 = base64EncodedPublicKey;
        unityObject_forIAP = unityObject_iap;

        Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "created");
    }

    /**
     * Connects once only to learn whether billing is available. The client is released as soon as
     * either callback fires, and Unity gets a true/false state with the debug message on failure.
     */
    public void checkBillingService () {
        // The purchases listener is empty because this client never launches a purchase flow.
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            }
        }).build();
        
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                String msg = billingResult.getDebugMessage();
                Log.d("ZenbeNoSDKPlugin", "onBillingSetupFinished: code=" + billingResult.getResponseCode() + ", msg=" + msg);
                // Releases the probe client before notifying, so it is freed on both the OK and
                // the error path.
                destroy();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SDKProxyHelper.instance().notifyUnityBillingState(true, "");
                } else {
                    SDKProxyHelper.instance().notifyUnityBillingState(false, msg);
                }

            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d("ZenbeNoSDKPlugin", "onBillingServiceDisconnected");
                // A disconnect is reported to Unity as an unavailable billing state, with the
                // literal reason string.
                destroy();
                SDKProxyHelper.instance().notifyUnityBillingState(false, "onBillingServiceDisconnected");

            }
        });

    }

    // ---for restoring
    public void startCheck_Consume() {
        // Restore flow: setup OK → queryNotConsume gathers owned purchases →
        // startConsumeIncompletePurchase consumes each one and sends its data to Unity. A failed
        // setup only destroys the client and sends nothing to Unity.
        Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "Creating Billing client for consume purchase");
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                // Only logged, since this client never launches a billing flow of its own.
                Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "startCheck_Consume: onPurchasesUpdated, BillingResult=" + billingResult.getDebugMessage());
            }
        }).enablePendingPurchases().build();

        mSetupListenerCheckConsume = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "Billing setup finished(Check and Consume). Response code: " + responseCode + ", msg: " + billingResult.getDebugMessage());
                if (responseCode ==  BillingClient.BillingResponseCode.OK) {
                    //step 2: 尋找沒有 consume 的 order
                    queryNotConsume ();
                } else {
                    destroy();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged. The client stays in the field and no retry is
                // started here.
                Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "Billing service disconnected.");
            }
        };

        mBillingClient.startConnection(mSetupListenerCheckConsume);

    }

    // --- for getting price info
    public void startQueryProduct(final List<String> productIdList) {
        // Price lookup: connect, query SKU details for the given IDs, and return one JSON object
        // to Unity keyed by SKU.
        Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "Creating Billing client for querying sku");
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "startQueryProduct: onPurchasesUpdated, BillingResult=" + billingResult.getDebugMessage());
            }
        }).enablePendingPurchases().build();


        // Params are built before connecting and captured by the listener. The type is fixed to
        // INAPP, so subscription IDs in productIdList return no details.
        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Set item type: inapp or subs
        params.setSkusList(productIdList).setType(BillingClient.SkuType.INAPP);

        mSetupListenerGetProduct = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "Billing setup finished(Query product). Response code: " + billingResult.getResponseCode() + ", msg: " + billingResult.getDebugMessage());
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "IAB Setup successful. Querying inventory.");

                    mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                                Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "Query inventory was successful.");
                                // Result shape is { sku: { localizedTitle, localizedDescription,
                                // isoCurrencyCode, localizedPrice, localizedPriceAndSymbol } }. If
                                // the same SKU comes back twice, the later entry replaces the
                                // earlier one.
                                JSONObject productMetaData = new JSONObject();
                                if (skuDetailsList != null) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        if (skuDetails != null){
                                            try {
                                                JSONObject eachProductJson = new JSONObject();

                                                eachProductJson.put("localizedTitle", skuDetails.getTitle());
                                                eachProductJson.put("localizedDescription", skuDetails.getDescription());
                                                eachProductJson.put("isoCurrencyCode", skuDetails.getPriceCurrencyCode()); // 幣別
                                                // Integer division drops the fraction. For example,
                                                // 29,990,000 micros becomes "29", and 990,000 micros
                                                // becomes "0".
                                                eachProductJson.put("localizedPrice", String.valueOf(skuDetails.getPriceAmountMicros()/1000000)); // 金額數字
                                                eachProductJson.put("localizedPriceAndSymbol", skuDetails.getPrice()); // 幣別符號
                                                productMetaData.put(skuDetails.getSku(), eachProductJson);

                                            } catch (JSONException jsonException) {
                                                // One bad entry fails the whole listing, so Unity
                                                // gets a single failure notice instead of a partial
                                                // map.
                                                jsonException.printStackTrace();
                                                SDKProxyHelper.instance().notifyUnityProductMetadata(false, "skuDetails to json failed");
                                                return;
                                            }
                                        }
                                    }
                                    // Sent only when skuDetailsList is non-null. With a null list
                                    // nothing goes to Unity, although the client is still
                                    // destroyed below.
                                    SDKProxyHelper.instance().notifyUnityProductMetadata(true, productMetaData.toString());
                                }
                            } else {
                                SDKProxyHelper.instance().notifyUnityProductMetadata(false, "querySkuDetailsAsync failed, msg: " + billingResult.getDebugMessage());
                            }
                            // Runs after both the success and the query-error branch, so the
                            // client is released once the listing has been sent.
                            destroy();
                        }
                    });
                } else {
                    SDKProxyHelper.instance().notifyUnityProductMetadata(false, "IAB Setup failed. " + billingResult.getDebugMessage());
                    destroy();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "Billing service disconnected.");
            }
        };
        mBillingClient.startConnection(mSetupListenerGetProduct);

    }

    // ---for starting to purchase
    public void startQuery_Purchase (String productID , String userID) {
        Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "Creating Billing client for purchase");
        // The client built below delivers the outcome of launchBillingFlow to this listener, which
        // hands it to handle_onPurchasesUpdated.
        mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
                Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "onPurchasesUpdated resultCode: " + billingResult.getResponseCode());

                handle_onPurchasesUpdated (billingResult , purchaseList);
            }
        };

        // The listener must be set on the builder here, because purchase results arrive only
        // through the listener registered at build time.
        mBillingClient= BillingClient.newBuilder(mActivity).setListener(mPurchasesUpdatedListener).enablePendingPurchases().build();

        mSetupListenerPurchase = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "Billing setup finished(Purchase). Response code: " + billingResult.getResponseCode() + ", msg: " + billingResult.getDebugMessage());
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "IAB Setup successful. Querying inventory.");
                    // purchase
                    initiatePurchaseFlow(productID, userID, BillingClient.SkuType.INAPP);

                } else {
                    SDKProxyHelper.instance().notifyUnityProductMetadata(false, "IAB Setup failed. " + billingResult.getDebugMessage());
                    destroy();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "Billing service disconnected.");
            }
        };
        mBillingClient.startConnection(mSetupListenerPurchase);


    }


    // methods for Restore and initialize check.
    private void queryNotConsume () {
        Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "queryNotConsume when initialize");
        // Synchronous query of the in-app purchases the Play Store holds for this user. Its list
        // is reused below as the combined list.
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

        if (result.getPurchasesList() != null) {
            for (Purchase purchase : result.getPurchasesList()) {
                Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "Querying purchases content: " + purchase.getSku());
            }

            // If there are subscriptions supported, we add subscription rows as well
            if (result.getResponseCode()== BillingClient.BillingResponseCode.OK) {
                // Subscriptions are queried only when the feature check returns OK. Otherwise only
                // the in-app list goes on.
                if ( areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (subscriptionResult.getPurchasesList() != null) {
                        Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "Querying subscriptions result code: " + subscriptionResult.getResponseCode()
                                + ", msg: " + subscriptionResult.getBillingResult().getDebugMessage() + ", res: " +  subscriptionResult.getPurchasesList().size() );
                        if (subscriptionResult.getResponseCode()== BillingClient.BillingResponseCode.OK) {
                            // Appends the subscription purchases to the in-app result's own list.
                            // Passing `result` on then carries both kinds to the consume step.
                            result.getPurchasesList().addAll(
                                    subscriptionResult.getPurchasesList());
                        }
                        else {
                            // A subscription query error is only logged. The in-app purchases are
                            // still consumed below.
                            Log.e("ZenbeNoSDKPlugin", ClassLogTitle + "Got an error response trying to query subscription purchases");
                        }
                    }
                }
                else {
                    Log.i("ZenbeNoSDKPlugin", "Skipped subscription purchases query since they are not supported");
                }

                // Reached only when the in-app query returned OK. Both error branches below
                // release the client instead.
                startConsumeIncompletePurchase (result);

            }
            else {
                Log.w("ZenbeNoSDKPlugin", "queryPurchases() got an error response code: " + result.getResponseCode());
                destroy();
            }

        } else {
            Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "queryNotConsume, PurchasesList gets null.");
            destroy();
        }

    }

    private void startConsumeIncompletePurchase (Purchase.PurchasesResult result) {
        // Guards against a client already released by destroy() before this runs.
        if (mBillingClient == null) {
            Log.w("ZenbeNoSDKPlugin", ClassLogTitle + "Billing client was null - quitting");
            return;
        }
        Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "startConsumeIncompletePurchase: result.getResponseCode()= " + result.getResponseCode());
        List<Purchase> purchases = result.getPurchasesList();

        // With an empty list the loop body never runs, so no consume is issued and this method
        // does not call destroy().
        if (purchases != null) {
            Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "Consume when initial check, purchases.size()=" + purchases.size());
            for (int i = 0; i < purchases.size(); i++) {
                final Purchase purchase = purchases.get(i);
                // The index is captured so that the callback for the last list position can
                // release the client.
                final int index = i;
                onConsume_whenInit = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        int responseCode = billingResult.getResponseCode();
                        if (TaiyouSetting.isTestMode()) {
                            Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "Consumption finished. Purchase token: " + purchaseToken + ", result: " + responseCode);
                        }

                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            JSONObject googlePlayObject = new JSONObject();
                            try {
                                // Unity receives the raw purchase JSON, its signature and the
                                // token. A JSONException is only printed, so the message may lack
                                // later fields.
                                googlePlayObject.put("googlePlaySignatureData", purchase.getOriginalJson());
                                googlePlayObject.put("googlePlaySignature", purchase.getSignature());
                                googlePlayObject.put("googlePlayToken", purchaseToken);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // callback to unity: 成功
                            UnityPlayer.UnitySendMessage(unityObject_forIAP, "ReStoring", googlePlayObject.toString());
                            Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "Consumption successful. Provisioning.");
                        } else {
                            // A failed consume is only logged here. The purchase is not retried in
                            // this method.
                            Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "onConsumeResponse: Consume failed and retry again, code=" + responseCode + ", msg=" + billingResult.getDebugMessage());
                        }

                        // release the client after the callback for the last purchase
                        if(index == purchases.size()-1)
                            destroy();
                    }
                };

                // notifyOnFailure is false, so if reconnecting fails, Unity gets nothing for this
                // restore item.
                consumePurchase(purchase, onConsume_whenInit, false);
            }
        }
    }

    /**
     * Consumes by purchase token. The request goes through executeServiceRequest, so it runs at
     * once on a ready client or after a reconnect. When notifyOnFailure is true, a failed
     * reconnect reports E809 for this purchase to Unity.
     */
    private void consumePurchase (final Purchase purchase, final ConsumeResponseListener consumeListener, boolean notifyOnFailure) {
        Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "consumePurchase");
        final ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(consumeParams, consumeListener);
            }
        }, notifyOnFailure ? new Runnable() {
            @Override
            public void run() {
                Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "consumePurchase, consumption error: BillingClient Service is not ready.");
                SDKProxyHelper.instance().notifyUnityIAPResult(
                        purchase,
                        false,
                        "E809",
                        "consumption error: BillingClient Service is not ready.");
            }
        } : null);
    }

    // runs the request now if the client is ready, otherwise reconnects first
    private void executeServiceRequest(Runnable runnable, Runnable disconnectedRunnable) {
        // isReady() decides whether to call directly or to reconnect first. Both runnables are
        // passed on so that the reconnect path can run either one.
        if (mBillingClient.isReady()) {
            runnable.run();
        } else {
            // startServiceConnection runs runnable on an OK setup. Otherwise it runs
            // disconnectedRunnable, if non-null, and then destroy().
            startServiceConnection(runnable, disconnectedRunnable);
        }
    }

    /**
     * Maps a purchase result to a Unity notification. OK with a list leads to per-item handling
     * (PURCHASED is verified and consumed; PENDING and other states give E801). USER_CANCELED
     * gives E807, and any other code gives E801. Codes used here: E801 general, E807 cancel, E808
     * bad signature, E809 consume failure.
     */
    private void handle_onPurchasesUpdated (BillingResult billingResult, List<Purchase> purchaseList){
        // 回傳三種狀況
        /* 1. Purchase failed
         * -> user canceled
         * -> other reason */
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null) {
            // A purchaseList that is null under an OK code falls to the final else branch and is
            // reported as E801.
            Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "purchaseList size:" + purchaseList.size());
            /* 2. Purchase success -> check signature */
            for (final Purchase eachPurchase : purchaseList) {

                if (eachPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // The signature is checked before consuming, so an item that fails the check
                    // is never consumed and Unity gets E808 with no purchase attached.
                    if (!verifyValidSignature(eachPurchase.getOriginalJson(), eachPurchase.getSignature())) {
                        Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "Got a purchase but signature is bad. Skipping...");
                        SDKProxyHelper.instance().notifyUnityIAPResult(
                                null,
                                false,
                                "E808",
                                "Security.verifyPurchase error");
                        // destroy() runs and then the loop continues; any later purchase in the
                        // same list would then hit a null client when consumePurchase runs.
                        destroy();
                        continue;
                    }
                    Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "Got a verified purchase");
                    // The first consume callback: on OK it notifies success with the purchase, and
                    // otherwise it makes one more consume attempt.
                    onConsume_finishBilling = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            int responseCode = billingResult.getResponseCode();
                            if (TaiyouSetting.isTestMode()) {
                                Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "onConsumeResponse: Purchase token: " + purchaseToken + ", result: " + responseCode);
                            }

                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "onConsumeResponse: Consume successfully.");
                                SDKProxyHelper.instance().notifyUnityIAPResult(eachPurchase, true, null, null);

                                // The client is released only after Unity has been told of the
                                // successful consume.
                                destroy();
                            } else {
                                // first consume failed: retry once
                                Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "onConsumeResponse: Consume failed and retry again, code=" + responseCode + ", msg=" + billingResult.getDebugMessage());
                                // The second attempt passes notifyOnFailure true, so a failed
                                // reconnect also reaches Unity as E809.
                                consumePurchase(eachPurchase , new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                        int responseCode = billingResult.getResponseCode();
                                        Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "onConsumeResponse try again: code=" + responseCode + ", Msg=" + billingResult.getDebugMessage());
                                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                                            SDKProxyHelper.instance().notifyUnityIAPResult(eachPurchase, true, null, null);
                                        } else {
                                            SDKProxyHelper.instance().notifyUnityIAPResult(
                                                    eachPurchase,
                                                    false,
                                                    "E809",
                                                    "consumption error:" + billingResult.getDebugMessage());
                                        }
                                        // Releases the client after the retry, whatever its
                                        // outcome. No third attempt is made.
                                        destroy();
                                    }
                                }, true);

                            }
                        }
                    };
                    Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "onPurchasesUpdated: consume and notify after purchasing");
                    // notifyOnFailure is false here. If this first attempt needs a reconnect and
                    // it fails, startServiceConnection only destroys the client and Unity gets no
                    // message.
                    consumePurchase (eachPurchase, onConsume_finishBilling, false);

                } else if (eachPurchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    // Pending purchases are not consumed. Unity gets E801, with no purchase
                    // object, and the client is released.
                    Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "onPurchasesUpdated: Purchase is pending");
                    SDKProxyHelper.instance().notifyUnityIAPResult(
                            null,
                            false,
                            "E801",
                            "purchase is pending :" + billingResult.getDebugMessage());
                    destroy();
                } else {
                    // purchase state UNSPECIFIED_STATE or others
                    Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "onPurchasesUpdated: Purchase failed, state=" + eachPurchase.getPurchaseState());
                    SDKProxyHelper.instance().notifyUnityIAPResult(
                            null,
                            false,
                            "E801",
                            "purchase is unspecified :" + billingResult.getDebugMessage());
                    destroy();
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Cancellation by the user is its own code, E807, so Unity can tell it apart from
            // errors.
            Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "onPurchasesUpdated() user canceled, msg: " + billingResult.getDebugMessage());
            SDKProxyHelper.instance().notifyUnityIAPResult(
                    null,
                    false,
                    "E807",
                    "user cancel :" + billingResult.getDebugMessage());

            destroy();
        } else {
            // Handle any other error codes.
            Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "onPurchasesUpdated() get error msg: " + billingResult.getDebugMessage());
            // Any other response code, including OK with a null list, ends here as E801.
            SDKProxyHelper.instance().notifyUnityIAPResult(
                    null,
                    false,
                    "E801",
                    "iab other error :" + billingResult.getDebugMessage());
            destroy();
        }
    }

    // Purchase internal method
    private void initiatePurchaseFlow(final String productId, final String userId, final String itemType) {
        // Looks up SkuDetails for the single product, because BillingFlowParams needs a SkuDetails
        // object rather than an ID string.
        final SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(productId);
        skuDetailsParams.setSkusList(skuList).setType(itemType);

        mBillingClient.querySkuDetailsAsync(skuDetailsParams.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList != null) {
                                // Each returned detail launches a billing flow. An empty list
                                // launches nothing and sends nothing to Unity.
                                for (final SkuDetails eachSkuDetails : skuDetailsList) {
                                    // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
                                    // Get the configuration parameters for the purchase
                                    Runnable billingFlowRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            BillingFlowParams purchaseParams =
                                                    BillingFlowParams.newBuilder()
                                                            .setSkuDetails(eachSkuDetails)
                                                            .setObfuscatedAccountId(userId)
                                                            .build();
                                            Log.d("ZenbeNoSDKPlugin", ClassLogTitle +"initiatePurchaseFlow");
                                            // The purchase outcome arrives later through
                                            // mPurchasesUpdatedListener, not as a return value
                                            // here.
                                            mBillingClient.launchBillingFlow(mActivity, purchaseParams);
                                        }
                                    };

                                    // Runs only if a reconnect before launching fails. It reuses
                                    // the debug message of the SKU query result captured from the
                                    // enclosing callback.
                                    Runnable billingFlowFailedRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            SDKProxyHelper.instance().notifyUnityIAPResult(
                                                    null,
                                                    false,
                                                    "E801",
                                                    "iab other error :" + billingResult.getDebugMessage());
                                            // startServiceConnection also calls destroy() after
                                            // this runnable, which is harmless because destroy()
                                            // skips a null client.
                                            destroy();
                                        }
                                    };

                                    executeServiceRequest(billingFlowRunnable, billingFlowFailedRunnable);
                                }
                            } else {
                                Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "querySkuDetailsAsync, skuDetailsList is null");
                                SDKProxyHelper.instance().notifyUnityIAPResult(
                                        null,
                                        false,
                                        "E801",
                                        "querySkuDetailsAsync, skuDetailsList is null" );
                                // A null details list ends the purchase as E801 and frees the
                                // client.
                                destroy();
                            }
                        } else {
                            Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "querySkuDetailsAsync resultCode: " + billingResult.getResponseCode() + ", msg: " + billingResult.getDebugMessage());
                            SDKProxyHelper.instance().notifyUnityIAPResult(
                                    null,
                                    false,
                                    "E801",
                                    "iab other error :" + billingResult.getDebugMessage());
                            destroy();
                        }

                    }
                });

    }

    /**
     * Reconnects the current client and then runs exactly one of the two runnables, depending on
     * the setup code. Either runnable may be null.
     */
    public void startServiceConnection(final Runnable executeOnSuccess, final Runnable executeOnFailed) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int billingResponseCode = billingResult.getResponseCode();
                Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "Setup finished. Response code: " + billingResponseCode + ", msg: " + billingResult.getDebugMessage());

                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    // Failed
                    if (executeOnFailed != null) {
                        executeOnFailed.run();
                    }

                    // Runs after the failure runnable, so the client is released even when no
                    // failure runnable was given.
                    destroy();
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged. Neither runnable runs on this path.
                Log.i("ZenbeNoSDKPlugin", ClassLogTitle + "Init failed, Billing Service Disconnected, The BillingClient is not ready");
            }
        });
    }

    /**
     * Returns true only for an OK response. Any other code is logged with its debug message and
     * yields false.
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w("ZenbeNoSDKPlugin", ClassLogTitle + "areSubscriptionsSupported() got an error response: " + responseCode + ", message: " + billingResult.getDebugMessage());
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }


    private boolean verifyValidSignature(String signedData, String signature) {

        // Throws a RuntimeException when the stored key contains the marker text "CONSTRUCT_YOUR".
        // The exception surfaces inside the purchase callback rather than as a false result.
        if (mSignatureBase64.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please update your app's public key at: "
                    + "BASE_64_ENCODED_PUBLIC_KEY");
        }

        try {
            // The result of Security.verifyPurchase decides whether a PURCHASED item is consumed
            // (true) or reported as E808 (false).
            return Security.verifyPurchase(mSignatureBase64, signedData, signature);
        } catch (IOException e) {
            Log.e("ZenbeNoSDKPlugin", "Got an exception trying to validate a purchase: " + e);
            // An IOException counts as a failed check, so the purchase is treated as having a bad
            // signature.
            return false;
        }
    }

    /**
     * Can be called repeatedly. The connection is ended only when the client reports ready, the
     * field is always set to null when set, and a second call finds null and only logs.
     */
    public void destroy () {
        Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "Destroying the manager.");
        if (mBillingClient != null) {
            if (mBillingClient.isReady())
                mBillingClient.endConnection();
            mBillingClient = null;
            Log.d("ZenbeNoSDKPlugin", ClassLogTitle + "BillingClient has been clear");

        }
    }

    /**
     * Base64 public key passed to Security.verifyPurchase. It is set only by the three-argument
     * constructor.
     */
    String mSignatureBase64;
    /**
     * Used to build every BillingClient and as the host activity passed to launchBillingFlow.
     */
    Activity mActivity;

}
