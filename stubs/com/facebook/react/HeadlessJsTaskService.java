// Stand-in for React Native's HeadlessJsTaskService (the JS app's host framework; see README).
package com.facebook.react;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

/**
 * Runs the headless JS task that {@link #getTaskConfig} gives for a start, through the
 * application's React host, under a partial wake lock; the service stops when the task ends.
 */
public abstract class HeadlessJsTaskService extends Service {
  private static PowerManager.WakeLock wakeLock;

  /** The task to run for this start, or null for none. */
  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    HeadlessJsTaskConfig config = getTaskConfig(intent);
    if (config != null) {
      acquireWakeLockNow(this);
      try {
        ((ReactApplication) getApplication()).getReactHost().runHeadlessTask(config);
      } finally {
        wakeLock.release();
        stopSelf(startId);
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /** Holds the CPU awake until the task ends. */
  public static void acquireWakeLockNow(Context context) {
    if (wakeLock == null || !wakeLock.isHeld()) {
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      wakeLock =
          powerManager.newWakeLock(
              PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService.class.getCanonicalName());
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire();
    }
  }
}
