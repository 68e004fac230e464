package app.cadence.stepservice

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Comptage des pas en continu via le capteur TYPE_STEP_COUNTER, dans un service au
 * premier plan.
 *
 *   - batch latency : les événements capteur peuvent attendre jusqu'à 60 s au lieu
 *     d'être délivrés un par un ;
 *   - lecture Health Connect en complément, au réveil écran, sur événement capteur
 *     et périodiquement ;
 *   - synchronisation serveur en arrière-plan, limitée en fréquence et en écart de pas.
 */
class StepForegroundService : Service(), SensorEventListener {
    private var sensorManager: SensorManager? = null
    private var started = false
    private var lastNotifiedSteps = -1
    private var lastNotifiedGoal = -1
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val handler = Handler(Looper.getMainLooper())
    private var screenReceiverRegistered = false
    private var healthReadRunning = false
    private var lastHealthReadAt = 0L
    private var lastSyncAttemptAt = 0L
    private var lastPendingAttemptAt = 0L

    // Réveil écran : lecture Health Connect si la précédente a plus d'une minute.
    // SCREEN_ON n'est reçu que par un receiver enregistré dynamiquement.
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_SCREEN_ON) {
                refreshHealth(HEALTH_MIN_AGE_SCREEN_MS)
            }
        }
    }

    // Lecture périodique Health Connect, replanifiée toutes les HEALTH_PERIOD_MS.
    private val periodicHealth = object : Runnable {
        override fun run() {
            // The 1 min minimum age lets each 15 min run read, unless another path read within the
            // last minute.
            refreshHealth(HEALTH_MIN_AGE_SCREEN_MS)
            handler.postDelayed(this, HEALTH_PERIOD_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        createChannel()
        // Clôture du jour précédent dès le démarrage du service.
        StepStore.closeDayIfNeeded(this)
        lastNotifiedSteps = StepStore.getDisplayToday(this).second
        val notification = buildNotification(lastNotifiedSteps)
        try {
            // Throwing routes a missing permission into the same stop path as a refused
            // startForeground.
            if (!hasActivityPermission(this)) {
                throw SecurityException("ACTIVITY_RECOGNITION non accordée")
            }
            // From API 34 a foreground service must declare its type when it starts. This one uses
            // the health type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceCompat.startForeground(
                    this, NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH
                )
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            // Démarrage au premier plan refusé : on s'arrête sans faire planter l'appli.
            Log.w(TAG, "Service de comptage non démarré (${e.javaClass.simpleName})")
            StepStore.setRunning(this, false)
            stopSelf()
            return
        }
        // started is set only after startForeground succeeds. onStartCommand and onDestroy rely on
        // it.
        started = true
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let {
            sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL, BATCH_LATENCY_US)
        }
        StepStore.setRunning(this, true)
        // Set only after a successful start, so refresh() does nothing when the service has
        // stopped itself.
        instance = this
        // Chemins de secours : réveil écran (receiver dynamique) et lecture périodique.
        ContextCompat.registerReceiver(
            this, screenReceiver, IntentFilter(Intent.ACTION_SCREEN_ON),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        screenReceiverRegistered = true
        // The first run happens right away and does an initial read. After that it runs every
        // HEALTH_PERIOD_MS.
        handler.post(periodicHealth)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // onCreate a refusé de démarrer : ne pas être relancé par le système.
        if (!started) return START_NOT_STICKY
        // Flush pour récupérer les pas différés par le batching.
        sensorManager?.flush(this)
        // Every start command redraws, whatever the step difference.
        showSteps(StepStore.getDisplayToday(this).second)
        return START_STICKY
    }

    override fun onDestroy() {
        instance = null
        handler.removeCallbacks(periodicHealth)
        if (screenReceiverRegistered) {
            unregisterReceiver(screenReceiver)
            screenReceiverRegistered = false
        }
        // Cancels in-flight Health Connect reads and closed-day syncs. healthReadRunning is not
        // reset, but the instance is discarded.
        scope.cancel()
        sensorManager?.unregisterListener(this)
        // setRunning(false) was already written by onCreate when the start failed.
        if (started) StepStore.setRunning(this, false)
        super.onDestroy()
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_STEP_COUNTER) return
        StepStore.onSensorReading(this, event.values[0])
        refreshHealth(HEALTH_MIN_AGE_SENSOR_MS)
        maybeSyncToServer()
        val todaySteps = StepStore.getDisplayToday(this).second
        // On ne redessine la notification que tous les NOTIF_STEP_INTERVAL pas
        // (ou si le total a baissé).
        if (lastNotifiedSteps < 0 || todaySteps - lastNotifiedSteps >= NOTIF_STEP_INTERVAL || todaySteps < lastNotifiedSteps) {
            showSteps(todaySteps)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Lecture Health Connect des pas du jour : une seule lecture à la fois, et pas
     * avant que la précédente ait au moins minAgeMs.
     */
    private fun refreshHealth(minAgeMs: Long) {
        val now = android.os.SystemClock.elapsedRealtime()
        // Only one read runs at a time. The timestamp is taken when the read starts, so a read
        // that fails or returns no steps still delays the next one by minAgeMs.
        if (healthReadRunning) return
        // Zero means no read has happened yet. elapsedRealtime is monotonic, so changing the wall
        // clock does not affect this throttle.
        if (lastHealthReadAt != 0L && now - lastHealthReadAt < minAgeMs) return
        healthReadRunning = true
        lastHealthReadAt = now
        // Clôture du jour précédent avant la lecture.
        StepStore.closeDayIfNeeded(this)
        scope.launch {
            val result = withContext(Dispatchers.IO) { HealthReader.readToday(applicationContext) }
            healthReadRunning = false
            if (result is HealthReader.Result.Steps) {
                StepStore.setHealthSteps(this@StepForegroundService, result.day, result.steps)
                // Un total Health Connect doit apparaître sans attendre le capteur.
                refreshNotification()
                maybeSyncToServer()
            }
        }
    }

    private fun maybeSyncToServer() {
        val now = android.os.SystemClock.elapsedRealtime()
        // The closed day is synced before the foreground check, so it is still sent while the app
        // is open.
        syncClosedDay(now)
        // Pas de synchro d'arrière-plan quand l'application est au premier plan.
        if (StepStore.appInForeground) return
        val (day, todaySteps) = StepStore.getDisplayToday(this)
        // Example: synced 4000, today 4249 is skipped; 4250 starts a sync.
        if (todaySteps - StepStore.getSyncedToday(this) < SYNC_MIN_STEP_DELTA) return
        if (lastSyncAttemptAt != 0L && now - lastSyncAttemptAt < SYNC_MIN_INTERVAL_MS) return
        lastSyncAttemptAt = now
        StepSyncTaskService.start(this, day, todaySteps)
    }

    /** Synchronise le jour clos en attente avec le plus grand des totaux capteur et Health Connect. */
    private fun syncClosedDay(now: Long) {
        val pending = StepStore.getPendingDay(this) ?: return
        // This has its own timestamp, so syncing a closed day and syncing today are throttled
        // independently.
        if (lastPendingAttemptAt != 0L && now - lastPendingAttemptAt < SYNC_MIN_INTERVAL_MS) return
        lastPendingAttemptAt = now
        scope.launch {
            // If the stored day does not parse, healthSteps is null and only the sensor total is
            // used.
            val healthSteps = runCatching {
                java.time.LocalDate.parse(pending.first)
            }.getOrNull()?.let { day ->
                withContext(Dispatchers.IO) { HealthReader.readDay(applicationContext, day) }
            }
            val steps = if (healthSteps is HealthReader.Result.Steps) {
                // Taking the larger total means Health Connect can only raise the sensor count,
                // never lower it.
                maxOf(pending.second, healthSteps.steps)
            } else {
                pending.second
            }
            // The raised total is stored before the sync starts, so a later attempt sends at least
            // this value.
            StepStore.raisePending(this@StepForegroundService, pending.first, steps)
            StepSyncTaskService.start(this@StepForegroundService, pending.first, steps)
        }
    }

    /** Mise à jour immédiate de la notification si le total ou le goal a changé. */
    private fun refreshNotification() {
        val (_, todaySteps) = StepStore.getDisplayToday(this)
        val goal = StepStore.getGoal(this)
        // A goal change alone also redraws, because the custom views show the goal.
        if (todaySteps != lastNotifiedSteps || goal != lastNotifiedGoal) showSteps(todaySteps)
    }

    private fun showSteps(steps: Int) {
        // Records what was last shown. The step interval and refreshNotification compare against
        // this.
        lastNotifiedSteps = steps
        lastNotifiedGoal = StepStore.getGoal(this)
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, buildNotification(steps))
    }

    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        // The channel is created only once. After that, the app's later settings do not override
        // the user's choices.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        NotificationChannel(
            CHANNEL_ID,
            "Comptage des pas",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Affiche les pas du jour et permet le comptage en arrière-plan"
            setShowBadge(false)
            manager.createNotificationChannel(this)
        }
    }

    private fun notificationIcon(): Int {
        val iconId = resources.getIdentifier("notification_icon", "drawable", packageName)
        // getIdentifier returns 0 when the drawable is missing, so a system icon is used instead.
        return if (iconId != 0) iconId else android.R.drawable.ic_menu_compass
    }

    private fun buildNotification(steps: Int): Notification {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent = launchIntent?.let {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across
            // redraws. FLAG_IMMUTABLE is required from API 31.
            PendingIntent.getActivity(
                this, 0, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        val goal = StepStore.getGoal(this)
        // Vues personnalisées : repliée et déroulée.
        val (collapsed, expanded) = StepsNotificationFace.views(this, steps, goal)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(notificationIcon())
            .setColor(StepsNotificationFace.accent(StepsNotificationFace.isDark(this)))
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(collapsed)
            .setCustomBigContentView(expanded)
            // Texte de secours.
            .setContentTitle("${StepsNotificationFace.format(steps)} pas aujourd'hui")
            .setContentText(StepsNotificationFace.caption(steps, goal))
            .setShowWhen(false)
            // Pas d'horodatage affiché.
            .setWhen(0L)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(pendingIntent)
            .build()
    }

    companion object {
        private const val TAG = "CadenceSteps"
        const val CHANNEL_ID = "cadence_steps"
        const val NOTIFICATION_ID = 4201
        /**
         * In microseconds: 60_000_000 µs = 60 s.
         */
        private const val BATCH_LATENCY_US = 60_000_000 // 60 s
        private const val NOTIF_STEP_INTERVAL = 100
        private const val SYNC_MIN_INTERVAL_MS = 900_000L // 15 min
        private const val SYNC_MIN_STEP_DELTA = 250
        private const val HEALTH_PERIOD_MS = 15L * 60_000L          // lecture périodique HC
        /**
         * Sensor events arrive often, so a read is skipped if the last one is less than 5 min old.
         */
        private const val HEALTH_MIN_AGE_SENSOR_MS = 5L * 60_000L   // dernière lecture < 5 min : skip
        private const val HEALTH_MIN_AGE_SCREEN_MS = 60_000L        // au réveil écran : < 1 min = skip

        @Volatile
        private var instance: StepForegroundService? = null

        /** Permission ACTIVITY_RECOGNITION accordée ? (requise à partir de l'API 29) */
        fun hasActivityPermission(context: Context): Boolean {
            // Before API 29, ACTIVITY_RECOGNITION is not a runtime permission and is treated as
            // granted.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACTIVITY_RECOGNITION
                ) == PackageManager.PERMISSION_GRANTED
        }

        /** Redessine la notification du comptage en cours (s'il tourne). No-op sinon. */
        fun refresh() {
            instance?.refreshNotification()
        }

        fun start(context: Context) {
            context.startForegroundService(
                Intent(context, StepForegroundService::class.java)
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, StepForegroundService::class.java))
        }
    }
}
