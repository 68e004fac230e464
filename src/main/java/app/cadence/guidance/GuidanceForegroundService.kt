package app.cadence.guidance

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.ServiceCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat

/**
 * Owns the GPS guidance session.
 *
 * Runs in the foreground with a silent, ongoing notification, keeps location
 * updates and a partial wake lock alive for the session, and can emit an
 * optional heartbeat tick once per [INTERVAL_MS].
 */
class GuidanceForegroundService : Service() {

  /** Reason reported to listeners when the service stops itself. */
  private var stopReason: String? = null

  private var listening = false
  private var listeningNetwork = false
  /** elapsedRealtime of the last GPS fix, 0 when there is none. */
  private var lastGpsAt = 0L
  private var wakeLock: PowerManager.WakeLock? = null

  private val locationListener = LocationListenerCompat { location ->
    if (location.provider == LocationManager.GPS_PROVIDER) {
      lastGpsAt = SystemClock.elapsedRealtime()
    }
    GuidanceBus.emitLocation(location)
  }

  /**
   * Network (Wi-Fi/cell) fallback fix: only forwarded once GPS has been silent
   * for longer than [GPS_SILENCE_MS] and when accurate to within
   * [NETWORK_MAX_ACCURACY_M].
   */
  private val networkListener = LocationListenerCompat { location ->
    if (
      lastGpsAt != 0L &&
      SystemClock.elapsedRealtime() - lastGpsAt <= GPS_SILENCE_MS
    ) {
      return@LocationListenerCompat
    }
    if (location.hasAccuracy() && location.accuracy <= NETWORK_MAX_ACCURACY_M) {
      GuidanceBus.emitLocation(location)
    }
  }

  private val handler = Handler(Looper.getMainLooper())
  private val maxDuration = Runnable { stopOnOwnInitiative("timeout") }
  // Emits a tick every INTERVAL_MS while the heartbeat is enabled.
  private val heartbeat = object : Runnable {
    override fun run() {
      GuidanceBus.emitTick()
      // Reposts itself; only removeCallbacks ends the loop.
      handler.postDelayed(this, INTERVAL_MS)
    }
  }

  private fun stopOnOwnInitiative(reason: String) {
    stopReason = reason
    // stopReason is set before stopSelf so onDestroy can report it.
    stopSelf()
  }

  override fun onCreate() {
    super.onCreate()
    GuidanceNotification.createChannel(this)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      stopOnOwnInitiative("user")
      return START_NOT_STICKY
    }

    val title = intent?.getStringExtra(EXTRA_TITLE) ?: "Navigation en cours"
    val body = intent?.getStringExtra(EXTRA_BODY) ?: ""
    val notification = GuidanceNotification.build(this, title, body)

