/*
 * Signs a player in with games sign-in options as soon as the activity starts, reports the
 * resulting token to the plugin under the callback name from its launch intent, then finishes.
 * onCreate reads that name and onStart launches the sign-in screen once. onActivityResult hands a
 * successful result to onSigninSuccessful. With tokenMode false the account's ID token is reported
 * directly. With it true, the games account name is looked up and GetTokenAsyncTask fetches an
 * OAuth token off the main thread, possibly through an authorization screen whose result returns
 * with RC_REQUEST_AUTHORIZATION.
 */
package com.zenrotra.push;

import android.accounts.Account;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;

public class SignupFullscreenActivity extends Activity {
    /**
     * False asks sign-in for an ID token and reports it directly; true asks for the games scope
     * and fetches an OAuth token afterwards. onCreate sets it to false.
     */
    private boolean tokenMode;
    /**
     * Name taken from the launch intent and passed unchanged to every FFWargamePlugin report this
     * activity makes.
     */
    private String callback;
    /**
     * Set once the sign-in screen has been launched, so onStart never launches it a second time.
     */
    private boolean signInStarted;

    /**
     * Request codes that onActivityResult uses to tell the sign-in result from the authorization
     * result.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_REQUEST_AUTHORIZATION = 9002;

    /**
     * Extra key under which the authorization result carries the token; it is also the key masked
     * when extras are logged.
     */
    public static final String KEY_AUTHTOKEN = "authtoken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras, since getExtras returns null otherwise and this
        // call would then throw.
        callback = extras.getString("callback");

        setContentView(R.layout.activity_signup_fullscreen);

