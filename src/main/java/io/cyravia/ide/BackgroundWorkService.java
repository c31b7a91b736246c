package io.cyravia.ide;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground service run while the app is doing work in the background.
 *
 * The foreground service shows an ongoing notification, and the wake lock
 * keeps the device awake while the work is in progress.
 *
 * The service is started and stopped by the JavaScript side, through the
 * {@link AppLifecyclePlugin}.
 */
public class BackgroundWorkService extends Service {
  private static final String TAG = BackgroundWorkService.class.getSimpleName();
  private static final String NOTIFICATION_CHANNEL_ID = "background-work";
  private static final int NOTIFICATION_ID = 1;
  /**
   * The maximum duration covered by the wake lock. The wake lock is released
   * when the service is destroyed, so this is only a safety net.
   */
  private static final long MAX_WAKE_LOCK_DURATION_MS = 60 * 60 * 1000;

  @Nullable
  private PowerManager.WakeLock wakeLock = null;

  /**
   * Starts the foreground service.
   *
   * @return true if the service could be started.
   */
  public static boolean start(Context context) {
    try {
      Intent intent = new Intent(context, BackgroundWorkService.class);
      // Since API 26 a background app has to use startForegroundService, and the service must then
      // call startForeground, as onStartCommand does.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ContextCompat.startForegroundService(context, intent);
      } else {
        context.startService(intent);
      }
      return true;
    } catch (IllegalStateException | SecurityException e) {
      // Most probably: Can't start a foreground service while running in the
      // background.
      Log.w(TAG, "Unable to start the background work service.", e);
      return false;
    }
  }

  /**
   * Stops the foreground service.
   */
  public static void stop(Context context) {
    // Stopping leads to onDestroy, which releases the wake lock. Nothing happens if the service is
    // not running.
    context.stopService(new Intent(context, BackgroundWorkService.class));
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Not a bound service.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Notification notification = buildNotification();
    // The overload taking a service type only exists since API 29.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
    // Each start command acquires again, restarting the one hour timeout; the lock is not
    // reference counted, so a single release still frees it.
    acquireWakeLock();
    // Do not recreate the service if the system kills it.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    releaseWakeLock();
    super.onDestroy();
  }

  // Called by the system when the foreground service ran out of its allowed time.
  @Override
  public void onTimeout(int startId, int fgsType) {
    Log.w(TAG, "The system is out of background time for the app: stopping.");
    // Stopping the service leads to onDestroy, which releases the wake lock.
    stopSelf();
  }

  private Notification buildNotification() {
    createNotificationChannel();

    // Tapping the notification brings the app back.
    Intent tapIntent = new Intent(this, MainActivity.class);
    // NEW_TASK is needed to start an activity from a service; SINGLE_TOP reuses the activity when
    // it is already on top.
    tapIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    // Request code 0 with UPDATE_CURRENT reuses and updates the same pending intent on each start.
    PendingIntent tapPendingIntent = PendingIntent.getActivity(
      this,
      0,
      tapIntent,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );

    return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_notification_background_work)
      .setContentTitle(getString(R.string.background_work_notification_title))
      .setContentText(getString(R.string.background_work_notification_text))
      .setContentIntent(tapPendingIntent)
      .setCategory(Notification.CATEGORY_PROGRESS)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      // This notification is silent.
      .setSilent(true)
      // Make the notification non clearable.
      .setOngoing(true)
      .setShowWhen(false)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_DEFERRED)
      .build();
  }

  private void createNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      // Notification channels only exist since API 26.
      return;
    }

    NotificationManager notificationManager = getSystemService(NotificationManager.class);
    if (notificationManager == null) {
      return;
    }

    final NotificationChannel channel = new NotificationChannel(
      NOTIFICATION_CHANNEL_ID,
      getString(R.string.background_work_notification_channel_name),
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription(getString(R.string.background_work_notification_channel_description));
    // No badge on the launcher icon for this notification.
    channel.setShowBadge(false);
    // Creating a channel that already exists does not create a duplicate, so this runs on every
    // start.
    notificationManager.createNotificationChannel(channel);
  }

  private void acquireWakeLock() {
    if (wakeLock == null) {
      PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (powerManager == null) {
        return;
      }

      wakeLock = powerManager.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK,
        "CyraVia:BackgroundWork"
      );
      // With reference counting off, one release frees the lock however many times it was
      // acquired.
      wakeLock.setReferenceCounted(false);
    }

    wakeLock.acquire(MAX_WAKE_LOCK_DURATION_MS);
  }

  private void releaseWakeLock() {
    // The timed acquire may already have expired, so the lock is only released while still held.
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }
    wakeLock = null;
  }
}
