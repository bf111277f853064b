/*
 * Foreground service that shows one ongoing notification built from the starting intent's extras.
 * Every start command rebuilds the notification and calls startForeground with the same id, so a
 * repeated start replaces the shown text, battery line and progress bar rather than adding a
 * notification. The "kind" extra decides both the foreground service type on newer platforms and
 * whether an indeterminate bar appears; any value other than "task" counts as a connection.
 * Tapping the notification brings MainActivity forward, and binding is refused.
 */
package org.lantevik.oronbox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the app in the foreground while a task runs or a device is connected, showing the label
 * (and the battery when given) that MainActivity.showStatusNotification sends.
 */
public final class BackgroundTaskService extends Service {
  public static final String EXTRA_TEXT = "text";
  public static final String EXTRA_KIND = "kind";
  public static final String EXTRA_BATTERY = "battery";
  public static final String CHANNEL_ID = "oronbox_background";
  public static final int NOTIFICATION_ID = 2401;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Notification notification = buildNotification(intent);
    // From Q on, startForeground takes a service type, which must match a type the service is
    // declared with.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // A task syncs data with the watch; a connection keeps the device link.
      boolean task = intent != null && "task".equals(intent.getStringExtra(EXTRA_KIND));
      startForeground(NOTIFICATION_ID, notification, task
          ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
    // Not sticky: once killed the system does not recreate the service, so a later start must come
    // from the app.
    return START_NOT_STICKY;
  }

  public final Notification buildNotification(Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Creating a channel whose id already exists does not change it, so doing this on every
      // build is harmless.
      getSystemService(NotificationManager.class).createNotificationChannel(
          new NotificationChannel(CHANNEL_ID, "Background tasks", NotificationManager.IMPORTANCE_LOW));
    }
    String text = intent != null ? intent.getStringExtra(EXTRA_TEXT) : null;
    // CLEAR_TOP brings an existing MainActivity to the front instead of stacking a new one above
    // it.
    Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(text != null ? text : getString(R.string.app_name))
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, open, PendingIntent.FLAG_IMMUTABLE));
    if (intent != null && intent.hasExtra(EXTRA_BATTERY)) {
      // The default 0 is never used, as hasExtra was checked; a battery of 57 shows "Battery 57%".
      builder.setContentText("Battery " + intent.getIntExtra(EXTRA_BATTERY, 0) + "%");
    }
    // A running task shows an indeterminate bar; a connection shows none.
    if (intent != null && "task".equals(intent.getStringExtra(EXTRA_KIND))) {
      // Max 0 with indeterminate true draws a moving bar with no fixed progress.
      builder.setProgress(0, 0, true);
    }
    return builder.build();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // A null binder means clients cannot bind; the service is only started.
    return null;
  }
}
