/*
 * Checks how answers reach Unity by their size. An answer whose "id:flag:" prefix and payload fit
 * in 1024 UTF-8 bytes arrives inline with flag 01. One byte more and it arrives with flag 11 and
 * the path of a cache file that holds the payload. It also checks that splitForBytes cuts text
 * into byte-limited pieces without splitting a character, and marks only the final piece as last.
 */
package com.zenrotra.push;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallbackTest {
    private static String repeat(String text, int times) {
        // A new char array is all '\0', so replacing each one yields text repeated times times.
        return new String(new char[times]).replace("\0", text);
    }

    @Test
    public void answersOverTheByteBudgetGoThroughACacheFile() throws Exception {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        FFWargamePlugin.init(game, "Game", "News from the game");
        // "<id>:01:" and {"big":["€x…",1,"EUR"]}: 5 + 23 + 996 = 1024 bytes, the euro sign taking three
        String fits = "{\"big\":[\"€" + repeat("x", 996) + "\",1,\"EUR\"]}";
        // One more 'x' than fits, so this answer is 1025 bytes, just over the budget.
        String over = "{\"big\":[\"€" + repeat("x", 997) + "\",1,\"EUR\"]}";
        BillingClient.listSku("big", "€" + repeat("x", 996), 1, "EUR");
        FFWargamePlugin.querySkuDetails(game, "[\"big\"]", "Shop.OnPrices.1");
        // Runs the main looper so the first answer is delivered before the second query; the log
        // is not cleared, so the later call sees both answers.
        Unity.received();
        BillingClient.listSku("big", "€" + repeat("x", 997), 1, "EUR");
        FFWargamePlugin.querySkuDetails(game, "[\"big\"]", "Shop.OnPrices.2");

        File file = new File(game.getCacheDir(), "callback_2");
        // The cache file is named after the callback id "2", and the message carries its path
        // instead of the payload.
        assertEquals(asList("Shop.OnPrices: 1:01:" + fits, "Shop.OnPrices: 2:11:" + file), Unity.received());
        assertEquals(1024, ("1:01:" + fits).getBytes(StandardCharsets.UTF_8).length);
        assertEquals(over, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void splitForBytesKeepsCharactersWhole() {
        final List<String> pieces = new ArrayList<>();
        // UTF-8 sizes are a=1, é=2, 😀=4, b=1, so with 4 bytes "aé" (3) cannot take 😀 (7), 😀 fills
        // a piece alone, and b ends the text.
        FFWargamePlugin.splitForBytes("aé😀b", 4, (piece, last) -> pieces.add(piece + (last ? "|" : "")));
        assertEquals(asList("aé", "😀", "b|"), pieces);

        pieces.clear();
        // Empty text still gives one empty piece, flagged as last.
        FFWargamePlugin.splitForBytes("", 4, (piece, last) -> pieces.add(piece + (last ? "|" : "")));
        assertEquals(singletonList("|"), pieces);
    }
}