    // Going to the foreground can fail; report the failure and shut down
    // instead of letting the exception crash the process.
    try {
      // Runs before any location work because a service launched with startForegroundService must
      // enter the foreground promptly. From API 29 on, the location type is passed as well.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ServiceCompat.startForeground(
          this,
          GuidanceNotification.NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
      } else {
        startForeground(GuidanceNotification.NOTIFICATION_ID, notification)
      }
    } catch (_: Exception) {
      // This resolves a pending awaitStart as false. The later reportStopped in onDestroy then
      // finds nothing pending.
      GuidanceBus.reportStarted(false)
      stopSelf()
      return START_NOT_STICKY
    }

    // 3 m when the extra is absent.
    val minDistanceM = intent?.getFloatExtra(EXTRA_MIN_DISTANCE, 3f) ?: 3f
    if (!requestLocationUpdates(minDistanceM)) {
      GuidanceBus.reportStarted(false)
      stopSelf()
      return START_NOT_STICKY
    }
    // Acquired only after location updates succeed, so the failure paths never hold the lock.
    acquireWakeLock()

    // Removed before posting, so a repeated start restarts the 3 h limit instead of leaving two
    // timers queued.
    handler.removeCallbacks(maxDuration)
    handler.postDelayed(maxDuration, MAX_DURATION_MS)

    // Always cleared, so a repeated start without the heartbeat extra turns off an earlier
    // heartbeat.
    handler.removeCallbacks(heartbeat)
    val heartbeatEnabled = intent?.getBooleanExtra(EXTRA_HEARTBEAT, false) ?: false
    if (heartbeatEnabled) {
      handler.postDelayed(heartbeat, INTERVAL_MS)
    }

    GuidanceBus.reportStarted(true)
    // Not restarted by the system after the process is killed.
    return START_NOT_STICKY
  }

  private fun requestLocationUpdates(minDistanceM: Float): Boolean {
    val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    if (listening) {
      LocationManagerCompat.removeUpdates(locationManager, locationListener)
    }
    // Network backup is dropped here and restarted only for the plain GPS provider.
    stopNetworkUpdates(locationManager)

    // Prefer the fused provider where it exists (API 31+); otherwise fall back
    // to the GPS provider, and give up when there is none.
    val provider: String = if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      locationManager.hasProvider(LocationManager.FUSED_PROVIDER)
    ) {
      LocationManager.FUSED_PROVIDER
    } else {
      // allProviders also lists disabled providers, so GPS is requested even while switched off.
      if (!locationManager.allProviders.contains(LocationManager.GPS_PROVIDER)) {
        return false
      }
      LocationManager.GPS_PROVIDER
    }

    // Interval and minimum interval are both 1 s, so at most one fix per second, and only after
    // moving minDistanceM.
    val request = LocationRequestCompat.Builder(INTERVAL_MS)
      .setQuality(LocationRequestCompat.QUALITY_HIGH_ACCURACY)
      .setMinUpdateIntervalMillis(INTERVAL_MS)
      .setMinUpdateDistanceMeters(minDistanceM)
      .build()

    return try {
      LocationManagerCompat.requestLocationUpdates(
        locationManager,
        provider,
        request,
        locationListener,
        Looper.getMainLooper(),
      )
      // Set only after registration succeeds, so onDestroy never removes a listener that was not
      // registered.
      listening = true
      if (provider == LocationManager.GPS_PROVIDER) {
        startNetworkUpdates(locationManager, request)
      }
      true
    } catch (_: SecurityException) {
      false
    } catch (_: IllegalArgumentException) {
      // No location provider available.
      false
    }
  }

  // Network updates back up a GPS-only session and reuse the GPS request.
  private fun startNetworkUpdates(locationManager: LocationManager, request: LocationRequestCompat) {
    if (!locationManager.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
      return
    }
    // Restart the GPS silence clock for this session.
    lastGpsAt = 0L
    try {
      LocationManagerCompat.requestLocationUpdates(
        locationManager,
        LocationManager.NETWORK_PROVIDER,
        request,
        networkListener,
        Looper.getMainLooper(),
      )
      listeningNetwork = true
    } catch (_: SecurityException) {
      listeningNetwork = false
    } catch (_: IllegalArgumentException) {
      listeningNetwork = false
    }
  }

  private fun stopNetworkUpdates(locationManager: LocationManager) {
    if (!listeningNetwork) return
    LocationManagerCompat.removeUpdates(locationManager, networkListener)
    listeningNetwork = false
  }

  /**
   * Hold a partial WakeLock for the life of the session so the CPU (and thus
   * location callbacks) keeps running if the screen turns off. Released in
   * onDestroy. Bounded by [WAKE_LOCK_TIMEOUT_MS] as a safety net.
   */
  private fun acquireWakeLock() {
    val existing = wakeLock
    // A repeated start acquires the held lock again, which restarts its timeout with the 3 h limit.
    if (existing != null && existing.isHeld) return existing.acquire(WAKE_LOCK_TIMEOUT_MS)
    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
    val lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cadence:guidance")
    // Not reference counted, so one release frees the lock however often it was acquired.
    lock.setReferenceCounted(false)
    // The 4 h timeout outlasts the 3 h maxDuration, so the timed stop normally releases the lock
    // first.
    lock.acquire(WAKE_LOCK_TIMEOUT_MS)
    wakeLock = lock
  }

  /**
   * Swiping the app away from recents ends the session with the reason
   * "closed".
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    stopOnOwnInitiative("closed")
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    handler.removeCallbacks(maxDuration)
    handler.removeCallbacks(heartbeat)
    if (listening) {
      val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
      LocationManagerCompat.removeUpdates(locationManager, locationListener)
      listening = false
    }
    stopNetworkUpdates(
      getSystemService(Context.LOCATION_SERVICE) as LocationManager,
    )
    // After the timeout has expired the lock is no longer held, and release is skipped.
    if (wakeLock?.isHeld == true) wakeLock?.release()
    wakeLock = null
    // running is already false when listeners get the reason. A stop through stop(context) sets no
    // stopReason, so onStopped is not delivered.
    GuidanceBus.reportStopped()
    stopReason?.let(GuidanceBus::emitStopped)
    super.onDestroy()
  }

  /**
   * Start-only; binding is not supported.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    const val ACTION_STOP = "app.cadence.guidance.STOP"

    private const val EXTRA_TITLE = "title"
    private const val EXTRA_BODY = "body"
    private const val EXTRA_MIN_DISTANCE = "minDistance"
    private const val EXTRA_HEARTBEAT = "heartbeat"

    private const val INTERVAL_MS = 1_000L

    /** Used by networkListener. */
    private const val GPS_SILENCE_MS = 10_000L
    private const val NETWORK_MAX_ACCURACY_M = 50f

    /** Safety net only. */
    private const val MAX_DURATION_MS = 3 * 60 * 60 * 1_000L
    private const val WAKE_LOCK_TIMEOUT_MS = 4 * 60 * 60 * 1_000L

    fun start(
      context: Context,
      title: String,
      body: String,
      minDistanceM: Float,
      heartbeat: Boolean,
    ) {
      val intent = Intent(context, GuidanceForegroundService::class.java)
        .putExtra(EXTRA_TITLE, title)
        .putExtra(EXTRA_BODY, body)
        .putExtra(EXTRA_MIN_DISTANCE, minDistanceM)
        .putExtra(EXTRA_HEARTBEAT, heartbeat)

      context.startForegroundService(intent)
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, GuidanceForegroundService::class.java))
    }
  }
}
