/*
 * Robolectric checks of the plug-in's notification calls, read back through the shadow
 * NotificationManager. init creates "ffDefaultChannel" with the given name and description and
 * clears notifications already shown. A shown notification uses that channel, and tapping it opens
 * UnityPlayerActivity. A scheduled notification becomes a JobScheduler job keyed by the
 * notification id, whose service shows it when the job runs. A push message takes its notification
 * id from "k" in its "json" data, and requestStoreReview opens the store page or its web page.
 */
package com.zenrotra.push;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    private String text(int id, String key) {
        // String.valueOf turns a missing extra into "null", so a failing assertion reports a value
        // instead of throwing.
        return String.valueOf(shadowOf(manager).getNotification(id).extras.getCharSequence(key));
    }

    @Test
    public void initCreatesTheChannelAndClearsShownNotifications() {
        FFWargamePlugin.showNotification(context, 1, "Old", "news");
        FFWargamePlugin.init(context, "Game", "News from the game");
        NotificationChannel channel = manager.getNotificationChannel("ffDefaultChannel");
        assertEquals("Game", channel.getName());
        assertEquals("News from the game", channel.getDescription());
        // Size 0 shows that init removed the notification posted before it.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void sdkVersionAndCancelAll() {
        assertEquals(35, FFWargamePlugin.getAndroidSdkVersion());
        FFWargamePlugin.showNotification(context, 1, "Old", "news");
        FFWargamePlugin.cancelAllNotifications(context);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void notificationTapOpensTheGame() {
        FFWargamePlugin.showNotification(context, 5, "Attack", "Your city is under attack");
        Notification notification = shadowOf(manager).getNotification(5);
        assertEquals("Attack", text(5, Notification.EXTRA_TITLE));
        assertEquals("Your city is under attack", text(5, Notification.EXTRA_TEXT));
        assertEquals("ffDefaultChannel", notification.getChannelId());
        // The saved intent is the one wrapped in the notification's PendingIntent, so it is what a
        // tap would start.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void scheduledNotificationIsShownWhenItsJobRuns() {
        FFWargamePlugin.scheduleLocalNotification(context, 9, "Harvest", "Your farms are ready", 60);
        // The job is looked up by the notification id, 9, so the two ids must match.
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(9);
        assertEquals(FFWargameNotificationJobService.class.getName(), job.getService().getClassName());
        // The 60-second delay is scheduled as 60 × 1000 = 60000 ms.
        assertEquals(60000, job.getMinLatencyMillis());

        // The test starts the job service itself, handing it the job's id and the extras stored at
        // scheduling, so the service rebuilds the notification from those extras alone.
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        Robolectric.buildService(FFWargameNotificationJobService.class).create().get().onStartJob(params);
        assertEquals("Harvest", text(9, Notification.EXTRA_TITLE));
        assertEquals("Your farms are ready", text(9, Notification.EXTRA_TEXT));
    }

    @Test
    public void pushMessageShowsANotificationFromItsData() {
        FFWargameFirebaseMessagingService service = Robolectric.buildService(FFWargameFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("1@gcm.googleapis.com")
                .addData("json", "{\"k\":42}").addData("title", "Event").addData("alert", "A new event starts").build());
        // "k": 42 in the message's JSON became notification id 42.
        assertEquals("Event", text(42, Notification.EXTRA_TITLE));
        assertEquals("A new event starts", text(42, Notification.EXTRA_TEXT));

        service.onMessageReceived(new RemoteMessage.Builder("1@gcm.googleapis.com")
                .addData("json", "{broken").addData("title", "Broken").addData("alert", "id").build());
        // With JSON that does not parse, the notification is still shown, under id 0.
        assertEquals("Broken", text(0, Notification.EXTRA_TITLE));
    }

    @Test
    public void storeReviewOpensTheStorePageOrItsWebPage() {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        FFWargamePlugin.requestStoreReview(game, "Game.OnReview.1");
        // The first attempt uses a market: URI with the app's package name.
        assertEquals("market://details?id=com.zenrotra.push", shadowOf(game).getNextStartedActivity().getDataString());

        // nothing handles market: any more, only the store's web page
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zenrotra.push"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser for the web URL and makes startActivity fail for intents no activity
        // handles, so the market: intent can no longer start.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(context).checkActivities(true);
        FFWargamePlugin.requestStoreReview(game, "Game.OnReview.2");
        assertEquals(web.getDataString(), shadowOf(game).getNextStartedActivity().getDataString());
        // Both requests answer "ok" with flag 01, whichever page was opened.
        assertEquals(asList("Game.OnReview: 1:01:ok", "Game.OnReview: 2:01:ok"), Unity.received());
    }
}
