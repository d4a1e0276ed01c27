/*
 * Tests the plug-in's billing calls against the in-memory BillingClient, which lists only the SKUs
 * a test lists and charges only after payNextPurchase. Answers are read through Unity.received;
 * success carries flag 01 and failures carry flag 00, with texts such as "unexpected
 * BillingResponse n". Each test lists its own SKUs before querying or buying, and last() returns
 * only the newest answer.
 */
package com.zenrotra.push;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

    /**
     * Fails with an index error when nothing has been answered yet.
     */
    private static String last() {
        List<String> received = Unity.received();
        return received.get(received.size() - 1);
    }

    @Test
    public void querySkuDetailsAnswersPriceMicrosAndCurrency() {
        BillingClient.listSku("gold", "$0.99", 990000, "USD");
        BillingClient.listSku("gems", "1,99 €", 1990000, "EUR");
        FFWargamePlugin.querySkuDetails(game, "[\"gold\",\"gems\"]", "Shop.OnSkus.1");
        // The answer is a JSON object keyed by SKU, each value holding the price text, micros and
        // currency code, in the order they were asked for.
        assertEquals(singletonList("Shop.OnSkus: 1:01:{\"gold\":[\"$0.99\",990000,\"USD\"],\"gems\":[\"1,99 €\",1990000,\"EUR\"]}"),
                Unity.received());
    }

    @Test
    public void skuIdsThatAreNoJsonArrayAnswerAnErrorAndQueryNothing() {
        // A JSON object instead of an array gives one error answer and no SKU query.
        FFWargamePlugin.querySkuDetails(game, "{\"gold\":1}", "Shop.OnSkus.2");
        List<String> received = Unity.received();
        assertEquals(1, received.size());
        assertTrue(received.get(0), received.get(0).startsWith("Shop.OnSkus: 2:00:"));
    }

    @Test
    public void unpaidOrUnlistedPurchasesAnswerTheStoresError() {
        BillingClient.listSku("gold", "$0.99", 990000, "USD");
        FFWargamePlugin.buySku(game, "gold", "Shop.OnBuy.1");
        // An unpaid purchase is cancelled by the user, code 1.
        assertEquals("Shop.OnBuy: 1:00:unexpected BillingResponse 1", last());
        FFWargamePlugin.buySku(game, "nothing", "Shop.OnBuy.2");
        // An unlisted SKU makes launchBillingFlow return 4, and the answer adds "launchBillingFlow
        // failed".
        assertEquals("Shop.OnBuy: 2:00:unexpected BillingResponse 4 : launchBillingFlow failed", last());
    }

    @Test
    public void paidPurchaseIsOwnedUntilConsumed() throws Exception {
        BillingClient.listSku("sword", "$1.99", 1990000, "USD");
        // Pays only the next purchase; the flag resets once that purchase is made.
        BillingClient.payNextPurchase();
        FFWargamePlugin.buySku(game, "sword", "Shop.OnBuy.3");
        String answer = last();
        assertTrue(answer, answer.startsWith("Shop.OnBuy: 3:01:"));
        // The answer is a JSON array of purchases, each a 5-element array holding the SKU at index
        // 1 and the purchase token at index 3.
        JSONArray purchases = new JSONArray(answer.substring("Shop.OnBuy: 3:01:".length()));
        assertEquals(1, purchases.length());
        JSONArray purchase = purchases.getJSONArray(0);
        assertEquals(5, purchase.length());
        assertEquals("sword", purchase.getString(1));
        String token = purchase.getString(3);

        FFWargamePlugin.checkPurchases(game, "Shop.OnOwned.4");
        assertTrue(last().contains(purchase.toString()));
        FFWargamePlugin.consumePurchase(game, token, "Shop.OnConsume.5");
        assertEquals("Shop.OnConsume: 5:01:ok", last());
        FFWargamePlugin.checkPurchases(game, "Shop.OnOwned.6");
        assertFalse(last().contains(token));
        FFWargamePlugin.consumePurchase(game, token, "Shop.OnConsume.7");
        // A second consume of the same token fails with 8, since the purchase is no longer owned.
        assertEquals("Shop.OnConsume: 7:00:unexpected BillingResponse 8", last());
    }

    @Test
    public void newPurchaseCancelsTheOpenOne() {
        BillingClient.listSku("gold", "$0.99", 990000, "USD");
        // This answer takes index 0, so the two buy answers land at indexes 1 and 2.
        FFWargamePlugin.checkPurchases(game, "Shop.OnOwned.0");
        Unity.received();
        FFWargamePlugin.buySku(game, "gold", "Shop.OnBuy.1");
        FFWargamePlugin.buySku(game, "gold", "Shop.OnBuy.2");
        List<String> received = Unity.received();
        // Starting a second purchase while the first is open ends the first with code 6,
        // "PurchaseFlow cancelled".
        assertEquals("Shop.OnBuy: 1:00:unexpected BillingResponse 6 : PurchaseFlow cancelled", received.get(1));
        assertEquals("Shop.OnBuy: 2:00:unexpected BillingResponse 1", received.get(2));
    }
}
