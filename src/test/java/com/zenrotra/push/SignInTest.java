/*
 * Tests the Google Play services check, push registration and Google sign-in through
 * SignupFullscreenActivity. Play services count as present only after installPlayServices adds
 * their package to the package manager. signInScreen runs the sign-in screen through its lifecycle
 * and returns a chosen account, or a cancellation, as the sign-in result. A successful sign-in
 * answers with an id token of the form "client_id:account", and after one screen sign-in later
 * calls sign in without starting an activity until signOutGooglePlayServices is called.
 */
package com.zenrotra.push;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.NavUtils;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Built per test, since JUnit creates a new instance for each test method.
     */
    private final Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(game.getPackageManager()).installPackage(playServices);
    }

    /** Starts the sign-in screen the way the plug-in does and answers its sign-in request with data. */
    private SignupFullscreenActivity signInScreen(Intent start, String accountName) {
        ActivityController<SignupFullscreenActivity> controller = Robolectric.buildActivity(SignupFullscreenActivity.class, start).setup();
        SignupFullscreenActivity screen = controller.get();
        // Kept before the started activities are cleared, because its intent is needed to build
        // the answer.
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        // the sign-in screen covers this one, which comes back before the answer arrives
        shadowOf(screen).clearNextStartedActivities();
        // Pause, stop and restart mimic the screen becoming visible again after sign-in, and the
        // next line checks that it does not start a second sign-in request.
        controller.pause().stop().restart();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // a cancelled sign-in answers with no extras
        Intent data = accountName != null ? new Intent(signIn.intent).putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName) : new Intent();
        // RESULT_OK only when an account was chosen; the cancelled case sends an empty intent.
        shadowOf(screen).receiveResult(signIn.intent, accountName != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        return screen;
    }

    @Test
    public void checkGooglePlayServicesNeedsThePlayServicesApp() {
        FFWargamePlugin.checkGooglePlayServices(game, "Game.OnCheck.1");
        Unity.received();
        installPlayServices();
        FFWargamePlugin.checkGooglePlayServices(game, "Game.OnCheck.2");
        // Without the package the check fails with status 1 and its text; once installed it
        // answers "ok".
        assertEquals(asList("Game.OnCheck: 1:00:GooglePlayServices not available: 1: Google Play services is not installed",
                "Game.OnCheck: 2:01:ok"), Unity.received());
    }

    @Test
    public void registerAnswersTheRegistrationIdOrTheError() {
        // Runs AsyncTask work at once on the calling thread, so each register answer is posted
        // before Unity.received idles the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FFWargamePlugin.register(game, "1234", "Game.OnRegister.1");
        Unity.received();
        installPlayServices();
        FFWargamePlugin.register(game, "1234", "Game.OnRegister.2");
        Unity.received();
        FFWargamePlugin.register(game, "", "Game.OnRegister.3");
        List<String> received = Unity.received();
        assertEquals("Game.OnRegister: 1:00:GooglePlayServices not available", received.get(0));
        // The registration id is 36 characters of hex digits and dashes, in UUID form.
        assertTrue(received.get(1), received.get(1).matches("Game\\.OnRegister: 2:01:[0-9a-f-]{36}"));
        // An empty sender id is rejected before any registration starts.
        assertEquals("Game.OnRegister: 3:00:INVALID_PARAMETERS: no sender id", received.get(2));
        // Exactly three answers: no call answers twice.
        assertEquals(3, received.size());
    }

    @Test
    public void signInRunsTheSignInScreenOnceThenSignsInSilently() {
        // Signing out first makes the first sign-in start the screen, since no account is signed
        // in.
        FFWargamePlugin.signOutGooglePlayServices(game, "Game.OnSignOut.0");
        FFWargamePlugin.signInGooglePlayServices(game, "Game.OnSignIn.1");
        Unity.received();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(SignupFullscreenActivity.class.getName(), started.getComponent().getClassName());
        // The screen finishes once it has delivered the answer.
        assertTrue(signInScreen(started, "player@example.com").isFinishing());
        FFWargamePlugin.signInGooglePlayServices(game, "Game.OnSignIn.2");
        List<String> received = Unity.received();
        // The second sign-in starts no activity: it reuses the account chosen on the screen.
        assertNull(shadowOf(game).getNextStartedActivity());
        // The expected token joins the app's client_id string and the account name with a colon.
        String token = game.getString(R.string.client_id) + ":player@example.com";
        assertEquals(asList("Game.OnSignOut: 0:01:ok", "Game.OnSignIn: 1:01:" + token, "Game.OnSignIn: 2:01:" + token), received);
    }

    @Test
    public void signInScreenReportsFailuresAndLeadsUpToTheGame() {
        Intent start = new Intent(game, SignupFullscreenActivity.class).putExtra("callback", "Game.OnSignIn.3");
        SignupFullscreenActivity screen = signInScreen(start, null);
        assertTrue(screen.isFinishing());
        // A later result for request code 9002 that carries no account gives a second error
        // answer, "no_token_received".
        screen.onActivityResult(9002, Activity.RESULT_OK, new Intent().putExtra("scope", "games"));
        assertEquals(asList("Game.OnSignIn: 3:00:sign-in cancelled: no account chosen", "Game.OnSignIn: 3:00:no_token_received"),
                Unity.received());
        // The screen's declared parent is the game's activity, so navigating up leads back to the
        // game.
        assertEquals(UnityPlayerActivity.class.getName(), NavUtils.getParentActivityIntent(screen).getComponent().getClassName());
    }

    @Test
    public void signOutEndsSilentSignIn() {
        signInScreen(new Intent(game, SignupFullscreenActivity.class).putExtra("callback", "Game.OnSignIn.4"), "player@example.com");
        FFWargamePlugin.signOutGooglePlayServices(game, "Game.OnSignOut.5");
        FFWargamePlugin.signInGooglePlayServices(game, "Game.OnSignIn.6");
        // Index 1, because index 0 is the answer from the sign-in made through the screen.
        assertEquals("Game.OnSignOut: 5:01:ok", Unity.received().get(1));
        // After sign-out, sign-in starts the screen again instead of signing in silently.
        assertEquals(SignupFullscreenActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }
}
