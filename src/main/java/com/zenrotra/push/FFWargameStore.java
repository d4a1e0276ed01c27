/*
 * Wraps the Play Billing client in a lazily created singleton that the static entry points reach
 * through doWithStore, which connects first if needed and then runs a callback with either the
 * store or a connection error. querySkuDetails, buySku, checkPurchases and consumePurchase each
 * wait for that callback. Each then runs its billing request or passes the error to the caller.
 * Connection state lives in billingClientConnected and one pending connectCallback, both updated
 * by the BillingClientStateListener methods. A purchase is tracked as a single PurchaseFlow:
 * buySku opens it and onPurchasesUpdated settles it with the purchases or an error.
 */
package com.zenrotra.push;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.common.util.BiConsumer;

import java.util.Collections;
import java.util.List;

public class FFWargameStore implements PurchasesUpdatedListener, BillingClientStateListener {
    private static final String TAG = "FFWargamePlugin.Store";
    /**
     * Built once in init with this store as the purchases listener, so purchase outcomes come back
     * through onPurchasesUpdated.
     */
    private BillingClient billingClient;
    /**
     * True only between a successful onBillingSetupFinished and the next
     * onBillingServiceDisconnected; doWhileConnected reads it to decide whether a connection must
     * be started.
     */
    private boolean billingClientConnected;
    /**
     * Callback waiting on the connection started by doWhileConnected; onBillingSetupFinished runs
     * it and then sets it back to null.
     */
    private BiConsumer<FFWargameStore, FFWargameStoreStatusException> connectCallback;
    /**
     * The purchase awaiting onPurchasesUpdated, or null when none is open; initBuySku cancels any
     * earlier flow before setting a new one, so at most one is open.
     */
    private PurchaseFlow currentPurchaseFlow;

    /**
     * Shared by every static entry point; created on the first doWithStore call.
     */
    private static FFWargameStore instance = null;

    /**
     * Keeps the billing response code readable by callers; the message is built from it, so code 5
     * with message "x" reads "unexpected BillingResponse 5 : x".
     */
    public static class FFWargameStoreStatusException extends Exception {
        private final int responseCode;
        public FFWargameStoreStatusException(int responseCode) {
            super("unexpected BillingResponse " + responseCode);
            this.responseCode = responseCode;
        }
        public FFWargameStoreStatusException(int responseCode, String message) {
            super("unexpected BillingResponse " + responseCode + " : " + message);
            this.responseCode = responseCode;
        }
        public int getResponseCode() {
            return responseCode;
        }
    }

    /**
     * Builds the store from the application context so the billing client does not hold the
     * calling activity; later calls use the activity for nothing here. The callback gets the
     * connected store and null, or null and the setup error.
     */
    public static void doWithStore(final Activity activity, BiConsumer<FFWargameStore, FFWargameStoreStatusException> callback) {
        if (instance == null) {
            instance = new FFWargameStore();
            instance.init(activity.getApplicationContext());
        }
        instance.doWhileConnected(callback);
    }

    /**
     * Looks up in-app product details for the given ids; if connecting fails, the callback gets
     * null and that error and no query is made.
     */
    public static void querySkuDetails(final Activity activity, final List<String> skuList, final BiConsumer<List<SkuDetails>, FFWargameStoreStatusException> callback) {
        doWithStore(activity, new BiConsumer<FFWargameStore, FFWargameStoreStatusException>() {
            @Override
            public void accept(FFWargameStore store, FFWargameStoreStatusException e) {
                BiConsumer<List<SkuDetails>, FFWargameStoreStatusException> wrappedCallback = wrap(callback);
                if (e == null) {
                    store.querySkuDetailsInternal(skuList, wrappedCallback);
                } else {
                    wrappedCallback.accept(null, e);
                }
            }
        });
    }

    /**
     * Opens the purchase screen for one in-app product. The callback fires later from
     * onPurchasesUpdated, or at once when connecting or launching fails or a newer buySku cancels
     * this one.
     */
    public static void buySku(final Activity activity, final String skuId, final BiConsumer<List<Purchase>, FFWargameStoreStatusException> callback) {
        doWithStore(activity, new BiConsumer<FFWargameStore, FFWargameStoreStatusException>() {
            @Override
            public void accept(FFWargameStore store, FFWargameStoreStatusException e) {
                BiConsumer<List<Purchase>, FFWargameStoreStatusException> wrappedCallback = wrap(callback);
                if (e == null) {
                    store.initBuySku(activity, skuId, wrappedCallback);
                } else {
                    wrappedCallback.accept(null, e);
                }
            }
        });
    }

