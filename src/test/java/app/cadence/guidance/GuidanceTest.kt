/*
 * Tests guidance from the module's JS calls through GuidanceForegroundService and back. It covers
 * start and its failures, the notification, forwarded fixes and ticks, which network fixes pass,
 * the three stop reasons, and GuidanceBus. start() calls the module's async start, then builds the
 * service from the intent that call started and runs its start command, which settles the promise.
 * stopped() destroys the service, checks that the wake lock was released, and returns the
 * onStopped payloads collected so far.
 */
package app.cadence.guidance

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import app.cadence.MainActivity
import app.cadence.jsHost
import expo.modules.kotlin.CallPromise
import expo.modules.kotlin.exception.CodedException
import java.time.Duration
import org.junit.After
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
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class GuidanceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val js = jsHost().module("GuidanceService")
  private val locations = app.getSystemService(LocationManager::class.java)
  private val events = ArrayList<String>()
  /**
   * One lambda instance is kept so that removeListener after each test matches the one that was
   * added.
   */
  private val listener: (Map<String, Any?>) -> Unit = { events += it.toString() }
  /**
   * Set by start() and cleared by stopped(); the teardown destroys it if a test left a service
   * running.
   */
  private var service: ServiceController<GuidanceForegroundService>? = null

  @Before
  fun grantAndListen() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    for (event in EVENTS) js.addListener(event, listener)
  }

  @After
  fun stopListening() {
    service?.destroy()
    for (event in EVENTS) js.removeListener(event, listener)
  }

  private fun start(tick: Boolean = false): CallPromise {
    val promise = js.callAsync("start", "Vers le parc", "Tout droit", 5.0, tick)
    // Still pending here: the promise settles only once the service has run its start command.
    assertNull(promise.result)
    service = Robolectric.buildService(GuidanceForegroundService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)
    return promise
  }

  private fun stopped(): List<String> {
    service!!.destroy()
    service = null
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    return events.filter { it.startsWith("{reason") }
  }

  // Each fix moves 100 m north, past the request's minimum distance.
  private fun fix(provider: String, accuracy: Float) = Location(provider).apply {
    // 0.001 degrees of latitude is about 111 m. fixes is read before it is increased, so the first
    // fix sits at exactly 48.85, and time 7 becomes the payload's timestamp 7.0.
    longitude = 2.35; latitude = 48.85 + 0.001 * fixes++; this.accuracy = accuracy; time = 7
    // The elapsed-realtime stamp follows Robolectric's clock, which the tests advance with idleFor
    // between fixes.
    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
  }
  private var fixes = 0

  private fun code(promise: CallPromise) = (promise.result!!.exceptionOrNull() as CodedException).code

  private fun notification(): Notification =
    app.getSystemService(NotificationManager::class.java).activeNotifications.single().notification

  @Test
  fun guidanceServiceCallsFromJs() {
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // With the permission denied, start rejects with this code without the test building any
    // service.
    assertEquals("ERR_GUIDANCE_PERMISSION", code(js.callAsync("start", "a", "b", 5.0, false)))
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    assertTrue(start().result!!.isSuccess)
    assertEquals(true, js.call("isRunning"))
    js.call("update", "Vers la gare", "À gauche")
    assertEquals("Vers la gare", notification().extras.getString(Notification.EXTRA_TITLE))
    js.call("stop")
    // stop only requests the stop from the system, so the test destroys the service itself; a stop
    // asked for from JS reports no onStopped event.
    assertEquals(GuidanceForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertEquals(emptyList<String>(), stopped())
    assertEquals(false, js.call("isRunning"))
    js.call("update", "Vers le port", "À droite")
    assertTrue(app.getSystemService(NotificationManager::class.java).activeNotifications.isEmpty())

    shadowOf(locations).removeProvider(LocationManager.GPS_PROVIDER)
    // With no GPS provider, the service's start fails and the promise rejects with the start
    // error.
    assertEquals("ERR_GUIDANCE_START", code(start()))
  }

  @Test
  fun locationServiceForwardsFixesAndTicks() {
    shadowOf(locations).setProviderProperties(LocationManager.FUSED_PROVIDER, null)
    start(tick = true)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    shadowOf(locations).simulateLocation(fix(LocationManager.FUSED_PROVIDER, 4f))
    // With ticks on, 2.5 s of idling after the fix yields exactly two tick events; tick payloads
    // begin with a timestamp key and are mapped to "onTick" for the comparison.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
    assertEquals(
      listOf("{longitude=2.35, latitude=48.85, accuracy=4.0, timestamp=7.0}") + List(2) { "onTick" },
      events.map { if (it.startsWith("{timestamp")) "onTick" else it }
    )
  }

  @Test
  fun networkFixesPassOnlyAfterTenSecondsOfGpsSilenceAndWithin50m() {
    start()
    shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 8f))
    // Trace: the GPS fix at 0 s passes. The 20 m network fix at exactly 10 s is dropped, so the
    // silence must exceed 10 s. The 51 m fix at 10.001 s fails the accuracy bound, and the 50 m
    // fix at 11.001 s passes, so 50 m is accepted.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 20f))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 51f))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 50f))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("8.0", "50.0"), events.map { it.substringAfter("accuracy=").substringBefore(",") })
  }

  @Test
  fun sessionStopsOnTheStopActionOnTaskRemovalAndAfterThreeHours() {
    start()
    val stop = notification().actions.single()
    assertEquals("Arrêter", stop.title)
    // The stop action's saved intent arrives as a second start command, startId 2; the service
    // then stops itself and reports reason user.
    service!!.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
    assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    assertEquals(listOf("{reason=user}"), stopped())

    // events is not cleared between sessions, so each stop's reason is appended after the earlier
    // ones.
    start().also { service!!.get().onTaskRemoved(null) }
    assertEquals(listOf("{reason=user}", "{reason=closed}"), stopped())

    start()
    // Three hours of idle time reach the session limit; the service stops itself with reason
    // timeout.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3))
    assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    assertEquals(listOf("{reason=user}", "{reason=closed}", "{reason=timeout}"), stopped())
  }

  @Test
  fun notificationIsSilentOngoingAndOpensTheApp() {
    start()
    val shown = notification()
    // The channel is low importance, the notification is ongoing and silent, and its content
    // intent opens MainActivity.
    assertEquals(GuidanceNotification.CHANNEL_ID, shown.channelId)
    assertEquals(NotificationManager.IMPORTANCE_LOW,
      app.getSystemService(NotificationManager::class.java).getNotificationChannel(shown.channelId).importance)
    assertEquals("Vers le parc", shown.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Tout droit", shown.extras.getString(Notification.EXTRA_TEXT))
    assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertNull(shown.sound)
    assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
  }

  @Test
  fun busSettlesAPendingStartOnce() {
    val results = ArrayList<String>()
    GuidanceBus.awaitStart { results += "first $it" }
    GuidanceBus.awaitStart { results += "second $it" }
    // The stop settles both waiting callbacks with false; the later reportStarted(true) calls
    // neither again.
    GuidanceBus.reportStopped()
    GuidanceBus.reportStarted(true)
    assertEquals(listOf("first false", "second false"), results)
    GuidanceBus.reportStopped()
  }

  private companion object {
    val EVENTS = listOf("onLocation", "onTick", "onStopped")
  }
}
