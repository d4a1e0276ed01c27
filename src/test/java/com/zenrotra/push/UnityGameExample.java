package com.zenrotra.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the Unity game's part and no more. It starts the game's activity, initialises the
 * plug-in, asks for the store page and lets the main looper run, so that the answer is seen
 * delivered to the game (logged as "I/Unity: GameManager.OnStoreReview: 1:01:ok"). Not part of the
 * test run: mvn -B test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        FFWargamePlugin.init(game, "Game news", "News from the game");
        FFWargamePlugin.requestStoreReview(game, "GameManager.OnStoreReview.1");
        shadowOf(Looper.getMainLooper()).idle();
    }
}