    /**
     * Lists owned in-app purchases; the query runs synchronously inside the connection callback.
     */
    public static void checkPurchases(final Activity activity, final BiConsumer<List<Purchase>, FFWargameStoreStatusException> callback) {
        doWithStore(activity, new BiConsumer<FFWargameStore, FFWargameStoreStatusException>() {
            @Override
            public void accept(FFWargameStore store, FFWargameStoreStatusException e) {
                BiConsumer<List<Purchase>, FFWargameStoreStatusException> wrappedCallback = wrap(callback);
                if (e == null) {
                    store.checkPurchasesInternal(wrappedCallback);
                } else {
                    wrappedCallback.accept(null, e);
                }
            }
        });
    }

    /**
     * Returns a new BiConsumer that forwards both arguments unchanged to the given callback, so it
     * behaves the same as the one it wraps.
     */
    public static <T> BiConsumer<T, FFWargameStoreStatusException> wrap(final BiConsumer<T, FFWargameStoreStatusException> callback) {
        return new BiConsumer<T, FFWargameStoreStatusException>() {
            @Override
            public void accept(T result, FFWargameStoreStatusException error) {
                callback.accept(result, error);
            }
        };
    }

    /**
     * Guards one buySku callback so it fires at most once: the first of cancel, fail or resolve
     * sets done and reports, and every later call does nothing.
     */
    private class PurchaseFlow {
        private final BiConsumer<List<Purchase>, FFWargameStoreStatusException> callback;
        private boolean done;

        private PurchaseFlow(BiConsumer<List<Purchase>, FFWargameStoreStatusException> callback) {
            this.callback = callback;
        }

        boolean isDone() {
            return done;
        }

        /**
         * Used when a newer purchase replaces this one, so the earlier caller still receives an
         * ERROR result instead of none.
         */
        void cancel() {
            if (!done) {
                done = true;
                callback.accept(null, new FFWargameStoreStatusException(BillingResponse.ERROR, "PurchaseFlow cancelled"));
            }
        }

        void fail(FFWargameStoreStatusException exception) {
            if (!done) {
                done = true;
                callback.accept(null, exception);
            }
        }

        void resolve(List<Purchase> purchases) {
            if (!done) {
                done = true;
                callback.accept(purchases, null);
            }
        }
    }

    /**
     * Runs the callback at once when connected; otherwise stores it and starts a connection whose
     * outcome onBillingSetupFinished delivers. This is also how the store reconnects after
     * onBillingServiceDisconnected.
     */
    private void doWhileConnected(BiConsumer<FFWargameStore, FFWargameStoreStatusException> callback) {
        if (!billingClientConnected) {
            connectCallback = callback;
            billingClient.startConnection(this);
        } else {
            callback.accept(this, null);
        }
    }

    /**
     * Must run before doWhileConnected, which calls startConnection on this client.
     */
    private void init(Context context) {
        billingClient = BillingClient.newBuilder(context).setListener( this ).build();
    }