        // Show the Up button in the action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        tokenMode = false;
        // Saved state means onStart already ran in an earlier instance and started the sign-in.
        signInStarted = savedInstanceState != null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown. Use NavUtils to allow users
            // to navigate up one level in the application structure.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // The sign-in screen is started once; its result arrives after this activity restarts.
        if (!signInStarted) {
            signInStarted = true;
            doSignIn();
        }
    }

    private void doSignIn() {
        // The client id is resolved by resource name at run time; if no such string exists the
        // identifier is 0 and getString throws.
        int clientIdIdentifier = getResources().getIdentifier("client_id", "string", getPackageName());
        Log.i("FFWargamePlugin", "clientIdIdentifier=" + clientIdIdentifier);

        String clientId = getResources().getString(clientIdIdentifier);
        Log.i("FFWargamePlugin", "clientId=" + clientId);

        GoogleSignInOptions gso;
        // Token mode adds the games scope and profile for the later OAuth token request; the
        // default mode asks for an ID token issued for this client id.
        if (tokenMode) {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestScopes(new Scope("https://www.googleapis.com/auth/games"))
                    .requestProfile()
                    .build();
        } else {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestIdToken(clientId)
                    .build();
        }

        GoogleSignInClient signInClient = GoogleSignIn.getClient(this, gso);

        // The result comes back in onActivityResult under RC_SIGN_IN.
        interactiveLogin(signInClient.getSignInIntent());
    }


    private void onSigninSuccessful(GoogleSignInAccount signedInAccount) {
        // the account JSON holds the ID token, so it is not logged
        Log.i("FFWargamePlugin", "SignupFullscreenActivity.onSigninSuccessful");

        // Handler on the main looper, handed to every FFWargamePlugin report below together with
        // the callback name.
        final Handler mainHandler = new Handler(getMainLooper());

        if (tokenMode) {
            // The games client gives the account name asynchronously. The token is then fetched in
            // an AsyncTask because GoogleAuthUtil.getToken blocks and must not run on the main
            // thread.
            Games.getGamesClient(getApplicationContext(), signedInAccount)
                    .getCurrentAccountName().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (task.isSuccessful()) {
                        new GetTokenAsyncTask(SignupFullscreenActivity.this, callback).execute(task.getResult());
                    } else if (task.isCanceled()) {
                        FFWargamePlugin.callbackError(mainHandler, callback, "onSigninSuccessful cancelled");
                        finish();
                    } else {
                        Log.w("FFWargamePlugin", task.getException());
                        FFWargamePlugin.callbackError(mainHandler, callback, "onSigninSuccessful failure " + task.getException());
                        finish();
                    }
                }
            });
        } else {
            // A null or empty ID token is reported as an error instead of a success. The activity
            // finishes in both cases.
            String idToken = signedInAccount.getIdToken();
            if (idToken==null || idToken.isEmpty()) {
                FFWargamePlugin.callbackError(mainHandler, callback, "onSigninSuccessful failure token is null/empty");
            } else {
                FFWargamePlugin.callbackSuccess(mainHandler, callback, idToken);
            }
            finish();
        }
    }

    private void interactiveLogin(Intent intent) {
        startActivityForResult(intent, RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final Handler mainHandler = new Handler(getMainLooper());

        if (requestCode == RC_SIGN_IN) {
            Log.i("FFWargamePlugin", "received activityResult " + requestCode + " " + resultCode);

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // On success the account is handed off. On failure with data, the status message or a
            // fixed fallback is reported, and every extra, if any, is logged for diagnosis.
            if (result != null && result.isSuccess()) {
                GoogleSignInAccount signInAccount = result.getSignInAccount();
                onSigninSuccessful(signInAccount);
            } else if (data != null) {
                String message = null;
                if (result != null) {
                    message = result.getStatus().getStatusMessage();
                }
                if (message == null || message.isEmpty()) {
                    message = "that didn't work";
                }

                Log.w("FFWargamePlugin", "onActivityResult: " + message);
                if (data.getExtras() != null) {
                    for (String key : data.getExtras().keySet()) {
                        Log.w("FFWargamePlugin",
                                "onActivityResult: " + key + " = " + data.getExtras().get(key));
                    }
                }
                FFWargamePlugin.callbackError(mainHandler, callback, message);
                finish();
            } else {
                // With no intent at all, no status is available, so a fixed error is reported.
                FFWargamePlugin.callbackError(mainHandler, callback, "received null intent");
                finish();
            }
        } else if (requestCode == RC_REQUEST_AUTHORIZATION) {
            Log.w("FFWargamePlugin", "received activityResult " + requestCode + " " + resultCode);

            if (data != null && data.getExtras() != null) {
                for (String key : data.getExtras().keySet()) {
                    // the auth token itself is kept out of the log
                    Object value = KEY_AUTHTOKEN.equals(key) ? "<hidden>" : data.getExtras().get(key);
                    Log.w("FFWargamePlugin", "onActivityResult: " + key + " = " + value);
                }
            }

            try {
                // A null intent or extras throws here, and the catch reports the exception message
                // as the error. The finally block finishes the activity in every outcome.
                String token = data.getExtras().getString(KEY_AUTHTOKEN);
                if (token != null && !token.isEmpty()) {
                    FFWargamePlugin.callbackSuccess(mainHandler, callback, token);
                } else {
                    FFWargamePlugin.callbackError(mainHandler, callback, "no_token_received");
                }
            } catch (Exception e) {
                FFWargamePlugin.callbackError(mainHandler, callback, e.getMessage());
            } finally {
                finish();
            }
        } else {
            // Unknown request codes are only logged; nothing is reported and the activity stays
            // open.
            Log.w("FFWargamePlugin", "unexpected activityResult " + requestCode + " " + resultCode);
        }
    }



    /**
     * Static and holding the activity weakly, so a pending task does not keep a destroyed activity
     * alive. If the activity is gone when it runs, nothing is reported.
     */
    private static class GetTokenAsyncTask extends AsyncTask<String, Integer, Void> {
        private final WeakReference<Activity> activityRef;
        private final String callback;

        private GetTokenAsyncTask(Activity activity, String callback) {
            activityRef = new WeakReference<>(activity);
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // The account name passed to execute by onSigninSuccessful.
            String accountName = strings[0];

            final Activity activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            Handler mainHandler = new Handler(activity.getMainLooper());
            try {
                Account account = new Account(accountName, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
                final String token = GoogleAuthUtil.getToken(activity.getApplicationContext(), account,
                        "oauth2:https://www.googleapis.com/auth/games");

                // On success the token is reported and the activity finishes here rather than in
                // onActivityResult.
                FFWargamePlugin.callbackSuccess(mainHandler, callback, token);
                activity.finish();
            } catch(UserRecoverableAuthException e) {
                // The user must grant access first, so the recovery screen is launched. Its result
                // arrives under RC_REQUEST_AUTHORIZATION, and the activity is left open to receive
                // it.
                activity.startActivityForResult(e.getIntent(), RC_REQUEST_AUTHORIZATION);
            } catch(Exception e) {
                Log.w("FFWargamePlugin", e);
                FFWargamePlugin.callbackError(mainHandler, callback, "onSigninSuccessful getToken failure " + e);
                activity.finish();
            }
            return null;
        }
    }
}
