/*
 * Tests the step side end to end: StepServiceModule's JS calls, and StepForegroundService counting
 * readings and redrawing its notification. It also covers day closing, HealthReader with the
 * Health Connect totals that raise shown and synced counts, and StepSyncTaskService handing days
 * to a headless JS task. Each test starts with activity recognition granted, a step counter sensor
 * added and healthconnect marked unavailable. startService() calls the module's start, then builds
 * the service from the intent that call started. read() sends one raw counter value to listeners,
 * and caption() renders the notification's content view to read its caption.
 */
package app.cadence.stepservice

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.HealthPermissions
import android.health.connect.aidl.IHealthConnectService
import android.hardware.Sensor
import android.hardware.SensorManager
import android.widget.FrameLayout
import android.widget.TextView
import app.cadence.MainActivity
import app.cadence.awaitMain
import app.cadence.awaitStartedService
import app.cadence.jsHost
import com.android.healthconnect.HealthConnectStandIn
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class StepServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val js = jsHost().module("StepService")
  private val today = LocalDate.now().toString()
  private val yesterday = LocalDate.now().minusDays(1).toString()
  private val sensors = app.getSystemService(SensorManager::class.java)

  @Before
  fun grantAndAddTheStepCounter() {
    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
    // A service registered by an earlier test stays in the sandbox: each test starts without one.
    ShadowServiceManager.setServiceAvailability(HEALTH_CONNECT, false)
  }

  /** A phone with Health Connect, whose user has let the app read steps. */
  private fun healthConnect() = HealthConnectStandIn().also {
    // Marks healthconnect available, binds the service's interface under that name, then grants
    // step reading.
    ShadowServiceManager.setServiceAvailability(HEALTH_CONNECT, true)
    ShadowServiceManager.addBinderService(HEALTH_CONNECT, IHealthConnectService::class.java, it.service)
    grantReadSteps(true)
  }

  /** What Health Connect's permission screen does: the grant is a flag of the app's PackageInfo. */
  private fun grantReadSteps(granted: Boolean) {
    // READ_STEPS must be among the manifest's requested permissions; otherwise indexOf gives −1
    // and the write throws.
    val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    info.requestedPermissionsFlags[info.requestedPermissions.indexOf(HealthPermissions.READ_STEPS)] =
      if (granted) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0
  }

  /** Another app's record of [count] steps, walked from [hour] for half an hour of [day]. */
  private fun HealthConnectStandIn.walk(day: LocalDate, hour: Int, count: Long) {
    // Starts on the hour in the system zone; each record lasts half an hour.
    val start = day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant()
    insertSteps(start, start.plusSeconds(1800), count)
  }

  private fun startService(): ServiceController<StepForegroundService> {
    js.call("start")
    return Robolectric.buildService(StepForegroundService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)
  }

  private fun read(raw: Float) = shadowOf(sensors).sendSensorEventToListeners(
    SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), floatArrayOf(raw)).build()
  )

  /**
   * single() fails unless exactly one notification is active; the RemoteViews are applied to a
   * fresh frame to read the caption text.
   */
  private fun caption() = app.getSystemService(NotificationManager::class.java).activeNotifications.single().notification
    .contentView.apply(app, FrameLayout(app)).findViewById<TextView>(R.id.cadence_steps_caption).text.toString()

  @Test
  fun stepServiceCallsFromJs() {
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true)
    assertEquals(true, js.call("hasStepCounter"))
    js.call("setGoal", 10_000)
    assertEquals(10_000, StepStore.getGoal(app))
    js.call("setDisplaySteps", today, 4200)
    assertEquals(mapOf("day" to today, "steps" to 4200), js.call("getDisplayToday"))
    // No sensor reading has come, so the counted day is 0 while the display shows the 4200 set
    // from JS.
    assertEquals(mapOf("day" to today, "steps" to 0), js.call("getToday"))
    js.call("markSynced", today, 4000)
    assertEquals(4000, StepStore.getSyncedToday(app))

    val service = startService()
    assertEquals(true, js.call("isRunning"))
    js.call("stop")
    // stop only requests the stop; the test destroys the service itself before isRunning turns
    // false.
    assertEquals(StepForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    service.destroy()
    assertEquals(false, js.call("isRunning"))

    val events = ArrayList<Map<String, Any?>>()
    val listener: (Map<String, Any?>) -> Unit = { events += it }
    // Trace: the first claim returns false, and repeating ana returns false too. ben returns true
    // and emits one onStepsChanged with the zeroed display. The switch back to ana returns true
    // after the listener is removed, so events holds one map.
    assertEquals(false, js.call("claimOwner", "ana"))
    js.addListener("onStepsChanged", listener)
    assertEquals(false, js.call("claimOwner", "ana"))
    assertEquals(true, js.call("claimOwner", "ben"))
    assertEquals(mapOf("day" to today, "steps" to 0), js.call("getDisplayToday"))
    js.removeListener("onStepsChanged", listener)
    assertEquals(true, js.call("claimOwner", "ana"))
    assertEquals(listOf(mapOf("day" to today, "steps" to 0)), events)
  }

  @Test
  fun countingServiceCountsReadingsAndRedrawsItsNotification() {
    // Leaves MainActivity resumed, so the readings come while the app is in the foreground.
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val controller = startService()
    val service = controller.get()
    assertEquals(StepForegroundService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
    read(1000f)
    read(1180f)
    assertEquals(mapOf("day" to today, "steps" to 180), js.call("getToday"))
    val notification = shadowOf(app.getSystemService(NotificationManager::class.java))
      .getNotification(StepForegroundService.NOTIFICATION_ID)
    assertEquals(R.layout.cadence_steps_notification, notification.contentView.layoutId)
    assertEquals(R.layout.cadence_steps_notification_big, notification.bigContentView.layoutId)
    // No goal was set, so the default 8000 applies: 8000 − 180 = 7820.
    assertEquals("encore 7 820 pas sur 8 000", caption())
    read(1279f)
    // At 279 steps, 99 past the 180 last drawn, the caption is unchanged; at 280, a change of 100,
    // it is redrawn to 7720.
    assertEquals("encore 7 820 pas sur 8 000", caption())
    read(1280f)
    assertEquals("encore 7 720 pas sur 8 000", caption())
    js.call("setGoal", 9000)
    // A new goal redraws at once: 9000 − 280 = 8720.
    assertEquals("encore 8 720 pas sur 9 000", caption())
    controller.destroy()
  }

  @Test
  fun countingServiceClosesAFinishedDayAndStopsWithoutPermission() {
    app.getSharedPreferences(StepStore.PREFS_NAME, 0).edit().putString("open_day", yesterday)
      .putString("display_day", yesterday).putInt("display_steps", 5200).commit()
    shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    val service = startService().get()
    assertEquals(yesterday to 5200, StepStore.getPendingDay(app))
    // Starting without the permission still queues yesterday's 5200 as the pending day before the
    // service stops itself.
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertEquals(false, js.call("isRunning"))
  }

  @Test
  fun healthReaderReadsADaysStepsOnlyWithHealthConnectAndTheGrant() {
    assertEquals(HealthReader.Result.Unavailable("sdk"), runBlocking { HealthReader.readToday(app) })
    val health = healthConnect()
    health.walk(LocalDate.now(), 8, 3000)
    health.walk(LocalDate.now(), 12, 1200)
    health.walk(LocalDate.parse(yesterday), 10, 6500)
    // Today's records add up to 3000 + 1200 = 4200; yesterday's 6500 falls outside today's range
    // and is read for its own day.
    assertEquals(HealthReader.Result.Steps(today, 4200), runBlocking { HealthReader.readToday(app) })
    assertEquals(HealthReader.Result.Steps(yesterday, 6500), runBlocking { HealthReader.readDay(app, LocalDate.parse(yesterday)) })
    grantReadSteps(false)
    assertEquals(HealthReader.Result.Unavailable("permission"), runBlocking { HealthReader.readToday(app) })

    StepStore.onSensorReading(app, 1000f)
    StepStore.onSensorReading(app, 5200f)
    StepStore.setDisplaySteps(app, today, 3900)
    StepStore.setHealthSteps(app, today, 5100)
    // The health total 5100 is above both the sensor's 4200 and the 3900 set from JS, and it is
    // what the display reports.
    assertEquals(today to 5100, StepStore.getDisplayToday(app))
  }

  @Test
  fun countingServiceShowsHealthConnectStepsWithoutASensorReading() {
    healthConnect().walk(LocalDate.now(), 0, 5000)
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val service = startService()
    // No sensor reading is ever sent; the Health Connect total arrives asynchronously, so the test
    // idles the main looper until the display reaches 5000.
    awaitMain { StepStore.getDisplayToday(app).second.takeIf { it == 5000 } }
    assertEquals("encore 3 000 pas sur 8 000", caption())
    service.destroy()
  }

  @Test
  fun aClosedDayIsRaisedToItsHealthConnectTotalBeforeItsSync() {
    healthConnect().walk(LocalDate.parse(yesterday), 10, 7600)
    app.getSharedPreferences(StepStore.PREFS_NAME, 0).edit().putString("pending_day", yesterday)
      .putInt("pending_steps", 7000).commit()
    val sent = ArrayList<Map<String, Any?>>()
    jsHost().registerHeadlessTask(StepSyncTaskService.TASK_NAME) { sent += it.data.toHashMap() }
    val service = startService()
    Robolectric.buildService(StepSyncTaskService::class.java, awaitStartedService()).create().startCommand(0, 1)
    // The day queued at 7000 is raised to Health Connect's 7600 before the task receives it.
    assertEquals(listOf(mapOf("day" to yesterday, "steps" to 7600)), sent)
    service.destroy()
  }

  @Test
  fun backgroundSyncHandsTheDayToTheJsTask() {
    val sent = ArrayList<Map<String, Any?>>()
    jsHost().registerHeadlessTask(StepSyncTaskService.TASK_NAME) { task ->
      assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
      val data = task.data.toHashMap()
      sent += data
      js.call("markSynced", data["day"], data["steps"])
    }
    fun runSync() = Robolectric.buildService(StepSyncTaskService::class.java, awaitStartedService())
      .create().startCommand(0, 1)
    // The activity is paused, so counting happens with the app in the background.
    Robolectric.buildActivity(MainActivity::class.java).setup().pause()
    val service = startService()
    read(1000f)
    read(1249f)
    // At 249 counted steps no sync has started; the reading that reaches 250 starts one.
    assertNull(shadowOf(app).nextStartedService)
    read(1250f)
    assertTrue(runSync().get().let { shadowOf(it).isStoppedBySelf })
    // The sync service stops itself and releases the wake lock once the task has marked today
    // synced at 250.
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertEquals(250, StepStore.getSyncedToday(app))

    app.getSharedPreferences(StepStore.PREFS_NAME, 0).edit().putString("pending_day", yesterday)
      .putInt("pending_steps", 9000).commit()
    // Only 10 steps past the last sync, this reading still leads to a started sync, which hands
    // over yesterday's pending 9000 and not today's count.
    read(1260f)
    runSync()
    assertEquals(listOf(mapOf("day" to today, "steps" to 250), mapOf("day" to yesterday, "steps" to 9000)), sent)
    assertNull(StepStore.getPendingDay(app))

    // A start without the app's intent runs no task, so nothing more is sent.
    Robolectric.buildService(StepSyncTaskService::class.java).create().startCommand(0, 1)
    assertEquals(2, sent.size)
    service.destroy()
  }

  private companion object {
    /**
     * The name under which the tests register Health Connect's service and set its availability.
     */
    const val HEALTH_CONNECT = "healthconnect"
  }
}
