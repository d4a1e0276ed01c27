/*
 * Receives Firebase push messages and logs their notification and data payloads. It then takes a
 * request code, title and text from the data map and passes them to
 * FFWargamePlugin.showNotification.
 */
package com.zenrotra.push;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class FFWargameFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        logMessage(remoteMessage);

        int requestCode = 0;
        // The if governs the whole try. With no json key, a parse failure or a missing k,
        // requestCode stays 0.
        if(remoteMessage.getData().containsKey("json"))
        try {
            JSONObject json = new JSONObject(remoteMessage.getData().get("json"));
            requestCode = json.getInt("k");
        } catch (Exception e) {
            Log.w("FFWargamePlugin", "could not parse message json", e);
        }

        // A missing title or alert key yields null, which is passed on unchanged.
        String title = remoteMessage.getData().get("title");
        String message = remoteMessage.getData().get("alert");

        FFWargamePlugin.showNotification(this, requestCode, title, message);
    }

    /**
     * Only reads the message and writes to the Android log, under the same tag as the parse
     * warning.
     */
    private void logMessage(RemoteMessage remoteMessage) {
        Log.i("FFWargamePlugin", "onMessageReceived start");
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            Log.i("FFWargamePlugin", "notification.title =" + notification.getTitle());
            Log.i("FFWargamePlugin", "notification.body =" + notification.getBody());
        }

        if (remoteMessage.getData() != null) {
            for (Map.Entry<String, String> e : remoteMessage.getData().entrySet())
                Log.i("FFWargamePlugin", "data." + e.getKey() + " = " + e.getValue());
        }

        Log.i("FFWargamePlugin", "onMessageReceived end");
    }

}
