// Stand-in for Google Cloud Messaging (its server and the Play services app are not rebuilt): the
// registration id is made from this app's package and the sender id, the same on a repeat.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String senderId) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS: no sender id");
        }
        return UUID.nameUUIDFromBytes((context.getPackageName() + ":" + senderId).getBytes("UTF-8")).toString();
    }
}
