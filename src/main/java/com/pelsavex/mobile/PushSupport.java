/*
 * Registers the notification channels that incoming messages can name, and reports push delivery
 * back to the server. receipt reads the token saved by the messaging service and posts it with the
 * job id on a background thread. The caller is never blocked and never learns the outcome.
 */
package com.pelsavex.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class PushSupport {
  /**
   * Creates all eight combinations of urgency, sound and vibration, with IDs such as
   * pelsavex_sound_vibrate or pelsavex_urgent_silent_v1. Android keeps a channel's sound and vibration
   * once it is created, so changing them requires a new ID.
   */
  static void channels(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    for (boolean urgent : new boolean[] {false, true})
      for (boolean sound : new boolean[] {true, false})
        for (boolean vibration : new boolean[] {true, false}) {
          // For example, urgent, silent and vibrating gives pelsavex_urgent_silent_vibrate_v1, and
          // non-urgent with sound but no vibration gives pelsavex_sound.
          String id =
              (urgent ? "pelsavex_urgent_" : "pelsavex_")
                  + (sound ? "sound" : "silent")
                  + (vibration ? "_vibrate" : "")
                  + (urgent ? "_v1" : "");
          NotificationChannel channel =
              new NotificationChannel(
                  id,
                  "소담 "
                      + (urgent ? "팝업 · " : "")
                      + (sound ? "소리" : "무음")
                      + (vibration ? "·진동" : ""),
                  urgent ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
          channel.setDescription(urgent ? "긴급 및 팝업 선택 메시지" : "일반 소담 알림");
          channel.setSound(
              sound ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null,
              new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
          channel.enableVibration(vibration);
          // Every channel shows full content on the lock screen, although single notifications may
          // ask for less.
          channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
          manager.createNotificationChannel(channel);
        }
  }

  static void receipt(Context context, String jobId) {
    // Only job IDs of 1 to 64 characters are reported; null or out-of-range values are silently
    // skipped.
    if (jobId == null || jobId.length() < 1 || jobId.length() > 64) {
      return;
    }
    String token =
        context.getSharedPreferences("push", Context.MODE_PRIVATE).getString("token", null);
    // With no stored token there is nothing to identify the device, so no request is made.
    if (token == null) {
      return;
    }
    new Thread(
            () -> {
              HttpURLConnection connection = null;
              try {
                connection =
                    (HttpURLConnection)
                        new URL("https://service.example/api/app-push/receipt").openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Redirects are not followed, so only the fixed HTTPS endpoint receives the token.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] data =
                    new JSONObject()
                        .put("job_id", jobId)
                        .put("token", token)
                        .toString()
                        .getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) {
                  output.write(data);
                }
                // Reading the status code makes the request actually complete; the response itself
                // is ignored.
                connection.getResponseCode();
              } catch (Exception ignored) {
              } finally {
                // Any failure, including a timeout after 5 seconds, is swallowed, and the
                // connection is still released.
                if (connection != null) {
                  connection.disconnect();
                }
              }
            },
            "push-receipt")
        .start();
  }
}
