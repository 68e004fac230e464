package app.cadence

import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start command: starts the app as Android does, under Robolectric (the application
 * from the manifest, then the launcher's activity), and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
    val host = jsHost()
    println("Started ${app.javaClass.name}, then ${launcher.component!!.className}")
    println("Main component shown: ${root.tag}")
    println("Expo modules registered: " + host.modules.joinToString { it.definition().name!! })
  }
}
