/*
 * Boots the app under Robolectric as Android would and checks its wiring. It covers the React
 * host's two Expo modules and the foreground flag that MainActivity's lifecycle sets in StepStore.
 * It checks that modules go quiet once the host is destroyed, and how back behaves on either side
 * of Android 11. It also checks the widget receivers, their provider info and their hand-off to
 * JS.
 */
package app.cadence

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.view.ViewGroup
import app.cadence.stepservice.StepServiceModule
import app.cadence.stepservice.StepStore
import app.cadence.guidance.GuidanceBus
import app.cadence.guidance.GuidanceServiceModule
import com.reactnativeandroidwidget.RNWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  /**
   * Builds MainActivity from the package's launch intent, so the test starts what the launcher
   * would; setup() carries it through create, start and resume.
   */
  private fun launch() = Robolectric.buildActivity(
    MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
  ).setup()

  @Test
  fun appStartBuildsTheReactHostWithBothModules() {
    val host = jsHost()
    assertTrue(host.module("StepService") is StepServiceModule)
    assertTrue(host.module("GuidanceService") is GuidanceServiceModule)
  }

  @Test
  fun mainScreenShowsMainAndTellsTheModulesOfForegroundAndBackground() {
    val controller = launch()
    // The delegate's view is the first child of the content frame, and its tag holds the main
    // component's name.
    val root = controller.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
    assertEquals("main", root.tag)
    assertTrue(StepStore.appInForeground)
    controller.pause()
    assertFalse(StepStore.appInForeground)
    controller.resume()
    assertTrue(StepStore.appInForeground)
    controller.pause().stop().destroy()
    assertFalse(StepStore.appInForeground)
  }

  @Test
  fun modulesSendNoMoreEventsOnceTheReactInstanceIsDestroyed() {
    val host = jsHost()
    val events = ArrayList<String>()
    host.module("StepService").addListener("onStepsChanged") { events += "steps ${it["steps"]}" }
    host.module("GuidanceService").addListener("onTick") { events += "tick" }
    // A first reading only sets the day's starting point, so the steps event reports 0.
    StepStore.onSensorReading(app, 100f)
    GuidanceBus.emitTick()
    host.destroy()
    // Had the modules still been attached, this reading would have reported 50 steps and a second
    // tick would have arrived.
    StepStore.onSensorReading(app, 150f)
    GuidanceBus.emitTick()
    assertEquals(listOf("steps 0", "tick"), events)
  }

  @Test
  fun backFinishesAboveAndroid11AndMovesTheTaskBackBelow() {
    val activity = launch().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)

    // Build.VERSION_CODES.R is Android 11; an activity launched after this change is expected to
    // stay unfinished when back is pressed.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    val old = launch().get()
    old.onBackPressed()
    assertFalse(old.isFinishing)
  }

  @Test
  fun widgetsAreDeclaredWithTheirInfoAndHandUpdatesToJs() {
    // Receivers are keyed by their simple class name, so "Steps" and "Week" name the two widget
    // providers.
    val receivers = app.packageManager.queryBroadcastReceivers(
      Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName),
      PackageManager.GET_META_DATA
    ).associate { it.activityInfo.name.substringAfterLast('.') to it.activityInfo.metaData }
    assertEquals(R.xml.widgetprovider_steps, receivers["Steps"]!!.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
    assertEquals(R.xml.widgetprovider_week, receivers["Week"]!!.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))

    val updates = ArrayList<String>()
    RNWidgetProvider.registerWidgetTaskHandler { name, id -> updates += "$name $id" }
    // Robolectric hands an update broadcast to every provider that declares it.
    app.sendBroadcast(
      Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(3))
    )
    // Broadcast delivery is queued on the main looper, which must be idled before the handler has
    // seen the updates.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("Steps 3", "Week 3"), updates)
  }
}
