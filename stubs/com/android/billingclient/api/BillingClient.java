// Stand-in for the Play Billing Library 1.x client (billing is a service that is not rebuilt). It
// plays the store on the device, its side held in memory, and answers on the main thread. It lists
// no SKU and takes no payment: only a test's own call to listSku or payNextPurchase changes that.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final Map<String, SkuDetails> listed = new HashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean nextPurchasePaid;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the store lists this SKU from now on. */
    public static void listSku(String sku, String price, long priceAmountMicros, String priceCurrencyCode) {
        listed.put(sku, new SkuDetails(sku, price, priceAmountMicros, priceCurrencyCode));
    }

    /** For tests only: the user pays for the next purchase instead of cancelling it. */
    public static void payNextPurchase() {
        nextPurchasePaid = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (listed.containsKey(sku)) {
                details.add(listed.get(sku));
            }
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!listed.containsKey(params.getSku())) {
            return BillingResponse.ITEM_UNAVAILABLE;
        }
        if (!nextPurchasePaid) {
            mainHandler.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
            return BillingResponse.OK;
        }
        nextPurchasePaid = false;
        final Purchase purchase = new Purchase(params.getSku());
        owned.add(purchase);
        mainHandler.post(() -> listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase)));
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(owned));
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener responseListener) {
        int responseCode = BillingResponse.ITEM_NOT_OWNED;
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                owned.remove(purchase);
                responseCode = BillingResponse.OK;
                break;
            }
        }
        final int code = responseCode;
        mainHandler.post(() -> responseListener.onConsumeResponse(code, purchaseToken));
    }
}
