package app.cadence

import android.content.Intent
import android.os.Looper
import expo.modules.ExpoReactHost
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The JS side of the app: its React host. */
fun jsHost() = (RuntimeEnvironment.getApplication() as MainApplication).reactHost as ExpoReactHost

/** What [what] gives once work resumed on the main thread has run. */
fun <T : Any> awaitMain(what: () -> T?): T {
  repeat(500) {
    shadowOf(Looper.getMainLooper()).idle()
    what()?.let { return it }
    Thread.sleep(10)
  }
  throw AssertionError("nothing came on the main thread")
}

/** The service that the app started next. */
fun awaitStartedService(): Intent = awaitMain { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
