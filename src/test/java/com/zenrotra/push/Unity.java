package com.zenrotra.push;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the Unity stand-in received so far, as "GameObject.Method: message", once the main looper has run. */
final class Unity {
    static List<String> received() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
