// Stand-in for the Play Billing Library 1.x purchase (see BillingClient): a fresh order id and
// token, its JSON, and a signature computed from that JSON.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

public class Purchase {
    private final String orderId = "GPA." + UUID.randomUUID();
    private final String purchaseToken = UUID.randomUUID().toString();
    private final String sku;
    private final String originalJson;

    Purchase(String sku) {
        this.sku = sku;
        this.originalJson = "{\"orderId\":" + JSONObject.quote(orderId) + ",\"productId\":" + JSONObject.quote(sku)
                + ",\"purchaseToken\":" + JSONObject.quote(purchaseToken) + "}";
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Play Billing returns Google Play's signature; here it is a name-based UUID of the JSON, so
     * no key can verify it.
     */
    public String getSignature() {
        return UUID.nameUUIDFromBytes(originalJson.getBytes()).toString();
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
