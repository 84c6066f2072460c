package com.pelsavex.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PelsavexMessagingService extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    // Stores the token where PushSupport.receipt reads it; until this runs, no receipts are sent.
    getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("token", token).apply();
  }

  /**
   * Returns without doing anything if notifications are not allowed on Android 13 or later, or if
   * the message has no notification part. Otherwise it makes sure the channels exist and reports
   * delivery of the job id. It then builds a notification whose tap opens MainActivity with the
   * cleaned path and the job id.
   */
  @Override
  public void onMessageReceived(RemoteMessage message) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    RemoteMessage.Notification content = message.getNotification();
    if (content == null) {
      return;
    }
    PushSupport.channels(this);
    // The receipt is sent before the notification is shown, and only when the data has a usable
    // job_id.
    PushSupport.receipt(this, message.getData().get("job_id"));
    NotificationManager manager = getSystemService(NotificationManager.class);
    // This channel is used when the message names none. Creating an existing ID again does not
    // reset its sound settings.
    String fallback = "pelsavex_updates";
    manager.createNotificationChannel(
        new NotificationChannel(fallback, "소담 알림", NotificationManager.IMPORTANCE_DEFAULT));
    Intent open =
        new Intent(this, MainActivity.class)
            .putExtra("path", MainActivity.safePath(message.getData().get("path")))
            .putExtra("job_id", message.getData().get("job_id"))
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The same message ID gives the same code, so a repeated message replaces its earlier
    // notification. Without an ID, the clock value truncated to an int is used.
    int requestCode =
        message.getMessageId() == null
            ? (int) System.currentTimeMillis()
            : message.getMessageId().hashCode();
    PendingIntent intent =
        PendingIntent.getActivity(
            this, requestCode, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notification =
        new Notification.Builder(this, content.getChannelId() == null ? fallback : content.getChannelId())
            .setSmallIcon(R.drawable.ic_stat_pelsavex)
            .setContentTitle(content.getTitle())
            .setContentText(content.getBody())
            .setStyle(new Notification.BigTextStyle().bigText(content.getBody()))
            .setContentIntent(intent)
            .setVisibility(
                content.getVisibility() == null
                    ? Notification.VISIBILITY_PRIVATE
                    : content.getVisibility())
            .setAutoCancel(true)
            .build();
    manager.notify(requestCode, notification);
  }

}
