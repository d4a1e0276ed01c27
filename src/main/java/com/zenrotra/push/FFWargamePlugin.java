/*
 * Connects a Unity game to Android services: the Play Services check, GCM registration, Google
 * sign-in, store purchases through FFWargameStore, the store page, and local notifications.
 * Methods that take a callback string answer asynchronously. Their result is wrapped by
 * callbackSuccess or callbackError with a "1:" or "0:" status, posted to the activity's main
 * looper, and delivered by Callback through UnitySendMessage. A payload too large for one message
 * is written to a cache file, and Unity receives its path instead. init should run first, because
 * it creates the notification channel and records the cache directory that oversized callbacks
 * write into.
 */
package com.zenrotra.push;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.util.BiConsumer;
import com.google.android.gms.games.Games;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FFWargamePlugin {

    /**
     * Byte budget for the whole string passed to UnitySendMessage, including the id prefix, the
     * inline/file flag and the status. Callback.run subtracts those from it to get the room left
     * for the payload.
     */
    public static final int UNITY_SEND_MESSAGE_MAX_BYTES = 1024;

    static final String TAG = "FFWargamePlugin";
    /**
     * Used for all byte counting and file writes, so the size checks in Callback and splitForBytes
     * measure the same encoding that gets written.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Set only by init; Callback.run writes oversized payloads here, so init must have run before
     * any callback exceeds the byte budget.
     */
    private static File cacheDir;
    /**
     * Chooses the sign-in flavour: true requests the games scope and later fetches an OAuth access
     * token, false requests an ID token for the app's client id.
     */
    private static boolean tokenMode = false;

    /**
     * Shared by createChannel and showNotification; on API 26 and later a notification built for a
     * channel id that was never created is not shown.
     */
    public static final String CHANNEL_ID = "ffDefaultChannel";

    /**
     * The cancel happens on every init, so notifications left in the shade from an earlier run are
     * cleared at startup.
     */
    public static void init(Context context, String channelName, String channelDescription) {
        createChannel(context, channelName, channelDescription);
        cancelAllNotifications(context);

        // save cache folder dir for later file storage of big messages
        cacheDir = context.getCacheDir();
    }

    /**
     * Lets the Unity side branch on the device API level without its own JNI lookup.
     */
    public static int getAndroidSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Removes every notification this app has posted, whatever its id.
     */
    public static void cancelAllNotifications(Context context) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Answers "1:ok" when Play Services is usable, or "0:" with the failure or cancellation
     * reason.
     */
    public static void checkGooglePlayServices(final Activity activity, final String callback) {
        // The check is posted to the main looper because makeGooglePlayServicesAvailable may show
        // a resolution dialog over the activity.
        final Handler mainHandler = new Handler(activity.getMainLooper());
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                googleApiAvailability
                        .makeGooglePlayServicesAvailable(activity)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                callbackError(mainHandler, callback, "GooglePlayServices not available: " + e.getMessage());
                            }
                        })
                        .addOnCanceledListener(new OnCanceledListener() {
                            @Override
                            public void onCanceled() {
                                callbackError(mainHandler, callback, "GooglePlayServices not available: cancelled");
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                callbackSuccess(mainHandler, callback, "ok");
                            }
                        });
            }
        };
        // The caller's thread only queues the work; the result arrives later through one of the
        // three listeners.
        mainHandler.post(myRunnable);
    }

    /**
     * strSenderId is the GCM sender/project number; the registration id is sent back as
     * "1:<regId>".
     */
    public static void register(final Activity activity, String strSenderId, final String callback) {
        final Handler mainHandler = new Handler(activity.getMainLooper());
        // The availability check runs synchronously before any background work, so a missing Play
        // Services fails fast with "0:GooglePlayServices not available".
        if(isGooglePlayServicesAvailable(activity)) {
            // gcm.register is a blocking network call, so it runs in doInBackground; the callback
            // is still delivered on the main thread because callbackSuccess/callbackError post to
            // mainHandler.
            AsyncTask<String, Integer, String> registerGcm = new AsyncTask<String, Integer, String>() {
                @Override
                protected String doInBackground(String... projectNumber) {
                    String regId = null;
                    try {
                        String src = projectNumber[0];
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
                        regId = gcm.register(src);
                        callbackSuccess(mainHandler, callback, regId);
                    } catch(Exception e) {
                        Log.e(TAG, "Error on register", e);
                        callbackError(mainHandler, callback, e.getMessage());
                    }
                    // Null when registration threw, which onPostExecute then only logs.
                    return regId;
                }
                @Override
                protected void onPostExecute(String msg) {
                    super.onPostExecute(msg);
                    Log.i(TAG, "GCM: " + msg);
                }
            };
            registerGcm.execute(strSenderId);
        } else {
            callbackError(mainHandler, callback, "GooglePlayServices not available");
        }
    }

    /**
     * Tries a silent sign-in first and falls back to the interactive SignupFullscreenActivity when
     * that fails; either path ends in one callback carrying a token.
     */
    public static void signInGooglePlayServices(final Activity activity, final String callback) {
        Context context = activity.getApplicationContext();
        // Looks up the string resource named "client_id" at runtime; getIdentifier returns 0 when
        // no such resource exists, and getString(0) then throws Resources.NotFoundException before
        // sign-in starts.
        int clientIdIdentifier = context.getResources().getIdentifier("client_id", "string", context.getPackageName());
        Log.i(TAG, "clientIdIdentifier=" + clientIdIdentifier);
        final String clientId = context.getResources().getString(clientIdIdentifier);
        Log.i(TAG, "clientId=" + clientId);
        Log.i(TAG, "signInGooglePlayServices try silent sign in");
        final GoogleSignInOptions gso;
        if (tokenMode) {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestScopes(new Scope("https://www.googleapis.com/auth/games"))
                    .requestProfile()
                    .build();
        } else {
            // request an id token for the app's client id
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestIdToken(clientId)
                    .build();
        }
        // The client's options must match the branch above, because onSignInSuccessful reads
        // either an ID token or an account name depending on the same tokenMode flag.
        final GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, gso);
        // Registering with the activity scopes the listener to its lifecycle, so it is dropped if
        // the activity stops before sign-in completes.
        signInClient.silentSignIn().addOnCompleteListener(activity,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInGooglePlayServices signInSilently(): success");
                            onSignInSuccessful(activity, task.getResult(), callback);
                        } else {
                            Log.d(TAG, "signInGooglePlayServices signInSilently(): failure", task.getException());
                            // The callback string travels as the "callback" intent extra, so the
                            // sign-in activity can answer the same Unity receiver.
                            signInGooglePlayServicesWithActivity(activity, callback);
                        }
                    }
                });
    }

    /**
     * Converts a signed-in account into the token sent to Unity. In token mode this takes two
     * asynchronous hops: account name, then GetTokenAsyncTask. Otherwise the ID token already in
     * the account is used directly.
     */
    private static void onSignInSuccessful(final Activity activity, final GoogleSignInAccount signedInAccount, final String callback) {
        Log.i(TAG, "onSignInSuccessful");
        final Handler mainHandler = new Handler(activity.getMainLooper());
        if (tokenMode) {
            final Task<String> getAccountTask = Games.getGamesClient(activity.getApplicationContext(), signedInAccount).getCurrentAccountName();
            getAccountTask.addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (task.isSuccessful()) {
                        // GoogleAuthUtil.getToken blocks, so the account name is handed to a
                        // background task instead of fetching the token in this listener.
                        new GetTokenAsyncTask(activity,callback).execute(task.getResult());
                    } else if (task.isCanceled()) {
                        callbackError(mainHandler, callback, "onSignInSuccessful cancelled");
                    } else {
                        Log.w(TAG, task.getException());
                        callbackError(mainHandler, callback, "onSignInSuccessful failure " + task.getException());
                    }
                }
            });
        } else {
            String token = signedInAccount.getIdToken();
            // An account obtained without requestIdToken, or from a mismatched client id, has no
            // ID token; that case is reported as an error rather than sent as an empty success.
            if(token != null && !token.isEmpty()) {
                callbackSuccess(mainHandler, callback, token);
            } else {
                callbackError(mainHandler, callback, "onSigninSuccessful failure token is null/empty");
            }
        }
    }

    /**
     * skuIdsJson must be a JSON array of strings such as ["sku_a","sku_b"]; a parse error answers
     * "0:" immediately and skips the store query.
     */
    public static void querySkuDetails(final Activity activity, final String skuIdsJson, final String callback) {
        final Handler mainHandler = new Handler(activity.getMainLooper());
        List<String> skuList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(skuIdsJson);
            for (int i = 0; i < jsonArray.length(); ++i) {
                skuList.add(jsonArray.getString(i));
            }
        } catch (Exception e) {
            callbackError(mainHandler, callback, e.getMessage());
            return;
        }

        FFWargameStore.querySkuDetails(activity, skuList, new BiConsumer<List<SkuDetails>, FFWargameStore.FFWargameStoreStatusException>() {
            @Override
            public void accept(List<SkuDetails> skuDetails, FFWargameStore.FFWargameStoreStatusException e) {
                if (e == null) {
                    // Result maps each sku to [price, priceAmountMicros, currencyCode], e.g.
                    // {"sku_a":["$0.99",990000,"USD"]}; a repeated sku keeps only the last entry
                    // put.
                    JSONObject result = new JSONObject();
                    for (SkuDetails skuDetail : skuDetails) {
                        try {
                            result.put(skuDetail.getSku(), new JSONArray().put(skuDetail.getPrice()).put(skuDetail.getPriceAmountMicros()).put(skuDetail.getPriceCurrencyCode()));
                        } catch (JSONException jsonException) {
                            // A detail that cannot be serialised is logged and left out, so the
                            // success payload can hold fewer entries than were requested.
                            Log.w(TAG, "can't build json for " + skuDetail.getSku() + " " + skuDetail.getPrice() + " " + skuDetail.getPriceCurrencyCode(), jsonException);
                        }
                    }
                    callbackSuccess(mainHandler, callback, result.toString());
                } else {
                    callbackError(mainHandler, callback, e.getMessage());
                }
            }
        });
    }

    /**
     * The purchase result comes back through PurchaseListCallback in the same array format as
     * checkPurchases.
     */
    public static void buySku(final Activity activity, final String skuId, final String callback) {
        Handler mainHandler = new Handler(activity.getMainLooper());
        FFWargameStore.buySku(activity, skuId, new PurchaseListCallback(mainHandler, callback));
    }

    /**
     * Shared by buySku and checkPurchases so both report purchases identically. Each purchase
     * becomes the array [orderId, sku, originalJson, purchaseToken, signature], and an empty
     * purchase list answers "1:[]".
     */
    private static class PurchaseListCallback implements BiConsumer<List<Purchase>, FFWargameStore.FFWargameStoreStatusException> {
        private final Handler mainHandler;
        private final String callback;

        public PurchaseListCallback(Handler mainHandler, String callback) {
            this.mainHandler = mainHandler;
            this.callback = callback;
        }

        @Override
        public void accept(List<Purchase> purchases, FFWargameStore.FFWargameStoreStatusException e) {
            if (e == null) {
                JSONArray result = new JSONArray();
                for (Purchase purchase : purchases) {
                    result.put(new JSONArray()
                            .put(purchase.getOrderId())
                            .put(purchase.getSku())
                            .put(purchase.getOriginalJson())
                            .put(purchase.getPurchaseToken())
                            .put(purchase.getSignature()));
                }
                callbackSuccess(mainHandler, callback, result.toString());
            } else {
                callbackError(mainHandler, callback, e.getMessage());
            }
        }
    }

    /**
     * purchaseToken is the fourth element of a purchase array from buySku or checkPurchases;
     * success answers "1:ok".
     */
    public static void consumePurchase(Activity activity, String purchaseToken, final String callback) {
        final Handler mainHandler = new Handler(activity.getMainLooper());
        FFWargameStore.consumePurchase(activity, purchaseToken, new BiConsumer<Void, FFWargameStore.FFWargameStoreStatusException>() {
            @Override
            public void accept(Void aVoid, FFWargameStore.FFWargameStoreStatusException e) {
                if (e == null) {
                    callbackSuccess(mainHandler, callback, "ok");
                } else {
                    callbackError(mainHandler, callback, e.getMessage());
                }
            };
        });
    }

    /**
     * Reports the purchases FFWargameStore currently knows about, in the same format as buySku.
     */
    public static void checkPurchases(Activity activity, final String callback) {
        Handler mainHandler = new Handler(activity.getMainLooper());
        FFWargameStore.checkPurchases(activity, new PurchaseListCallback(mainHandler, callback));
    }

    public static void signOutGooglePlayServices(Activity activity, final String callback) {
        final Handler mainHandler = new Handler(activity.getMainLooper());
        // Uses default games options rather than the tokenMode-specific ones from sign-in.
        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity.getApplicationContext(), GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        signInClient.signOut()
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                // Produces the error text for a failed sign-out: "cancelled" for a cancelled task,
                // "null" when the task failed without an exception, otherwise the exception's
                // message.
                private String getErrorMessage(@NonNull Task<Void> task) {
                    if (task.isCanceled()) {
                        return "cancelled";
                    } else if (task.getException() == null) {
                        return "null";
                    } else {
                        return task.getException().getMessage();
                    }
                }

                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        callbackSuccess(mainHandler, callback, "ok");
                    } else {
                        callbackError(mainHandler, callback, getErrorMessage(task));
                    }
                }
            });
    }

    /**
     * "1:ok" only means a store page was launched, not that the user left a review.
     */
    public static void requestStoreReview(Activity activity, final String callback) {
        final Handler mainHandler = new Handler(activity.getMainLooper());

        try {
            String packageName = activity.getPackageName();
            try {
                // The market: scheme opens the Play Store app; when no activity handles it, the
                // https page is opened instead.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
            callbackSuccess(mainHandler, callback, "ok");
        } catch (Exception e) {
            callbackError(mainHandler, callback, e.getMessage());
        }
    }

    /**
     * Fallback for a failed silent sign-in; the callback is forwarded as an extra instead of being
     * answered here.
     */
    private static void signInGooglePlayServicesWithActivity(final Activity activity, final String callback) {
        activity.startActivity(new Intent(activity.getApplicationContext(), SignupFullscreenActivity.class).putExtra("callback", callback));
    }

    /**
     * Fetches an OAuth token for the games scope off the main thread. The activity is held weakly
     * so the pending task does not keep it alive, and if it has already been collected no callback
     * is sent.
     */
    private static class GetTokenAsyncTask extends AsyncTask<String, Integer, Void> {
        private final WeakReference<Activity> activityRef;
        private final String callback;

        private GetTokenAsyncTask(Activity activity, String callback) {
            this.activityRef = new WeakReference<>(activity);
            this.callback = callback;
        }
        @Override
        protected Void doInBackground(String... accountNames) {
            String accountName = accountNames[0];
            Activity activity = activityRef.get();
            if (activity != null) {
                Handler mainHandler = new Handler(activity.getMainLooper());
                try {
                    // GoogleAuthUtil identifies the user by a Google account type Account built
                    // from the name returned by getCurrentAccountName.
                    Account acc = new Account(accountName, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
                    String token = GoogleAuthUtil.getToken(activity.getApplicationContext(), acc, "oauth2:https://www.googleapis.com/auth/games");
                    callbackSuccess(mainHandler, callback, token);
                } catch (Exception e) {
                    Log.w(TAG, e);
                    callbackError(mainHandler, callback, "onSignInSuccessful getToken failure " + e);
                }
            }
            return null;
        }
    }

    /**
     * "0:" marks failure; Callback.run takes the first two characters of the message as this
     * status.
     */
    static void callbackError(Handler mainHandler, String callback, String message) {
        mainHandler.post(new Callback(callback, "0:" + message));
    }

    /**
     * "1:" marks success; posting to the main handler means the Unity call happens on the main
     * thread whichever thread reports.
     */
    static void callbackSuccess(Handler mainHandler, String callback, String message) {
        mainHandler.post(new Callback(callback, "1:" + message));
    }

    private static boolean isGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Only SUCCESS counts; states such as an update being required or the service being
        // disabled are all treated as unavailable.
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        return status == ConnectionResult.SUCCESS;
    }

    /**
     * Callback class.
     *
     * Expects a callback string in the format:
     * gameObjectName.callbackName.callbackId
     * when executing run().
     *
     * Example:
     * "GameObject.Callback.123"
     */
    private static class Callback implements Runnable {

        // fields
        private String gameObjectName;
        /**
         * Name of the method invoked on the Unity game object.
         */
        private String callbackName;
        /**
         * Echoed back as the leading "id:" of every message, so Unity can match an answer to its
         * request; also names the spill file.
         */
        private String callbackId;
        /**
         * Status-prefixed payload, "0:..." or "1:...", as built by callbackError or
         * callbackSuccess.
         */
        private String message;

        // constructor
        public Callback(String gameObjectName, String callbackName, String callbackId, String message) {
            this.gameObjectName = gameObjectName;
            this.callbackName = callbackName;
            this.message = message;
            this.callbackId = callbackId;
        }

        // constructor
        public Callback(String callbackString, String message) {
            // Each of the three parts must be free of dots: a string with fewer than three parts
            // throws ArrayIndexOutOfBoundsException here, and parts after the third are ignored.
            String[] callbackParts = callbackString.split("\\.");
            this.gameObjectName = callbackParts[0];
            this.callbackName = callbackParts[1];
            this.callbackId = callbackParts[2];
            this.message = message;
        }

        // run
        public void run() {
            // Always two ASCII characters, so its length in chars equals its length in bytes.
            String successText = message.substring(0, 2);
            String prefix = callbackId + ":";
            // The extra byte is for the "0"/"1" flag after the id, which tells Unity whether the
            // payload is inline or a file path, and the status takes two more. For example,
            // callbackId "123" gives the prefix "123:" (4 bytes), so prefixMaxLength is 7 and
            // maxLength is 1017.
            int prefixMaxLength = prefix.getBytes(FFWargamePlugin.UTF8).length + 1 + successText.length();
            // Only the payload after the status is compared against this budget; the status is
            // accounted for in prefixMaxLength.
            int maxLength = UNITY_SEND_MESSAGE_MAX_BYTES - prefixMaxLength;
            byte[] messageBytes = message.substring(2).getBytes(FFWargamePlugin.UTF8);
            int messageLen = messageBytes.length;

            if(messageLen <= maxLength) {
                Log.d(TAG, "callback message is shorter (" + messageLen + ") than " + maxLength);
                // Inline form: for "Obj.OnDone.7" with message "1:ok" Unity's OnDone receives
                // "7:01:ok", i.e. id, flag 0, status, payload.
                UnityPlayer.UnitySendMessage(gameObjectName, callbackName, prefix + "0" + message);
            } else {
                // too long for UnitySendMessage: write the message to a file and send its path instead
                Log.d(TAG, "callback message is longer (" + messageLen + ") than " + maxLength);
                FileOutputStream fileOutputStream = null;
                try {
                    // One file per callback id, so a later oversized answer with the same id
                    // overwrites the earlier file.
                    String filename = "callback_" + callbackId;
                    File file = new File(cacheDir, filename);
                    Log.d(TAG, "writing " + file);
                    fileOutputStream = new FileOutputStream(file);
                    // The file holds only the payload bytes; the status travels in the message,
                    // not in the file.
                    fileOutputStream.write(messageBytes);
                    fileOutputStream.flush();
                    // File form: with id "7" Unity receives "7:11:" followed by the absolute cache
                    // path, the flag 1 telling it to read the payload from that file.
                    UnityPlayer.UnitySendMessage(gameObjectName, callbackName, prefix + "1" + successText + file.toString());
                } catch (Exception e) {
                    Log.w(TAG, "could not write callback " + prefix, e);
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            Log.w(TAG, "could not close fileOutputStream for callback " + prefix, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * On API 21 and later a JobScheduler job is used, otherwise an alarm; in both, notificationId
     * identifies the schedule, so a new call with the same id replaces a pending one.
     */
    public static void scheduleLocalNotification(Context context, int notificationId, String title, String message, int delayInSeconds) {
        // start local notification (alarm manager, job service) with a request code, title and message
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            FFWargamePlugin.scheduleNotificationUsingJobScheduler(context, notificationId, title, message, delayInSeconds);
        }
        else {
            FFWargamePlugin.scheduleNotificationUsingAlarmManager(context, notificationId, title, message, delayInSeconds);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static void scheduleNotificationUsingJobScheduler(Context context, int requestCode, String title, String message, int waitSeconds)
    {
        final PersistableBundle extras = new PersistableBundle();
        // These three extras are what FFWargameNotificationJobService receives when the job runs.
        extras.putInt("requestCode", requestCode);
        extras.putString("title", title);
        extras.putString("message", message);
        final ComponentName jobService = new ComponentName(context, FFWargameNotificationJobService.class);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Log.i(TAG, String.format("scheduleNotificationUsingJobScheduler %d : %s - %s", requestCode, title, message));
        // The job id is the request code, so cancelling first drops any pending notification with
        // that id before the replacement is scheduled.
        jobScheduler.cancel(requestCode);
        // The job may run anywhere between the delay and 10% later: waitSeconds 60 gives a minimum
        // latency of 60000 ms and a deadline of 66000 ms. A delay of 0 makes it eligible at once.
        JobInfo jobInfo = new JobInfo.Builder(requestCode, jobService)
                .setMinimumLatency(waitSeconds*1000L) // minimum
                .setOverrideDeadline(waitSeconds*1100L) // maximum
                .setExtras(extras)
                .build();
        jobScheduler.schedule(jobInfo);
    }

    private static void scheduleNotificationUsingAlarmManager(Context context, int requestCode, String title, String message, int waitSeconds)
    {
        Calendar calendar = Calendar.getInstance();
        // The alarm time is wall-clock now plus waitSeconds.
        calendar.add(Calendar.SECOND, waitSeconds);
        Bundle lExtras = new Bundle();
        lExtras.putString("title", title);
        lExtras.putString("message", message);
        lExtras.putInt("requestCode", requestCode);
        // The action and category must match a receiver registered for them, which gets title,
        // message and requestCode as extras.
        Intent intent = new Intent("com.zenrotra.push.action.LOCAL_NOTIFICATION")
                .addCategory("com.zenrotra.push.LocalNotification")
                .putExtras(lExtras);
        // FLAG_UPDATE_CURRENT with the same request code and an equal intent yields the same
        // PendingIntent, which is what lets cancel below remove a previous alarm for this id and
        // refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Log.i(TAG, String.format("scheduleNotificationUsingAlarmManager %d : %s - %s", requestCode, title, message));
        alarmManager.cancel(pendingIntent);
        // RTC does not wake a sleeping device; the notification is delivered once the device is
        // awake after the trigger time.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Below API 26 channels do not exist and this does nothing; the channel id set on the builder
     * is then ignored.
     */
    private static void createChannel(Context context, String channelName, String channelDescription) {
        // NotificaitonManager is a system service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Creates NotificationChannel
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(channelDescription);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);

            // Creating a channel whose id already exists does not add a second one, so calling
            // init repeatedly is harmless.
            notificationManager.createNotificationChannel(mChannel);
            Log.i(TAG, "channel created "+mChannel.getId());
        }
    }

    /**
     * Posts a notification that reopens the Unity activity when tapped; posting again with the
     * same notificationId replaces the shown one.
     */
    public static void showNotification(Context mContext, int notificationId,
                                        String title, String message)
    {
        Log.i(TAG, String.format("showNotification %d : %s - %s", notificationId, title, message));

        Intent resultIntent = new Intent(mContext, UnityPlayerActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // notificationId doubles as the PendingIntent request code, so each notification id keeps
        // its own content intent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext,
                notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext, CHANNEL_ID);

        // set the icon
        mBuilder.setSmallIcon(mContext.getApplicationInfo().icon);

        // give it a title, text, sound, and the pending intent
        mBuilder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(false)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(resultPendingIntent);

        // manager is a system service
        NotificationManager mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        assert mNotificationManager != null;
        // The app's launcher icon is used as the small icon, and with auto-cancel off the
        // notification stays after it is tapped.
        Notification notification = mBuilder.build();
        mNotificationManager.notify(notificationId, notification);
    }

    /**
     * Splits message into pieces of at most length UTF-8 bytes and passes each to consumer with a
     * flag that is true only for the final piece. Example with length 3: "abcdé" gives "abc"
     * (false), then "dé" at 1+2=3 bytes (true). An empty message still produces one call, ("",
     * true).
     */
    static void splitForBytes(String message, int length, BiConsumer<String, Boolean> consumer) {
        // Pieces end between code points, so a surrogate pair is never cut; a character larger
        // than length still goes out whole, as a piece of its own.
        int start = 0;
        do {
            int end = start;
            int bytes = 0;
            while (end < message.length()) {
                // Advancing by one code point rather than one char keeps both halves of a
                // surrogate pair in the same measurement.
                int next = message.offsetByCodePoints(end, 1);
                int size = message.substring(end, next).getBytes(UTF8).length;
                // The end > start guard forces at least one code point into every piece, so the
                // outer loop always advances and cannot repeat forever.
                if (end > start && bytes + size > length) {
                    break;
                }
                bytes += size;
                end = next;
            }
            consumer.accept(message.substring(start, end), end == message.length());
            start = end;
        } while (start < message.length());
    }
}
