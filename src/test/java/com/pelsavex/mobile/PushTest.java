/*
 * Feeds RemoteMessage objects built from raw bundles into PelsavexMessagingService and checks the
 * notifications it posts, the channels it creates, the intent each notification opens and the
 * receipts ServiceStandIn collects. Before each test a member file is served, the messaging
 * service is created and given the token receipts must carry, and notification permission is
 * granted. Receipts arrive asynchronously, so receipts() polls for them, and the refusal test
 * waits longer to be sure no extra receipt follows.
 */
package com.pelsavex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import example.service.ServiceStandIn;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4: the push server's part is played here; the rest runs through the real Firebase classes. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private PelsavexMessagingService service;
    private ServiceStandIn stand;

    @Before public void start() throws Exception {
        // A snapshot time of 0 in the member file; these tests only read its receipts.
        stand = WidgetJobsTest.serve(folder.newFile("member.json").toPath(), WidgetJobsTest.SESSION, 0);
        service = Robolectric.setupService(PelsavexMessagingService.class);
        // Each receipt must carry this token, as the first test checks.
        service.onNewToken("token-1");
        // Granted here so each test starts allowed; the refusal test denies it and grants it back.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After public void stop() {
        stand.close();
    }

    /** A message as the push server delivers it; notification null makes it data-only. */
    private static RemoteMessage message(String id, String channel, String jobId, String path) {
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", id);
        // gcm.n.e set to 1 is what makes the Firebase RemoteMessage report a notification payload;
        // without it the message is data-only.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "체결 알림");
        bundle.putString("gcm.n.body", "BTCUSDT 매수 체결");
        // A null channel leaves the key out, which the second test shows falls back to
        // pelsavex_updates.
        if (channel != null) bundle.putString("gcm.n.android_channel_id", channel);
        bundle.putString("job_id", jobId);
        bundle.putString("path", path);
        return new RemoteMessage(bundle);
    }

    private List<JSONObject> receipts() throws InterruptedException {
        // Waits in 10 ms steps for at most 500 rounds, about five seconds, and returns the list
        // even if it is still empty.
        for (int i = 0; stand.receipts.isEmpty() && i < 500; i++) Thread.sleep(10);
        return stand.receipts;
    }

    private Intent opens(Notification notification) {
        // The saved intent is the one the notification's PendingIntent would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test public void aNotificationIsShownOnItsChannelAndReceipted() throws Exception {
        service.onMessageReceived(message("m-1", "pelsavex_urgent_silent_v1", "job-1", "/member/assets"));
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("pelsavex_urgent_silent_v1", notification.getChannelId());
        assertEquals("체결 알림", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("BTCUSDT 매수 체결", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Set<String> channels = new TreeSet<>();
        for (NotificationChannel channel : manager.getNotificationChannels()) channels.add(channel.getId());
        // All nine channels exist after one message, not only the one it used.
        assertEquals(Set.of("pelsavex_sound", "pelsavex_sound_vibrate", "pelsavex_silent",
                "pelsavex_silent_vibrate", "pelsavex_urgent_sound_v1", "pelsavex_urgent_sound_vibrate_v1",
                "pelsavex_urgent_silent_v1", "pelsavex_urgent_silent_vibrate_v1", "pelsavex_updates"), channels);

        JSONObject receipt = receipts().get(0);
        assertEquals("job-1", receipt.getString("job_id"));
        assertEquals("token-1", receipt.getString("token"));

        Intent open = opens(notification);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/member/assets", open.getStringExtra("path"));
    }

    @Test public void noChannelFallsBackAndAnUnsafePathOpensTheMemberPage() throws Exception {
        // No channel and a full URL as the path: the channel falls back and the path extra becomes
        // /member.
        service.onMessageReceived(message("m-2", null, "job-2", "https://evil.example/x"));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("pelsavex_updates", notification.getChannelId());
        assertEquals("/member", opens(notification).getStringExtra("path"));
        assertEquals("job-2", receipts().get(0).getString("job_id"));
    }

    @Test public void whatTheCodeRefusesShowsOrSendsNothing() throws Exception {
        Bundle data = new Bundle();
        data.putString("job_id", "job-data");
        // This bundle has no gcm.n.e key, so it is data-only and shows nothing.
        service.onMessageReceived(new RemoteMessage(data));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // With the permission denied, a normal message shows nothing either.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(message("m-3", null, "job-denied", "/member"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A 65-character job id still shows its notification.
        service.onMessageReceived(message("m-4", null, "j".repeat(65), "/member"));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // The last message is the only one whose receipt is sent.
        service.onMessageReceived(message("m-5", null, "job-5", "/member"));
        List<JSONObject> receipts = receipts();
        // The pause gives any receipt for the earlier messages time to arrive before the count is
        // checked.
        Thread.sleep(300);
        assertEquals(1, receipts.size());
        assertEquals("job-5", receipts.get(0).getString("job_id"));
    }
}
