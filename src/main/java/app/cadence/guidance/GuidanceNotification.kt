/*
 * Supplies the notification of GuidanceForegroundService. The service creates the channel in its
 * onCreate and passes build's result to startForeground. update reposts under the same
 * NOTIFICATION_ID to replace the text in place. The channel and each build share CHANNEL_ID, and
 * both PendingIntents point back into this app.
 */
package app.cadence.guidance

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * Builds the single low-importance, SILENT notification of the guidance
 * service. Tapping the body re-enters the app; "Stop" ends the guidance
 * service.
 */
object GuidanceNotification {

  const val CHANNEL_ID = "cadence_navigation"
  const val NOTIFICATION_ID = 4202

  fun createChannel(context: Context) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
      as NotificationManager
    // An existing channel is kept as it is, because createChannel runs on every service onCreate.
    if (manager.getNotificationChannel(CHANNEL_ID) != null) return

    val channel = NotificationChannel(
      CHANNEL_ID,
      "Navigation",
      NotificationManager.IMPORTANCE_LOW,
    ).apply {
      description = "Affiche la prochaine direction pendant un guidage à pied"
      setShowBadge(false)
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
    manager.createNotificationChannel(channel)
  }

  fun build(context: Context, title: String, body: String): Notification {
    val launchIntent = context.packageManager
      .getLaunchIntentForPackage(context.packageName)
    // contentIntent is null when the package has no launch intent, and the notification then has
    // no tap action.
    val contentIntent = launchIntent?.let {
      PendingIntent.getActivity(
        context,
        0,
        it,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    }

    // Request code 1 keeps this PendingIntent separate from the content one, which uses code 0.
    // Tapping Stop delivers ACTION_STOP to onStartCommand, which stops the service with the reason
    // "user".
    val stopIntent = PendingIntent.getService(
      context,
      1,
      Intent(context, GuidanceForegroundService::class.java)
        .setAction(GuidanceForegroundService.ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(smallIconResId(context))
      .setColor(ACCENT)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setShowWhen(false)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      // Show the notification immediately instead of deferring it.
      .setForegroundServiceBehavior(
        NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE,
      )
      .setContentIntent(contentIntent)
      .addAction(0, "Arrêter", stopIntent)
    return builder.build()
  }

  fun update(context: Context, title: String, body: String) {
    // Returns early when no session is running, so a late update cannot post the notification
    // after the service has stopped.
    if (!GuidanceBus.running) return
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.notify(NOTIFICATION_ID, build(context, title, body))
  }

  private fun smallIconResId(context: Context): Int {
    val id = context.resources.getIdentifier(
      "notification_icon",
      "drawable",
      context.packageName,
    )
    // getIdentifier returns 0 when the app has no drawable named notification_icon, and the system
    // directions icon is used instead.
    if (id != 0) return id
    return android.R.drawable.ic_menu_directions
  }

  // Accent for the small icon tint.
  private const val ACCENT = 0xFF14B8A6.toInt()
}