    private void querySkuDetailsInternal(final List<String> skuList, final BiConsumer<List<SkuDetails>, FFWargameStoreStatusException> callback) {
        // Only the in-app product type is queried, so ids of subscriptions are not looked up here.
        SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(skuDetailsParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List skuDetailsList) {
                // A non-OK code becomes the exception. An OK code with a null list is turned into
                // an ERROR, so a success here always carries a non-null list.
                if (responseCode != BillingClient.BillingResponse.OK) {
                    callback.accept(null, new FFWargameStoreStatusException(responseCode));
                    return;
                }
                if (skuDetailsList == null) {
                    callback.accept(null, new FFWargameStoreStatusException(BillingResponse.ERROR, "received null skuDetailsList"));
                    return;
                }
                callback.accept(skuDetailsList, null);
            }
        });
    }

    /**
     * An unfinished earlier flow is cancelled so its caller gets an error rather than being
     * dropped. The new flow is set before launching so onPurchasesUpdated can settle it.
     */
    private void initBuySku(final Activity activity, final String skuId, final BiConsumer<List<Purchase>, FFWargameStoreStatusException> callback) {
        if (currentPurchaseFlow != null) {
            currentPurchaseFlow.cancel();
            currentPurchaseFlow = null;
        }
        currentPurchaseFlow = new PurchaseFlow(callback);
        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSku(skuId).setType(BillingClient.SkuType.INAPP).build();
        // The launch code only says whether the purchase screen opened; the purchase outcome
        // arrives later through onPurchasesUpdated. A non-OK code fails the flow at once and
        // clears it.
        int launchResponseCode = billingClient.launchBillingFlow(activity, purchaseParams);
        if (launchResponseCode != BillingResponse.OK) {
            currentPurchaseFlow.fail(new FFWargameStoreStatusException(launchResponseCode, "launchBillingFlow failed"));
            currentPurchaseFlow = null;
        }
    }

    /**
     * The query is synchronous, so the callback fires before this method returns. An OK result
     * with a null list is reported as an empty list, and a thrown exception becomes an ERROR
     * carrying its message.
     */
    private void checkPurchasesInternal(BiConsumer<List<Purchase>, FFWargameStoreStatusException> callback) {
        try {
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (purchasesResult.getResponseCode() != BillingResponse.OK) {
                callback.accept(null, new FFWargameStoreStatusException(purchasesResult.getResponseCode()));
                return;
            }

            if (purchasesResult.getPurchasesList() == null) {
                callback.accept(Collections.<Purchase>emptyList(), null);
                return;
            }

            callback.accept(purchasesResult.getPurchasesList(), null);
        } catch (Exception e) {
            callback.accept(null, new FFWargameStoreStatusException(BillingResponse.ERROR, e.getMessage()));
        }
    }

    // PurchasesUpdatedListener
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated " + responseCode);
        // Updates with no open flow, or for one already settled, are dropped after logging, since
        // no caller is waiting for them.
        if (currentPurchaseFlow == null || currentPurchaseFlow.isDone()) {
            return;
        }
        // An OK code with a list resolves the flow. An OK code with null fails it as nothing
        // purchased, and any other code fails with that code. The flow is cleared afterwards so no
        // later update can reach it.
        if (responseCode != BillingResponse.OK) {
            currentPurchaseFlow.fail(new FFWargameStoreStatusException(responseCode));
        } else if (purchases == null) {
            currentPurchaseFlow.fail(new FFWargameStoreStatusException(BillingResponse.ERROR, "nothing purchased"));
        } else {
            currentPurchaseFlow.resolve(purchases);
        }
        currentPurchaseFlow = null;
    }

    // BillingClientStateListener
    @Override
    public void onBillingSetupFinished(int responseCode) {
        // On success the flag is set before the pending callback runs, so calls made from inside
        // it see a connected client and run at once. On failure the callback gets a null store.
        // The pending callback is cleared either way.
        if (responseCode == BillingResponse.OK) {
            billingClientConnected = true;
            if (connectCallback != null) {
                connectCallback.accept(this, null);
            }
        } else if (connectCallback != null) {
            connectCallback.accept(null, new FFWargameStoreStatusException(responseCode));
        }
        connectCallback = null;
    }

    // BillingClientStateListener
    @Override
    public void onBillingServiceDisconnected() {
        Log.w(TAG, "onBillingServiceDisconnected");
        // Only the flag is reset; the next doWithStore call reconnects through doWhileConnected.
        billingClientConnected = false;
    }

    /**
     * Consumes a purchase by its token so that in-app product can be bought again. The callback's
     * first argument is always null, and a null error means success.
     */
    public static void consumePurchase(final Activity activity, final String token, final BiConsumer<Void, FFWargameStoreStatusException> callback) {
        doWithStore(activity, new BiConsumer<FFWargameStore, FFWargameStoreStatusException>() {
            @Override
            public void accept(final FFWargameStore store, FFWargameStoreStatusException e) {
                final BiConsumer<Void, FFWargameStoreStatusException> wrappedCallback = wrap(callback);
                if (e == null) {
                    store.billingClient.consumeAsync(token, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(int responseCode, String token) {
                            if (responseCode != BillingResponse.OK) {
                                wrappedCallback.accept(null, new FFWargameStoreStatusException(responseCode));
                            } else {
                                wrappedCallback.accept(null, null);
                            }
                        }
                    });
                } else {
                    callback.accept(null, e);
                }
            }
        });
    }
}
