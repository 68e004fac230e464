package app.cadence

import android.content.Intent
import android.os.Looper
import expo.modules.ExpoReactHost
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The JS side of the app: its React host. */
fun jsHost() = (RuntimeEnvironment.getApplication() as MainApplication).reactHost as ExpoReactHost

/** The service that the app started next, once work resumed on the main thread has run. */
fun awaitStartedService(): Intent {
  repeat(500) {
    shadowOf(Looper.getMainLooper()).idle()
    shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.let { return it }
    Thread.sleep(10)
  }
  throw AssertionError("no service started")
}
